package com.pelbevio;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.stub.BackendServer;
import com.privarel.chatapp.data.ChatMessage;

/** Base of the app's tests: the backend stand-in runs, and helpers follow the app as a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostShadow.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS (the stand-in server's https) fails with Conscrypt first
public abstract class AppTest {

	protected static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BackendServer.start();
	}

	/** Each test starts with a new app: the singletons that hold a database or the old app go. */
	@Before
	public void newApp() throws Exception {
		reset(com.pelbevio.db.DBHelper.class, "dbHelper");
		reset(com.pelbevio.chat.ChatDataBaseHelper.class, "sInstance");
		reset(com.pelbevio.common.AppSingleton.class, "instance");
		reset(com.pelbevio.chat.MyUserInfo.class, "instance");
		reset(com.pelbevio.chat.ChatMessageProcessor.class, "mInstance");
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	/** The app leaves the front after each test, so its chat connection closes (as BaseActivity.onStop does). */
	@After
	public void appLeaves() {
		com.pelbevio.chat.SendMessageProcessor.getInstance().stopMsgService();
	}

	private static void reset(Class<?> type, String field) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** 李娜 (1002) on another phone: a plain XMPP client on the same chat server, logged in. */
	protected static XMPPConnection linasPhone() throws Exception {
		ConnectionConfiguration c = new ConnectionConfiguration("im.example", 5222, "im.example");
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection phone = new XMPPConnection(c);
		phone.connect();
		phone.login("1002", FLHttpRequest.md5("123456"), "phone"); // chat passwords are the stored md5
		return phone;
	}

	/** A message of her app's kind from 李娜 to toUid; body is the text or the upload key. */
	protected static ChatMessage fromLina(String toUid, ChatMessage.MESSAGE_TYPE type, String body) {
		ChatMessage m = new ChatMessage();
		m.setFrom("1002@im.example");
		m.setTo(toUid + "@im.example");
		m.setFromUid("1002");
		m.setFromUserName("李娜");
		m.setMessageType(type);
		m.setBody(body);
		return m;
	}

	/** Runs the main looper and waits (for background threads) until cond holds, at most 30 s. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the main looper's clock run on by ms. */
	protected static void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** The activity that from started last, created and shown; fails when there is none. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Assert.assertNotNull("no activity started", intent);
		Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
