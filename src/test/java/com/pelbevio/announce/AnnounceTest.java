/*
 * Tests the announcement tab: the paged list with its carousel of top items, pull-to-refresh
 * paging, the empty and offline states, and the detail page. The detail page's checks cover its
 * web content, the sponsor's profile and the actions it offers. Screens are reached through
 * MainActivity's second radio button, which TabHostShadow turns into a real AnnounceListActivity.
 * Connectivity is switched through the ConnectivityManager shadow to drive the offline and cache
 * paths. A test that replaces a backend handler puts the original back in finally.
 */
package com.pelbevio.announce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.chat.ChatActivity;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.db.DBHelper;
import com.pelbevio.main.MainActivity;
import com.pelbevio.model.User;
import com.pelbevio.setting.LoginActivity;
import com.pelbevio.stub.BackendServer;
import com.pelbevio.user.UserDetailActivity;
import com.pelbevio.widget.PullToRefreshView;

public class AnnounceTest extends AppTest {

	/**
	 * With waitForList, returns only once the first page of ten rows and the carousel's adapter
	 * are both in place.
	 */
	private static AnnounceListActivity tab(boolean waitForList) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.radio_button2).performClick();
		final AnnounceListActivity a = (AnnounceListActivity) main.getCurrentActivity();
		if (waitForList) {
			waitFor(() -> rows(a) == 10 && pager(a).getAdapter() != null);
		}
		return a;
	}

	private static ListView list(AnnounceListActivity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	private static ViewPager pager(AnnounceListActivity a) {
		return (ViewPager) a.findViewById(R.id.vp);
	}

	private static int rows(AnnounceListActivity a) {
		ListView l = list(a);
		// Header views are adapter items too, so they are subtracted: with one header and ten
		// announcements getCount is 11 and this returns 10. No adapter yet counts as zero.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount();
	}

	private static View row(AnnounceListActivity a, int position) {
		ListView l = list(a);
		// Builds the row afresh and clicks it, so the caller can inspect how that same view
		// changed after the click.
		View v = l.getAdapter().getView(position, null, l);
		l.performItemClick(v, position, position);
		return v;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void setOnline(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network when on; null when off, which the app sees as no
		// connectivity.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true) : null);
	}

	@Test
	public void tabShowsPagedListCarouselAndClearsBadge() throws Exception {
		AppSingleton.newNumber = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Message 104 on the home handler raises the new-announcements badge.
		MainActivity.h.sendEmptyMessage(104);
		pass(10);
		assertEquals(View.VISIBLE, AppSingleton.badgeView.getVisibility());
		main.findViewById(R.id.radio_button2).performClick();
		final AnnounceListActivity a = (AnnounceListActivity) main.getCurrentActivity();
		assertEquals(View.GONE, AppSingleton.badgeView.getVisibility());
		// Opening the tab hides the badge and records the count seen.
		assertEquals("1", main.getSharedPreferences("NewNumber", Context.MODE_PRIVATE).getString("key", ""));
		waitFor(() -> rows(a) == 10 && pager(a).getAdapter() != null);

		// Adapter positions include the header, so position 1 holds the announcement with id 11.
		View first = list(a).getAdapter().getView(1, null, list(a));
		assertEquals("11", text(first, R.id.a_id));
		assertEquals("海淀新盘本周开盘", text(first, R.id.a_title));
		assertEquals("海淀新盘本周开盘，详情请看正文。", text(first, R.id.a_content));
		assertEquals(2, pager(a).getAdapter().getCount());
		String[] tops = { "海淀新盘本周开盘", "朝阳二手房成交回暖" };
		// The carousel may start on either page, so the expected title is chosen by the current
		// index and the next one by 1 - at.
		final int at = pager(a).getCurrentItem();
		assertEquals(tops[at], ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		// The carousel advances by itself; the title follows the page.
		waitFor(() -> pager(a).getCurrentItem() != at);
		assertEquals(tops[1 - at], ((TextView) a.findViewById(R.id.tv_title)).getText().toString());

		PullToRefreshView pull = (PullToRefreshView) a.findViewById(R.id.main_pull_refresh_view);
		setOnline(false); // page 2 is not in the cache yet: its load fails, and the next pull-up asks for it again
		a.onFooterRefresh(pull);
		// A real sleep lets the worker thread try and fail before the looper runs.
		Thread.sleep(1500);
		pass(10);
		setOnline(true);
		a.onFooterRefresh(pull);
		Thread.sleep(1500); // the next page loads on a worker thread: the rows shown change only once the list is told
		assertEquals(10, rows(a));
		waitFor(() -> rows(a) == 11);
		// No alert yet, because page two existed.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		a.onFooterRefresh(pull);
		// Past the last page, the next pull-up brings an alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		a.onHeaderRefresh(pull);
		// Pulling down reloads the first page, back to ten rows.
		waitFor(() -> rows(a) == 10);

		row(a, 0);
		// The header row at position 0 starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		pager(a).getChildAt(0).performClick();
		Intent top = shadowOf(a).getNextStartedActivity();
		assertEquals(AnnounceDetailActivity.class.getName(), top.getComponent().getClassName());
		assertEquals("11", top.getStringExtra("ID"));
	}

	@Test
	public void emptyListReloadsOnTapAndOfflineUsesCache() {
		setOnline(false);
		// Offline with nothing cached, the list shows its empty text.
		final AnnounceListActivity off = tab(false);
		pass(100);
		TextView empty = (TextView) off.findViewById(R.id.list_no_result);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("网络异常,请稍后刷新重试", empty.getText().toString());
		setOnline(true);
		// Tapping the empty text retries the load.
		empty.performClick();
		waitFor(() -> rows(off) == 10);
		assertEquals(View.GONE, empty.getVisibility());

		setOnline(false);
		// A second tab instance, offline again, fills from what the online load cached.
		final AnnounceListActivity cached = tab(false);
		waitFor(() -> rows(cached) == 10);
		setOnline(true);
	}

	@Test
	public void detailShowsPageSponsorAndActions() throws Exception {
		AnnounceListActivity a = tab(true);
		View r = row(a, 1);
		// Once opened, the title turns grey and the id enters the read list.
		assertEquals(Color.GRAY, ((TextView) r.findViewById(R.id.a_title)).getCurrentTextColor());
		final AnnounceDetailActivity d = next(a, AnnounceDetailActivity.class);
		assertTrue(DBHelper.getInstance(d).getReadedIdList().contains("11"));

		WebView web = (WebView) d.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://app-server.example/announce/view?aId=11", url);
		assertFalse(web.getSettings().getAllowFileAccess());
		// Fetches the page the WebView was given, so its meta tag's title and value can be passed
		// to the bridge joined by ##.
		String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher m = Pattern.compile("<meta name=\"title\" content=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(html);
		assertTrue(m.find());
		assertTrue(html.contains("function $("));
		Object handler = shadowOf(web).getJavascriptInterface("handler");
		Method show = handler.getClass().getMethod("show", String.class);
		// Without @JavascriptInterface, pages on API 17 and above could not call the method.
		assertNotNull(show.getAnnotation(JavascriptInterface.class));
		show.invoke(handler, m.group(1) + "##" + m.group(2));
		// Runs the posted UI update that reveals the share button.
		pass(10);
		TextView share = (TextView) d.findViewById(R.id.btn_next);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent shared = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share chooser wraps the real send intent in EXTRA_INTENT.
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("海淀新盘本周开盘（来自"));

		// The sponsor's name arrives from a profile request.
		waitFor(() -> "张伟".equals(((TextView) d.findViewById(R.id.userName)).getText().toString()));
		assertEquals(View.VISIBLE, d.findViewById(R.id.img_mark).getVisibility());
		d.findViewById(R.id.imgicon).performClick();
		Intent user = shadowOf(d).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("1001", user.getStringExtra("UserID"));

		d.findViewById(R.id.start_chat).performClick();
		// With nobody signed in, chat leads to login first.
		assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		User u = new User();
		u.setUserID(1002);
		u.setUserName("李娜");
		DBHelper.getInstance(d).SaveUser(u);
		// Drops the cached user info so the newly saved user is picked up.
		MyUserInfo.clearInstance();
		d.findViewById(R.id.start_chat).performClick();
		Intent chat = shadowOf(d).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("张伟", chat.getStringExtra("Title"));

		// Dialing asks first; the dialed string and the call record are checked after confirming.
		d.findViewById(R.id.dail_phone).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(10);
		assertEquals("tel:55555,6001001%23", shadowOf(d).getNextStartedActivity().getDataString());
		assertEquals("1001", DBHelper.getInstance(d).getCallsList().get(0).getCallId());
	}

	@Test
	public void sponsorButtonsWaitForTheSponsorsProfile() throws Exception {
		BackendServer.Api view = server.apis.get("user/view");
		// The sponsor's profile request fails, so the buttons never get a sponsor to act on.
		server.apis.put("user/view", r -> BackendServer.fail(1, "用户不存在"));
		try {
			AnnounceListActivity a = tab(true);
			row(a, 1);
			AnnounceDetailActivity d = next(a, AnnounceDetailActivity.class);
			// Gives the failed request time to come back before the buttons are clicked.
			Thread.sleep(1000);
			pass(10);
			User u = new User();
			u.setUserID(1002);
			DBHelper.getInstance(d).SaveUser(u);
			d.findViewById(R.id.imgicon).performClick();
			d.findViewById(R.id.start_chat).performClick();
			d.findViewById(R.id.dail_phone).performClick();
			// None of the three buttons started anything or opened a dialog.
			assertNull(shadowOf(d).getNextStartedActivity());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.apis.put("user/view", view);
		}
	}
}
