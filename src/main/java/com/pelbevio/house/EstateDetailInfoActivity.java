/*
 * Shows one estate's detail screen: it loads the estate on a worker thread, fills the views and
 * map on the UI thread, and lets the user favorite, call, share, book a viewing or recommend a
 * client. MyRun fetches and parses the estate into the shared estate and isFav fields, records a
 * view-history hit, then posts PROGRESSDLGWAIT to MyHandler. Because MyHandler belongs to the main
 * thread, that message is handled only after init has finished binding every view. setDataSource
 * and setAlbum then fill the layout, and the handler drops a marker on the map. onClick routes
 * each tap, and several actions do nothing until estate is non-null.
 */
package com.pelbevio.house;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelbevio.R;
import com.pelbevio.chat.ChatApplication;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.model.Album;
import com.pelbevio.model.CallsHistory;
import com.pelbevio.model.Estate;
import com.pelbevio.model.User;
import com.pelbevio.setting.LoginActivity;
import com.pelbevio.setting.RecmdClientActivity;
import com.pelbevio.user.UserDetailActivity;
import com.pelbevio.util.StringUtil;
import com.pelbevio.widget.DisableRelayout;
import com.pelbevio.widget.NetImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a single estate whose id arrives in the launching Intent under "EstateID"; it holds
 * view references, the loaded Estate and the favorite state read by both the loader thread and the
 * UI thread.
 */
@SuppressWarnings("deprecation")
public class EstateDetailInfoActivity extends BaseActivity implements View.OnClickListener {

	private ScrollView scrollView;
	private TextView btn_pre;
	private TextView btn_next;

	private Button btn_call;
	private Button btn_map;
	private Button btn_share;

	private TextView title;
	private NetImageView img_estate;

	private TextView estateName;
	private TextView status;
	private TextView average_price;
	private TextView estate_type;
	private TextView estate_address;
	private TextView sale_phone;
	private TextView sale_trends_info;
	private TextView estate_introduction_info;
	private TextView nearby_facility_info;
	/**
	 * Estate position in integer microdegrees, in the coordinate system the server returns, before
	 * the Baidu conversion.
	 */
	private GeoPoint gPoint;
	/**
	 * Tags of the album sections that setAlbum added to lin_parent, kept so that a later call can
	 * find and remove them before adding new ones.
	 */
	private List<String> listTag = new ArrayList<String>();
	private String estateID;
	private String strEstateName;
	private String strTitle;
	/**
	 * Favorite state: first set from the server's "is_fav" in getDataSource, then flipped by
	 * setFavarite when the server accepts a change; it also chooses which favorite endpoint the
	 * next tap calls.
	 */
	private Boolean isFav = false;

	/**
	 * Request code used when a favorite tap without a login opens LoginActivity.
	 */
	private static final int INTENTFAVORITE = 112;
	/**
	 * Message code the loader thread sends once the estate fetch and the history call have both
	 * returned.
	 */
	private static final int PROGRESSDLGWAIT = 110;
	/**
	 * Message code the favorite thread sends after setFavarite returns, whether or not the server
	 * accepted the change.
	 */
	private static final int PROGRESSDLGWAITFAVORITE = 111;

	private HorizontalScrollView hor_Scrollview;
	private GridView grid;
	/**
	 * Parsed estate; it stays null when the fetch returns a non-zero code, and every action that
	 * reads it is guarded by a null check or can only run after it is loaded.
	 */
	private Estate estate;
	/**
	 * The current blocking dialog: init sets the loading dialog here, and a favorite tap replaces
	 * it, so each handler case dismisses whichever dialog is current.
	 */
	private ProgressDialog proressDlg = null;
	private MyHandler mHandler = null;
	private MyRun myRun = null;
	private ImageView img_carat;
	private RelativeLayout relayout_discount;
	private ImageView img_carat_discount;
	private TextView no_result_user;
	private RelativeLayout re_sale_trends_info;
	private RelativeLayout re_estate_introduction_info;
	private RelativeLayout re_nearby_facility_info;
	private RelativeLayout re_horizontal;
	private RelativeLayout linear_discount;
	private LinearLayout lin_discount;
	private TextView mh_money;
	private TextView tv_discount;
	private LinearLayout lin_parent;
	/**
	 * Pixel values used by setDataSource to size the horizontal VIP-user grid; init sets them to
	 * 120 and 10.
	 */
	private int columnWidth;
	private int horizontalSpacing;
	private ImageView img_carat_1;
	private RelativeLayout linear_3;
	private MapView map;
	private RelativeLayout linear_5;
	private RelativeLayout linear_2;
	private RelativeLayout linear_1;
	private RelativeLayout linear_4;
	private ImageView img_carat_2;
	private ImageView img_carat_3;
	private ImageView img_carat_4;
	private DisableRelayout linear_map;
	private MapController bMapController;
	LocationListener mLocationListener = null;
	MyLocationOverlay mLocationOverlay = null;

	/**
	 * Sales phone number, set only in setDataSource when estate is non-null; while it is null, the
	 * call button does nothing.
	 */
	private String salePhoneStr;
	private Button btn_rec_user;
	private LinearLayout lin_rec_user;
	private ImageView btn_rec_user_icon;

	private Button btn_reservation;
	private ImageView btn_reservation_icon;
	
	/**
	 * Request code for the EstateMapShow screen opened by tapping the embedded map.
	 */
	private static final int INTENTMAPSHOW = 114;

	/**
	 * Created in init on the main thread with the no-argument constructor, so it is bound to the
	 * main Looper and every message from the worker threads runs on the UI thread.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Load finished: setDataSource runs first so that a null estate still shows the
			// favorite button and the error toast before the dialog closes.
			case PROGRESSDLGWAIT:
				setDataSource();
				// No estate means no coordinates, so the map is left at its initial state.
				if (estate == null) {
					proressDlg.dismiss();
					break;
				}

				// Degrees are scaled to the integer microdegrees GeoPoint expects, and the
				// fraction is cut off; for example, latitude 31.2304 becomes 31230400.
				gPoint = new GeoPoint(
						(int) (estate.getLatitude() * 1E6),
						(int) (estate.getLongitude() * 1E6));
				// The server coordinates are converted from GCJ to Baidu's own system so the
				// marker and the centre line up with the Baidu map tiles.
				GeoPoint baiduPoint = CoordinateConvert.fromGcjToBaidu(gPoint);
				OverlayItem item = new OverlayItem(baiduPoint, "", "");
				MyOverlay myOverlay = new MyOverlay(getResources().getDrawable(
						R.drawable.map_marker), map);
				myOverlay.addItem(item);
				map.getOverlays().add(myOverlay);

				bMapController.setCenter(baiduPoint);

				proressDlg.dismiss();
				break;
			// Favorite request finished: the label is chosen from isFav, which setFavarite has
			// already updated, or left unchanged on failure.
			case PROGRESSDLGWAITFAVORITE:

				proressDlg.dismiss();
				// The same isFav-to-label mapping that setDataSource uses, so the two places stay
				// consistent.
				if (isFav) {
					btn_next.setText(R.string.estate_favorite);
				} else {
					btn_next.setText(R.string.estate_favorite_cancel);
				}
				break;
			}
		}
	}

	/**
	 * Loader thread: it must be started only after mHandler exists and estateID has been read from
	 * the Intent, because run uses both.
	 */
	class MyRun extends Thread {
		public MyRun() {
		}

		@Override
		public void run() {
			// Gives this worker thread a Looper; loop() is never called, so the thread processes
			// no messages of its own.
			Looper.prepare();
			getDataSource();
			addViewHistory();
			// Sent only after both network calls return, so the handler sees the final values of
			// estate and isFav.
			Message message = mHandler.obtainMessage(PROGRESSDLGWAIT);
			message.sendToTarget();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.estate_detail_info);

		init();
	}

	/**
	 * Wires up the SSO handlers, starts the loader and binds every view; the loader is started
	 * before the views are bound, which works because its result is handled on the main thread
	 * only after init returns.
	 */
	private void init() {
		// Registers the sign-on handlers so that onActivityResult can look them up by request code
		// when an authorization returns.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		mController.getConfig().setSsoHandler(new QZoneSsoHandler(this));
 
		// The dialog is cancelable, so the user can close it before the load ends; the handler
		// still calls dismiss on it later.
		proressDlg = ProgressDialog.show(this, "",
				getResources().getString(R.string.loading), true);
		proressDlg.setCancelable(true);

		columnWidth = 120;
		horizontalSpacing = 10;
		// The handler must exist before myRun starts, because run posts to it.
		mHandler = new MyHandler();
		myRun = new MyRun();

		// 获取跳转过来的EstateID
		Intent intentFrom = getIntent();
		// Without the "EstateID" extra, estateID stays null and the fetch runs with a null id.
		if (intentFrom.hasExtra("EstateID")) {
			estateID = intentFrom.getStringExtra("EstateID");
			strEstateName = intentFrom.getStringExtra("EstateName");
			strTitle = intentFrom.getStringExtra("Title");
		}
		// The title and back label are set from the extras right after this, so they appear before
		// the fetch finishes.
		myRun.start();

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);

		title = (TextView) findViewById(R.id.title);
		title.setText(strEstateName);
		btn_pre.setText(strTitle);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);

		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		btn_next.setVisibility(View.GONE);

		hor_Scrollview = (HorizontalScrollView) findViewById(R.id.horizontal);
		grid = (GridView) findViewById(R.id.grid);

		btn_call = (Button) findViewById(R.id.btn_call);
		btn_map = (Button) findViewById(R.id.btn_map);
		btn_share = (Button) findViewById(R.id.btn_share);

		btn_call.setOnClickListener(this);
		btn_map.setOnClickListener(this);
		btn_share.setOnClickListener(this);

		mh_money=(TextView) findViewById(R.id.mh_money);
		img_estate = (NetImageView) findViewById(R.id.img_estate);
		estate_type = (TextView) findViewById(R.id.estate_type);
		estate_address = (TextView) findViewById(R.id.estate_address);
		sale_phone = (TextView) findViewById(R.id.sale_phone);
		sale_trends_info = (TextView) findViewById(R.id.sale_trends_info);
		estate_introduction_info = (TextView) findViewById(R.id.estate_introduction_info);
		nearby_facility_info = (TextView) findViewById(R.id.nearby_facility_info);

		estateName = (TextView) findViewById(R.id.estateName);
		status = (TextView) findViewById(R.id.status);
		average_price = (TextView) findViewById(R.id.average_price);
		no_result_user = (TextView) findViewById(R.id.no_result_user);

		img_carat = (ImageView) findViewById(R.id.img_carat);
		img_carat_1 = (ImageView) findViewById(R.id.img_carat_1);
		img_carat_2 = (ImageView) findViewById(R.id.img_carat_2);
		img_carat_3 = (ImageView) findViewById(R.id.img_carat_3);
		img_carat_4 = (ImageView) findViewById(R.id.img_carat_4);
		img_carat_discount = (ImageView) findViewById(R.id.img_carat_discount);

		re_sale_trends_info = (RelativeLayout) findViewById(R.id.re_sale_trends_info);
		re_estate_introduction_info = (RelativeLayout) findViewById(R.id.re_estate_introduction_info);
		re_nearby_facility_info = (RelativeLayout) findViewById(R.id.re_nearby_facility_info);
		re_horizontal = (RelativeLayout) findViewById(R.id.re_horizontal);

		relayout_discount = (RelativeLayout) findViewById(R.id.relayout_discount);
		relayout_discount.setClickable(true);
		relayout_discount.setOnClickListener(this);

		lin_parent = (LinearLayout) findViewById(R.id.lin_parent);
		linear_1 = (RelativeLayout) findViewById(R.id.linear_1);
		linear_2 = (RelativeLayout) findViewById(R.id.linear_2);
		linear_3 = (RelativeLayout) findViewById(R.id.linear_3);
		linear_4 = (RelativeLayout) findViewById(R.id.linear_4);
		linear_5 = (RelativeLayout) findViewById(R.id.linear_5);
        
		linear_discount = (RelativeLayout) findViewById(R.id.linear_discount);
		linear_discount.setClickable(true);
		linear_discount.setOnClickListener(this);
		linear_discount.setVisibility(View.GONE);
		
		lin_discount = (LinearLayout) findViewById(R.id.lin_discount);
		lin_discount.setVisibility(View.GONE);
		
		tv_discount = (TextView) findViewById(R.id.tv_discount);

		lin_rec_user = (LinearLayout) findViewById(R.id.lin_rec_user);
		lin_rec_user.setClickable(true);
		lin_rec_user.setOnClickListener(this);

		btn_rec_user = (Button) findViewById(R.id.btn_rec_user);
		btn_rec_user.setOnClickListener(this);

		btn_reservation = (Button) findViewById(R.id.btn_reservation);
		btn_reservation.setOnClickListener(this);

		btn_rec_user_icon = (ImageView) findViewById(R.id.btn_rec_user_icon);
		btn_rec_user_icon.setClickable(true);
		btn_rec_user_icon.setOnClickListener(this);

		btn_reservation_icon = (ImageView) findViewById(R.id.btn_reservation_icon);
		btn_reservation_icon.setClickable(true);
		btn_reservation_icon.setOnClickListener(this);

		linear_map = (DisableRelayout) findViewById(R.id.linear_map);
		linear_map.setClickable(true);
		linear_map.setOnClickListener(this);

		linear_1.setOnClickListener(this);
		linear_2.setOnClickListener(this);
		linear_3.setOnClickListener(this);
		linear_4.setOnClickListener(this);
		linear_5.setOnClickListener(this);

		img_carat_discount.setClickable(true);
		img_carat_discount.setOnClickListener(this);

		initMap();
	}

	/**
	 * Starts the shared map manager and sets up the embedded map at zoom level 14; the marker and
	 * centre are added later by MyHandler once coordinates are known.
	 */
	private void initMap() {

		// The manager is started before the MapView is looked up here, and onDestroy stops it.
		ChatApplication.mBMapManager.start();

		map = (MapView) findViewById(R.id.mapView);
		bMapController = map.getController();
		bMapController.setZoom(14);

		LocationManager locationManager = (LocationManager) getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		 
	}

	@Override
	protected void onDestroy() {
		// Guarded because the manager is a static field on the application class.
		if (null != ChatApplication.mBMapManager) {
			ChatApplication.mBMapManager.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The map is hidden and paused together with the activity; onResume reverses both steps in
		// the same order.
		map.setVisibility(View.INVISIBLE);
		map.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Mirrors onPause: the map is made visible and resumed before the superclass call.
		map.setVisibility(View.VISIBLE);
		map.onResume();
		super.onResume();
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_pre:
			closeActivity();
			break;
			
		case R.id.btn_next:
			// A null or empty user name counts as logged out; this same test guards the
			// recommend-client actions below.
			if (MyUserInfo.getInstance().getUserName() == null
					|| "".equals(MyUserInfo.getInstance().getUserName())) {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				// The login screen is opened for a result; the favorite request does not run on
				// this path.
				intentToResult(intent, INTENTFAVORITE);
			} else {
				// The favorite button stays hidden until setDataSource runs, so this dialog never
				// replaces the loading dialog while it is still in use.
				proressDlg = ProgressDialog.show(this, "", "", true);
				new Thread() {
					@Override
					public void run() {
						// The request runs on this worker thread, and setFavarite finishes before the
						// message is sent. The handler therefore sees the updated isFav.
						setFavarite();
						Message message = mHandler
								.obtainMessage(PROGRESSDLGWAITFAVORITE);
						message.sendToTarget();
					}
				}.start();
			}
			break;

		case R.id.btn_rec_user_icon:
			if (MyUserInfo.getInstance().getUserName() == null
					|| "".equals(MyUserInfo.getInstance().getUserName())) {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				intentToResult(intent, 1024);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			} else if (estate != null) {
				Intent rec_user_intent = new Intent();
				rec_user_intent.putExtra("from", "estateDetail");
				rec_user_intent.putExtra("estateName", estate.getEstateName());
				rec_user_intent.putExtra("area", estate.getH_area());
				rec_user_intent.putExtra("fanyong", estate.getH_has_yong());
				rec_user_intent.putExtra("recText",estate.getH_discount_text());

				rec_user_intent.setClass(this, RecmdClientActivity.class);
				intentTo(rec_user_intent);
			}
			break;
			
		// The row and the button share one branch; the icon case above repeats the same logic.
		case R.id.lin_rec_user:
		case R.id.btn_rec_user:
			if (MyUserInfo.getInstance().getUserName() == null
					|| "".equals(MyUserInfo.getInstance().getUserName())) {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				intentToResult(intent, 1024);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			} else if (estate != null) {
				Intent rec_user_intent = new Intent();
				rec_user_intent.putExtra("from", "estateDetail");
				rec_user_intent.putExtra("estateName", estate.getEstateName());
				rec_user_intent.putExtra("area", estate.getH_area());
				rec_user_intent.putExtra("fanyong", estate.getH_has_yong());
				rec_user_intent.putExtra("recText",estate.getH_discount_text());

				rec_user_intent.setClass(this, RecmdClientActivity.class);
				intentTo(rec_user_intent);
			}
			break;
			
		// Booking uses the title text and estateID, which are known from the Intent, so it works
		// before the estate loads.
		case R.id.btn_reservation_icon:
			//预约看房
			Intent intentReservation1 = new Intent();
			intentReservation1.putExtra("EstateName", title.getText());
			intentReservation1.putExtra("hId", estateID);
			intentReservation1.setClass(this, EstateReservationActivity.class);
			intentTo(intentReservation1);
			break;
			
		case R.id.btn_reservation:
			//预约看房
			Intent intentReservation = new Intent();
			intentReservation.putExtra("EstateName", title.getText());
			intentReservation.putExtra("hId", estateID);
			intentReservation.setClass(this, EstateReservationActivity.class);
			intentTo(intentReservation);
			break;
			
		case R.id.btn_map:
			// Coordinates come from estate, so the tap is ignored until the load succeeds.
			if (estate == null) {
				break;
			}
			Intent intentMap = new Intent();
			intentMap.putExtra("Latitude", estate.getLatitude());
			intentMap.putExtra("Longitude", estate.getLongitude());
			intentMap.setClass(this, MapNavigationActivity.class);
			intentTo(intentMap);
			break;

		case R.id.linear_discount:
			// isShown is true only when the view and all its ancestors are visible, so the section
			// opens if any ancestor is hidden.
			if (lin_discount.isShown()) {
				img_carat_discount.setBackgroundResource(R.drawable.srhouseviewheaderdown);
				lin_discount.setVisibility(View.GONE);
			} else {
				img_carat_discount.setBackgroundResource(R.drawable.srhouseviewheaderup);
				lin_discount.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.linear_1:
			// This toggle tests the scroll view's own visibility flag instead of isShown, and it
			// switches the strip and its container together.
			if (hor_Scrollview.getVisibility() == View.VISIBLE) {
				img_carat.setBackgroundResource(R.drawable.srhouseviewheaderdown);
				hor_Scrollview.setVisibility(View.GONE);
				re_horizontal.setVisibility(View.GONE);
			} else {
				img_carat.setBackgroundResource(R.drawable.srhouseviewheaderup);
				hor_Scrollview.setVisibility(View.VISIBLE);
				re_horizontal.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.linear_2:
			// Collapses or expands the embedded map; the carat image follows the state, with the
			// down arrow for collapsed and the up arrow for expanded.
			if (linear_map.isShown()) {
				img_carat_1.setBackgroundResource(R.drawable.srhouseviewheaderdown);
				linear_map.setVisibility(View.GONE);
			} else {
				img_carat_1.setBackgroundResource(R.drawable.srhouseviewheaderup);
				linear_map.setVisibility(View.VISIBLE);
			}
			break;
			
		// Opens the full map screen for a result, passing the estate name along with the
		// coordinates.
		case R.id.linear_map:
			if (estate == null) {
				break;
			}
			Intent mapIntent = new Intent();
			mapIntent.putExtra("Latitude",estate.getLatitude());
			mapIntent.putExtra("Longitude",estate.getLongitude());
			mapIntent.putExtra("EstateName",estate.getEstateName());
			mapIntent.setClass(this, EstateMapShow.class);
			intentToResult(mapIntent, INTENTMAPSHOW);
			break;

		case R.id.linear_3:
			if (sale_trends_info.isShown()) {
				img_carat_2.setBackgroundResource(R.drawable.srhouseviewheaderdown);
				sale_trends_info.setVisibility(View.GONE);
				re_sale_trends_info.setVisibility(View.GONE);
			} else {
				img_carat_2.setBackgroundResource(R.drawable.srhouseviewheaderup);
				sale_trends_info.setVisibility(View.VISIBLE);
				re_sale_trends_info.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.linear_4:
			if (estate_introduction_info.isShown()) {
				img_carat_3.setBackgroundResource(R.drawable.srhouseviewheaderdown);
				estate_introduction_info.setVisibility(View.GONE);
				re_estate_introduction_info.setVisibility(View.GONE);
			} else {
				img_carat_3.setBackgroundResource(R.drawable.srhouseviewheaderup);
				estate_introduction_info.setVisibility(View.VISIBLE);
				re_estate_introduction_info.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.linear_5:
			if (nearby_facility_info.isShown()) {
				img_carat_4.setBackgroundResource(R.drawable.srhouseviewheaderdown);
				nearby_facility_info.setVisibility(View.GONE);
				re_nearby_facility_info.setVisibility(View.GONE);
			} else {
				img_carat_4.setBackgroundResource(R.drawable.srhouseviewheaderup);
				nearby_facility_info.setVisibility(View.VISIBLE);
				re_nearby_facility_info.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.btn_call:
			// Before the load, or when the estate is null, there is no number, so nothing happens.
			if (salePhoneStr == null) {
				break;
			}
			final String callNo;
			// A number equal to this exact literal is dialed unchanged; every other number is
			// reformatted below.
			if (salePhoneStr.equals("95191")) {
				callNo = salePhoneStr;
			} else {
				// Spaces are removed, 转 becomes a comma (a dialer pause), and "%23" is a
				// percent-encoded '#' appended at the end; for example, "400 123 4567转89" becomes
				// "4001234567,89%23".
				callNo = salePhoneStr.replace(" ", "").replace("转", ",") + "%23";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
					"温馨提示").setMessage("确认拨打 " + salePhoneStr);
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The call starts directly with no dialer step, and the history row is saved
					// after startActivity returns.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callNo));
					startActivity(intent);

					// 保存打电话历史到本地
					CallsHistory calls = new CallsHistory();
					// estate is non-null here, because salePhoneStr is only set when setDataSource
					// has an estate.
					calls.setCallId(estateID);
					calls.setCallIcon(estate.getThumbUrl());
					calls.setCallTitle(estate.getEstateName());
					calls.setCallType("estate");
					// Formats the current local time as a date-time string that is stored with the
					// call record.
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String date = sDateFormat.format(new Date());
					calls.setCallDt(date);
					DBHelper.getInstance(EstateDetailInfoActivity.this).SaveCall(
							calls);
				}
			});
			builder.show();
			break;

		case R.id.btn_share:
			// Sharing needs the estate name and thumbnail, so it is skipped until the estate
			// loads.
			if (estate == null) {
				break;
			}
			// With no network, a toast is shown and the share panel does not open.
			if (!CommonAndroid.isNetworkAvailable(this)) {
				Toast.makeText(this, "网络不可用，无法分享", Toast.LENGTH_LONG).show();
			} else {
				MobclickAgent.updateOnlineConfig(this);
				// The same text becomes both the share body and the WeChat title in addWXPlatform.
				String keyString = "我正在关注" + estate.getEstateName()
						+ "楼盘，楼市通购房有特惠佣金，很不错哦！（来自楼市通App）http://app.estate.example";

				addWXPlatform(keyString);

				// Sets the order the platforms appear in the share panel that openShare shows
				// next.
				mController.getConfig()
						.setPlatformOrder(SHARE_MEDIA.WEIXIN_CIRCLE,
								SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN,
								SHARE_MEDIA.TENCENT);

				mController.openShare(this, false);
			}
			break;
		}
	}

	/**
	 * @功能描述 : 添加微信平台分享
	 */
	private void addWXPlatform(String shareContent) {
		// WeChat registration values passed to both WeChat platform calls below.
		String appId = "YOUR_WEIXIN_APP_ID";
		String contentUrl = "http://app.estate.example/";
		// 添加微信平台
		mController.getConfig().supportWXPlatform(this, appId, contentUrl);
		// 支持微信朋友圈
		mController.getConfig().supportWXCirclePlatform(this, appId,
				contentUrl);
		mController.setShareContent(shareContent);

		// Image content is attached only when a thumbnail URL exists; otherwise only the text set
		// above is shared.
		if (!StringUtil.isEmpty(estate.getThumbUrl())) {

			// 设置朋友圈分享的内容
			CircleShareContent circleMedia = new CircleShareContent(
					new UMImage(this, estate.getThumbUrl()));
			circleMedia.setShareContent(shareContent);
			circleMedia.setTitle(shareContent);
			mController.setShareMedia(circleMedia);

			UMImage mUMImgBitmap = new UMImage(this, estate.getThumbUrl());
			WeiXinShareContent weixinContent = new WeiXinShareContent(
					mUMImgBitmap);
			weixinContent.setShareContent(shareContent);
			weixinContent.setTitle(shareContent);
			mController.setShareMedia(weixinContent);

		}

	}

	private String changeUrlToName(String url) {
		return url.replaceAll(":", "_").replaceAll("//", "_")
				.replaceAll("/", "_").replaceAll("=", "_").replaceAll(",", "_")
				.replaceAll("&", "_");
	}

	// 返回事件
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes results to the share library's sign-on handler registered for this request code,
		// so an authorization started from the share panel can finish.
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		switch (requestCode) {
		case INTENTFAVORITE:
			switch (resultCode) {
			case RESULT_OK:

				break;
			}
			break;
		}

		scrollView.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Converts dp to whole pixels using the screen density, adding 0.5 before truncation to round;
	 * for example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private void setAlbum() {

		// Removes sections left by any earlier call, so a repeated call rebuilds the list instead
		// of appending duplicates.
		if (listTag.size() > 0) {
			for (int i = 0; i < listTag.size(); i++) {
				RelativeLayout album_view = (RelativeLayout) lin_parent
						.findViewWithTag(listTag.get(i));
				if (album_view != null) {
					lin_parent.removeView(album_view);
				}
			}
		}
		// Cleared after the removals, because the loop above still reads the old tags.
		listTag.clear();

		// Requires a loaded estate with a non-null album list; setDataSource calls this only in
		// its non-null branch.
		for (int i = 0; i < estate.getAlbums().size(); i++) {

			RelativeLayout album = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.album_section, null);
			TextView album_name = (TextView) album.findViewById(R.id.album_name);
			album_name.setText(estate.getAlbums().get(i).getHal_name());
			final ImageView img_switch = (ImageView) album
					.findViewById(R.id.img_switch);
			RelativeLayout album_head = (RelativeLayout) album
					.findViewById(R.id.album_head);
			final NetImageView album_large = (NetImageView) album
					.findViewById(R.id.album_large);
			final RelativeLayout re_album_large = (RelativeLayout) album
					.findViewById(R.id.re_album_large);

			final TextView hal_id = (TextView) album.findViewById(R.id.hal_id);
			final TextView hal_name = (TextView) album
					.findViewById(R.id.hal_name);
			// The album's id and name are kept in hidden text views so the click listener below
			// can read them when it runs.
			hal_id.setText(estate.getAlbums().get(i).getHal_id() + "");
			hal_name.setText(estate.getAlbums().get(i).getHal_name() + ""); // 相册名称

			album_large.scaleType = 1;
			// The large image URL is the fixed photo path followed by the album's hp_key.
			album_large.setImageUrl(
					"http://m.estate.example/house_photo/view/"
							+ estate.getAlbums().get(i).getHp_key(), 0);

			// The header toggles the large image and its container together, and flips the carat
			// image to match.
			album_head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (album_large.isShown()) {
						img_switch
								.setBackgroundResource(R.drawable.srhouseviewheaderdown);
						album_large.setVisibility(View.GONE);
						re_album_large.setVisibility(View.GONE);
					} else {
						img_switch
								.setBackgroundResource(R.drawable.srhouseviewheaderup);
						album_large.setVisibility(View.VISIBLE);
						re_album_large.setVisibility(View.VISIBLE);
					}
				}
			});
			album_large.setClickable(true);
			// A tap on the image opens the thumbnail grid for this album, using the values stored
			// in the hidden views.
			album_large.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(EstateDetailInfoActivity.this,
							EstateAlbumThumbActivity.class);
					intent.putExtra("HalId", hal_id.getText());
					intent.putExtra("HpName", hal_name.getText());
					intent.putExtra("HID", estateID);
					intent.putExtra("Title", title.getText());
					intentTo(intent);
				}
			});
			lin_parent.addView(album);

			// The tag is set after the view is added; findViewWithTag in a later call still finds
			// it, because it runs only after this loop has finished.
			String tag = "album_" + i;
			album.setTag(tag);
			listTag.add(tag);
		}
	}

	/**
	 * Runs on the loader thread: it fetches the estate JSON and fills estate and isFav, and it
	 * never touches views.
	 */
	private void getDataSource() {
		// The request is synchronous; Log.i runs right after, on the returned string.
		String result = EstateController.houseView(estateID);
		Log.i("Detail result", result);
		try {
			JSONObject json_data = new JSONObject(result);
			int code = json_data.getInt("code");
			switch (code) {
			// Only code 0 builds an Estate; any other code leaves estate null, which setDataSource
			// reports with a toast.
			case 0:
				// estate is assigned before its fields are read, so a JSONException partway
				// through leaves a non-null Estate with only the earlier fields filled.
				estate = new Estate();
				JSONObject jsonObject = json_data.getJSONObject("data");
				estate.setEstateName(jsonObject.getString("h_name"));

				// "0" maps to the not-on-sale text and "1" to the on-sale text; any other value,
				// including an unknown one, maps to the estate_is_done text.
				if (jsonObject.getString("h_sale_type").equals("0")) {
					estate.setStatus(getResources().getString(
							R.string.estate_is_not_on_sale));
				} else if (jsonObject.getString("h_sale_type").equals("1")) {
					estate.setStatus(getResources().getString(
							R.string.estate_is_on_sale));
				} else {
					estate.setStatus(getResources()
							.getString(R.string.estate_is_done));
				}

				// A price of "0" shows the fixed price-pending text; any other value is put into
				// the current_price format string after the "均价" prefix.
				if ("0".equals(jsonObject.getString("h_price"))) {
					estate.setCurrentPrice("价格待定");
				} else {
					estate.setCurrentPrice(String.format("均价"
							+ getResources().getString(R.string.current_price),
							jsonObject.getString("h_price")));
				}
				estate.setType(jsonObject.getString("h_type"));
				estate.setAddress(jsonObject.getString("h_address"));
				estate.setEstatephone(jsonObject.getString("h_phone"));
				estate.setSaleNews(jsonObject.getString("h_sale_news"));
				estate.setIntroduction(jsonObject
						.getString("h_project_introduction"));
				estate.setNearTraffic(jsonObject.getString("h_near_traffic"));
				// getDouble throws if a coordinate is missing or not numeric, so the parse stops
				// at that point.
				estate.setLatitude(jsonObject.getDouble("h_latitude"));
				estate.setLongitude(jsonObject.getDouble("h_longitude"));
				estate.setThumbUrl("http://m.estate.example//house/icon/"
						+ jsonObject.getString("h_icon_path") + "/small");
				estate.setIsFav(jsonObject.getBoolean("is_fav"));
				estate.setH_discount_text(jsonObject
						.getString("h_discount_text"));
				estate.setH_area(jsonObject.getString("h_area"));
				estate.setH_has_yong(jsonObject.getString("h_has_yong"));
				estate.setMh_money(jsonObject.getString("mh_money"));

				// The favorite flag is copied out of the Estate, so later toggles change isFav and
				// leave estate.getIsFav unchanged.
				isFav = estate.getIsFav();

				JSONArray jsonArray = jsonObject.getJSONArray("vip_users");
				JSONArray jsonArrayAlbum = jsonObject.getJSONArray("albums");

				List<User> users = new ArrayList<User>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					User user = new User();
					user.setAvatarPath(js_item.getString("u_avatar_path"));
					user.setUserID(js_item.getInt("u_id"));
					user.setUserName(js_item.getString("u_name"));
					// Only the string "1" marks a VIP user; any other value, including "0", does
					// not.
					user.setIsVipUser("1".equals(js_item.getString("u_is_vip")));
					users.add(user);
				}
				estate.setUsers(users);

				List<Album> albums = new ArrayList<Album>();
				for (int i = 0; i < jsonArrayAlbum.length(); i++) {
					Album album = new Album();
					JSONObject js_item = jsonArrayAlbum.getJSONObject(i);
					album.setHal_name(js_item.getString("hal_name"));
					album.setHp_key(js_item.getString("hp_key"));
					album.setHal_id(js_item.getInt("hal_id"));
					albums.add(album);
				}
				estate.setAlbums(albums);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a worker thread: it sends a signed add or remove request based on the current isFav
	 * and flips isFav only when the server returns code 0.
	 */
	private void setFavarite() {
		// 收藏或取消收藏楼盘
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		Log.i("User ID", String.valueOf(MyUserInfo.getInstance().getUuid()));
		nameValuePair.add(new BasicNameValuePair("uId", MyUserInfo.getInstance()
				.getUuid()));
		nameValuePair.add(new BasicNameValuePair("hId", estateID));
		// The OS level, fixed version markers and a millisecond timestamp are signed along with
		// the user and estate ids.
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System
				.currentTimeMillis() + ""));

		// The signature covers exactly the parameters in nameValuePair, so a parameter added after
		// this line would be sent unsigned.
		String sig = FLHttpRequest.gen_sig(nameValuePair);

		String url = "";
		// The endpoint is chosen from the state before the toggle: not yet a favorite means add,
		// otherwise remove.
		if (!this.isFav) {
			url = "http://m.estate.example/api/house_fav/add?";
		} else {
			url = "http://m.estate.example/api/house_fav/remove?";
		}

		// All parameters travel in the query string, with sig appended last.
		url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;

		// Posts with no body, because every value is already in the URL.
		String result = FLHttpRequest.HttpPost(url, null);
		Log.i("favorite result", result);
		try {
			JSONObject json_data = new JSONObject(result);
			String message = json_data.getString("message");
			int code = json_data.getInt("code");

			// Only code 0 changes isFav; any other code leaves it as it was, so the label the
			// handler shows stays the same.
			if (code == 0) {
				this.isFav = !isFav;
				return;
			} else {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the loader thread after getDataSource and records that the user viewed this estate.
	 */
	private void addViewHistory() {
		// 新增浏览记录
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System
				.currentTimeMillis() + ""));

		// Only the four common parameters are signed here; the user and estate ids are sent
		// separately in the POST body.
		String sig = FLHttpRequest.gen_sig(nameValuePair);

		String url = "http://m.estate.example/api/house_view_history/add?";
		url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;

		// The ids go in the form body, unlike setFavarite, which puts them in the signed query
		// string.
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("uId", MyUserInfo.getInstance()
				.getUuid()));
		postParams.add(new BasicNameValuePair("hId", estateID));

		String result = FLHttpRequest.HttpPost(url, postParams);
		try {
			JSONObject json_data = new JSONObject(result);
			String message = json_data.getString("message");
			int code = json_data.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread from MyHandler: it shows the favorite button, reports a failed load,
	 * or copies the estate into the views.
	 */
	private void setDataSource() {
		// 收藏
		btn_next.setVisibility(View.VISIBLE);
		if (isFav) {
			btn_next.setText(R.string.estate_favorite);
		} else {
			btn_next.setText(R.string.estate_favorite_cancel);
		}
		// A null estate gets a short error toast, and every view keeps its layout defaults.
		if (estate == null) {
			Toast.makeText(this, "数据读取出错，请再试一次", Toast.LENGTH_SHORT).show();
		} else {
			img_estate.setImageUrl(estate.getThumbUrl(),
					R.drawable.srhouselisticondefault);
			estateName.setText(estate.getEstateName());
			status.setText(estate.getStatus());
			average_price.setText(estate.getCurrentPrice());
			estate_type.setText(estate.getType());
			estate_address.setText(estate.getAddress());
			sale_phone.setText(estate.getEstatephone());
			// Keeping the number here enables the call button; it stays null when the load fails.
			salePhoneStr = estate.getEstatephone();
			sale_trends_info.setText(estate.getSaleNews());
			estate_introduction_info.setText(estate.getIntroduction());
			nearby_facility_info.setText(estate.getNearTraffic());

			// 推荐客户
			if (estate.getUsers().size() == 0) {
				grid.setVisibility(View.GONE);
				no_result_user.setVisibility(View.VISIBLE);
			} else {
				grid.setVisibility(View.VISIBLE);
				no_result_user.setVisibility(View.GONE);
			}
			// 优惠信息
			if("".equals(estate.getH_discount_text())){
				lin_discount.setVisibility(View.GONE);
				linear_discount.setVisibility(View.GONE);
			}else{
				lin_discount.setVisibility(View.VISIBLE);
				linear_discount.setVisibility(View.VISIBLE);
				if(!"".equals(estate.getMh_money())){
					mh_money.setText(String.format(getString(R.string.house_discount), estate.getMh_money()));   
				}
			}
			// Set on both branches, so an empty discount text clears the view.
			tv_discount.setText(estate.getH_discount_text());
			VipUserGridAdapter adapter = new VipUserGridAdapter(this,
					estate.getUsers());
			grid.setAdapter(adapter);
			grid.setColumnWidth(columnWidth);
			// One column per user makes the grid a single horizontal row inside the scroll view.
			grid.setNumColumns(estate.getUsers().size());
			grid.setHorizontalSpacing(horizontalSpacing);

			// Width is n columns plus n-1 gaps; for example, 3 users give 3*120 + 2*10 = 380
			// pixels.
			int width = (estate.getUsers().size()) * columnWidth
					+ (estate.getUsers().size() - 1) * horizontalSpacing;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, LinearLayout.LayoutParams.WRAP_CONTENT);
			grid.setLayoutParams(params);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
					intent.setClass(EstateDetailInfoActivity.this,
							UserDetailActivity.class);
					// The grid position indexes estate.getUsers() directly, because the adapter is
					// built from that same list.
					intent.putExtra("UserID",
							estate.getUsers().get(position).getUserID() + "");
					intent.putExtra("UserName",
							estate.getUsers().get(position).getUserName() + "");
					intent.putExtra("Title", strEstateName);
					intentTo(intent);
				}
			});

			// Album
			setAlbum();

			// Posted so the scroll to the top runs after the new content and album sections have
			// been laid out.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, 0);
				}
			});
		}
	}

	// =========================================================================
	// Private method
	// =========================================================================
	private void showOkDialog(int title, int message) {
		// Shows a one-button alert built from string resource ids; the OK button only dismisses
		// it.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Plain ItemizedOverlay that draws each item with the drawable it is given; MyHandler uses it
	 * for the single estate marker.
	 */
	class MyOverlay extends ItemizedOverlay<OverlayItem> {
		public MyOverlay(Drawable drawable, MapView mapView) {
			super(drawable, mapView);
		}
	}

	/**
	 * Share service built during field initialization, which runs before onCreate, so init can
	 * configure it right away.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share.coo", RequestType.SOCIAL);

}
