/*
 * Drives the account screens end to end under Robolectric against the stubbed backend. It covers
 * registration by mobile and by e-mail, mobile and e-mail login, social logins, binding a mobile,
 * changing the password and logging out. Each test builds an activity and types and clicks through
 * the helpers. It follows the activities that get started, then checks toasts, dialogs, result
 * intents and the user row saved locally. Tests that replace a server API handler put the original
 * back in a finally block, so later tests see the usual backend. A chat connection from the other
 * user's side lives in a field and is closed after each test.
 */
package com.pelbevio.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.chat.ChatDataBaseHelper;
import com.pelbevio.chat.SendMessageProcessor;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.EstateInfoListActivity;
import com.pelbevio.main.BindMobileActivity;
import com.pelbevio.main.MainActivity;
import com.pelbevio.main.OldLoginActivity;
import com.pelbevio.main.RegUserActivity;
import com.pelbevio.main.RegisterMobileActivity;
import com.pelbevio.main.ValidBindActivity;
import com.pelbevio.main.ValidCodeActivity;
import com.pelbevio.model.User;
import com.pelbevio.setting.ChangePwdActivity;
import com.pelbevio.setting.LoginActivity;
import com.pelbevio.setting.RegisterActivity;
import com.pelbevio.setting.SettingActivity;
import com.pelbevio.stub.BackendServer;
import com.pelbevio.stub.UserApi;
import com.privarel.chatapp.data.ChatMessage.MESSAGE_TYPE;

public class AccountTest extends AppTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Idling the main looper runs whatever the click posted, so toasts and synchronously started
	 * activities can be checked right after.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * For screens that start their successor from a background reply: the test first waits until a
	 * started intent is recorded, then takes the activity.
	 */
	private static <T extends Activity> T after(Activity from, Class<T> type) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, type);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The local user row, which shows what a login, registration or bind saved.
	 */
	private static User stored() {
		return DBHelper.getInstance(RuntimeEnvironment.getApplication()).GetUserInfo();
	}

	private static LoginActivity login() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** A user made on the server by e-mail, without a mobile. */
	private static JSONObject newUser(String email, String password) throws Exception {
		// Registers directly on the stub server, bypassing the UI, and returns the reply's data
		// object holding the new user's fields.
		String reply = FLHttpRequest.HttpPost("http://app.example/api/user/register", Arrays.<NameValuePair>asList(
				new BasicNameValuePair("email", email), new BasicNameValuePair("name", "测试" + email.charAt(0)),
				new BasicNameValuePair("password", password), new BasicNameValuePair("gender", "1")));
		return new JSONObject(reply).getJSONObject("data");
	}

	/**
	 * Stores the server's user as the signed-in local user, so screens that need a login open as
	 * that user without a login screen.
	 */
	private static void save(JSONObject u) throws Exception {
		User user = new User();
		user.setUserID(u.getInt("u_id"));
		user.setUserName(u.getString("u_name"));
		user.setu_mobile(u.getString("u_mobile"));
		user.setMPwd(u.getString("u_password")); // as the login screens store it
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).SaveUser(user);
	}

	/**
	 * The other user's chat connection, opened by linaSends on first use and reused for the rest
	 * of the test.
	 */
	private XMPPConnection phone;

	@After
	public void phoneOff() {
		// Only tests that sent a chat message opened a connection.
		if (phone != null) {
			phone.disconnect();
		}
	}

	/** 李娜 sends uid a text from her phone. */
	private void linaSends(String uid, String text) throws Exception {
		// Reusing one connection keeps the messages sent before and after a logout coming from the
		// same sender.
		phone = phone == null ? linasPhone() : phone;
		phone.sendPacket(fromLina(uid, MESSAGE_TYPE.text, text).toMessage());
	}

	/** How many messages the app has stored. */
	private static long storedMessages() {
		// Counts rows in the app's message table; used to tell whether an incoming chat message
		// reached the app.
		return DatabaseUtils.queryNumEntries(ChatDataBaseHelper.getInstance().getWritableDatabase(), ChatDataBaseHelper.TABLE_MESSAGE);
	}

	@Test
	public void registerByMobile() {
		LoginActivity login = login();
		click(login, R.id.register);
		// Kept so that the chain's result can be returned to login later; receiveResult matches a
		// result to the intent that asked for it.
		Intent toRegister = shadowOf(login).peekNextStartedActivity();
		RegisterMobileActivity mobile = next(login, RegisterMobileActivity.class);
		type(mobile, R.id.txtmobile, "13900000011");
		click(mobile, R.id.btn_next);
		ValidCodeActivity code = after(mobile, ValidCodeActivity.class);
		assertTrue(mobile.isFinishing());
		assertFalse(code.findViewById(R.id.btn_pre).isEnabled());
		// A two-digit code is refused on the device before any request, so the toast is there
		// right after the click.
		type(code, R.id.txtValidCode, "12");
		click(code, R.id.btnReg);
		assertEquals("请输入正确的验证码", toast());
		String sent = UserApi.smsTo("13900000011"); // the SMS on the user's phone: the server checks the code
		// The sent code must not ride in the intent: the screen has to ask the server to check it.
		assertFalse(code.getIntent().hasExtra("validCode"));
		// Picks a six-digit code sure to differ from the sent one, so the server answers with a
		// mismatch: if sent is 000000 it types 000001, otherwise 000000.
		type(code, R.id.txtValidCode, sent.equals("000000") ? "000001" : "000000");
		click(code, R.id.btnReg);
		waitFor(() -> "验证码不正确".equals(toast()));
		// Advancing thirty seconds runs the resend countdown out, which relabels the retry button
		// and re-enables going back.
		pass(30000);
		assertEquals("重新发送", ((Button) code.findViewById(R.id.btnRetry)).getText().toString());
		assertTrue(code.findViewById(R.id.btn_pre).isEnabled());
		type(code, R.id.txtValidCode, sent);
		click(code, R.id.btnReg);
		RegUserActivity user = after(code, RegUserActivity.class);
		type(user, R.id.txtNickName, "小明");
		type(user, R.id.txtPassword, "abc123");
		click(user, R.id.btn_next);
		waitFor(user::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());
		User saved = stored();
		assertEquals("小明", saved.getUserName());
		assertEquals("13900000011", saved.getu_mobile());
		// The push alias is the new user's id as a string, so pushes reach this account.
		assertEquals(String.valueOf(saved.getUserID()), JPushInterface.getAlias());
		// the chain forwards its result to the login screen, which hands it to its caller
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals("loged", shadowOf(login).getResultIntent().getStringExtra("islogin"));
	}

	@Test
	public void registerByEmailFromOldLogin() {
		LoginActivity login = login();
		click(login, R.id.oldlogin);
		OldLoginActivity old = next(login, OldLoginActivity.class);
		click(old, R.id.register);
		Intent toRegister = shadowOf(old).peekNextStartedActivity();
		RegisterActivity reg = next(old, RegisterActivity.class);
		type(reg, R.id.name, "老周");
		type(reg, R.id.account, "zhou@example.com");
		type(reg, R.id.password, "secret1");
		// Mismatched passwords are refused locally, so the toast is checked at once with no wait.
		type(reg, R.id.re_password, "secret2");
		click(reg, R.id.submit);
		assertEquals(reg.getString(R.string.msg_password_is_not_the_same), toast());
		type(reg, R.id.re_password, "secret1");
		click(reg, R.id.chkfemale);
		// Checking the female box clears the male one: the two act as a single choice.
		assertFalse(((android.widget.CheckBox) reg.findViewById(R.id.chkmale)).isChecked());
		click(reg, R.id.submit);
		waitFor(reg::isFinishing);
		assertEquals("loged", shadowOf(reg).getResultIntent().getStringExtra("islogin"));
		assertEquals("老周", stored().getUserName());
		shadowOf(old).receiveResult(toRegister, Activity.RESULT_OK, null);
		// Given the registration's success, the old login screen goes on to the home screen
		// instead of returning a result.
		assertEquals(MainActivity.class.getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
		// the same e-mail again: the server's message
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(again, R.id.name, "老周");
		type(again, R.id.account, "zhou@example.com");
		type(again, R.id.password, "secret1");
		type(again, R.id.re_password, "secret1");
		click(again, R.id.submit);
		// A duplicate e-mail is only caught by the server, so the toast arrives asynchronously and
		// the screen stays open.
		waitFor(() -> "该邮箱已被注册".equals(toast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void loginByMobile() {
		LoginActivity login = login();
		type(login, R.id.account, "13800000002");
		type(login, R.id.password, "wrong1");
		click(login, R.id.login);
		// A wrong password comes back from the server as a toast, and the screen stays for another
		// try.
		waitFor(() -> "手机号或密码错误".equals(toast()));
		assertFalse(login.isFinishing());
		type(login, R.id.password, "123456");
		click(login, R.id.login);
		waitFor(login::isFinishing);
		assertEquals("loged", shadowOf(login).getResultIntent().getStringExtra("islogin"));
		assertEquals("李娜", stored().getUserName());
		// 1002 is the fixture user's id; the alias follows whoever logged in.
		assertEquals("1002", JPushInterface.getAlias());
	}

	@Test
	public void mobileLoginLeavesTheScreenFreeWhileTheProfileLoads() throws Exception {
		// asked opens when the profile request reaches the server; answer holds that request until
		// the test releases it.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		BackendServer.Api view = server.apis.get("user/view");
		// Wraps the real handler so the reply is unchanged, only delayed; the five-second cap
		// keeps the server thread from hanging if the test fails before counting down.
		server.apis.put("user/view", r -> {
			asked.countDown();
			answer.await(5, TimeUnit.SECONDS);
			return view.handle(r);
		});
		try {
			LoginActivity login = login();
			type(login, R.id.account, "13800000002");
			type(login, R.id.password, "123456");
			click(login, R.id.login);
			waitFor(() -> asked.getCount() == 0);
			// Had the profile been loaded on the main thread, the screen would have been unable to
			// respond until the reply, and the click would not have returned early.
			assertFalse(login.isFinishing()); // the UI thread was not held while the profile loaded
			answer.countDown();
			waitFor(login::isFinishing);
			assertEquals("李娜", stored().getUserName());
		} finally {
			server.apis.put("user/view", view);
		}
	}

	@Test
	public void oldLoginEndsItsDialogOnAnIncompleteReply() {
		BackendServer.Api real = server.apis.get("user/login");
		server.apis.put("user/login", r -> BackendServer.ok(null)); // code 0 but no user fields
		try {
			OldLoginActivity old = Robolectric.buildActivity(OldLoginActivity.class).setup().get();
			type(old, R.id.account, "zhangwei@example.com");
			type(old, R.id.password, "123456");
			click(old, R.id.login);
			// ProgressDialog is itself an AlertDialog, so the check waits for a latest dialog that
			// is not the progress one, meaning the progress dialog has given way.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			assertEquals(null, shadowOf(old).peekNextStartedActivity()); // the progress dialog ended, no home screen
		} finally {
			server.apis.put("user/login", real);
		}
	}

	@Test
	public void oldLoginByEmail() {
		OldLoginActivity old = Robolectric.buildActivity(OldLoginActivity.class).setup().get();
		// An address without a domain fails local validation, before any request.
		type(old, R.id.account, "zhangwei@");
		type(old, R.id.password, "123456");
		click(old, R.id.login);
		assertEquals(old.getString(R.string.msg_email_is_invalidate), toast());
		type(old, R.id.account, "zhangwei@example.com");
		// A three-character password is likewise rejected locally.
		type(old, R.id.password, "123");
		click(old, R.id.login);
		assertEquals(old.getString(R.string.msg_password_is_invalidate), toast());
		// A well-formed but wrong password reaches the server, whose refusal shows in an alert
		// rather than a toast.
		type(old, R.id.password, "1234567");
		click(old, R.id.login);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("用户名密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(old, R.id.password, "123456");
		click(old, R.id.login);
		waitFor(() -> shadowOf(old).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
		assertEquals("张伟", stored().getUserName());
	}

	@Test
	public void loginByQqAndWeibo() {
		LoginActivity login = login();
		click(login, R.id.qq_login_btn);
		waitFor(login::isFinishing);
		assertEquals("loged", shadowOf(login).getResultIntent().getStringExtra("islogin"));
		User qq = stored();
		assertEquals("QQ小周", qq.getUserName());
		OldLoginActivity old = Robolectric.buildActivity(OldLoginActivity.class).setup().get();
		// The old login screen offers the other social login and moves on to the home screen
		// rather than finishing with a result.
		click(old, R.id.weibo_login_btn);
		waitFor(() -> shadowOf(old).peekNextStartedActivity() != null);
		assertEquals("微博小林", stored().getUserName());
		// the same QQ identity signs in to the same user
		LoginActivity again = login();
		click(again, R.id.qq_login_btn);
		waitFor(again::isFinishing);
		// Ids, not names, are compared: a second sign-in with the same identity must reuse the
		// account rather than create another.
		assertEquals(qq.getUserID(), stored().getUserID());
	}

	@Test
	public void bindMobileFromHomeTab() throws Exception {
		// A user without a mobile, so the home tab prompts to bind one.
		JSONObject u = newUser("bind@example.com", "111111");
		save(u);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// getCurrentActivity comes from the TabActivity's group, which TabHostShadow sets when it
		// shows a tab.
		assertTrue(main.getCurrentActivity() instanceof EstateInfoListActivity);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		BindMobileActivity bind = after(main, BindMobileActivity.class);
		// This mobile already belongs to a user, so even a valid code ends in the server's refusal
		// below.
		type(bind, R.id.txtMobile, "13800000001");
		type(bind, R.id.txtPassword, "222222");
		click(bind, R.id.btn_next);
		ValidBindActivity valid = after(bind, ValidBindActivity.class);
		type(valid, R.id.txtValidCode, "x");
		click(valid, R.id.btnReg);
		waitFor(() -> "输入的验证码有误".equals(toast()));
		// The code is not handed over in the intent; the bad one was judged by the server.
		assertFalse(valid.getIntent().hasExtra("validcode"));
		type(valid, R.id.txtValidCode, UserApi.smsTo("13800000001"));
		click(valid, R.id.btnReg);
		waitFor(() -> "手机号码已被注册".equals(toast()));
		// The bind screen is still open underneath, so a second, free mobile is tried from it.
		type(bind, R.id.txtMobile, "13900000022");
		click(bind, R.id.btn_next);
		ValidBindActivity bound = after(bind, ValidBindActivity.class);
		type(bound, R.id.txtValidCode, UserApi.smsTo("13900000022"));
		click(bound, R.id.btnReg);
		// The new mobile is saved locally once the server accepts the bind.
		waitFor(() -> "13900000022".equals(stored().getu_mobile()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		after(bound, MainActivity.class);
		// the chat logs in with the new password, with no new login: a message reaches the app
		SendMessageProcessor.getInstance().stopMsgService();
		Robolectric.buildActivity(MainActivity.class).setup();
		linaSends(u.getString("u_id"), "绑定后");
		// A single stored message shows the chat signed in with the credentials changed by the
		// bind.
		waitFor(() -> storedMessages() == 1);
		// the new password signs in with the bound mobile
		LoginActivity login = login();
		type(login, R.id.account, "13900000022");
		type(login, R.id.password, "222222");
		click(login, R.id.login);
		waitFor(login::isFinishing);
	}

	@Test
	public void changePassword() throws Exception {
		save(newUser("pwd@example.com", "oldpw1"));
		ChangePwdActivity pwd = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		// The first three checks are local, so each toast is asserted right after its click.
		click(pwd, R.id.btn_next);
		assertEquals("旧密码不能为空", toast());
		type(pwd, R.id.oldpwd, "oldpw1");
		type(pwd, R.id.newpwd, "newpw1");
		type(pwd, R.id.retypePwd, "newpw2");
		click(pwd, R.id.btn_next);
		assertEquals("确认密码不相同", toast());
		type(pwd, R.id.newpwd, "oldpw1");
		type(pwd, R.id.retypePwd, "oldpw1");
		click(pwd, R.id.btn_next);
		assertEquals("旧密码和新密码不能相同", toast());
		// A wrong old password passes the local checks and is refused by the server in an alert.
		type(pwd, R.id.oldpwd, "badold");
		click(pwd, R.id.btn_next);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("保存错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(pwd, R.id.oldpwd, "oldpw1");
		type(pwd, R.id.newpwd, "newpw1");
		type(pwd, R.id.retypePwd, "newpw1");
		click(pwd, R.id.btn_next);
		waitFor(pwd::isFinishing);
		assertEquals("更改密码成功", shadowOf(pwd).getResultIntent().getStringExtra("SuccessInfo"));
		// The stored password is the MD5 of the new one, the form in which the app keeps it.
		assertEquals(FLHttpRequest.md5("newpw1"), stored().getMPwd());
	}

	@Test
	public void logoutEndsTheChatSession() throws Exception {
		JSONObject u = newUser("out@example.com", "333333");
		save(u);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		linaSends(u.getString("u_id"), "登录时");
		// One stored message proves the chat session is live before the logout.
		waitFor(() -> storedMessages() == 1);
		click(s, R.id.loginStatus);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The logout is complete once the local user row is gone.
		waitFor(() -> !DBHelper.getInstance(s).UserExists());
		Thread.sleep(1000); // the connection closes on the chat thread
		linaSends(u.getString("u_id"), "退出后");
		// Leaves time for a message to arrive had the session survived; the count back at zero
		// shows the earlier message went with the logout and the later one was never stored.
		Thread.sleep(2000);
		assertEquals(0L, storedMessages());
	}
}
