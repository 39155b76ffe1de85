/*
 * Robolectric tests of the user screens: finding and searching users, the contact list, a user's
 * detail page, calling, blacklisting and the photo album. Each test reaches a screen in one of two
 * ways. It opens the screen directly, or it clicks a ChatRecordListActivity button and takes the
 * activity that click started. It then waits for the background loads to finish before asserting
 * on adapters, texts, dialogs and started intents. login stores a user through DBHelper and resets
 * MyUserInfo, so screens opened afterwards act for that user.
 */
package com.pelbevio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.fl.image.browse.ui.ImageDetailActivity;
import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.chat.ChatRecordListActivity;
import com.pelbevio.chat.ChatActivity;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.db.DBHelper;
import com.pelbevio.model.User;
import com.pelbevio.setting.LoginActivity;

public class UserTest extends AppTest {

	/**
	 * Saves a user with this id and the name "u" plus the id, so 1001 gives "u1001". It then
	 * clears MyUserInfo's instance so the next screen reads the saved user, not an earlier one.
	 */
	private static void login(int id) {
		User u = new User();
		u.setUserID(id);
		u.setUserName("u" + id);
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).SaveUser(u);
		MyUserInfo.clearInstance();
	}

	private static <T extends Activity> T open(Class<T> type, Intent in) {
		// Points the intent at the requested class, then runs create, start, resume and visible
		// through setup(), so the caller gets an activity that is already shown.
		return Robolectric.buildActivity(type, in.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** ChatRecordListActivity's buttons: contacts (btn_pre) and find users (btn_next). */
	private static <T extends Activity> T fromChatRecords(int button, Class<T> type) {
		ChatRecordListActivity records = open(ChatRecordListActivity.class, new Intent());
		records.findViewById(button).performClick();
		return next(records, type);
	}

	private static AdapterView<?> list(Activity a, int id) {
		return (AdapterView<?>) a.findViewById(id);
	}

	private static int count(Activity a, int id) {
		AdapterView<?> v = list(a, id);
		// A list whose adapter is not set yet counts as 0 rows, so wait conditions can be checked
		// before the first load finishes.
		return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void clickItem(Activity a, int id, int position) {
		AdapterView<?> v = list(a, id);
		// Builds the row view from the adapter and passes position as both the position and the
		// id, so a listener reading either one sees the same value.
		v.performItemClick(v.getAdapter().getView(position, null, v), position, position);
	}

	/** UserDetailActivity's buttons act on the press. */
	private static void press(Activity a, int id) {
		// Sends a lone ACTION_DOWN at (0,0) with no matching up event, then idles the main looper
		// so that work the touch handler posted runs before the caller checks results.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The detail of contact row position of the logged-in user's contact list. */
	private static UserDetailActivity contact(int position) {
		final MyUserActivity my = fromChatRecords(R.id.btn_pre, MyUserActivity.class);
		// The click waits until the list has more rows than position, otherwise getView would be
		// asked for a row that does not exist yet.
		waitFor(() -> count(my, R.id.listViewUser) > position);
		clickItem(my, R.id.listViewUser, position);
		final UserDetailActivity d = next(my, UserDetailActivity.class);
		// A non-empty user name marks the detail load as done, so callers can assert on the other
		// fields straight away.
		waitFor(() -> text(d, R.id.userName).length() > 0);
		return d;
	}

	/** The message of the latest dialog other than a progress dialog, once one shows. */
	private static String dialogMessage() {
		// ProgressDialog is a subclass of AlertDialog, so the loading dialog would otherwise be
		// taken for the message dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void findShowsRecommendedAndSearchesByNameAndGender() {
		final FindUserActivity find = fromChatRecords(R.id.btn_next, FindUserActivity.class);
		// Two recommended users appear before any search, and row 1 must open UserID 1219.
		waitFor(() -> count(find, R.id.listViewUser) == 2);
		clickItem(find, R.id.listViewUser, 1);
		assertEquals("1219", shadowOf(find).getNextStartedActivity().getStringExtra("UserID"));
		// The female box stays ticked for the second search below, so both searches filter by
		// gender as well as by name.
		find.findViewById(R.id.cbFemale).performClick();
		((EditText) find.findViewById(R.id.nickname)).setText("李");
		find.findViewById(R.id.search).performClick();
		final UserSearchListActivity women = next(find, UserSearchListActivity.class);
		waitFor(() -> count(women, R.id.listViewUser) == 1);
		clickItem(women, R.id.listViewUser, 0);
		assertEquals("李娜", next(women, UserDetailActivity.class).getIntent().getStringExtra("UserName"));
		((EditText) find.findViewById(R.id.nickname)).setText("张");
		find.findViewById(R.id.search).performClick();
		final UserSearchListActivity none = next(find, UserSearchListActivity.class);
		// A search with no result shows the no_user text and leaves the list at 0 rows.
		assertEquals(none.getString(R.string.no_user), dialogMessage());
		assertEquals(0, count(none, R.id.listViewUser));
	}

	@Test
	public void contactsFilterOpensTheShownUserAndReloadDoesNotRepeat() {
		login(1001);
		final MyUserActivity my = fromChatRecords(R.id.btn_pre, MyUserActivity.class);
		// User 1001 has two contacts. Typing the filter text narrows them to one, whose detail
		// must open UserID 1003.
		waitFor(() -> count(my, R.id.listViewUser) == 2);
		assertEquals(View.GONE, my.findViewById(R.id.pull_to_refresh_progress).getVisibility()); // the first load's header closed
		((EditText) my.findViewById(R.id.searchText)).setText("王");
		waitFor(() -> count(my, R.id.listViewUser) == 1);
		clickItem(my, R.id.listViewUser, 0);
		assertEquals("1003", next(my, UserDetailActivity.class).getIntent().getStringExtra("UserID"));
		// The header refresh and then the footer refresh must each install a new adapter that
		// still holds 2 rows, so a reload replaces the data rather than appending to it.
		for (int i = 0; i < 2; i++) {
			final Object before = list(my, R.id.listViewUser).getAdapter();
			if (i == 0) {
				my.onHeaderRefresh(null);
			} else {
				my.onFooterRefresh(null);
			}
			// The old adapter is kept so the wait ends only once the reload has swapped in a new
			// one.
			waitFor(() -> list(my, R.id.listViewUser).getAdapter() != before);
			assertEquals(2, count(my, R.id.listViewUser));
		}
	}

	/** Left while the list still loads: the loading dialog goes with the screen, and nothing shows after. */
	@Test
	public void findAndSearchLeftWhileLoadingShowNothingAfter() {
		List<Runnable> loads = new ArrayList<Runnable>();
		// Async tasks are queued instead of run, so the screen can be torn down while its load is
		// still pending.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		for (Class<? extends Activity> type : Arrays.asList(FindUserActivity.class, UserSearchListActivity.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type,
					new Intent(RuntimeEnvironment.getApplication(), type).putExtra("Keyword", "张")).setup();
			// Right after setup, the latest dialog is the loading dialog opened for the queued
			// load.
			Dialog loading = ShadowDialog.getLatestDialog();
			screen.get().finish();
			screen.pause().stop().destroy();
			assertFalse(loading.isShowing());
			// The queued loads run only after destroy, and the looper is then idled so their
			// results arrive at the dead screen.
			loads.forEach(Runnable::run);
			// Clearing the queue means the second screen runs only its own load.
			loads.clear();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertSame(loading, ShadowDialog.getLatestDialog()); // no "no user" notice
			assertNull(list(screen.get(), R.id.listViewUser).getAdapter());
		}
	}

	@Test
	public void detailShowsTheUserAndAtMostEightPhotos() {
		login(1002);
		// Contact 0 of user 1002 has a phone number, so the dial button is visible, and it has
		// more than eight photos.
		UserDetailActivity d = contact(0);
		assertEquals("张伟", text(d, R.id.userName));
		assertEquals("男", text(d, R.id.sex));
		assertEquals("置业顾问", text(d, R.id.job));
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgUser).findViewById(R.id.img_mark).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.dail_phone).getVisibility());
		// The grid holds 8 photos and its height is set to 160.
		assertEquals(8, count(d, R.id.grid_user_photo));
		assertEquals(160, d.findViewById(R.id.grid_user_photo).getLayoutParams().height);
		clickItem(d, R.id.grid_user_photo, 3);
		Intent photo = shadowOf(d).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), photo.getComponent().getClassName());
		// The clicked grid position is passed on unchanged as the Index extra of the image viewer.
		assertEquals(3, photo.getIntExtra("Index", -1));
		press(d, R.id.start_chat);
		Intent chat = shadowOf(d).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("张伟", chat.getStringExtra("Title"));
	}

	@Test
	public void loggedOutChatAndContactActionsAskForLogin() {
		// Opened without login(), so the dial button is INVISIBLE and every action below asks for
		// a login.
		final UserDetailActivity d = open(UserDetailActivity.class, new Intent().putExtra("UserID", "1002"));
		waitFor(() -> text(d, R.id.userName).length() > 0);
		assertEquals(View.INVISIBLE, d.findViewById(R.id.dail_phone).getVisibility());
		for (int id : new int[] { R.id.start_chat, R.id.add_user, R.id.add_backlist }) {
			press(d, id);
			// getNextStartedActivity consumes the intent, so each pass checks only what its own
			// press started.
			assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void removeAndAddContactOnTheServer() throws Exception {
		login(1001);
		final UserDetailActivity d = contact(1);
		// Contact 1 of user 1001 is already a contact, so the button first offers removal.
		assertEquals(d.getString(R.string.remove_user), text(d, R.id.add_user));
		press(d, R.id.add_user);
		// The label flip is awaited before the server is read, because the request runs in the
		// background. After the removal the server holds 2 contacts, and after adding back it
		// holds 3.
		waitFor(() -> text(d, R.id.add_user).equals(d.getString(R.string.add_user)));
		assertEquals(2, contacts());
		press(d, R.id.add_user);
		waitFor(() -> text(d, R.id.add_user).equals(d.getString(R.string.remove_user)));
		assertEquals(3, contacts());
	}

	private static int contacts() throws Exception {
		// Reads the contacts array from the test server's data, so the test checks the server side
		// and not only the screen.
		return server.data.getJSONArray("contacts").length();
	}

	@Test
	public void blacklistedContactIsHiddenFromContacts() {
		login(1001);
		UserDetailActivity d = contact(0);
		press(d, R.id.add_backlist);
		// Blacklisting shows a message containing the expected word, and the reopened contact list
		// then hides that user, leaving 1 row.
		assertTrue(dialogMessage().contains("黑名单"));
		final MyUserActivity my = fromChatRecords(R.id.btn_pre, MyUserActivity.class);
		waitFor(() -> count(my, R.id.listViewUser) == 1);
		assertEquals("王强", ((User) list(my, R.id.listViewUser).getAdapter().getItem(0)).getUserName());
		// The same detail screen is pressed again to lift the blacklist, which shows the removal
		// message.
		press(d, R.id.add_backlist);
		assertTrue(dialogMessage().contains("移除"));
	}

	@Test
	public void callIsConfirmedAndSavedWithTheTwentyFourHourTime() {
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Shifts the default zone so that the local hour is 15. For example, UTC hour 7 gives an
		// offset of +8 h, and UTC hour 20 gives −5 h.
		TimeZone.setDefault(new SimpleTimeZone((15 - utcHour) * 3600000, "afternoon"));
		try {
			login(1002);
			UserDetailActivity d = contact(0);
			press(d, R.id.dail_phone);
			assertTrue(dialogMessage().contains("6001001"));
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The dialog's button click is posted, so the test waits until an activity start is
			// recorded.
			waitFor(() -> shadowOf(d).peekNextStartedActivity() != null); // the dialog posts its click
			// The expected tel URI has the '#' percent-encoded as %23.
			assertEquals("tel:55501,6001001%23", shadowOf(d).getNextStartedActivity().getData().toString());
			String at = DBHelper.getInstance(d).getCallsList().get(0).getCallDt();
			// Characters 11–12 of the stored time are taken as the hour, as in a layout like
			// yyyy-MM-dd HH:mm. The value 16 is allowed too, in case the hour turns over while the
			// test runs.
			assertTrue(at, at.substring(11, 13).equals("15") || at.substring(11, 13).equals("16"));
		} finally {
			// The original zone is restored even if an assertion fails, so later tests keep their
			// clock.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void albumGridAndOnePhotoViewOpenEachOther() {
		final UserAlbumThumbActivity thumbs = open(UserAlbumThumbActivity.class,
				new Intent().putExtra("UserID", "1001").putExtra("UserName", "张伟"));
		waitFor(() -> count(thumbs, R.id.grid_user_photo) > 0);
		assertEquals(9, count(thumbs, R.id.grid_user_photo));
		// Position 7 is zero-based, so the viewer shows "8 / 9".
		clickItem(thumbs, R.id.grid_user_photo, 7);
		UserAlbumActivity one = next(thumbs, UserAlbumActivity.class);
		assertEquals("8 / 9", text(one, R.id.photoview_index));
		one.findViewById(R.id.photoview_next).performClick();
		one.findViewById(R.id.photoview_next).performClick();
		// Two presses of next from 8 stop at 9 / 9, so next does not go past the last photo.
		assertEquals("9 / 9", text(one, R.id.title));
		one.findViewById(R.id.photoview_prev).performClick();
		assertEquals("8 / 9", text(one, R.id.photoview_index));
		one.findViewById(R.id.btn_next).performClick();
		assertEquals("张伟", next(one, UserAlbumThumbActivity.class).getIntent().getStringExtra("UserName"));
	}
}
