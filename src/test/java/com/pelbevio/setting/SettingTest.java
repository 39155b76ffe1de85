/*
 * Robolectric tests of the more tab's own rows and of the settings, about, selection and share
 * screens. login stores local user 1001, and more opens the tab inside MainActivity. open taps a
 * row and returns the short class name of the screen it started, and answer presses a dialog
 * button. Both open and answer idle the main looper so posted work runs before the checks. Started
 * intents are popped as they are read, so each check sees only what its own tap started.
 */
package com.pelbevio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.chat.ChatActivity;
import com.pelbevio.chat.ChatDataBaseHelper;
import com.pelbevio.chat.ChatMessageDbAdapter;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.db.DBHelper;
import com.pelbevio.main.MainActivity;
import com.pelbevio.model.CallsHistory;
import com.pelbevio.model.User;
import com.privarel.chatapp.data.UserInfo;

public class SettingTest extends AppTest {

	private static DBHelper db() {
		return DBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	private static void login() {
		User u = new User();
		u.setUserID(1001);
		u.setUserName("张伟");
		db().SaveUser(u);
	}

	private static MyMoreActivity more() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.radio_button5).performClick();
		return (MyMoreActivity) main.getCurrentActivity();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as callbacks the screen posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int row, int id) {
		return ((TextView) a.findViewById(row).findViewById(id)).getText().toString();
	}

	/** Taps a row and returns the class the screen it started. */
	private static String open(Activity a, int row) {
		a.findViewById(row).performClick();
		idle();
		// getNextStartedActivity removes the intent it returns, so consecutive open calls each see
		// their own tap; the short name is package-relative, e.g. .setting.SettingActivity.
		return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
	}

	private static void answer(boolean yes) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Presses the positive or negative button of the newest dialog, then runs queued work so
		// the answer's effects are visible.
		d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void moreTabAsksLoginThenOpensRows() {
		MyMoreActivity m = more();
		Intent auto = shadowOf(m).getNextStartedActivity();
		// With no user stored, opening the tab starts the login screen by itself.
		assertEquals(LoginActivity.class.getName(), auto.getComponent().getClassName());
		m.findViewById(R.id.myfavorite).performClick();
		// Tapping a row while logged out asks first, and yes starts login for a result.
		assertEquals("是否需要登陆并查看?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(true);
		Intent asked = shadowOf(m).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());
		login();
		// The user is stored before the result arrives, and the result's islogin extra "loged"
		// leads the tab to show the name and a toast.
		shadowOf(m).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("islogin", "loged"));
		assertEquals("张伟", text(m, R.id.btnUserIcon, R.id.left_txt_1));
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		assertEquals(".setting.MyFavoriteActivity", open(m, R.id.myfavorite));
		assertEquals(".setting.ViewHistoryActivity", open(m, R.id.viewhistory));
		assertEquals(".setting.CallsHistoryActivity", open(m, R.id.mycall));
		assertEquals(".setting.RecmdClientActivity", open(m, R.id.recommandclient));
		assertEquals(".setting.MyClientsActivity", open(m, R.id.myclients));
		assertEquals(".setting.EstatePayActivity", open(m, R.id.estatespay));
		assertEquals(".setting.UserProfileActivity", open(m, R.id.btnUserIcon));
		assertEquals(".setting.SettingActivity", open(m, R.id.setting));
		assertEquals(".chat.ThreadsActivity", open(m, R.id.chat_record));
	}

	@Test
	public void moreTabCountsShareAndVersion() {
		login();
		CallsHistory c = new CallsHistory();
		c.setCallId("7");
		c.setCallTitle("李四");
		c.setCallType("user");
		c.setCallDt("2024-01-02 10:00:00");
		db().SaveCall(c);
		// 120 unread inbound messages are more than the badge shows, so it reads 99+.
		for (int i = 0; i < 120; i++) {
			ChatDataBaseHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO chat_message"
					+ "(msg_id, from_uid, is_in_bound, msg_status) VALUES ('m" + i + "', '7', 1, 0)");
		}
		MyMoreActivity m = more();
		// A stored user means the tab starts no login screen.
		assertNull(shadowOf(m).getNextStartedActivity());
		assertEquals("99+", text(m, R.id.chat_record, R.id.item_badge));
		assertEquals("1", text(m, R.id.mycall, R.id.right_txt_1));
		m.findViewById(R.id.recommand).performClick();
		Intent chooser = shadowOf(m).getNextStartedActivity();
		// The share row starts a chooser whose EXTRA_INTENT is the SEND intent carrying the app's
		// link in its text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.example/"));
		m.findViewById(R.id.version_check).performClick();
		// The first toast shows at once, and the result toast only after queued work runs.
		assertEquals("正在检查...", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	private static SettingActivity settings() {
		MyMoreActivity m = more();
		// Drops any intent the tab started on its own, such as the login screen, so next reads the
		// settings screen started by the tap.
		shadowOf(m).getNextStartedActivity();
		m.findViewById(R.id.setting).performClick();
		return next(m, SettingActivity.class);
	}

	@Test
	public void settingsRowsAndAbout() {
		login();
		SettingActivity s = settings();
		// While logged in, the status row offers logout.
		assertEquals(s.getString(R.string.logout), ((TextView) s.findViewById(R.id.loginStatus)).getText().toString());
		assertEquals(".setting.ChangePwdActivity", open(s, R.id.list_button_6));
		assertEquals(".setting.BlackListActivity", open(s, R.id.list_button_7));
		s.findViewById(R.id.list_button_8).performClick();
		Intent chat = shadowOf(s).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		UserInfo to = chat.getParcelableExtra("chat_to_user");
		// The feedback row opens a chat with the account whose uuid is 1219.
		assertEquals("1219", to.getUuid());
		assertEquals("设置", chat.getStringExtra("Title"));
		s.findViewById(R.id.list_button_14).performClick();
		AboutUsActivity about = next(s, AboutUsActivity.class);
		assertEquals(s.getString(R.string.about), ((TextView) about.findViewById(R.id.title)).getText().toString());
		assertEquals("2.0", text(about, R.id.btnVersion, R.id.right_txt_1));
		about.findViewById(R.id.btnWebsiteLink).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.estate-portal.example", web.getDataString());
	}

	@Test
	public void clearCacheAndChatHistory() throws Exception {
		login();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		File cached = new File(sd, "pelbevio/cache/sub/a.jpg");
		File voice = new File(sd, "pelbevio/audio/v.amr");
		cached.getParentFile().mkdirs();
		voice.getParentFile().mkdirs();
		// A file in a nested cache folder, a voice file, one chat message and one thread give each
		// clear something to remove.
		assertTrue(cached.createNewFile() && voice.createNewFile());
		ChatDataBaseHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO chat_message"
				+ "(msg_id, from_uid, is_in_bound, msg_status) VALUES ('m1', '7', 1, 0)");
		ChatDataBaseHelper.getInstance().getWritableDatabase().execSQL(
				"INSERT INTO threads (chat_to_account, chat_to_user_name) VALUES ('7', '李四')");
		SettingActivity s = settings();
		s.findViewById(R.id.list_button_12).performClick();
		answer(false);
		// Declining leaves the cache alone.
		assertTrue(cached.exists());
		s.findViewById(R.id.list_button_12).performClick();
		answer(true);
		// Accepting deletes the whole cache folder, nested folder included, but not the audio
		// folder.
		assertFalse(new File(sd, "pelbevio/cache").exists());
		assertTrue(voice.exists());
		s.findViewById(R.id.list_button_13).performClick();
		// The chat clear removes the audio folder, unread messages and threads, and sets the
		// shared isClearCache flag.
		answer(true);
		assertFalse(new File(sd, "pelbevio/audio").exists());
		assertEquals(0, ChatMessageDbAdapter.getInstance().getUnreadChatMsgAll());
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(
				ChatDataBaseHelper.getInstance().getWritableDatabase(), "threads"));
		assertTrue(AppSingleton.isClearCache);
	}

	@Test
	public void logoutThenLoginFromSettings() {
		login();
		MyMoreActivity m = more();
		m.findViewById(R.id.setting).performClick();
		// Peeked rather than popped, so next can still take it and the settings result can later
		// be returned against it.
		Intent toSettings = shadowOf(m).peekNextStartedActivity();
		SettingActivity s = next(m, SettingActivity.class);
		TextView status = (TextView) s.findViewById(R.id.loginStatus);
		status.performClick();
		answer(true);
		// Confirming logout deletes the local user and restarts MainActivity with CLEAR_TOP.
		assertFalse(db().UserExists());
		Intent main = shadowOf(s).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// the more tab is told, and asks for a login
		shadowOf(m).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// Now logged out, the same status row opens login without asking; after login it offers
		// logout again.
		status.performClick();
		Intent toLogin = shadowOf(s).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		login();
		shadowOf(s).receiveResult(toLogin, Activity.RESULT_OK, new Intent().putExtra("islogin", "loged"));
		assertEquals(s.getString(R.string.logout), status.getText().toString());
	}

	@Test
	public void selTableReturnsTheChosenRow() {
		// Index is passed as the string "1" and marks the preselected row; the check mark then
		// follows the last tapped row.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SelTableActivity.class)
				.putExtra("Index", "1").putExtra("NavbarTitle", "图片质量")
				.putExtra("SelArray", new String[] { "低", "中", "高" });
		SelTableActivity a = Robolectric.buildActivity(SelTableActivity.class, in).setup().get();
		assertEquals("图片质量", ((TextView) a.findViewById(R.id.title)).getText().toString());
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.listView);
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.sel_check).getVisibility());
		list.performItemClick(null, 2, 2);
		// Tapping position 2 moves the check off row 1.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.sel_check).getVisibility());
		a.findViewById(R.id.btn_next).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("高", shadowOf(a).getResultIntent().getStringExtra("selText"));
		// The result returns the chosen text and its position, also as a string: "2" for the third
		// entry.
		assertEquals("2", shadowOf(a).getResultIntent().getStringExtra("Index"));
	}

	@Test
	public void shareListsTheAppsTakingText() throws Exception {
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("text/plain");
		for (String app : new String[] { "Mail", "Notes" }) {
			ComponentName c = new ComponentName("org.example." + app.toLowerCase(), "org.example.Send");
			// Two activities that accept plain-text SEND are registered with labels, so the share
			// screen lists exactly two rows, the second labelled Notes.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = app;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
		}
		ShareActivity a = Robolectric.buildActivity(ShareActivity.class).setup().get();
		LinearLayout list = (LinearLayout) a.findViewById(R.id.sharelist);
		assertEquals(2, list.getChildCount());
		assertEquals("Notes", ((TextView) list.getChildAt(1).findViewById(R.id.left_txt_1)).getText().toString());
	}
}
