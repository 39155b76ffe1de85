/*
 * Runs a one-to-one chat screen with the user passed in the launching intent: it loads stored
 * history, shows new messages, and sends text, voice and image messages. Messages reach the screen
 * through a listener registered with ChatMessageProcessor, which posts each one to mHandler;
 * handleReceiveMsg then adds it to MsgCacheManager, whose list ChatAdapter displays. Outgoing
 * voice and images are first injected through that same listener so they appear at once, then
 * uploaded on a background executor and sent only when the upload returns a key. Setup order
 * matters: initData must find the user before any view, handler or listener is built, and the
 * handler must exist before the message listener is registered.
 */
package com.pelbevio.chat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fl.image.browse.ui.SDCardMediaFolderCountActivity;
import com.pelbevio.R;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.ExpressionUtil;
import com.pelbevio.common.FLFile;
import com.pelbevio.common.LHTConstant;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.listener.CameraClickListener;
import com.pelbevio.main.MainActivity;
import com.pelbevio.model.OtherUsersModel;
import com.pelbevio.user.ExpressAdaper;
import com.pelbevio.user.PageControlView;
import com.pelbevio.user.UserDetailActivity;
import com.pelbevio.util.DateTimeUtil;
import com.pelbevio.util.ExifUtil;
import com.pelbevio.util.FileModifiedTimeComparator;
import com.pelbevio.util.FileUtil;
import com.pelbevio.util.ImageUtil;
import com.pelbevio.widget.PullToRefreshView;
import com.privarel.chatapp.data.ChatMessage;
import com.privarel.chatapp.data.ChatMessage.MESSAGE_TYPE;
import com.privarel.chatapp.data.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Also receives pull-to-refresh callbacks: a header pull reloads history from the database, while
 * a footer pull only ends the refresh animation.
 */
public class ChatActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private static final String TAG = ChatActivity.class.getName();

	public static final String KEY_CHAT_TO_USER = "chat_to_user";

	/**
	 * Static uuid of the peer whose chat holds window focus; it is set when the window gains focus
	 * and cleared to "" on focus loss or when the screen turns off.
	 */
	public static String ChatToUid = "";

	public static final String KEY_BG_PATH = "chat_bg_path";
	public static final String KEY_BG_TYPE = "chat_bg_type";
	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Number of emoji pages; each page shows up to 24 emoji, so pages cover emoji indexes 0 to
	 * 119.
	 */
	private static final int VIEWPAGECOUNT = 5;

	/**
	 * What codes for mHandler: an incoming message, an amplitude poll tick, and showing or hiding
	 * the recording panel.
	 */
	private static final int RECEIVE_MSG = 100;
	private static final int UPDATE_AMP = 101;
	private static final int HANDLE_SHOW_RECORD_POPWINDOW = 102;
	private static final int HANDLE_DISMISS_RECORD_POPWINDOW = 103;

	private static final int MAX_AMP = 32768;

	private static final int REQUEST_CODE_TAKE_IMAGE = 1101;
	private static final int REQUEST_CODE_PICK_IMAGE = 1102;

	public static final int BG_TYPE_ASSETS = 100;
	public static final int BG_TYPE_LOCAL_PICS = 200;

	public static final int PHOTORESOULT = 1103;// 结果

	private ListView mListView;

	private View chatting_bottom_panel;

	private ChatAdapter mChatAdapter;

	private MsgCacheManager mMsgCache;

	private RelativeLayout chatBg;

	private TextView btn_pre, btn_next;

	private TextView title;

	private PullToRefreshView mPullToRefreshView;

	private boolean mIsFront = false;

	private EditText mInputEt;

	private Button mSendBtn;

	private ImageButton mTakePhotoBtn, mSendFile;

	private Button mVoiceBtn;

	private ImageButton mExpBtn,chatting_attach_btn,chatting_mode_btn;

	private PopupWindow popup;

	private ImageView mVoiceAmpPb;

	private View mVoicePanelArea;
	private CwChatWorker mRecorderAndMsgWorker;
	private CwChatWorker mAudioPlayer;
	/**
	 * Voice callbacks now playing, keyed by message key; playAudio clears it first, so it holds at
	 * most one entry after any playAudio call.
	 */
	private Map<String, VoicePlayCallBack> mPlayingAudioMap;

	private ScreenBroadcastReceiver mScreenBroadcastReceiver;

	private PageControlView pageControlView;

	private RelativeLayout exp_panel;

	private View chatting_footer;

	private View app_panel;

	private ViewPager viewPager;

	private ImageButton chatting_smiley_btn;

	private ViewGroup mExpressionPanel;

	/**
	 * 屏幕关闭时标记聊天画面不在前台
	 */
	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Action of the last broadcast; only screen-off changes state, by marking the chat as not
		 * in front.
		 */
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {

			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mIsFront = false;
				ChatToUid = "";
			}
		}

	}

	public UserInfo mChatToUser;
	private OnClickListener mClickListener;

	private Boolean wIsLarger = false;
	private IChatMessageListener mChatMsgListener;
	/**
	 * Main-thread handler created in initHandler; the message listener, the recording callbacks
	 * and notifyListView all post to it, so it must exist before any of them run.
	 */
	private Handler mHandler;

	private Bitmap thumbnail;

	private String imagePath;
	private int rotateDegrees;
	private boolean hasImageFile;

	/**
	 * Output file for the ACTION_IMAGE_CAPTURE request, read back in onActivityResult for
	 * REQUEST_CODE_TAKE_IMAGE.
	 */
	private String mCapturedImagePath = "";

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置显示窗口无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);
		initData();
		// initData finishes the activity and leaves mChatToUser null when the intent has no user,
		// so all other setup is skipped; the click listener is created before initView because
		// initView attaches it to buttons.
		if (mChatToUser != null) {
			initClickListener();
			initView();
			initHandler();
			registerMsgListener();
			// Passing true makes the loaded history scroll to the first row.
			loadMsg(true);
		}
	}

	/**
	 * 获取聊天对象
	 * 
	 * @return
	 */
	public UserInfo getChatToUser() {
		return mChatToUser;
	}

	/**
	 * 判断是否在聊天画面
	 * 
	 * @return true：在聊天画面
	 */
	public boolean isInFront() {
		return mIsFront;
	}

	/**
	 * Creates the listener only once and registers it under the peer's uuid; the listener never
	 * touches views itself but posts each non-null message to mHandler as RECEIVE_MSG, so list
	 * updates run on the main thread even when the callback comes from another thread.
	 */
	private void registerMsgListener() {
		if (mChatMsgListener == null) {
			mChatMsgListener = new IChatMessageListener() {

				private void processOnNewMessage(ChatMessage chatMsg) {
					if (chatMsg != null) {
						Message msg = mHandler.obtainMessage(RECEIVE_MSG);
						msg.obj = chatMsg;
						msg.sendToTarget();
					}
				}

				@Override
				public void onReceiveNewMessage(ChatMessage chatMsg) {
					processOnNewMessage(chatMsg);
				}

			};
			ChatMessageProcessor.getInstance().registerMessageListener(
					mChatToUser.getUuid(), mChatMsgListener);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases what onCreate acquired: the processor registration, both worker threads and the
		// screen receiver; each check covers the case where initData finished early and nothing
		// was created.
		super.onDestroy();
		unRegisterMsgListener();
		if (mRecorderAndMsgWorker != null) {
			mRecorderAndMsgWorker.quit();
		}

		if (mAudioPlayer != null) {
			mAudioPlayer.quit();
		}

		if (mScreenBroadcastReceiver != null) {
			unregisterReceiver(mScreenBroadcastReceiver);
		}
	}

	/**
	 * Registration was keyed by the peer uuid, so removal uses the same key.
	 */
	private void unRegisterMsgListener() {
		if (mChatMsgListener != null) {
			ChatMessageProcessor.getInstance().unRegisterMessageListener(
					mChatToUser.getUuid());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Builds the screen's views; it reads mMsgCache, mChatAdapter and mClickListener, so it must
	 * run after initData and initClickListener.
	 */
	private void initView() {
		String strTitle;
		if (getIntent().hasExtra("Title")) {
			strTitle = getIntent().getStringExtra("Title");
		} else {
			strTitle = "返回";
		}
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);

		title = (TextView) findViewById(R.id.title);
		title.setText(mChatToUser.getUserName());
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(mClickListener);
		btn_pre.setText(strTitle);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_next.setVisibility(View.VISIBLE);
		btn_next.setClickable(true);
		btn_next.setVisibility(View.GONE);

		// The button is hidden, but it is given a fixed 100-pixel width and the shared click
		// listener, which opens the peer's detail screen.
		btn_next.getLayoutParams().width = 100;
		btn_next.setOnClickListener(mClickListener);

		chatting_footer = findViewById(R.id.chatting_footer);
		// The peer with uuid "1" gets a read-only screen: the whole input footer is hidden.
		if("1".equals(mChatToUser.getUuid())){//uuid为1的聊天对象不显示输入框
			chatting_footer.setVisibility(View.GONE);
		}else{
			chatting_footer.setVisibility(View.VISIBLE);	
		}

		// chat bg
		chatBg = (RelativeLayout) findViewById(R.id.chatBg);

		// input bar
		chatting_bottom_panel = findViewById(R.id.chatting_bottom_panel);
		app_panel = findViewById(R.id.app_panel);
		chatting_mode_btn = (ImageButton) findViewById(R.id.chatting_mode_btn);
		chatting_attach_btn = (ImageButton) findViewById(R.id.chatting_attach_btn);
		chatting_smiley_btn = (ImageButton) findViewById(R.id.chatting_smiley_btn);
		
		
				
		chatting_mode_btn.setClickable(true);
		// Toggles between typing and holding to talk: while the text box is visible it hides the
		// keyboard and box and shows the voice button; otherwise it restores the box, focuses it
		// and raises the keyboard. The attachment panel is closed in both cases.
		chatting_mode_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chatting_bottom_panel.setVisibility(View.GONE);
				if (mInputEt.isShown()) {
					hideKeyboard();
					chatting_mode_btn
							.setImageResource(R.drawable.chatting_setmode_keyboard_btn);
					mInputEt.setVisibility(View.GONE);
					mVoiceBtn.setVisibility(View.VISIBLE);
				} else {
					chatting_mode_btn
							.setImageResource(R.drawable.chatting_setmode_voice_btn);
					clearCurrentFocus();
					mInputEt.setVisibility(View.VISIBLE);
					mVoiceBtn.setVisibility(View.GONE);
					mInputEt.requestFocus();
					showKeywordMethod(mInputEt);
				}
			}
		});
		
		
		chatting_attach_btn.setClickable(true);
		// Opens the attachment panel and hides both the keyboard and the emoji panel so the two
		// bottom panels don't overlap.
		chatting_attach_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chatting_bottom_panel.setVisibility(View.VISIBLE);
				hideKeyboard();
				hideExpressPanel();
			}
		});

		// input bar
		mInputEt = (EditText) findViewById(R.id.chat_input_et);
		// On touch-down the attachment panel closes, the keyboard shows and the list jumps to the
		// newest message; returning false leaves normal EditText handling, such as cursor
		// placement, in place.
		mInputEt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					chatting_bottom_panel.setVisibility(View.GONE);
					showKeywordMethod(v);
					// The size - 1 >= 0 test skips the scroll when the list is empty, because
					// setSelection(-1) has no row to go to.
					if (mMsgCache.getMsgList() != null
							&& mMsgCache.getMsgList().size() - 1 >= 0) {
						mListView.setSelection(mMsgCache.getMsgList().size() - 1);
					}
				}
				return false;
			}
		});

		// Keeps the send button enabled only when the text has a non-whitespace character; for "
		// " trim() gives length 0, so the button stays disabled.
		mInputEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String input = s.toString();
				if (input.trim().length() == 0) {
					mSendBtn.setEnabled(false);
				} else {
					mSendBtn.setEnabled(true);
				}
			}

		});

		mSendBtn = (Button) findViewById(R.id.chat_send_btn);
		// Starts disabled because the box is empty; the watcher above enables it later.
		mSendBtn.setEnabled(false);
		mSendBtn.setOnClickListener(mClickListener);

		mTakePhotoBtn = (ImageButton) this.findViewById(R.id.chat_take_photo);
		mTakePhotoBtn.setOnClickListener(mClickListener);

		mExpBtn = (ImageButton) this.findViewById(R.id.chat_expression_btn);
		mExpBtn.setOnClickListener(mClickListener);

		mSendFile = (ImageButton) this.findViewById(R.id.chat_send_file);
		mSendFile.setOnClickListener(mClickListener);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.mActivity = this;
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// Footer loading is not used here, so its view is hidden.
		mPullToRefreshView.mFooterView.setVisibility(View.INVISIBLE);

		mListView = (ListView) findViewById(R.id.chat_lv);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.setAdapter(mChatAdapter);

		mVoiceBtn = (Button) this.findViewById(R.id.chat_voice_btn);
		// Press to record and release to stop; returning true consumes the down event, which is
		// what makes the later ACTION_UP reach this listener.
		mVoiceBtn.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecording();
					break;
				case MotionEvent.ACTION_UP:
					stopRecordOnActionUp();
					break;
				default:
					break;
				}
				return true;
			}
		});

		mVoicePanelArea = findViewById(R.id.chat_talk_voice_panel);
		mVoiceAmpPb = (ImageView) mVoicePanelArea
				.findViewById(R.id.chat_talk_panel_am_pb);

		initExpPanel();
	}

	/**
	 * Ignored while a recording is running. Any playing audio is stopped first so the two don't
	 * overlap, and the recording panel and amplitude polling start only when the worker reports a
	 * successful start.
	 */
	private void startRecording() {
		if (!mRecorderAndMsgWorker.isRecording()) {
			stopPlayAudioOnRecord();
			ICallBack startCallBack = new ICallBack() {
				@Override
				public boolean onPostExecute(Object obj) {
					boolean result = (Boolean) obj;
					if (result) {
						// The 200 ms delay lets a very short press finish first; the show handler
						// checks isRecording again, so the panel stays hidden if recording has
						// already stopped.
						mHandler.sendEmptyMessageDelayed(
								HANDLE_SHOW_RECORD_POPWINDOW, 200);
						mHandler.sendEmptyMessageDelayed(UPDATE_AMP, 200);
					}
					return result;
				}
			};
			mRecorderAndMsgWorker.startRecord(startCallBack);
		}
	}

	/**
	 * The stop callback always hides the panel and stops polling. An empty path means nothing was
	 * recorded; otherwise the recording is sent only when it lasts more than 1000 time units of
	 * getRecordTime, else a too-short toast is shown.
	 */
	private void stopRecordOnActionUp() {
		try {
			ICallBack stopCallBack = new ICallBack() {

				@Override
				public boolean onPostExecute(Object obj) {

					mHandler.sendEmptyMessage(HANDLE_DISMISS_RECORD_POPWINDOW);

					String recordedFilePath = (String) obj;
					if (!"".equals(recordedFilePath)) {
						long voiceTime = mRecorderAndMsgWorker.getRecordTime();
						if (voiceTime > 1000) {// 当语音大于1秒钟时才发送
							sendSoundMsg(recordedFilePath, voiceTime);
						} else {
							Toast.makeText(ChatActivity.this,
									getString(R.string.chat_record_too_short),
									Toast.LENGTH_SHORT).show();
						}

					}
					return true;
				}
			};

			mRecorderAndMsgWorker.stopRecord(stopCallBack);
		} catch (Exception e) {
			CLog.e(e);
		}
	}

	/**
	 * Stops whatever is playing before recording the new callback under the message key, so only
	 * one voice message plays at a time.
	 */
	public void playAudio(ChatMessage msg, VoicePlayCallBack callBack) {
		if (mPlayingAudioMap != null) {
			stopPlayAudioOnRecord();
			mPlayingAudioMap.put(msg.getMsgKey(), callBack);
			mAudioPlayer.playAudio(callBack);
		}
	}

	/**
	 * Does nothing for a message that isn't in the playing map, so a stop for a clip that has
	 * already ended or been replaced has no effect.
	 */
	public void stopAudio(ChatMessage msg) {
		if (mPlayingAudioMap != null
				&& mPlayingAudioMap.containsKey(msg.getMsgKey())) {
			VoicePlayCallBack callBack = mPlayingAudioMap.get(msg.getMsgKey());
			mAudioPlayer.stopAudio(callBack);
			mPlayingAudioMap.remove(msg.getMsgKey());
		}
	}

	/**
	 * Stops every playing callback and empties the map; it runs both before recording starts and
	 * before a new clip plays.
	 */
	private void stopPlayAudioOnRecord() {
		if (mPlayingAudioMap != null && mPlayingAudioMap.size() > 0) {
			Collection<VoicePlayCallBack> callBacks = mPlayingAudioMap.values();
			for (VoicePlayCallBack temp : callBacks) {
				mAudioPlayer.stopAudio(temp);
			}
			mPlayingAudioMap.clear();
		}
	}

	/**
	 * 构建表情面板
	 */
	private void initExpPanel() {
		exp_panel = (RelativeLayout) this.findViewById(R.id.exp_panel);

		viewPager = (ViewPager) this.findViewById(R.id.viewpager);

		LayoutInflater.from(this).inflate(R.layout.expression, null)
				.setVisibility(View.INVISIBLE);

		final String[] expressionPaths = ExpressionUtil.EXP_PATH_ARRAY;
		final String[] expressionCodes = ExpressionUtil.EXP_CODE_ARRAY;

		pageControlView = (PageControlView) this
				.findViewById(R.id.myPageControlView);
		// Creates one indicator dot per page, with page 0 marked.
		pageControlView.setCount(VIEWPAGECOUNT);
		pageControlView.generatePageControl(0);

		viewPager = (ViewPager) this.findViewById(R.id.viewpager);

		LayoutInflater layoutInflater = LayoutInflater.from(this);

		final List<GridView> grids = new ArrayList<GridView>();

		for (int j = 0; j < VIEWPAGECOUNT; j++) {

			final GridView gridView = new GridView(this);

			final List<Bitmap> result = new ArrayList<Bitmap>();
			// Page j covers emoji indexes j*24 up to (j+1)*24 - 1, cut off at the end of the path
			// array, so a short array leaves the last pages partly or fully empty.
			for (int i = j * 24; i < (j + 1) * 24
					&& i <= expressionPaths.length - 1; i++) {
				Bitmap b = ResourceManager.getInstance(getResources())
						.getBitmapFromAssets(expressionPaths[i]);
				result.add(b);
			}

			ExpressAdaper adapter = new ExpressAdaper(this, result, gridView);
			gridView.setAdapter(adapter);

			// Six columns of 24 cells give four rows per page.
			gridView.setNumColumns(6);

			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			gridView.setHorizontalSpacing(1);
			gridView.setVerticalSpacing(1);

			gridView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			gridView.setGravity(Gravity.CENTER);
			// The tag ends with the page digit; the click handler reads back only its last
			// character, which works because page numbers stay in 0 to 4.
			gridView.setTag("gridview_" + j);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Recovers the page from the tag's last character: "gridview_3" gives 3.
					int pagePosition = Integer.parseInt(gridView.getTag()
							.toString()
							.substring(gridView.getTag().toString().length() - 1));

					// Maps page and cell to a code index: for page 2 and cell 5, with more than 48
					// entries in the path array, 2*24 % length is 48, so the code at index 53 is
					// appended to the input.
					mInputEt.append(expressionCodes[pagePosition * 24
							% expressionPaths.length
							+ position]);
				}
			});
			grids.add(gridView);
		}

		// Every page grid is built up front; the adapter only adds a grid to the pager when it is
		// instantiated and removes it when destroyed.
		PagerAdapter pagerAdapter = new PagerAdapter() {
			public int getCount() {
				return grids.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(grids.get(position));

			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(grids.get(position));
				return grids.get(position);
			}

		};
		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/**
	 * 表情选中页触发监听类
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Repaints every indicator dot when the scroll state changes, marking the one at the
		 * pager's current item as focused.
		 */
		@Override
		public void onPageScrollStateChanged(int arg0) {
			Log.d("onPageScrollStateChanged",
					"onPageScrollStateChanged() invoked!" + arg0);
			for (int i = 0; i < VIEWPAGECOUNT; i++) {
				if (viewPager.getCurrentItem() == i) {
					((ImageView) pageControlView.getChildAt(i))
							.setImageResource(R.drawable.page_indicator_focused);
				} else {
					((ImageView) pageControlView.getChildAt(i))
							.setImageResource(R.drawable.page_indicator);
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			Log.d("onPageScrolled", "onPageScrolled() invoked!" + arg0 + "arg1"
					+ arg1 + "arg2" + arg2);
		}

		@Override
		public void onPageSelected(int arg0) {
			Log.d("onPageSelected", "onPageSelected() invoked!" + arg0);
		}

	}

	/**
	 * Reads the peer from the intent and finishes the activity if it is missing; only then are the
	 * cache, adapter, the two worker threads (one for recording, one for playback) and the screen
	 * receiver created.
	 */
	private void initData() {
		mChatToUser = getIntent().getParcelableExtra(KEY_CHAT_TO_USER);

		if (mChatToUser == null) {
			finish();
		} else {
			mMsgCache = new MsgCacheManager();
			mChatAdapter = new ChatAdapter(this, mMsgCache.getMsgList());
			mRecorderAndMsgWorker = new CwChatWorker();
			mAudioPlayer = new CwChatWorker();
			mPlayingAudioMap = new HashMap<String, VoicePlayCallBack>();

			// Registered here and unregistered in onDestroy; screen-off clears the in-front flag
			// and ChatToUid.
			mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			registerReceiver(mScreenBroadcastReceiver, filter);
		}
	}

	/**
	 * The query runs on a background thread and the merge on the main thread. onCreate and
	 * onHeaderRefresh both pass true, which scrolls to the first row after merging.
	 */
	private void loadMsg(final Boolean isRefresh) {

		AsyncTask<Void, Void, List<ChatMessage>> task = new AsyncTask<Void, Void, List<ChatMessage>>() {

			@Override
			protected List<ChatMessage> doInBackground(Void... params) {
				// With more than 5 unread messages for the peer, only the unread ones load;
				// otherwise time-ordered history loads, using the current cache size as the offset
				// so each pull fetches older messages. The unread count is keyed by the part of
				// the account before "@" parsed as an integer.
				List<ChatMessage> msgList;
				// 未读消息较多时只加载未读消息
				if (ChatMessageDbAdapter.getInstance().getUnreadChatMsg(
						Integer.valueOf(mChatToUser.getAccount().split("@")[0])) > 5) {
					msgList = ChatMessageDbAdapter.getInstance()
							.getUnReadChatMsgsOfAccount(
									mChatToUser.getAccount());
				} else {
					msgList = ChatMessageDbAdapter.getInstance()
							.getChatMsgsOfAccountOrderByTime(
									mChatToUser.getAccount(),
									mMsgCache.getMsgList().size());
				}
				return msgList;
			}

			@Override
			protected void onPostExecute(List<ChatMessage> msgList) {
				if (msgList != null) {
					// New messages are merged into the cache and the whole list is re-sorted, so
					// the order does not depend on the order the database returns.
					int oldSize = mMsgCache.getMsgList().size();
					mMsgCache.addMsgList(msgList);
					mMsgCache.sortMsgList();
					mChatAdapter.notifyDataSetChanged();
					if (isRefresh) {
						mListView.setSelection(0);
					} else {
						// Keeps the old first row in view after older messages are prepended: 10
						// cached plus 20 loaded gives 30 - 10 + 1 = 21.
						if (oldSize > 0) {
							mListView.post(new Runnable() {
								public void run() {
									mListView.setSelection(mMsgCache
											.getMsgList().size() - oldSize + 1);
								}
							});
							moveToLast();
						} else {
							moveToLast();
						}
					}
				}
				// Always ends the header animation, even when the query returned null.
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		};
		AsyncTaskUtils.exe(task);
	}

	/**
	 * Every message is handled on the main thread; UPDATE_AMP reschedules itself every 100 ms
	 * until HANDLE_DISMISS_RECORD_POPWINDOW removes the pending ticks.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			private void updateAmp() {
				int amp = mRecorderAndMsgWorker.getAmp();
				// MAX=32768
				if (amp < 800) {
					// Picks one of seven level images from the recorder amplitude: 500 gives amp1,
					// 2500 gives amp3, 12000 gives amp6, and 15000 or more gives amp7.
					amp = 0;
					mVoiceAmpPb.setImageResource(R.drawable.amp1);
				} else if (amp >= 800 && amp < 2000) {
					mVoiceAmpPb.setImageResource(R.drawable.amp2);
				} else if (amp >= 2000 && amp < 4000) {
					mVoiceAmpPb.setImageResource(R.drawable.amp3);
				} else if (amp >= 4000 && amp < 7000) {
					mVoiceAmpPb.setImageResource(R.drawable.amp4);
				} else if (amp >= 7000 && amp < 10000) {
					mVoiceAmpPb.setImageResource(R.drawable.amp5);
				} else if (amp >= 10000 && amp < 15000) {
					mVoiceAmpPb.setImageResource(R.drawable.amp6);
				} else {
					mVoiceAmpPb.setImageResource(R.drawable.amp7);
				}

				// The clamp runs after the image is chosen, so it only affects the logged value.
				if (amp > MAX_AMP) {
					amp = MAX_AMP;
				}
				CLog.d(true, TAG, "amp=" + amp);
				mVoiceAmpPb.postInvalidate();
				// Schedules the next poll; recording stays animated until the dismiss message
				// removes these ticks.
				mHandler.sendEmptyMessageDelayed(UPDATE_AMP, 100);
			}

			@Override
			public void handleMessage(Message msg) {
				if (msg != null) {
					switch (msg.what) {

					case UPDATE_AMP:
						updateAmp();
						break;
					case RECEIVE_MSG:
						ChatMessage chatMsg = (ChatMessage) msg.obj;
						handleReceiveMsg(chatMsg);
						break;
					case HANDLE_SHOW_RECORD_POPWINDOW: {
						// Checked again because recording may have stopped during the 200 ms
						// delay.
						if (mRecorderAndMsgWorker.isRecording()) {
							mVoicePanelArea.setVisibility(View.VISIBLE);
						}
					}
						break;
					// Hides the panel and removes any queued amplitude tick, which ends the
					// polling loop.
					case HANDLE_DISMISS_RECORD_POPWINDOW: {
						mVoicePanelArea.setVisibility(View.GONE);
						mHandler.removeMessages(UPDATE_AMP);
					}
					default:
						break;
					}
				}
			}

		};
	}

	/**
	 * Plays the bundled msg.mp3 asset as an alert for each message added to the list; the player
	 * releases itself when playback completes.
	 */
	@SuppressWarnings("static-access")
	private void sendInSound() {
		try {
			AssetFileDescriptor afd = GlobalData.sContext.getAssets()
					.openFd("msg.mp3");
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			// The descriptor can be closed once setDataSource has taken the offset and length.
			afd.close();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Anything other than a received-type message is content: unless the sender is blacklisted, it
	 * is added to the cache, the list re-sorted, scrolled to the end and the alert played. A
	 * received-type message is a read receipt for a message already shown.
	 */
	private void handleReceiveMsg(ChatMessage chatMsg) {
		if (chatMsg != null) {
			CLog.d(true, TAG, "处理一条消息：" + chatMsg.toString());
			if (chatMsg.getMessageType() != MESSAGE_TYPE.received) {
				if (isBlacklist(chatMsg.getFromUid())) {

				} else {
					mMsgCache.addMsg(chatMsg);
					mMsgCache.sortMsgList();
					mChatAdapter.notifyDataSetChanged();
					moveToLast();
					sendInSound();
				}

			} else {
				// Cache entries are keyed as msgId + "_" + toUid; the receipt's message id and
				// recipient find the sent message, which is then marked read in memory and in the
				// database. An unknown key is ignored.
				ChatMessage msg = mMsgCache.getMsgMap().get(
						chatMsg.getMsgId() + "_" + chatMsg.getToUid());
				if (msg != null) {
					msg.setMsgStatus(ChatMessage.MSG_STATUS_READ);
					updateMsgToDbAsync(msg);
					mChatAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// 判断是否在黑名单上
	private Boolean isBlacklist(String uID) {
		// Looks up the sender's role twice; the sender counts as blacklisted when either lookup
		// returns BlackList or Friend_BlackList.
		if (DBHelper.getInstance(this).GetUserRole(uID,
				OtherUsersModel.UserRole.BlackList) != OtherUsersModel.UserRole.BlackList
				&& DBHelper.getInstance(this).GetUserRole(uID,
						OtherUsersModel.UserRole.Friend_BlackList) != OtherUsersModel.UserRole.Friend_BlackList) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only for messages flagged as needing a receipt. On the app executor it sends back a
	 * received-type message carrying the original message id, then marks the original read in
	 * memory and in the database.
	 */
	public static void sendReadMsg(final ChatMessage chatMsg) {
		if (chatMsg.isNeedSend()) {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					ChatMessage msg = new ChatMessage();
					msg.setFrom(MyUserInfo.getInstance().getJid());
					msg.setTo(chatMsg.getFrom());
					msg.setFromUserName(MyUserInfo.getInstance().getUserName());
					msg.setMessageType(MESSAGE_TYPE.received);
					msg.setFromUid(MyUserInfo.getInstance().getUuid());
					msg.setMsgId(chatMsg.getMsgId());
					SendMessageProcessor.getInstance().sendMessage(msg);
					// The receipt is sent before the local status change, so the database update
					// happens even if nothing confirms delivery.
					chatMsg.setMsgStatus(ChatMessage.MSG_STATUS_READ);
					ChatMessageDbAdapter.getInstance()
							.updateChatMessageAsRead(chatMsg.getFromUid(),
									chatMsg.getMsgId());
				}

			};
			ChatApplication.execute(r);
		}

	}

	/**
	 * Writes the whole message back on the app executor, so database work stays off the main
	 * thread.
	 */
	private void updateMsgToDbAsync(final ChatMessage msg) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				ChatMessageDbAdapter.getInstance().updateChatMessage(msg);
			}

		};
		ChatApplication.execute(r);
	}

	/**
	 * 移动列表到底部
	 */
	private void moveToLast() {
		// Posted so the selection runs after the adapter's data change has reached the list;
		// selecting position getCount lands on the last row.
		mListView.post(new Runnable() {
			public void run() {
				mListView.setSelection(mChatAdapter.getCount());
			}
		});
	}

	/**
	 * 初始化监听器
	 */
	private void initClickListener() {
		// Shared by the send, photo, emoji and title-bar buttons; it dispatches on view id.
		mClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.chat_take_photo:
					photoSourceSelect(v);
					break;
				case R.id.chat_expression_btn:
					onClickExpBtn();
					break;

				case R.id.chat_send_btn:
					onClickSend();
					AppSingleton.isClearCache = false;
					break;

				case R.id.btn_pre:
					closeActivity();
					// When the chat was opened with a "from" extra, the main screen's handler is
					// told to update its new-message tab.
					if (getIntent() != null
							&& getIntent().hasExtra("from")) {
						Message message = new Message();
						message.what = ChatMessageProcessor.NOTIFY_NEW_MSG_TAB;
						MainActivity.h.sendMessage(message);
					}
					break;
				case R.id.btn_next:
					// Opens the peer's detail screen with the peer uuid and name.
					Intent intent = new Intent();
					intent.putExtra("UserID", mChatToUser.getUuid());
					intent.putExtra("UserName", mChatToUser.getUserName());
					intent.putExtra("Title", "返回");
					intent.setClass(ChatActivity.this, UserDetailActivity.class);
					intentTo(intent);
					break;
				}
			}
		};
	}

	/**
	 * Shows a bottom popup with album, camera and cancel choices; the popup is kept in a field so
	 * onResume, onBackPressed and image handling can dismiss it.
	 */
	private void photoSourceSelect(View v) {
		/*
		 * 初始化弹出窗体
		 */
		View bottom_pop_up_photoView = LayoutInflater.from(this).inflate(
				R.layout.bottom_pop_up_photo, null);

		clearCurrentFocus();
		// 创建弹出窗体
		popup = new PopupWindow(bottom_pop_up_photoView,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 控件焦点处理
		popup.setFocusable(true);
		// Focusable and outside-touchable with a background drawable, so a touch outside the popup
		// or the back key closes it.
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// 显示弹出窗体 底部
		popup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

		Button btn_album = (Button) bottom_pop_up_photoView
				.findViewById(R.id.btn_album);
		Button btn_photograph = (Button) bottom_pop_up_photoView
				.findViewById(R.id.btn_photograph);
		Button btn_cancel = (Button) bottom_pop_up_photoView
				.findViewById(R.id.btn_cancel);
		btn_album.requestFocus();

		btn_album.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatActivity.this,
						SDCardMediaFolderCountActivity.class);
				intentTo(intent);
			}
		});

		btn_photograph.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera result comes back through onActivityResult under
				// LHTConstant.REQUEST_CODE_CAMERA.
				new CameraClickListener(ChatActivity.this, false)
						.jumpToTakePicture(ChatActivity.this);
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popup != null) {
					popup.dismiss();
				}
			}
		});

	}

	/**
	 * Builds a text message for the peer and hands it to the send processor; this screen does not
	 * add it to the list itself.
	 */
	private void sendTextMsg(String text) {
		ChatMessage msg = ChatMessageBuilder.buildSendTextMsg(text,
				mChatToUser.getAccount(), mChatToUser.getUserName());
		SendMessageProcessor.getInstance().sendMessage(msg);
	}

	private void onClickSend() {
		// Refuses to send without a network; empty text is also ignored, and after a send the box
		// is cleared and the attachment panel closed.
		if (!IsNetAvailable()) {
			Toast.makeText(ChatActivity.this, "网络出错了", Toast.LENGTH_SHORT)
					.show();
		} else {
			Editable editable = mInputEt.getEditableText();
			String text = editable.toString();
			if (!TextUtils.isEmpty(text)) {
				sendTextMsg(text);
				mInputEt.setText("");
				chatting_bottom_panel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The emoji panel and attachment panel share the bottom area, so one is shown when the other
	 * is hidden.
	 */
	private void hideExpressPanel() {
		app_panel.setVisibility(View.VISIBLE);
		exp_panel.setVisibility(View.GONE);
	}

	/**
	 * 显示键盘
	 * 
	 * @param v
	 *            获取焦点的view
	 */

	private void showKeywordMethod(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 清除当前控件焦点
	 */
	private void clearCurrentFocus() {
		View view = getCurrentFocus();
		if (view != null) {
			view.clearFocus();
		}
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// Hiding needs a window token, so nothing happens when no view has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 隐藏底部面板
	 */
	public void hideChatBottomPanel() {
		hideExpressPanel();
		chatting_bottom_panel.setVisibility(View.GONE);
	}

	/**
	 * 显示表情面板
	 */
	private void showExpressPanel() {
		app_panel.setVisibility(View.GONE);
		exp_panel.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏功能面板和键盘
	 */
	private void hideInputPanel() {
		app_panel.setVisibility(View.GONE);
		hideKeyboard();
	}

	/**
	 * Shows emoji in place of the attachment panel and hides the keyboard so the panel has room.
	 */
	private void onClickExpBtn() {
		showExpressPanel();
		hideKeyboard();

	}

	/**
	 * Checks the SD card, then names a new unique file under the image root and asks the camera to
	 * write the photo there; that path is read back in onActivityResult.
	 */
	public void takeCameraPhoto() {
		if (Utils.isSDCardUnavailable() || Utils.isSDCardBusy()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.SDcard_tip_when_send_photo),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (Utils.isSDCardFull()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.SDcard_tip_is_full_when_take_photo),
					Toast.LENGTH_SHORT).show();
			return;
		}

		Intent takeImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mCapturedImagePath = Utils.getUniqueFileName(Utils.getImageRoot(),
				UUID.randomUUID().toString() + ".jpg");
		takeImage.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(mCapturedImagePath)));
		// Stops with a toast when no app can handle the capture intent.
		if (!Utils.isIntentAvailable(this, takeImage)) {
			Toast.makeText(this, R.string.unsupported_intent, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		startActivityForResult(takeImage, REQUEST_CODE_TAKE_IMAGE);
	}

	/**
	 * Runs the same SD card checks as takeCameraPhoto, then opens a chooser over apps that can
	 * pick an image; the result returns as a Uri.
	 */
	public void pickLocalPhoto() {
		if (Utils.isSDCardUnavailable() || Utils.isSDCardBusy()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.SDcard_tip_when_send_photo),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (Utils.isSDCardFull()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.SDcard_tip_is_full_when_take_photo),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent pickImage = new Intent(Intent.ACTION_PICK);
		pickImage.setType(IMAGE_UNSPECIFIED);
		if (!Utils.isIntentAvailable(this, pickImage)) {
			Toast.makeText(this, R.string.unsupported_intent, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		startActivityForResult(
				Intent.createChooser(pickImage,
						getString(R.string.choose_one)),
				REQUEST_CODE_PICK_IMAGE);
	}

	/**
	 * Skips null or already recycled bitmaps, so calling it twice is harmless.
	 */
	private void destoryBimap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * On the app executor: stores a sound attachment, shows the message locally through the
	 * listener, uploads the file, and sends the message only when the upload returns a key. A
	 * failed upload leaves the message shown but not sent.
	 */
	private void sendSoundMsg(final String filePath, final long time) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				Attachment att = new Attachment();
				att.setLocalFilePath(filePath);
				att.setAttType(MESSAGE_TYPE.sound);

				ChatMessage msg = ChatMessageBuilder.buildSendSoundMsg(
						mChatToUser.getAccount(), "", mChatToUser.getUserName());
				att.setMsgId(msg.getMsgId());
				// Converts the recorded time to one decimal by truncation: 3456 gives 34 tenths,
				// then 3.4.
				long tenths = time / 100;
				float duration = tenths * 1f / 10;
				att.setDuration(duration);
				msg.setDuration(duration);
				msg.setAttachment(att);
				AttachmentDbAdapter.getInstance().insertAttachment(att);
				// Uses the handler path of incoming messages so the local copy joins the cache and
				// list on the main thread.
				mChatMsgListener.onReceiveNewMessage(msg);
				PostRequest request = new PostRequest(new HashMap<String, Object>(),
						"https://chat-upload.example/api/message_sound/upload", filePath,
						HttpConstants.AUDIO_FILE_TYPE, "Filedata");
				UploadResponse res = TVMClient.getInstance()
						.processRequest(request, new UploadResponseHanlder());
				// The server key becomes both the attachment key and the message body, which is
				// what the peer receives in place of the file.
				if (res != null && res.requestWasSuccessful()
						&& !TextUtils.isEmpty(res.getKey())) {
					notifyListView();
					att.setAttKey(res.getKey());
					msg.setBody(res.getKey());
					SendMessageProcessor.getInstance().sendMessage(msg);
				}
			}
		};

		ChatApplication.execute(r);

	}

	public void notifyListView() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mChatAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * When isTuya is set, a text message goes out first as a caption. The photo bitmap supplies
	 * the width and height stored on both the message and the attachment, so it must not be null.
	 */
	private void sendBmpMsg(final String filePath, final boolean isTuya,
			final Bitmap photo) {
		if (isTuya) {
			sendTextMsg("涂鸦:");
		}
		// Runs after 100 ms on the app executor, with the same flow as voice: store the
		// attachment, show it locally, upload, then send on a non-empty key.
		ChatApplication.executeDelayed(new Runnable() {
			@Override
			public void run() {
				Attachment att = new Attachment();
				att.setLocalFilePath(filePath);
				att.setAttType(MESSAGE_TYPE.image);
				// Compresses the file in place before it is uploaded.
				UtilFuncs.compression(new File(filePath),1);

				ChatMessage msg = ChatMessageBuilder.buildSendImgMsg(
						mChatToUser.getAccount(), "", mChatToUser.getUserName());
				att.setMsgId(msg.getMsgId());
				msg.setWidth(photo.getWidth());
				msg.setHeight(photo.getHeight());
				att.setWidth(photo.getWidth());
				att.setHeight(photo.getHeight());
				msg.setAttachment(att);
				msg.setDraw(isTuya ? 1 : 0);
				att.setDraw(isTuya ? 1 : 0);
				AttachmentDbAdapter.getInstance().insertAttachment(att);
				mChatMsgListener.onReceiveNewMessage(msg);
				PostRequest request = new PostRequest(new HashMap<String, Object>(),
						"https://chat-upload.example/api/message_image/upload", filePath,
						HttpConstants.IMG_FILE_TYPE, "image[]");
				UploadResponse res = TVMClient.getInstance()
						.processRequest(request, new UploadResponseHanlder());
				if (res != null && res.requestWasSuccessful()
						&& !TextUtils.isEmpty(res.getKey())) {
					notifyListView();
					att.setAttKey(res.getKey());
					msg.setBody(res.getKey());
					SendMessageProcessor.getInstance().sendMessage(msg);
				}
			}
		}, 100);

	}

	/**
	 * Each source ends in one of the updateAttachedImage overloads, which send the image: picker
	 * results give a Uri, the camera screen gives a bitmap, a DCIM file or the stored path, and
	 * the capture intent gives mCapturedImagePath.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_PICK_IMAGE:
		case LHTConstant.REQUEST_CODE_IMG_SELECTOR:

			if (resultCode == RESULT_OK) {
				updateAttachedImage(data.getData());
			}
			break;
		case LHTConstant.REQUEST_CODE_CAMERA:
			if (resultCode == RESULT_OK) {
				// Without data the image is expected at the path in imagePath.
				if (data != null) {
					Bitmap b = (Bitmap) data.getExtras().get("data");
					// If nothing is found under DCIM, the returned bitmap is saved to the media
					// store and that Uri is used. Otherwise the file found under DCIM is used.
					String dcimPath = getImageFilePath_CameraBug();
					// An empty DCIM result means the returned bitmap is saved to the media store
					// and that Uri is used instead.
					if (dcimPath.equals("")) {
						updateAttachedImage(saveCameraImage(b));
					} else {
						updateAttachedImage(dcimPath);
					}
				} else {
					updateAttachedImage(imagePath);
				}
			}
			break;
		case REQUEST_CODE_TAKE_IMAGE:
			if (resultCode == RESULT_OK) {
				updateAttachedImage(mCapturedImagePath); // the camera wrote the photo to this file
			}
			break;
		}

	}

	/**
	 * A null Uri clears the attached image state. A content Uri is resolved through the resolver
	 * to a file path and stored orientation; when the query returns no cursor, the Uri's own path
	 * is used and EXIF supplies the rotation.
	 */
	private void updateAttachedImage(Uri uri) {
		if (uri == null) {
			updateAttachedImage(null, 0);
		} else {
			String path = null;
			int rotate = 0;
			// Try resolving the Uri via ContentResolver first; otherwise
			// treat it as a direct file path
			Cursor cursor = this.getContentResolver().query(uri, null, null,
					null, null);
			if (cursor != null) {
				int columnIndex = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				int rotateColumnIndex = cursor
						.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				// Without a data column there is no file path, and the attached image state is cleared.
				if (columnIndex >= 0 && cursor.moveToFirst()) {
					path = cursor.getString(columnIndex);
					// Orientation is read only when its column index is above 0.
					if (rotateColumnIndex > 0) {
						rotate = cursor.getInt(rotateColumnIndex);
					}
				}
				cursor.deactivate();
				cursor.close();
				updateAttachedImage(path, rotate);
			} else {
				path = getFilePath(uri);
				updateAttachedImage(path);
			}
		}
	}

	/**
	 * Empty or null paths clear the state; otherwise rotation comes from the file's EXIF data on
	 * API levels above DONUT and stays 0 on older ones.
	 */
	private void updateAttachedImage(String imagePath) {
		if (imagePath == null || "".equals(imagePath)) {
			updateAttachedImage(null, 0);
		} else {
			int rotation = 0;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				rotation = ExifUtil.getExifRotation(imagePath);
			}
			updateAttachedImage(imagePath, rotation);
		}
	}

	/**
	 * The single place where an image is accepted: it records path and rotation, builds a rotated
	 * preview bitmap, rotates the file on disk in place, sends it, and closes the photo popup.
	 */
	private void updateAttachedImage(String path, int rotation) {
		// An empty path resets every field and recycles any thumbnail.
		if (path == null || "".equals(path)) {
			hasImageFile = false;
			imagePath = null;
			rotateDegrees = 0;
			if (thumbnail != null) {
				thumbnail.recycle();
				thumbnail = null;
			}
		} else {
			File imageFile = new File(path);

			imagePath = path;
			rotateDegrees = rotation;
			hasImageFile = imageFile.exists();
			Bitmap bitmap = ImageUtil.scaleImageFile(imageFile, 100);
			Bitmap rotateBitmap = ImageUtil.rotate(bitmap, rotateDegrees);
			// The file is rewritten upright, so the uploaded image needs no rotation on the
			// receiving side.
			ImageUtil.rotateImageFile(imageFile, imageFile, rotateDegrees);
			if (!TextUtils.isEmpty(path)) {
				sendBmpMsg(path, false,rotateBitmap);
			}
			if (popup != null) {
				popup.dismiss();
			}
		}
	}

	/**
	 * Returns the Uri's path component, which is a real file path only for file Uris.
	 */
	private String getFilePath(Uri uri) {
		if (uri == null) {
			return null;
		}
		return uri.getPath();
	}

	/**
	 * 按修改时间排序后，取DCIM下第一个目录中的第一个文件路径
	 * 
	 * @return
	 */
	private String getImageFilePath_CameraBug() {
		// Returns "" when DCIM is missing, empty, or its first sorted entry is not a directory
		// with files, which makes the caller fall back to the media store.
		String imgPath = "";
		File dcimDir = new File("/sdcard/DCIM");
		if (dcimDir.exists()) {
			File[] files = dcimDir.listFiles();
			if (files == null || files.length < 1) {
				return imgPath;
			}
			FileModifiedTimeComparator c = new FileModifiedTimeComparator();
			// The same comparator sorts both levels; the entry at index 0 after sorting is the one
			// used.
			Arrays.sort(files, c);
			File firstDir = files[0];
			if (firstDir.isDirectory()) {
				File[] dirFiles = firstDir.listFiles();
				if (dirFiles == null || dirFiles.length < 1) {
					return imgPath;
				}
				Arrays.sort(dirFiles, c);
				File firstFile = dirFiles[0];
				imgPath = firstFile.getAbsolutePath();
				return imgPath;
			} else {
				return imgPath;
			}
		} else {
			return imgPath;
		}
	}

	/**
	 * Inserts the bitmap into the media store under a name built from the current date and returns
	 * the content Uri it gives back.
	 */
	private Uri saveCameraImage(Bitmap bitmap) {
		String filename = "pelbevio_" + DateTimeUtil.getShortFormat(new Date()) + ".jpg";
		String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
				filename, null);
		return Uri.parse(url);
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * Closes any popup and both bottom panels whenever the screen returns, so a send from the
	 * picker doesn't leave them open.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (popup != null) {
			popup.dismiss();
		}
		hideChatBottomPanel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Window focus, not the lifecycle, decides whether the chat is in front: gaining focus
	 * refreshes the list, clears the chat notification and publishes the peer's uuid in ChatToUid,
	 * while losing it clears both.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			mIsFront = true;
			mChatAdapter.notifyDataSetChanged();
			NotificationUtils.clearNotify(this, 101);
			ChatToUid = mChatToUser.getUuid();
		} else {
			mIsFront = false;
			ChatToUid = "";
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Back first closes the photo popup; otherwise it runs the title-bar back action, including
	 * the main screen notice, before the normal back handling.
	 */
	@Override
	public void onBackPressed() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		} else {
			btn_pre.performClick();
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Pulling down loads older history; loadMsg uses the cache size as its offset.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		loadMsg(true);
	}

	/**
	 * No footer loading here: the animation is just ended.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.onFooterRefreshComplete();
	}

	/**
	 * Handles re-delivery to this running activity: a different peer rebuilds the screen, and a
	 * "from" value of "4" sends every image queued in AppSingleton.listFileImgSend.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		UserInfo user = intent.getParcelableExtra(KEY_CHAT_TO_USER);
		// recreate rebuilds the screen from the new intent that setIntent stored just above, so
		// onCreate reads the new peer.
		if (user != null && !user.getUuid().equals(mChatToUser.getUuid())) {
			recreate();
			return;
		}
		if (getIntent().hasExtra("from")
				&& "4".equals(getIntent().getStringExtra("from"))) {
			for (int i = 0; i < AppSingleton.listFileImgSend.size(); i++) {
				File imageFile = new File(AppSingleton.listFileImgSend.get(i)
						.getfile_path());
				int rotate = AppSingleton.listFileImgSend.get(i).getfile_rotate();
				Bitmap bitmap = ImageUtil.scaleImageFile(imageFile, 100);
				bitmap = ImageUtil.rotate(bitmap, rotate);
				// Makes sure the app's image folder exists before copying into it.
				FLFile.isFolderExists(FLFile.getSDPath()
						+ "/pelbevio/images/");
				// The copy keeps the source file name, taken from its last "/" onward.
				File imgFileTobeSend = new File(FLFile.getSDPath()
						+ "/pelbevio/images/"
						+ AppSingleton.listFileImgSend.get(i).getfile_path()
								.substring(
										AppSingleton.listFileImgSend.get(i)
												.getfile_path()
												.lastIndexOf("/")));
				// The copy is rotated and sent, so the image the user picked stays unchanged on
				// disk.
				FileUtil.CopyFile(imageFile.getAbsolutePath(),
						imgFileTobeSend.getAbsolutePath());
				// The rotation stored for each queued file is applied to both the preview bitmap
				// and the copied file.
				ImageUtil.rotateImageFile(imgFileTobeSend, imgFileTobeSend,
						rotate);
				if (!TextUtils.isEmpty(AppSingleton.listFileImgSend.get(i)
						.getfile_path())) {
					sendBmpMsg(imgFileTobeSend.getAbsolutePath(), false,bitmap);
				}
				if (popup != null) {
					popup.dismiss();
				}
			}
			hideChatBottomPanel();
		}
	}
}
