/*
 * Exercises chat between the signed-in app user (1001) and a second account driven through a plain
 * XMPP connection. It covers emoticon text with receipts, photos and voice clips both ways, an
 * unknown message kind, an unreadable history file, background notifications, the conversation
 * list, and the order of messages that share an arrival time. Before each test the app logs in
 * through its login screen. The second connection is then opened with a listener that queues every
 * Message it receives. After each test the connection closes and the open-chat marker is reset.
 * received drains that queue until a matching message comes, skipping unrelated ones.
 */
package com.pelbevio.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.FLFile;
import com.pelbevio.main.MainActivity;
import com.pelbevio.model.FileModel;
import com.pelbevio.widget.NetImageView;
import com.pelbevio.setting.LoginActivity;
import com.privarel.chatapp.data.ChatMessage;
import com.privarel.chatapp.data.ChatMessage.MESSAGE_TYPE;
import com.privarel.chatapp.data.UserInfo;

/** 张伟 (1001) uses the app; 李娜 (1002) is another phone, a plain XMPP client on the same chat server. */
public class ChatTest extends AppTest {

	private XMPPConnection phone;
	/**
	 * Filled by the packet listener on Smack's thread and drained by received on the test thread,
	 * hence a blocking queue.
	 */
	private final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

	@Before
	public void login() throws Exception {
		// Gives every MediaPlayer data source default media info, so preparing tones and clips
		// works under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // photos and clips go to a temporary sd card
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("13800000001");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		waitFor(login::isFinishing);
		phone = linasPhone();
		phone.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
	}

	@After
	public void logout() {
		phone.disconnect();
		ChatActivity.ChatToUid = ""; // the test's chat screen leaves the front with it
	}

	/** The chat with 李娜, as her detail page opens it. */
	private static ActivityController<ChatActivity> chat() {
		UserInfo user = new UserInfo();
		user.setUuid("1002");
		user.setUserName("李娜");
		return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chat_to_user", user)).setup();
	}

	/** The next message the phone gets whose XML contains text. */
	private Message received(String text) throws Exception {
		// Each poll waits up to fifteen seconds; messages that don't match keep the loop going,
		// and it fails only after fifteen quiet seconds.
		for (Message m; (m = inbox.poll(15, TimeUnit.SECONDS)) != null;) {
			if (m.toXML().contains(text)) {
				return m;
			}
		}
		throw new AssertionError("phone got no message with " + text);
	}

	/** The phone sends a message of its app's kind. */
	private void phoneSends(MESSAGE_TYPE type, String body) {
		ChatMessage m = fromLina("1001", type, body);
		m.setDuration(2.5f);
		phone.sendPacket(m.toMessage());
	}

	/** The phone's upload, with the app's own upload client. */
	private static String upload(String what, String field, byte[] bytes) throws Exception {
		File f = File.createTempFile("upload", ".bin");
		Files.write(f.toPath(), bytes);
		// Uploads through the app's own client, request and response handler, and returns the key
		// the server assigned; the phone then sends that key as the message body.
		return TVMClient.getInstance().processRequest(new PostRequest(new HashMap<String, Object>(),
				"https://chat-upload.example/api/" + what + "/upload", f.getPath(), "application/octet-stream", field),
				new UploadResponseHanlder()).getKey();
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static ListView list(ChatActivity a) {
		return (ListView) a.findViewById(R.id.chat_lv);
	}

	private static ChatMessage last(ChatActivity a) {
		ListView lv = list(a);
		// The newest message is the adapter's last item; the count must be positive, which the
		// waits check first where needed.
		return (ChatMessage) lv.getAdapter().getItem(lv.getAdapter().getCount() - 1);
	}

	private static View lastRow(ChatActivity a) {
		ListView lv = list(a);
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) {
		try {
			// getDeclaredField does not search superclasses, so the field must be declared on the
			// object's concrete class.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// A single touch at (1,1) with no meta state, its down time and event time both now.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	@Test
	public void textWithEmojiBothWaysWithReceipt() throws Exception {
		ChatActivity a = chat().get();
		// The nanoTime suffix makes the text unique, so neither received nor the list check can
		// match an earlier message; text adds the emoticon code that picking the first face
		// appends.
		String typed = "你好 " + System.nanoTime(), text = typed + "[微笑]";
		((EditText) a.findViewById(R.id.chat_input_et)).setText(typed);
		a.findViewById(R.id.chatting_attach_btn).performClick();
		a.findViewById(R.id.chat_expression_btn).performClick();
		View pager = a.findViewById(R.id.viewpager);
		waitFor(() -> pager.findViewWithTag("gridview_0") != null); // the pager adds its pages when laid out
		GridView faces = (GridView) pager.findViewWithTag("gridview_0");
		faces.performItemClick(null, 0, 0);
		a.findViewById(R.id.chat_send_btn).performClick();
		Message got = received(text);
		assertTrue(got.toXML().contains("<from_uid>1001</from_uid>"));
		waitFor(() -> list(a).getAdapter().getCount() > 0 && text.equals(last(a).getBody()));
		CharSequence shown = ((TextView) ((android.view.ViewGroup) lastRow(a).findViewById(R.id.talk_box_content)).getChildAt(0)).getText();
		// The sent row renders the emoticon code as exactly one ImageSpan.
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);

		String reply = "收到 " + System.nanoTime();
		phoneSends(MESSAGE_TYPE.text, reply);
		waitFor(() -> reply.equals(last(a).getBody()) && last(a).isInBound());
		// With the window focused, building the inbound row makes the app send a receipt, which
		// the phone sees carrying an id.
		a.onWindowFocusChanged(true);
		lastRow(a);
		assertTrue(received("urn:xmpp:receipts").toXML().contains("<id>"));

		// offline the send is refused and nothing goes out
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) a.findViewById(R.id.chat_input_et)).setText("离线");
		a.findViewById(R.id.chat_send_btn).performClick();
		assertEquals("网络出错了", ShadowToast.getTextOfLatestToast());
		// The refused text stays in the input.
		assertEquals("离线", ((EditText) a.findViewById(R.id.chat_input_et)).getText().toString());
	}

	@Test
	public void photoBothWays() throws Exception {
		ActivityController<ChatActivity> c = chat();
		ChatActivity a = c.get();
		// A unique file under the sd card's DCIM, copied from the stub image.
		File pic = new File(FLFile.getSDPath(), "DCIM/p" + System.nanoTime() + ".png");
		pic.getParentFile().mkdirs();
		Files.copy(new File("stubs/placeholder.png").toPath(), pic.toPath());
		FileModel m = new FileModel();
		m.setfile_path(pic.getPath());
		// The picker hands its choice over through this shared list; clearing it keeps leftovers
		// from being sent.
		AppSingleton.listFileImgSend.clear();
		AppSingleton.listFileImgSend.add(m);
		c.newIntent(new Intent(a, ChatActivity.class).putExtra("from", "4")); // the picker's return
		Message got = received("<type>image</type>");
		waitFor(() -> list(a).getAdapter().getCount() > 0 && got.getBody().equals(last(a).getBody()));
		byte[] sent = Files.readAllBytes(new File(last(a).getAttachment().getLocalFilePath()).toPath());
		// The server's large variant must equal the local file byte for byte.
		assertArrayEquals(sent, get("http://im-server.example/message_image/view/" + got.getBody() + "/large"));

		byte[] photo = Files.readAllBytes(new File("stubs/placeholder.png").toPath());
		String key = upload("message_image", "image[]", photo);
		phoneSends(MESSAGE_TYPE.image, key);
		waitFor(() -> key.equals(last(a).getBody()));
		SmartImageView img = (SmartImageView) lastRow(a).findViewById(R.id.chat_img);
		// The image view leaves its placeholder drawable once the download lands.
		waitFor(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.place);
	}

	@Test
	public void voiceBothWaysAndTooShort() throws Exception {
		ChatActivity a = chat().get();
		a.findViewById(R.id.chatting_mode_btn).performClick();
		View voice = a.findViewById(R.id.chat_voice_btn);
		assertEquals(View.VISIBLE, voice.getVisibility());
		CwChatWorker recorder = field(a, "mRecorderAndMsgWorker");
		touch(voice, MotionEvent.ACTION_DOWN);
		// A press starts recording; releasing at once is too short and only toasts.
		waitFor(recorder::isRecording);
		touch(voice, MotionEvent.ACTION_UP);
		waitFor(() -> getString(R.string.chat_record_too_short).equals(ShadowToast.getTextOfLatestToast()));

		touch(voice, MotionEvent.ACTION_DOWN);
		// Waits for the recorder, so its output path is set before the clip is written.
		waitFor(() -> field(recorder, "mRecorder") != null);
		byte[] clip = "#!AMR\n clip".getBytes("UTF-8");
		Files.write(new File((String) field(recorder, "mRecordPath")).toPath(), clip); // what the microphone recorded
		// Held over a second, unlike the first press, so the clip is sent.
		Thread.sleep(1100);
		touch(voice, MotionEvent.ACTION_UP);
		Message got = received("<type>sound</type>");
		assertArrayEquals(clip, get("http://im-server.example/message_sound/view/" + got.getBody()));

		String key = upload("message_sound", "Filedata", clip);
		phoneSends(MESSAGE_TYPE.sound, key);
		waitFor(() -> key.equals(last(a).getBody()));
		View row = lastRow(a);
		row.findViewById(R.id.talk_box_sound_iv).performClick();
		// Tapping the sound icon fetches and plays the clip; the saved file must match what was
		// uploaded.
		waitFor(() -> last(a).getAttachment().getIsPlaying() == 1);
		assertArrayEquals(clip, Files.readAllBytes(new File(last(a).getAttachment().getLocalFilePath()).toPath()));
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void anOpenChatShowsAMessageOfANewKindAndLetsItsTonesGo() throws Exception {
		List<ShadowMediaPlayer> tones = new ArrayList<ShadowMediaPlayer>();
		// Collects every MediaPlayer the app creates, to see the tones both made and later
		// released.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
		ChatActivity a = chat().get();
		a.onWindowFocusChanged(true); // in front: a new message plays its tones instead of a notification
		String body = "位置 " + System.nanoTime();
		// Built by hand with the app's header extension, holding a sender name and a type the app
		// does not know.
		Message m = new Message("1001@im.example", Message.Type.chat);
		m.setBody(body);
		CommonPacketExtension header = new CommonPacketExtension(ChatMessage.EXT_HEADER, "", "", "");
		CommonPacketExtension name = new CommonPacketExtension(ChatMessage.EXT_FROM_USERNAME, "", "", "");
		CommonPacketExtension type = new CommonPacketExtension(ChatMessage.EXT_TYPE, "", "", "");
		name.setText("李娜");
		type.setText("location"); // a kind of message a later version of her app sends
		header.appendChild(name);
		header.appendChild(type);
		m.addExtension(header);
		phone.sendPacket(m);
		waitFor(() -> list(a).getAdapter().getCount() > 0 && body.equals(last(a).getBody()));
		waitFor(() -> { pass(500); // the tones play to their end, then their players are let go
			// Two players, both in END, the state a player reaches once released.
			return tones.size() == 2 && tones.stream().allMatch(t -> t.getState() == ShadowMediaPlayer.State.END); });
	}

	@Test
	public void chatRecordsWithAnUnreadableSessionFileShowNone() throws Exception {
		File session = new File(FLFile.getSDPath(), "pelbevio/Text/chat_1002_李娜");
		session.getParentFile().mkdirs();
		Files.write(session.toPath(), "<messages><message><from>1002".getBytes("UTF-8")); // cut short
		ChatRecordListActivity records = Robolectric.buildActivity(ChatRecordListActivity.class).setup().get();
		// The cut-short file yields no rows and no failure.
		assertEquals(0, ((ListView) records.findViewById(R.id.listViewUser)).getAdapter().getCount());
	}

	@Test
	public void messageInBackgroundNotifies() throws Exception {
		ThreadsActivity threads = Robolectric.buildActivity(ThreadsActivity.class).setup().get();
		String text = "在吗 " + System.nanoTime();
		NotificationManager nm = (NotificationManager) threads.getSystemService(Context.NOTIFICATION_SERVICE);
		phoneSends(MESSAGE_TYPE.text, text);
		waitFor(() -> { pass(100); // the tip waits half a second for more messages
			return shadowOf(nm).getNotification(101) != null
				&& text.equals(shadowOf(nm).getNotification(101).extras.getString(Notification.EXTRA_TEXT)); });
		// The notification's PendingIntent opens MainActivity with the sender as chat_to_user, and
		// the app notes it was opened from a notification.
		Intent open = shadowOf(shadowOf(nm).getNotification(101).contentIntent).getSavedIntent();
		assertEquals("com.pelbevio.main.MainActivity", open.getComponent().getClassName());
		assertEquals("1002", ((UserInfo) open.getParcelableExtra("chat_to_user")).getUuid());
		assertEquals(1, AppSingleton.isFromNotify);
		// the tap: MainActivity hands the user to the conversation list, which opens the chat
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		// Opening from the notification leads through the conversation list straight to the chat
		// with the sender.
		ThreadsActivity list = next(main, ThreadsActivity.class);
		assertEquals("1002", ((UserInfo) next(list, ChatActivity.class).getIntent().getParcelableExtra("chat_to_user")).getUuid());
	}

	@Test
	public void conversationList() throws Exception {
		ThreadsDbAdapter.getInstance().delete(); // as after "clear chats"
		ActivityController<ThreadsActivity> c = Robolectric.buildActivity(ThreadsActivity.class).setup();
		ThreadsActivity t = c.get();
		ListView lv = (ListView) t.findViewById(R.id.threads_lv);
		// Even an emptied list shows the official account 1219, which is also recorded as a VIP
		// id.
		waitFor(() -> lv.getAdapter().getCount() == 1 && AppSingleton.getInstance().listVipUserID.contains("1219"));
		View official = lv.getAdapter().getView(0, null, lv);
		assertEquals("1219", official.findViewById(R.id.conversation_avatar).getTag());
		assertTrue(official.performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Removing the official account is refused with a toast.
		assertEquals("请要不删除楼市通官方帐号。", ShadowToast.getTextOfLatestToast());

		String text = "看房 " + System.nanoTime();
		phoneSends(MESSAGE_TYPE.text, text);
		// The message must be stored unread before the list refreshes on resume.
		waitFor(() -> ChatMessageDbAdapter.getInstance().getUnreadChatMsg(1002) > 0);
		c.pause().resume();
		waitFor(() -> lv.getAdapter().getCount() == 1 && ((TextView) lv.getAdapter().getView(0, null, lv)
				.findViewById(R.id.conversation_text)).getText().toString().equals(text));
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("李娜", ((TextView) row.findViewById(R.id.conversation_chat_to_name)).getText().toString());
		// The avatar's corner mark shows the unread message.
		assertEquals(View.VISIBLE, ((NetImageView) row.findViewById(R.id.conversation_avatar)).mark_top_right.getVisibility());
		row.performClick();
		assertEquals("1002", ((UserInfo) next(t, ChatActivity.class).getIntent().getParcelableExtra("chat_to_user")).getUuid());

		assertTrue(row.performLongClick()); // the long press only asks
		assertNull(shadowOf(t).peekNextStartedActivity());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Deleting the conversation leaves only the official account.
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && lv.getAdapter().getCount() == 1
				&& "1219".equals(lv.getAdapter().getView(0, null, lv).findViewById(R.id.conversation_avatar).getTag()));
	}

	@Test
	public void messagesThatArrivedTogetherKeepTheirOrderWhenTheChatOpens() throws Exception {
		String tag = " " + System.nanoTime();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 5; i++) { // one burst from the server's offline store: one arrival time
			ChatMessage m = fromLina("1001", MESSAGE_TYPE.text, i + tag);
			// Inbound, sharing one timestamp, fed straight to the processor in the order 0 to 4.
			m.setInBound(1);
			m.setTime(now);
			ChatMessageProcessor.getInstance().onNewMessage(m);
		}
		waitFor(() -> ChatMessageDbAdapter.getInstance().getUnreadChatMsg(1002) >= 5);
		ChatActivity a = chat().get();
		waitFor(() -> list(a).getAdapter().getCount() >= 5);
		String shown = "";
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
			String body = ((ChatMessage) list(a).getAdapter().getItem(i)).getBody();
			// Only this test's messages count; their leading digits, in list order, must read
			// 01234.
			shown += body.endsWith(tag) ? body.charAt(0) : "";
		}
		assertEquals("01234", shown);
	}
}
