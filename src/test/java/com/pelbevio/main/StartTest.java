/*
 * Robolectric tests that drive the app's launch path: the splash screen, the first-start guide,
 * the tab host in MainActivity and its home estate list. Test data comes from the stub server's
 * `server.data` JSON. Connectivity and location are set through Robolectric shadows. Screens load
 * asynchronously, so each test polls with `waitFor` instead of asserting right after a click. Some
 * state outlives a single test and must be set or undone inside it: `server.data`, the static
 * `FLLocation.loc` and `AppSingleton` fields, and the "firstuser" preference.
 */
package com.pelbevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.announce.AnnounceListActivity;
import com.pelbevio.chat.ChatMessageDbAdapter;
import com.pelbevio.chat.ThreadsActivity;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.FLLocation;
import com.pelbevio.db.DBHelper;
import com.pelbevio.guide.GuideManagerActivity;
import com.pelbevio.house.EstateInfoListActivity;
import com.pelbevio.map.FindEstateByMapActivity;
import com.pelbevio.model.User;
import com.pelbevio.setting.MyMoreActivity;
import com.pelbevio.widget.PullToRefreshView;
import com.privarel.chatapp.data.ChatMessage;
import com.privarel.chatapp.data.UserInfo;

public class StartTest extends AppTest {

	/**
	 * Launches the splash with a launcher intent. No activity may have started after `pass(800)`,
	 * and the splash must be finishing after a further `pass(100)`, so its handoff is pinned
	 * between those two calls.
	 */
	private static SplashActivity splash() {
		SplashActivity s = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		pass(800);
		assertNull(shadowOf(s).peekNextStartedActivity());
		pass(100);
		assertTrue(s.isFinishing());
		return s;
	}

	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The home tab of main, once its estates and ticker have loaded. */
	private static EstateInfoListActivity home(MainActivity main) {
		// The cast assumes the home estate list is the tab MainActivity shows by default.
		final EstateInfoListActivity home = (EstateInfoListActivity) main.getCurrentActivity();
		// Waits for both the list rows and the ticker text, because each is filled separately and
		// either can arrive last.
		waitFor(() -> rows(home) > 0 && text(home, R.id.msg_dynamic).length() > 0);
		return home;
	}

	private static int rows(Activity a) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(R.id.listView);
		// Returns 0 while no adapter is bound, so `waitFor` conditions can poll before the list
		// exists without throwing.
		return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
	}

	private static String name(Activity a, int position) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(R.id.listView);
		// Builds a fresh row with a null convertView, so it reads the adapter's data whether or
		// not the ListView has laid out any children.
		return ((TextView) v.getAdapter().getView(position, null, v).findViewById(R.id.estateName)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static PullToRefreshView pull(Activity a) {
		return (PullToRefreshView) a.findViewById(R.id.main_pull_refresh_view);
	}

	private static void setOnline(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself as offline; otherwise the Wi-Fi network
		// info is reported as active.
		shadowOf(cm).setActiveNetworkInfo(on ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null);
	}

	private static void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		// `FLLocation.loc` is static and would keep a fix from an earlier test; clearing it makes
		// the app read the last-known location set just above.
		FLLocation.loc = null;
	}

	private static JSONArray houses() throws Exception {
		// Returns the live array, so changes here show up in server replies and persist into later
		// tests unless a test undoes them.
		return server.data.getJSONArray("houses");
	}

	@Test
	public void firstStartShowsTheGuideWhoseButtonOpensHome() {
		SplashActivity s = splash();
		GuideManagerActivity guide = next(s, GuideManagerActivity.class);
		ViewPager pages = (ViewPager) guide.findViewById(R.id.guidePages);
		assertEquals(3, pages.getAdapter().getCount());
		// Moves to the third of the three pages; `pass(10)` then gives the pager time to settle
		// before its children are searched.
		pages.setCurrentItem(2);
		pass(10);
		View start = null;
		for (int i = 0; i < pages.getChildCount(); i++) {
			View b = pages.getChildAt(i).findViewById(R.id.btn_start);
			start = b.getVisibility() == View.VISIBLE ? b : start; // only the last page has it
		}
		assertTrue(start.isShown());
		start.performClick();
		// Clicking start stores first=1; `laterStartGoesStraightToHome` pre-writes the same flag
		// to skip the guide.
		assertEquals(1, guide.getSharedPreferences("firstuser", 0).getInt("first", 0));
		home(next(guide, MainActivity.class));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void laterStartGoesStraightToHome() {
		// Writing first=1 before launch makes the splash behave as it does for a returning user.
		RuntimeEnvironment.getApplication().getSharedPreferences("firstuser", 0).edit().putInt("first", 1).commit();
		home(next(splash(), MainActivity.class));
	}

	@Test
	public void tabsStartTheirScreensAndBadgesCount() {
		// The fix is set before MainActivity is built, so the map tab visited in the loop has a
		// location to read.
		locate(39.99, 116.19);
		MainActivity main = main();
		// Tab screens are child activities whose parent is MainActivity.
		assertSame(main, main.getCurrentActivity().getParent());
		// `radios` and `screens` pair up by index, and the order ends on radio_button1 so the home
		// tab is current again afterwards.
		int[] radios = { R.id.radio_button2, R.id.radio_button3, R.id.radio_button5, R.id.radio_button1 };
		Class<?>[] screens = { AnnounceListActivity.class, FindEstateByMapActivity.class, MyMoreActivity.class, EstateInfoListActivity.class };
		for (int i = 0; i < radios.length; i++) {
			main.findViewById(radios[i]).performClick();
			assertEquals(screens[i], main.getCurrentActivity().getClass());
			if (screens[i] == FindEstateByMapActivity.class) { // its load reads the fix on a worker: it ends before the next test moves the fix
				// The latest dialog at this point is the one the map tab opened while loading.
				Dialog loading = ShadowDialog.getLatestDialog();
				waitFor(() -> !loading.isShowing());
			}
		}
		// Stores one inbound message in the chat database before the handler is poked, so the
		// badge that follows has one message to count.
		ChatMessage m = new ChatMessage();
		m.setMsgId("m1");
		m.setFromUid("1002");
		m.setFrom("1002@im.example");
		m.setMessageType(ChatMessage.MESSAGE_TYPE.text);
		m.setInBound(1);
		ChatMessageDbAdapter.getInstance().insertChatMessage(m);
		// `sendEmptyMessage` only queues the message on the handler, so the badge text is checked
		// after `pass(10)` rather than straight away.
		MainActivity.h.sendEmptyMessage(103);
		// `newNumber` is emptied first, so after the two 104 messages `badgeView` is expected to
		// read exactly "2".
		AppSingleton.newNumber = "";
		MainActivity.h.sendEmptyMessage(104);
		MainActivity.h.sendEmptyMessage(104);
		pass(10);
		assertEquals("1", text(main, R.id.item_badge));
		assertEquals(View.VISIBLE, main.findViewById(R.id.item_badge).getVisibility());
		assertEquals("2", AppSingleton.badgeView.getText().toString());
	}

	@Test
	public void notificationsChatUserIsPassedOnToTheChat() {
		UserInfo user = new UserInfo();
		user.setUuid("1002");
		user.setUserName("李娜");
		// With `isFromNotify` set to 1 and a `chat_to_user` extra, MainActivity opens
		// ThreadsActivity, which passes the same user on in the next intent it starts.
		AppSingleton.isFromNotify = 1;
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("chat_to_user", user)).setup().get();
		ThreadsActivity threads = next(main, ThreadsActivity.class);
		Intent chat = shadowOf(threads).getNextStartedActivity();
		assertEquals("1002", ((UserInfo) chat.getParcelableExtra("chat_to_user")).getUuid());
		AppSingleton.isFromNotify = 2; // a notice opens the news tab
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("chat_to_user", user)).setup().get();
		assertEquals(AnnounceListActivity.class, main.getCurrentActivity().getClass());
	}

	@Test
	public void homeShowsHotEstatesPagesAndRefreshes() throws Exception {
		JSONArray houses = houses();
		// Remembers the seeded length, so the finally block can trim the array back to it.
		int seeded = houses.length();
		try {
			// Pads the array to 21 houses by copying the first record under new ids from 900 + i.
			// With 20 rows per page, as asserted below, that makes one full page and a second page
			// holding a single row.
			for (int i = seeded; i < 21; i++) {
				houses.put(new JSONObject(houses.getJSONObject(0).toString()).put("h_id", 900 + i).put("h_name", "新盘" + i));
			}
			EstateInfoListActivity home = home(main());
			assertEquals(20, rows(home));
			assertEquals(home.getString(R.string.hot_estate), text(home, R.id.title));
			assertEquals(houses.getJSONObject(0).getString("h_name"), name(home, 0));
			// The footer refresh asks for page two, which adds the 21st row.
			home.onFooterRefresh(pull(home));
			waitFor(() -> rows(home) == 21);
			// No alert yet, because page two still had data.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			home.onFooterRefresh(pull(home)); // past the last page
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(home.getString(R.string.msg_no_more_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertEquals(21, rows(home));
			// Renames the first record on the server and then pulls from the top; the list returns
			// to 20 rows, so a header refresh replaces the rows rather than appending to them.
			houses.getJSONObject(0).put("h_name", "翠湖花园新貌");
			home.onHeaderRefresh(pull(home));
			waitFor(() -> "翠湖花园新貌".equals(name(home, 0)));
			assertEquals(20, rows(home));
		} finally {
			// Removes the padded copies and restores the first name, because later tests expect
			// the seed data as it was (`nearbyListsTheClosestEstateFirstAndBack` looks for that
			// name at the top of the hot list).
			while (houses.length() > seeded) {
				houses.remove(houses.length() - 1);
			}
			houses.getJSONObject(0).put("h_name", "翠湖花园");
		}
	}

	@Test
	public void nearbyListsTheClosestEstateFirstAndBack() throws Exception {
		locate(39.99, 116.19); // at 西山别墅
		EstateInfoListActivity home = home(main());
		// `btn_pre` toggles the list between the nearby and hot estates, and the title follows
		// each switch.
		home.findViewById(R.id.btn_pre).performClick();
		assertEquals(home.getString(R.string.nearby_estate), text(home, R.id.title));
		waitFor(() -> rows(home) > 0 && "西山别墅".equals(name(home, 0)));
		home.findViewById(R.id.btn_pre).performClick();
		assertEquals(home.getString(R.string.hot_estate), text(home, R.id.title));
		waitFor(() -> rows(home) > 0 && "翠湖花园".equals(name(home, 0)));
	}

	@Test
	public void tickerTurnsThroughTheAnnouncements() throws Exception {
		EstateInfoListActivity home = home(main());
		// The ticker first shows the first announcement's title, then turns to the second, and
		// `msg_id` holds the `ha_id` of the item being shown.
		JSONArray a = server.data.getJSONArray("house_announces");
		assertEquals(a.getJSONObject(0).getString("ha_title"), text(home, R.id.msg_dynamic));
		waitFor(() -> text(home, R.id.msg_dynamic).equals(a.optJSONObject(1).optString("ha_title")));
		assertEquals(a.getJSONObject(1).getString("ha_id"), text(home, R.id.msg_id));
	}

	@Test
	public void offlineHomeShowsTheCachedListWithoutTicker() {
		// The first launch runs online, leaving a cached list for the offline launch that follows
		// to show.
		home(main());
		setOnline(false);
		final EstateInfoListActivity home = (EstateInfoListActivity) main().getCurrentActivity();
		// Six rows are expected to come from the cache.
		waitFor(() -> rows(home) == 6);
		assertEquals(home.getString(R.string.msg_network_invaliable), ShadowToast.getTextOfLatestToast());
		// Offline, the ticker area is hidden and the network toast is shown.
		assertEquals(View.GONE, home.findViewById(R.id.linear_msg_dynamic).getVisibility());
	}

	@Test
	public void userWithoutMobileIsAskedToBindIt() {
		// The saved user has an id and a name but no mobile number, which makes home show the bind
		// prompt.
		User u = new User();
		u.setUserID(1003);
		u.setUserName("王芳");
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).SaveUser(u);
		EstateInfoListActivity home = home(main());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The prompt's negative button leads to BindMobileActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		pass(10);
		next(home, BindMobileActivity.class);
	}
}
