/*
 * Each public entry point only queues a runnable on a single-thread executor, so connect,
 * disconnect and send run one at a time in submission order. connect() reuses the current
 * connection while it is authenticated as the same uuid; otherwise it drops it, opens a new one,
 * registers the packet listener and logs in. Received packets reach the listener on Smack's thread
 * rather than the executor's.
 */
package com.pelbevio.chat;

import android.text.TextUtils;

import com.privarel.chatapp.data.ChatMessage;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息服务：持有到聊天服务器的 XMPP 连接，登录当前用户，发送消息，
 * 并把收到的和发出的消息都交给 ChatMessageProcessor。所有连接操作在同一个后台线程上执行。
 */
public class SendMessageProcessor {
	private static final String TAG = SendMessageProcessor.class.getName();
	public static final String HOST = JIDUtils.DOMAIN;
	public static final int PORT = 5222;
	private static final String RESOURCE = "android";

	/**
	 * Lazily created singleton, guarded by the synchronized getInstance.
	 */
	private static SendMessageProcessor mInstance;

	/**
	 * Only runnables on this one thread call connect and disconnect, which are the only writers of
	 * mConnection and mLoginUid.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private volatile XMPPConnection mConnection;
	/**
	 * Uuid the current connection logged in as; empty after disconnect, and connect returns early
	 * for an empty uuid, so an empty value never matches and forces a new login.
	 */
	private String mLoginUid = "";

	private final PacketListener mMessageListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			// Error packets are dropped; every other message type is parsed and passed on.
			if (message.getType() == Message.Type.error) {
				return;
			}
			// A parse or processing failure is only logged, so it does not propagate out of
			// processPacket.
			try {
				ChatMessage msg = new ChatMessage();
				msg.parseFromMessage(message);
				ChatMessageProcessor.getInstance().onNewMessage(msg);
			} catch (Exception e) {
				CLog.e(e);
			}
		}
	};

	public static synchronized SendMessageProcessor getInstance() {
		if (mInstance == null) {
			mInstance = new SendMessageProcessor();
		}
		return mInstance;
	}

	/** 连接并登录；已用同一用户登录时什么也不做 */
	public void startMsgService() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		});
	}

	public void stopMsgService() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				disconnect();
			}
		});
	}

	/** 发送后交给 ChatMessageProcessor，由它存库、更新会话并通知聊天画面 */
	public void sendMessage(final ChatMessage msg) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Each send first ensures a login, which may open the connection synchronously on
				// this thread before the packet goes out.
				XMPPConnection conn = connect();
				if (conn == null) {
					CLog.d(true, TAG, "not connected, message not sent: " + msg.getMsgId());
					return;
				}
				// If sendPacket throws IllegalStateException, the message is not passed to
				// ChatMessageProcessor.
				try {
					conn.sendPacket(msg.toMessage());
				} catch (IllegalStateException e) {
					CLog.e(e);
					return;
				}
				ChatMessageProcessor.getInstance().onNewMessage(msg);
			}
		});
	}

	private XMPPConnection connect() {
		MyUserInfo me = MyUserInfo.getInstance();
		String uid = me.getUuid();
		// With no logged-in user, any existing connection is dropped and callers get null.
		if (TextUtils.isEmpty(uid)) {
			disconnect();
			return null;
		}
		XMPPConnection conn = mConnection;
		// Reuse only when the connection is authenticated and belongs to the same uuid; a user
		// switch or a lost login falls through to a fresh connection.
		if (conn != null && conn.isAuthenticated() && uid.equals(mLoginUid)) {
			return conn;
		}
		disconnect();
		// The domain serves as both host and service name, on port 5222.
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, PORT, JIDUtils.DOMAIN);
		// Security mode disabled means no TLS is negotiated on this connection.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// Android has no javax.security.sasl, so log in with jabber:iq:auth
		config.setSASLAuthenticationEnabled(false);
		conn = new XMPPConnection(config);
		try {
			conn.connect();
			// The listener is registered before login, so messages delivered as soon as the
			// session is authenticated reach it.
			conn.addPacketListener(mMessageListener, new PacketTypeFilter(Message.class));
			conn.login(uid, me.getPassword(), RESOURCE);
		} catch (Exception e) {
			// Any failure in connect, listener setup or login closes the half-open connection; the
			// fields stay cleared by the earlier disconnect.
			CLog.e(e);
			conn.disconnect();
			return null;
		}
		// Fields are set only after a successful login, so a failed attempt leaves the service
		// disconnected.
		mConnection = conn;
		mLoginUid = uid;
		return conn;
	}

	private void disconnect() {
		XMPPConnection conn = mConnection;
		// State is cleared before closing, so it is reset even if conn.disconnect throws.
		mConnection = null;
		mLoginUid = "";
		if (conn != null) {
			conn.disconnect();
		}
	}
}
