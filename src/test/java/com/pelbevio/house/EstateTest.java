/*
 * Robolectric tests that drive the estate screens of the app against the stub backend kept in the
 * inherited server field, checking what each screen shows, which activity it starts and what the
 * server has stored. The helpers chain together: home opens the list screen and waits for its
 * data, detail clicks the first row of that list and waits for the detail to load, and login
 * writes a user to the local database without any request. Tests that replace a server handler put
 * the saved handler back in a finally block, because server and its apis map are inherited and
 * shared with other tests.
 */
package com.pelbevio.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.db.DBHelper;
import com.pelbevio.main.MainActivity;
import com.pelbevio.model.User;
import com.pelbevio.setting.LoginActivity;
import com.pelbevio.stub.BackendServer;

public class EstateTest extends AppTest {

	/**
	 * Builds MainActivity through setup and treats its current child activity as the list screen.
	 * It then waits until the list has rows and the ticker has text, so callers can click row 0 or
	 * read the ticker straight away.
	 */
	private static EstateInfoListActivity home() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final EstateInfoListActivity home = (EstateInfoListActivity) main.getCurrentActivity();
		waitFor(() -> count(home, R.id.listView) > 0 && text(home, R.id.msg_dynamic).length() > 0);
		return home;
	}

	/**
	 * Returns 0 while the adapter is still unset, so waitFor conditions can poll before the data
	 * arrives instead of throwing on null.
	 */
	private static int count(Activity a, int id) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the row view through the adapter and passes position as both the position and the id,
	 * so a listener that reads either one gets the same index.
	 */
	private static void clickItem(Activity a, int id, int position) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		v.performItemClick(v.getAdapter().getView(position, null, v), position, position);
	}

	/** The detail of the first hot estate, opened from the home list and loaded. */
	private static EstateDetailInfoActivity detail() {
		EstateInfoListActivity home = home();
		clickItem(home, R.id.listView, 0);
		final EstateDetailInfoActivity d = next(home, EstateDetailInfoActivity.class);
		// A non-empty estate name is the sign that the detail request has been answered and the
		// fields are filled.
		waitFor(() -> text(d, R.id.estateName).length() > 0);
		return d;
	}

	/**
	 * Saves user 1001 straight into DBHelper and clears the cached MyUserInfo so the next read
	 * picks up the stored user. The 1001 is the same u_id that the favourite and history counts
	 * look for later.
	 */
	private static void login() {
		User u = new User();
		u.setUserID(1001);
		u.setUserName("张伟");
		u.setu_mobile("13800000001");
		DBHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).SaveUser(u);
		MyUserInfo.clearInstance();
	}

	/**
	 * Counts the entries of the named array in the stub server's data whose key, read with
	 * optString, equals value. For example, stored("house_favs", "u_id", "1001") goes from 0 to 1
	 * after a favourite is added.
	 */
	private static int stored(String array, String key, String value) throws Exception {
		JSONArray a = server.data.getJSONArray(array);
		int n = 0;
		for (int i = 0; i < a.length(); i++) {
			n += a.getJSONObject(i).optString(key).equals(value) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void searchWithPickersAndKeywordOpensTheDetail() {
		EstateInfoListActivity home = home();
		home.findViewById(R.id.btn_next).performClick();
		SearchEstateActivity search = next(home, SearchEstateActivity.class);
		search.findViewById(R.id.re_area).performClick();
		DistrictListActivity picker = next(search, DistrictListActivity.class);
		// Row 2 of the district list is the district that the assertion below expects to see in
		// the search form.
		clickItem(picker, R.id.listView, 2);
		picker.findViewById(R.id.btn_next).performClick();
		// The picker's result is not delivered to the search screen on its own, so its result code
		// and intent are fed back to it by hand.
		shadowOf(search).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("东城区", text(search, R.id.district_sel));
		((EditText) search.findViewById(R.id.search_eidttext)).setText("望京");
		search.findViewById(R.id.btn_start_search).performClick();
		final SearchEstateInfoListActivity result = next(search, SearchEstateInfoListActivity.class);
		waitFor(() -> count(result, R.id.listView) > 0);
		assertEquals("共找到1个楼盘", text(result, R.id.total));
		clickItem(result, R.id.listView, 0);
		EstateDetailInfoActivity d = next(result, EstateDetailInfoActivity.class);
		assertEquals("4", d.getIntent().getStringExtra("EstateID"));
	}

	@Test
	public void searchShowsEachSaleStatusAndNoMoreResults() {
		// Area, property and price range set to "0" with an empty name make a search with every
		// filter at its default, which the stub answers with all 6 estates.
		Intent in = new Intent().putExtra("Area", "0").putExtra("EstateName", "").putExtra("Property", "0").putExtra("PriceRange", "0");
		final SearchEstateInfoListActivity all = Robolectric.buildActivity(SearchEstateInfoListActivity.class,
				in.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SearchEstateInfoListActivity.class)).setup().get();
		waitFor(() -> count(all, R.id.listView) == 6);
		assertEquals("共找到6个楼盘", text(all, R.id.total));
		AdapterView<?> list = (AdapterView<?>) all.findViewById(R.id.listView);
		assertEquals("待售", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.status)).getText().toString());
		assertEquals("售罄", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.status)).getText().toString());
		// Calling onFooterRefresh with null acts as scrolling to the footer. With all 6 estates
		// already shown, a dialog appears and the count stays 6.
		all.onFooterRefresh(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(6, count(all, R.id.listView));
	}

	@Test
	public void searchAsksAgainForAPageThatFailedToLoad() {
		final List<String> pages = new ArrayList<String>();
		final BackendServer.Api search = server.apis.get("house/search");
		// The wrapper records the page parameter of each request and fails only the second request
		// with a 500. Every other request goes to the original handler.
		server.apis.put("house/search", r -> {
			pages.add(r.p("page"));
			return pages.size() == 2 ? BackendServer.fail(500, "down") : search.handle(r);
		});
		try {
			Intent in = new Intent().putExtra("Area", "0").putExtra("EstateName", "").putExtra("Property", "0").putExtra("PriceRange", "0");
			final SearchEstateInfoListActivity all = Robolectric.buildActivity(SearchEstateInfoListActivity.class,
					in.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SearchEstateInfoListActivity.class)).setup().get();
			waitFor(() -> count(all, R.id.listView) == 6);
			all.onFooterRefresh(null);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			all.onFooterRefresh(null);
			waitFor(() -> pages.size() == 3);
			// The first load asks for page 1 and the first footer refresh asks for page 2, which
			// fails. The next refresh asks for page 2 again, not page 3.
			assertEquals("[1, 2, 2]", pages.toString());
		} finally {
			server.apis.put("house/search", search);
		}
	}

	@Test
	public void detailShowsTheEstateAndSavesACall() throws Exception {
		EstateDetailInfoActivity d = detail();
		assertEquals("翠湖花园", text(d, R.id.estateName));
		assertEquals("在售", text(d, R.id.status));
		assertEquals("均价52000元/㎡", text(d, R.id.average_price));
		assertEquals("010 5550 1001 转 8", text(d, R.id.sale_phone));
		assertEquals("认筹享九八折", text(d, R.id.tv_discount));
		assertEquals(2, count(d, R.id.grid));
		assertNotNull(((LinearLayout) d.findViewById(R.id.lin_parent)).findViewWithTag("album_1"));
		clickItem(d, R.id.grid, 0);
		assertEquals("1001", shadowOf(d).getNextStartedActivity().getStringExtra("UserID"));

		d.findViewById(R.id.btn_call).performClick();
		// The call needs to be confirmed in a dialog; pass(10) then gives the screen time to start
		// the dial intent and record the call.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(10);
		Intent call = shadowOf(d).getNextStartedActivity();
		// The stored number and extension become a dial string with a comma pause, and the
		// trailing '#' is URL-encoded as %23.
		assertEquals("tel:01055501001,8%23", call.getDataString());
		assertEquals("1", DBHelper.getInstance(d).getCallsList().get(0).getCallId());

		d.findViewById(R.id.btn_share).performClick();
		// Sharing starts a chooser, and the share intent itself sits inside it under EXTRA_INTENT.
		Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("翠湖花园"));
	}

	@Test
	public void detailThatFailedToLoadLeavesItsButtonsIdle() {
		final BackendServer.Api view = server.apis.get("house/view");
		server.apis.put("house/view", r -> BackendServer.fail(500, "down"));
		try {
			// Logging in first matters: a logged-out click on lin_rec_user starts LoginActivity,
			// which would make the null assertion below fail for the wrong reason.
			login();
			EstateInfoListActivity home = home();
			clickItem(home, R.id.listView, 0);
			EstateDetailInfoActivity d = next(home, EstateDetailInfoActivity.class);
			waitFor(() -> "数据读取出错，请再试一次".equals(ShadowToast.getTextOfLatestToast()));
			// Each button is clicked after the load has failed, and none of them may start an
			// activity.
			for (int id : new int[] { R.id.btn_call, R.id.btn_map, R.id.linear_map, R.id.btn_share, R.id.lin_rec_user, R.id.btn_rec_user_icon }) {
				d.findViewById(id).performClick();
			}
			assertNull(shadowOf(d).getNextStartedActivity());
		} finally {
			server.apis.put("house/view", view);
		}
	}

	@Test
	public void favouriteAsksForLoginThenTogglesAndViewsAreRecorded() throws Exception {
		EstateDetailInfoActivity d = detail();
		// While logged out, both the favourite button and lin_rec_user send the user to
		// LoginActivity.
		d.findViewById(R.id.btn_next).performClick();
		Intent toLogin = shadowOf(d).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		d.findViewById(R.id.lin_rec_user).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		login();
		// After the user is saved, returning RESULT_OK to the detail screen stands for a finished
		// login.
		shadowOf(d).receiveResult(toLogin, Activity.RESULT_OK, null);
		final CountDownLatch answer = new CountDownLatch(1);
		final BackendServer.Api add = server.apis.get("house_fav/add");
		// The handler blocks for up to 5 s on the latch, so the test can check that nothing is
		// stored before the server replies.
		server.apis.put("house_fav/add", r -> {
			answer.await(5, TimeUnit.SECONDS);
			return add.handle(r);
		});
		try {
			d.findViewById(R.id.btn_next).performClick(); // the screen is free while the server has not answered
			assertEquals(0, stored("house_favs", "u_id", "1001"));
			answer.countDown();
			// The button text switches once the add is answered, and switches back after a second
			// click removes the favourite.
			waitFor(() -> "取消收藏".equals(text(d, R.id.btn_next)));
		} finally {
			server.apis.put("house_fav/add", add);
		}
		assertEquals(1, stored("house_favs", "u_id", "1001"));
		d.findViewById(R.id.btn_next).performClick();
		waitFor(() -> "收藏".equals(text(d, R.id.btn_next)));
		assertEquals(0, stored("house_favs", "u_id", "1001"));
		d.findViewById(R.id.lin_rec_user).performClick();
		assertEquals("市中区", shadowOf(d).getNextStartedActivity().getStringExtra("area"));

		// Each opening of a detail adds one view-history row for the logged-in user.
		int views = stored("house_view_history", "u_id", "1001");
		detail();
		assertEquals(views + 1, stored("house_view_history", "u_id", "1001"));
	}

	@Test
	public void bookingRefusesEmptyFieldsThenSignsUp() throws Exception {
		EstateDetailInfoActivity d = detail();
		d.findViewById(R.id.btn_reservation).performClick();
		final EstateReservationActivity r = next(d, EstateReservationActivity.class);
		assertEquals("翠湖花园", text(r, R.id.lblEstateName));
		// Validation runs in order: the name first, then the phone, with one toast for each
		// missing field.
		r.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.txtClientName)).setText("赵六");
		r.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入电话", ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.txtClientTel)).setText("13900000000");
		r.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> r.isFinishing());
		assertEquals(1, stored("tuans", "phone", "13900000000"));
	}

	@Test
	public void aScreenIsListedOnceAndLeavesTheListWhenDestroyed() {
		Intent in = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EstateReservationActivity.class)
				.putExtra("EstateName", "翠湖花园").putExtra("hId", "1");
		ActivityController<EstateReservationActivity> c = Robolectric.buildActivity(EstateReservationActivity.class, in).setup();
		// A full pause/stop/start/resume cycle checks that restarting the screen does not register
		// it in listA a second time.
		c.pause().stop().start().resume();
		assertEquals(1, Collections.frequency(AppSingleton.getInstance().listA, c.get()));
		c.pause().stop().destroy();
		assertFalse(AppSingleton.getInstance().listA.contains(c.get()));
	}

	@Test
	public void albumsOpenAGridThenAPagerOfPhotos() {
		EstateDetailInfoActivity d = detail();
		// Album sections are tagged album_N in the detail layout; album_0 holds 2 thumbnails.
		View section = ((LinearLayout) d.findViewById(R.id.lin_parent)).findViewWithTag("album_0");
		section.findViewById(R.id.album_large).performClick();
		final EstateAlbumThumbActivity thumbs = next(d, EstateAlbumThumbActivity.class);
		waitFor(() -> count(thumbs, R.id.grid_user_photo) == 2);
		clickItem(thumbs, R.id.grid_user_photo, 0);
		Intent toPager = shadowOf(thumbs).getNextStartedActivity();
		// The pager is built from the captured intent, and its controller is kept so that
		// newIntent can be delivered to it later.
		ActivityController<EstateAlbumActivity> c = Robolectric.buildActivity(EstateAlbumActivity.class, toPager).setup();
		EstateAlbumActivity pager = c.get();
		assertEquals("1 / 3", text(pager, R.id.photoview_index));
		pager.findViewById(R.id.photoview_next).performClick();
		assertEquals("2 / 3", text(pager, R.id.photoview_index));
		pager.findViewById(R.id.photoview_prev).performClick();
		// Two taps on prev from 2 / 3 land on 1 / 3, so the pager stops at the first photo instead
		// of wrapping round.
		pager.findViewById(R.id.photoview_prev).performClick();
		assertEquals("1 / 3", text(pager, R.id.photoview_index));

		pager.findViewById(R.id.btn_next).performClick();
		FragmentActivity all = next(pager, EstateHalAlbumThumbActivity.class);
		// Idling the main looper lets the fragment-based grid attach its adapter before it is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final GridView grid = (GridView) all.findViewById(R.id.gridView);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		// The grid's chosen intent is delivered to the existing pager through newIntent, and the
		// pager moves to photo index 2.
		c.newIntent(shadowOf(all).getNextStartedActivity());
		pass(10);
		assertEquals(2, ((android.support.v4.view.ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void tickerOpensTheAnnouncementPage() throws Exception {
		EstateInfoListActivity home = home();
		String ticker = text(home, R.id.msg_dynamic), id = text(home, R.id.msg_id); // it moves on every 3 s
		home.findViewById(R.id.linear_msg_dynamic).performClick();
		HouseAnnDetailActivity ann = next(home, HouseAnnDetailActivity.class);
		assertEquals(ticker, text(ann, R.id.title));
		assertEquals(View.GONE, ann.findViewById(R.id.grid_user_photo).getVisibility()); // no sponsor row
		String url = shadowOf((WebView) ann.findViewById(R.id.webview)).getLastLoadedUrl();
		// The announcement id goes into the page URL. Fetching that URL from the stub shows that
		// the page holds the ticker's title.
		assertTrue(url.endsWith("haId=" + id));
		assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains(ticker));
	}
}
