/*
 * Shows the signed-in user's chat conversations, moves the official account to the top and marks
 * avatars of VIP users. onCreate fills the shared VIP and chat-user ID lists in AppSingleton from
 * the local database, and init sets up the list and may open a chat at once. Each onResume runs
 * loadData on a background task and copies tempConvers into the adapter's list on the UI thread. A
 * second task then asks the server about partners not yet in listChatUserID, stores their VIP
 * flags and redraws the avatar marks.
 */
package com.pelbevio.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLFile;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.UserVip;
import com.pelbevio.user.FindUserActivity;
import com.pelbevio.widget.NetImageView;
import com.privarel.chatapp.data.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadsActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	/**
	 * The only choice in the long-press dialog. Index 0 is preselected, and tapping it deletes
	 * that partner's history.
	 */
	private String[] delStrings = { "删除" };
	private boolean mIsFront = false;
	private boolean mIsDirty = false;
	private Boolean isLoaded = false;
	private Handler mHandler;
	private ListView mListView;
	private ConversationAdapter mConversationAdapter;
	private List<Conversation> mConversationList;
	/**
	 * One shared params object is reused for every unread badge, so each addRule in getView
	 * changes the same instance.
	 */
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Every avatar that getView binds is appended here, recycled rows included. The list is walked
	 * to turn VIP marks on or off after the server lookup and in onResume.
	 */
	private List<NetImageView> netImageViews = new ArrayList<>();
	private List<TextView> listTxt = new ArrayList<>();
	/**
	 * Filled with the ids the server flags as VIP in getAllUId.
	 */
	List<String> vipUserIds = new ArrayList<>();

	DBHelper dbHelper;
	private List<UserVip> userVips;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.threads);

		// Avatar cleanup runs only on Wi-Fi. The same task starts the message service, so that
		// start also happens only on Wi-Fi.
		if (CommonAndroid.isWifi()) {
			AsyncTaskUtils.exe(clearChcheAvatar, new Void[] {});
		}
		// The VIP list is rebuilt from stored flags on each create. listChatUserID is not cleared,
		// so it only grows.
		AppSingleton.getInstance().listVipUserID.clear();
		// Screen size is measured once and kept in GlobalData while both values are nonzero.
		if (GlobalData.SCREEN_WIDTH == 0 || GlobalData.SCREEN_HEIGHT == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			GlobalData.SCREEN_WIDTH = dm.widthPixels;
			GlobalData.SCREEN_HEIGHT = dm.heightPixels;
		}
		
		dbHelper = DBHelper.getInstance(this);

		userVips = new ArrayList<UserVip>();
		// If the database returns null, the empty list stays and the loop below does nothing.
		if (dbHelper.getUserVip() != null) {
			userVips = dbHelper.getUserVip();
		}
		// Every stored user counts as a known chat user, but only a flag of exactly "1" adds the
		// id to the VIP list.
		for (int i = 0; i < userVips.size(); i++) {
			// VIP标志取自数据库
			if (userVips.get(i).getisVip().equals("1"))// 只获取vip用户
			{
				AppSingleton.getInstance().listVipUserID.add(userVips.get(i).getuId());
			}

			//记录所有聊天用户
			AppSingleton.getInstance().listChatUserID.add(userVips.get(i).getuId());
		}
		init();
	}
	//加载会话列表并刷新VIP标记
	private void initData() {
		// getUserName returning null still passes this check, because "".equals(null) is false.
		// Only an empty name skips the load.
		if (MyUserInfo.getInstance() != null
				&& !"".equals(MyUserInfo.getInstance().getUserName())) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the UI thread and fills tempConvers only. mConversationList, which
					// the adapter reads, is changed only in onPostExecute.
					ThreadsActivity.this.loadData();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// loadData always leaves tempConvers non-null, so this branch replaces the
					// shown list with the fresh copy.
					if (tempConvers != null) {
						mConversationList.clear();
						mConversationList.addAll(tempConvers);
						mConversationAdapter.notifyDataSetChanged();
					}else{
						mConversationList.clear();
						mConversationAdapter.notifyDataSetChanged();
					}
					
					// Chained after the copy because getAllUId reads mConversationList. Starting
					// it earlier would check the old list.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							for (int i = 0; i < netImageViews.size(); i++) {
								NetImageView netImageView = netImageViews
										.get(i);
								// The tag is the uid string that getView stored on the avatar.
								if (AppSingleton.getInstance().listVipUserID
										.contains(netImageView.getTag()))
								{
									netImageView.setMarkVisiblity(true);
								} else {
									netImageView.setMarkVisiblity(false);
								}
							}
						}

						@Override
						protected Void doInBackground(Void... params) {
							getAllUId();
							return null;
						}
					}.execute();
				}

			}.execute();
		}

	}
	//从服务器获取所有聊天用户的信息，并筛选出VIP用户
	private void getAllUId() {
		Boolean needCheck = false;
		for (int m = 0; m < mConversationList.size(); m++) {
			if (!AppSingleton.getInstance().listChatUserID.contains(mConversationList.get(m).getChatToAccount().split("@")[0]))
			{
				needCheck = true;
			}
		}
		if(!needCheck)
		{
			return;
		}

		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// The query parameters are signed with gen_sig, then appended in sorted order with the
		// signature as the last parameter.
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System
				.currentTimeMillis() + ""));
		String sig = FLHttpRequest.gen_sig(nameValuePair);
		String url = "http://api.im.example/api/user/listbyUids?";
		url += FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();

		// needCheck is always true here, so every conversation's uid is posted as uIds[0],
		// uIds[1], and so on, known ones included.
		for (int i = 0; i < mConversationList.size(); i++) {
			if (needCheck) {
				postParams.add(new BasicNameValuePair("uIds[" + i+ "]", mConversationList.get(i).getChatToAccount().split("@")[0]));
			}
		}
		postParams.add(new BasicNameValuePair("simpleResponse", 1+""));
		String result = FLHttpRequest.HttpPost(url, postParams);
		try {
			JSONObject json_data = new JSONObject(result);
			// Only a response code of 0 is processed. A JSON parse failure is printed and the
			// method returns with the shared lists unchanged.
			if (json_data.getInt("code") == 0) {
				JSONObject jsonObject = json_data.getJSONObject("data");
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					if ("1".equals(js_item.getString("u_is_vip"))) {
						vipUserIds.add(js_item.getString("u_id"));
						//记录VIP用户
						AppSingleton.getInstance().listVipUserID.add(js_item.getString("u_id"));
					}
					// Each returned user is saved whatever its flag, so it is counted as known on
					// the next check.
					UserVip userVip = new UserVip();
					userVip.setuId(js_item.getString("u_id"));
					userVip.setisVip(js_item.getString("u_is_vip"));
					//将返回的用户信息全部保存到数据库中
					dbHelper.SaveUserVip(userVip);

					//记录所有聊天用户
					AppSingleton.getInstance().listChatUserID.add(js_item.getString("u_id"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Left empty, so an intent delivered here never reaches jumpToChat, and getIntent still
	 * returns the launching intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsFront = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MyUserInfo.getInstance() != null
				&& !"".equals(MyUserInfo.getInstance().getUserName())) {
			// Reloads on every resume, so returning from a chat shows new messages and order.
			initData();
		} else {
			mConversationList.clear();
			mConversationAdapter.notifyDataSetChanged();
		}

		// The clear takes effect at once, but the initData task started above repopulates the list
		// when it finishes later.
		if (AppSingleton.isClearCache) {
			mConversationList.clear();		
			mConversationAdapter.notifyDataSetChanged();
		}
		// Marks are refreshed right away from the current VIP set, before any server lookup
		// finishes.
		for (int i = 0; i < netImageViews.size(); i++) {
			NetImageView netImageView = netImageViews.get(i);
			if (AppSingleton.getInstance().listVipUserID
					.contains(netImageView.getTag())) {
				netImageView.setMarkVisiblity(true);
			} else {
				netImageView.setMarkVisiblity(false);
			}
		}
	}
	/**
	 * converList holds the raw database result, and tempConvers the reordered copy that
	 * onPostExecute shows.
	 */
	List<Conversation> converList = new ArrayList<Conversation>();
	List<Conversation> tempConvers = new ArrayList<Conversation>();
	private static final int UPDATE_DATA = 11;

	@SuppressWarnings("unchecked")
	private void loadData() {
		converList = ThreadsDbAdapter.getInstance().getConversationsSortByTime(
				0);
		if(tempConvers==null){
			tempConvers = new ArrayList<Conversation>();
		}else{
			tempConvers.clear();
		}
        if(converList != null){  
        	// The official account is taken out and put back at index 0, and the rest keep
        	// database order. For example, [A, Official, B] becomes [Official, A, B]. If the
        	// account appears twice, only the last copy is kept.
        	Boolean hasOfficial = false;
        	Conversation officialCon = new Conversation();
        	for(int i=0;i<converList.size();i++){      		
        		if(converList.get(i).getChatToAccount().equals("1219@im.example")){
        			hasOfficial = true;
        			officialCon = converList.get(i);
        		}else {        			
        			tempConvers.add(converList.get(i)); 
        		}
        	}
        	if (hasOfficial) {
        		tempConvers.add(0,officialCon);
        	}
        }else{
        	// Only a null result from the database gives a placeholder official conversation
        	// stamped with the current time. An empty list shows nothing.
        	Conversation conOffical = new Conversation();
			conOffical.setChatToUserName("楼市通官方账号");
			conOffical.setChatToAccount("1219@im.example");
			conOffical.setLastMsgTime(System.currentTimeMillis());
			tempConvers.add(0,conOffical);   
        }
        mIsDirty = false;
	}

	private void init() {
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);

		btn_pre.setText("返回");
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		title.setText(R.string.chat_history);
		btn_next.setText(R.string.find_user);
		btn_next.setOnClickListener(this);
		// The find-user button is hidden, although onClick still handles it.
		btn_next.setVisibility(View.GONE);
		
		mConversationList = new ArrayList<Conversation>();
		mListView = (ListView) findViewById(R.id.threads_lv);
		mConversationAdapter = new ConversationAdapter();
		mListView.setAdapter(mConversationAdapter);
		// When the launching intent carries a chat user, the chat opens straight away. The list
		// still loads in onResume.
		UserInfo user = getIntent().getParcelableExtra(ChatActivity.KEY_CHAT_TO_USER);
		jumpToChat(user);
	}

	private void jumpToChat(UserInfo userInfo) {
		if(userInfo != null){
			Intent intent = new Intent();
			intent.setClass(ThreadsActivity.this, ChatActivity.class);
			intent.putExtra("Title", title.getText());
			intent.putExtra("from", "1");
			intent.putExtra(ChatActivity.KEY_CHAT_TO_USER, userInfo);
			// These flags bring an existing ChatActivity to the front instead of stacking a new
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_from_left);
		}
	}
	
	private void gotoChat(Conversation con) {
		UserInfo user = new UserInfo();
		user.setUserName(con.getChatToUserName());
		// Only the name and uid are taken from the conversation; the rest of UserInfo stays at its
		// defaults.
		user.setUuid(JIDUtils.getUid(con.getChatToAccount()));
		jumpToChat(user);
	}
	
	private void deleteChats(Conversation con) {
		// The official account is never deleted; the user only sees a toast.
		if (con.getChatToAccount().equals("1219@im.example")) {
			Toast.makeText(this, "请要不删除楼市通官方帐号。", Toast.LENGTH_SHORT).show();
		} else {
			UserInfo user = new UserInfo();
			user.setUserName(con.getChatToUserName());
			user.setUuid(JIDUtils.getUid(con.getChatToAccount()));
			// The account is rebuilt from the uid with the fixed domain, so it matches the form
			// stored in both tables.
			String acct = user.getUuid()+"@im.example";
			// The thread record is deleted first. Messages are deleted only if that succeeds, and
			// the reload runs only after both succeed. These deletes run on the UI thread.
			boolean chatacctDelSuc =ThreadsDbAdapter.getInstance().deleteChatMsgsOfAccount(acct);
			if (chatacctDelSuc) {
				boolean chatdelsuccess = ChatMessageDbAdapter.getInstance()
						.deleteChatMsgsOfAccount(acct);
				if (chatdelsuccess) {
					AsyncTask<Void,Void,Void> task_reload = new AsyncTask<Void,Void,Void>(){

						@Override
						protected void onPreExecute() {
							
						}

						@Override
						protected Void doInBackground(Void... params) {
							loadData();
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							mConversationAdapter.notifyDataSetChanged();
							if(tempConvers != null){
								mConversationList.clear();
								mConversationList.addAll(tempConvers);
								mConversationAdapter.notifyDataSetChanged();
							}else{
								mConversationList.clear();
								mConversationAdapter.notifyDataSetChanged();
							}
						}
					};
					AsyncTaskUtils.exe(task_reload, new Void[]{});
					Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class ConversationAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mConversationList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			Holder holder;
			// ViewHolder pattern: child views are looked up once per inflated row and reused from
			// the tag afterwards.
			if (view == null) {
				view = LayoutInflater.from(ThreadsActivity.this).inflate(
						R.layout.conversation_item, null);
				holder = new Holder();
				holder.conversation_avatar = (NetImageView) view
						.findViewById(R.id.conversation_avatar);
				holder.chatToName = (TextView) view
						.findViewById(R.id.conversation_chat_to_name);
				holder.body = (TextView) view
						.findViewById(R.id.conversation_text);
				holder.time = (TextView) view.findViewById(R.id.conversation_time);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			final Conversation con = mConversationList.get(i);
			
			// The unread count is read from the message store on every bind, using the numeric
			// uid. A count of 100 or more shows "99+", for example 150 shows "99+" and 7 shows
			// "7".
			int count = ChatMessageDbAdapter.getInstance().getUnreadChatMsg(
					Integer.valueOf(JIDUtils.getUid(con.getChatToAccount())));
			if (count > 0) {
				holder.conversation_avatar.setMarkTopRightVisiblity(true);
				if(count >= 100){
					holder.conversation_avatar.mark_top_right.setText("99+");
				}else{
					holder.conversation_avatar.mark_top_right.setText(count+"");
				}
				holder.conversation_avatar.mark_top_right.setTextSize(10);
				holder.conversation_avatar.mark_top_right.setGravity(Gravity.RIGHT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.conversation_avatar);
				holder.conversation_avatar.mark_top_right
						.setLayoutParams(lp);
				holder.conversation_avatar.requestLayout();
			} else {
				holder.conversation_avatar.setMarkTopRightVisiblity(false);
			}
			
			
			// The uid tag is what the VIP refresh loops compare against listVipUserID.
			holder.conversation_avatar.setTag(JIDUtils.getUid(con
					.getChatToAccount()));
			netImageViews.add(holder.conversation_avatar);
			
			if (con != null) {
				holder.conversation_avatar
						.setImageUrl(
								"http://api.im.example/user/avatar/"
										+ con.getChatToAccount().split("@")[0]
										+ "/smallx", R.drawable.noavatar);
				if(con.getChatToUserName()!=null && con.getChatToUserName().indexOf("[")>0 && con.getChatToUserName().indexOf("]")>0){//昵称中带有[]标记
					holder.conversation_avatar.setMarkVisiblity(true);
				}else{
					holder.conversation_avatar.setMarkVisiblity(false);
				}
				holder.chatToName.setText(con.getChatToUserName());
				holder.body.setText(con.getLastMsgText());
				// The age in milliseconds is turned into seconds, for example 90000 ms gives 90.
				long gap = System.currentTimeMillis() - con.getLastMsgTime();
				holder.time.setText(Utils.computeFromNowStr(gap/1000));
				holder.chatToName.setTag("txt_" + JIDUtils.getUid(con.getChatToAccount()));
				// This VIP check sets the final mark state and replaces the bracket-based choice
				// made just above.
				if (AppSingleton.getInstance().listVipUserID.contains(holder.conversation_avatar
						.getTag())) {
					holder.conversation_avatar.setMarkVisiblity(true);
				} else {
					holder.conversation_avatar.setMarkVisiblity(false);
				}
			}
			listTxt.add(holder.chatToName);
			// Listeners are reattached on every bind and capture this row's conversation, so
			// recycled views act on the item they now show.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoChat(con);
				}
			});
			
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
						// The dialog lists a single delete option. Tapping it deletes the history
						// and closes the dialog, while the negative button only closes it.
						new AlertDialog.Builder(v.getContext())
								.setTitle("删除于此人的聊天记录？")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setSingleChoiceItems(delStrings, 0, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										deleteChats(con);
										dialog.dismiss();
									}
								}).setNegativeButton("取消", null).show();
					return true;
				}
			});
			return view;
		}

		class Holder {
			NetImageView conversation_avatar;
			TextView chatToName;
			TextView body;
			TextView time;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			// The back button leaves through closeActivity.
			this.closeActivity();
			break;
		case R.id.btn_next:
			Intent intent = new Intent();
			intent.setClass(this, FindUserActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_from_left);
			break;
		default:break;
		}

	}

	/**
	 * A single task instance kept in a field, which AsyncTask allows to execute only once.
	 * onCreate starts it at most once for each activity instance.
	 */
	private AsyncTask<Void, Void, Void> clearChcheAvatar = new AsyncTask<Void, Void, Void>() {
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// The message service starts only when a non-empty uuid is stored.
			if (MyUserInfo.getInstance().getUuid() != null
					&& !"".equals(MyUserInfo.getInstance().getUuid())) {
				// 已登录则启动消息服务
				SendMessageProcessor.getInstance().startMsgService();
			}
			File mfile = new File(FLFile.getSDPath() + "/pelbevio/cache");
			if (mfile.exists()) {
				File[] files = mfile.listFiles();
				for (int i = 0; i < files.length; i++) {
					// Only plain files whose names contain "avatar" are removed; other cached
					// files and subfolders stay.
					if (files[i].isFile() && files[i].getName().contains("avatar")) {
						FLFile.deleteFile(FLFile.getSDPath() + "/pelbevio/cache/" + files[i].getName());
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	};

}
