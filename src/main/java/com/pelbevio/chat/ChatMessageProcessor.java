/*
 * Receives chat messages, hands each one to a single background worker, and there stores it,
 * updates its conversation thread and attachment, and schedules a notification. onNewMessage posts
 * NEW_MESSAGE to mWorker. The worker's handler calls broadcastNewChatMsg, which runs the built-in
 * listener first and then any listener registered for the message's thread. For inbound messages
 * the built-in listener queues a delayed NOTIFY_NEW_MSG. That either shows a status bar
 * notification and wakes the screen, or only plays a sound when the thread matches
 * ChatActivity.ChatToUid. Acknowledgements only mark the stored message as read.
 */
package com.pelbevio.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Message;
import android.os.PowerManager;

import com.pelbevio.R;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.db.DBHelper;
import com.pelbevio.main.MainActivity;
import com.pelbevio.model.OtherUsersModel;
import com.privarel.chatapp.data.ChatMessage;
import com.privarel.chatapp.data.UserInfo;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class ChatMessageProcessor {
	
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static ChatMessageProcessor mInstance;

    /**
     * Created on the first AcquireWakeLock call and reused afterwards, so every notification
     * re-acquires the same lock.
     */
    private PowerManager.WakeLock m_wakeLockObj = null;
    
    /**
     * Guards register and unregister so that each log line and its map update happen together.
     */
    private final Object LOCK = new Object();

    /**
     * Built-in listener that broadcastNewChatMsg always calls first on the worker thread; it
     * persists the message and drives notifications, while listeners in mMessageListeners are only
     * reached per thread.
     */
    private final IChatMessageListener mMessageListener =
        new IChatMessageListener() {
            @Override
            public void onReceiveNewMessage(ChatMessage chatMsg) {
                if (chatMsg != null) {
                	// A received-type message acknowledges one already sent, so it is matched by
                	// recipient id and message id instead of being stored again.
                	if (chatMsg.getMessageType() == ChatMessage.MESSAGE_TYPE.received) { //ACK
                		//mark the acknowledged message as read
            			//it's time-consumed operation, so put it in working thread
                		ChatMessageDbAdapter.getInstance().updateChatMessageAsRead(chatMsg.getToUid(),chatMsg.getMsgId());
                	}else {
                		//If the message's sender is in BlackList, it is not forwarded and stored
                		if(!isBlacklist(chatMsg.getFromUid())){
                			//if received a notice msg ,it only show in Notification,not insert to db
                			if(chatMsg.getMessageType()!=ChatMessage.MESSAGE_TYPE.notice)
               				//insert into the peer_chat table.it's time-consumed op, so put it in working thread
               				ChatMessageDbAdapter.getInstance().insertChatMessage(chatMsg);
                			//update new msgs to the thread table.: it's time-consumed op, so put it in working thread 
                			Conversation c = new Conversation();
                			// The conversation's account is the message thread id passed through
                			// JIDUtils.formatAccount; notice messages also reach this point, so
                			// they update the thread's last text and time even though they were
                			// not inserted above.
                			c.setChatToAccount(JIDUtils.formatAccount(chatMsg.getThread()));
                			// Only an exactly empty toUserName falls back to the sender's name; a
                			// null value is not equal to "" and is copied as it is.
                			if("".equals(chatMsg.getToUserName())){
                				//时间轴发过来的缺少userNickname字段，所以暂时用fromUserName字段代替
                				c.setChatToUserName(chatMsg.getFromUserName());
                			}else{
                				c.setChatToUserName(chatMsg.getToUserName());
                			}
                			
                			// The preview text is the same summary getTips builds for
                			// notifications: a fixed phrase for images and voice, the body
                			// otherwise.
                			c.setLastMsgText(getTips(chatMsg));
                            c.setLastMsgTime(chatMsg.getTime());
                            ThreadsDbAdapter.getInstance().insertOrUpdateThread(c);
                            //create a attachment.it's time-consumed op, so put it in working thread
                            chatMsg.generateAttachment();
                            // generateAttachment decides from the message itself whether there is
                            // one; only a non-null result is written to the attachment table.
                            if(chatMsg.getAttachment() != null){
                            	//insert attachment in to db
                               AttachmentDbAdapter.getInstance().insertAttachment(chatMsg.getAttachment());
                            }
                            
                			// Only inbound messages raise a notification; other messages are
                			// stored and threaded without one.
                			if(chatMsg.isInBound()){
                				//show tips of the new messages
                				sendNotifyMsg(chatMsg);
                			}
                		}
                	}
                }
            }
        };

    /**
     * Handler run on mWorker for the two codes queued by onNewMessage and sendNotifyMsg; any other
     * code is ignored.
     */
    private final ThreadWorker.HandlerMessageListener mHanlderListener =
        new ThreadWorker.HandlerMessageListener() {

            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {
                        // New incoming message:
                        case NEW_MESSAGE: // from synchronized packet
                            broadcastNewChatMsg((ChatMessage) msg.obj);
                            break;
                        case NOTIFY_NEW_MSG: // new MSG COME now show tip in the status bar
                            ChatMessage chatMsg = (ChatMessage) msg.obj;
                            if (chatMsg != null){
                            	// A message whose thread equals ChatActivity.ChatToUid only plays
                            	// a sound; any other thread gets a full status bar notification.
                            	if(!chatMsg.getThread().equals(ChatActivity.ChatToUid)){
                            		doNotify(chatMsg);
                            	}else{
                            		notifyInSound(chatMsg);
                            	}
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    
    //声音提醒
    private void notifyInSound(ChatMessage chatMsg) {
    	try {
			// The asset is opened as a descriptor into the package, so MediaPlayer must be given
			// its start offset and length to read only this file's bytes.
			AssetFileDescriptor afd = GlobalData.sContext.getAssets().openFd("ms_get.caf");
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(
			afd.getFileDescriptor(),
			        afd.getStartOffset(),
			        afd.getLength());
			afd.close();
			// The player is kept in no field, so the completion callback is what releases it once
			// playback ends.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			// prepare is synchronous and has to finish before start is called.
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * NEW_MESSAGE and NOTIFY_NEW_MSG are codes for mWorker; the two TAB codes are sent to
	 * MainActivity.h.
	 */
	public static final int NEW_MESSAGE = 101;
    public static final int NOTIFY_NEW_MSG = 102;
    public static final int NOTIFY_NEW_MSG_TAB = 103;
    public static final int NOTIFY_NEW_MSG_TAB_NOTICE = 104;
    
    private void sendNotifyMsg(ChatMessage chatMsg) {
        final Message msg = mWorker.obtainMessage();
        msg.what = NOTIFY_NEW_MSG;
        msg.obj = chatMsg;

        // removeMessage is called for NOTIFY_NEW_MSG before the new one is queued 500 ms ahead, so
        // a burst of messages arriving within that delay ends in one notification, for the last
        // message.
        mWorker.removeMessage(NOTIFY_NEW_MSG);
        mWorker.sendMessageDelayed(msg, 500);
    }
    
    //show a status bar notification for the message; isFromNotify is 2 for notice, 1 for other
    private void doNotify(ChatMessage chatMsg){
    	
    	// The intent reopens MainActivity, clearing activities above it, and carries the sender as
    	// a UserInfo under ChatActivity.KEY_CHAT_TO_USER.
    	Intent notificationIntent = new Intent();
		UserInfo user = new UserInfo();
		user.setUserName(chatMsg.getFromUserName());
		user.setUuid(chatMsg.getFromUid());
		notificationIntent.putExtra(ChatActivity.KEY_CHAT_TO_USER,user);
		notificationIntent.putExtra("",user);
		
		
		// The flag set here is read again below to choose which tab code MainActivity receives.
		if(chatMsg.getMessageType()==ChatMessage.MESSAGE_TYPE.notice){
			AppSingleton.isFromNotify= 2;
		}else
		{
			AppSingleton.isFromNotify = 1;
		}
		
		
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
				Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		notificationIntent.setClass(GlobalData.sContext, MainActivity.class);
		//声明一条notification
		String body = getTips(chatMsg);
		String tickerText = chatMsg.getFromUserName() + ":" + body;
		String contentTitle =  chatMsg.getFromUserName() + ":" ;
		String contentText = getTips(chatMsg);
		NotificationUtils.doNotify(notificationIntent, GlobalData.sContext, R.drawable.ic_launcher, 
				tickerText, contentTitle,contentText, true, true, 101, 0);
		 //屏幕绑定
		 AcquireWakeLock(5000);
		 // MainActivity.h is only messaged when it is non-null; the code follows the flag just
		 // set, NOTIFY_NEW_MSG_TAB for ordinary messages and NOTIFY_NEW_MSG_TAB_NOTICE for
		 // notices.
		 if(MainActivity.h!=null){
				Message message;
    			if(AppSingleton.isFromNotify ==1){
    				message = new Message();
    				message.what = NOTIFY_NEW_MSG_TAB;
    				MainActivity.h.sendMessage(message);
    			}
    			else
    			{
    				message = new Message();
    				message.what = NOTIFY_NEW_MSG_TAB_NOTICE;
    				MainActivity.h.sendMessage(message);
    				}
				
	     }
	
	}
	
	/**
	 * 支持锁屏唤醒屏幕
	 * 
	 * @param milltime
	 */
	public void AcquireWakeLock(long milltime) {
		// The lock is built once; FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on,
		// and ON_AFTER_RELEASE keeps it lit briefly after release.
		if (m_wakeLockObj == null)
		{
			m_wakeLockObj = ((PowerManager) GlobalData.sContext
					.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE, "SimpleTimer");
		}
		// The timed acquire releases itself after milltime ms; the 5000 passed from doNotify keeps
		// the screen on for five seconds without an explicit release.
		m_wakeLockObj.acquire(milltime);
	}
    
    /**
     * Builds the one-line summary used for thread previews and notifications: image messages get
     * one of two fixed phrases depending on whether getDraw() is 1, voice messages get a fixed
     * phrase, and any other type shows its body text.
     */
    private String getTips(ChatMessage msg){
    	String tips;
    	switch(msg.getMessageType()){
    		case image:
    			if(msg.getDraw() == 1){
    				tips = "发来一张涂鸦";
    			}else{
    				tips = "发来一张图片";
    			}
                
                break;
            case sound:
            	tips = "发来一段语音";
                break;
            default:
            	tips = msg.getBody();
            	break;
    	}
    	return tips;
    }

    /**
     * Single worker thread for this class; every handler message here runs on it, so database
     * writes happen off the caller's thread.
     */
    private final ThreadWorker mWorker =
        new ThreadWorker("ChatMessageProcessor");

    /**
     * One listener per thread id; registering again with the same id replaces the earlier
     * listener.
     */
    private final ConcurrentHashMap<String, IChatMessageListener> mMessageListeners =
        new ConcurrentHashMap<String, IChatMessageListener>();

    /**
     * Field initializers have already created mWorker and mHanlderListener when this runs, so the
     * handler is attached before any message can be posted.
     */
    private ChatMessageProcessor() {
        mWorker.addMessageListener(mHanlderListener);
    }

    /**
     * Lazy creation without synchronization; the first caller constructs the processor and its
     * worker.
     */
    public static ChatMessageProcessor getInstance() {
        if (mInstance == null) {
            mInstance = new ChatMessageProcessor();
        }

        return mInstance;
    }

    /**
     * Order matters: a per-thread listener runs only after the built-in listener has stored the
     * message and updated its thread.
     */
    private void broadcastNewChatMsg(ChatMessage msg) {
        if (msg != null) {
            // First of all, call the default listener(eg. MessageProcessor).
            // Default listener is created very soon and always stays alive.
           mMessageListener.onReceiveNewMessage(msg);

            // Secondly, call the registered listener.
            final IChatMessageListener listener =
                mMessageListeners.get(msg.getThread());
            if (listener != null) {
                listener.onReceiveNewMessage(msg);
            }
        }
    }

    /**
     * Entry point for new messages and acknowledgements; it returns at once, and all processing
     * happens later on mWorker through the handler that supplied the message.
     */
    public void onNewMessage(ChatMessage msg) {// MSG Come
        final Message message = mWorker.obtainMessage();
        message.what = NEW_MESSAGE;
        message.obj = msg;
        message.sendToTarget();
    }

    /**
     * The key is the thread id that broadcastNewChatMsg compares with ChatMessage.getThread().
     */
    public void registerMessageListener(String uuid, IChatMessageListener listener) {
        synchronized (LOCK) {
            CLog.d(true, ChatMessageProcessor.class.getName(), "registerMessageListener:" + uuid);
            this.mMessageListeners.put(uuid, listener);
        }
    }

    /**
     * Removing an id that was never registered has no effect.
     */
    public void unRegisterMessageListener(String uuid) {
        synchronized (LOCK) {
            CLog.d(true, ChatMessageProcessor.class.getName(), "unRegisterMessageListener:" + uuid);
            this.mMessageListeners.remove(uuid);
        }
    }

    /**
     * judge whether the user is in BlackList, yes return true
     */
    private Boolean isBlacklist(String uID){
    	// True when the user holds either blacklist role; each check asks DBHelper for the role
    	// and compares it with the role passed in, so every non-acknowledgement message costs two
    	// lookups.
    	if(DBHelper.getInstance(ChatApplication.mContext).GetUserRole(uID, OtherUsersModel.UserRole.BlackList)!= OtherUsersModel.UserRole.BlackList && DBHelper.getInstance(ChatApplication.mContext).GetUserRole(uID, OtherUsersModel.UserRole.Friend_BlackList)!= OtherUsersModel.UserRole.Friend_BlackList)
    		return false;
    	else
    		return true;
    		
    }
}
