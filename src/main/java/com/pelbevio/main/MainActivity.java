/*
 * Hosts five tabs, each one an activity started from an Intent, and switches among them from a
 * radio group whose checked button id is also the tab tag. A public static Handler lets other code
 * post badge updates. Message 103 recounts unread chat from the database and shows the count on
 * two badges. Message 104 raises the announcement count kept in AppSingleton and shows it relative
 * to the number already seen. When the activity is started with a chat-user extra, it either
 * selects the second tab or forwards the extras to the thread list.
 */
package com.pelbevio.main;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.announce.AnnounceListActivity;
import com.pelbevio.chat.ChatActivity;
import com.pelbevio.chat.ChatMessageDbAdapter;
import com.pelbevio.chat.ThreadsActivity;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.house.EstateInfoListActivity;
import com.pelbevio.map.FindEstateByMapActivity;
import com.pelbevio.setting.MyMoreActivity;
import com.pelbevio.setting.RecmdClientActivity;
import com.pelbevio.widget.BadgeView;

/**
 * 主页,底部标签:楼盘、资讯、地图找房、客户、更多
 */
public class MainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Static so other classes can post to it. Each onCreate replaces it with a Handler created on
	 * the UI thread.
	 */
	public static Handler h;
	private TabHost tabHost;
	private BadgeView badge_more;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this line runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab);
		tabHost = getTabHost();
		addTab(R.id.radio_button1, EstateInfoListActivity.class);
		addTab(R.id.radio_button2, AnnounceListActivity.class);
		addTab(R.id.radio_button3, FindEstateByMapActivity.class);
		addTab(R.id.radio_button4, RecmdClientActivity.class);
		addTab(R.id.radio_button5, MyMoreActivity.class);
		((RadioGroup) findViewById(R.id.main_radio)).setOnCheckedChangeListener(this);
		// Stored in AppSingleton so code outside this activity can reach this badge. Message 104
		// below updates it.
		AppSingleton.badgeView = (BadgeView) findViewById(R.id.badge);
		badge_more = (BadgeView) findViewById(R.id.item_badge);
		h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 103: // 聊天消息有变,"更多"标签和聊天记录的未读数
					AppSingleton.unReadCount = ChatMessageDbAdapter.getInstance().getUnreadChatMsgAll();
					showCount(badge_more, AppSingleton.unReadCount);
					showCount(AppSingleton.rtv_chat_record, AppSingleton.unReadCount);
					break;
				case 104: // 新公告;已看过的数目由 AnnounceListActivity 存在 NewNumber/key
					// A missing key reads as "0".
					int seen = Integer.valueOf(getSharedPreferences("NewNumber", MODE_PRIVATE).getString("key", "0"));
					// Example: if seen is 5 and newNumber is "3", then max(5, 3) + 1 = 6, which is
					// stored as "6", and the badge shows 1. A second message gives max(5, 6) + 1 =
					// 7, so the badge shows 2. An empty newNumber counts as 0.
					int number = Math.max(seen, "".equals(AppSingleton.newNumber) ? 0
							: Integer.valueOf(AppSingleton.newNumber)) + 1;
					AppSingleton.newNumber = String.valueOf(number);
					showCount(AppSingleton.badgeView, number - seen);
					break;
				}
			}
		};
		// 从通知进入:公告到资讯标签,聊天交给会话列表打开聊天
		if (getIntent().hasExtra(ChatActivity.KEY_CHAT_TO_USER)) {
			// A value of 2 selects the second tab. Any other value starts ThreadsActivity with all
			// of this intent's extras.
			if (AppSingleton.isFromNotify == 2) {
				((RadioButton) findViewById(R.id.radio_button2)).setChecked(true);
			} else {
				startActivity(new Intent(this, ThreadsActivity.class).putExtras(getIntent()));
			}
		}
	}

	// 标签以其单选按钮的 id 为名
	private void addTab(int radio, Class<?> cls) {
		// The tag is the radio id as a decimal string. onCheckedChanged rebuilds it the same way,
		// so the two must stay in step. The indicator is left as empty text.
		tabHost.addTab(tabHost.newTabSpec(String.valueOf(radio)).setIndicator("")
				.setContent(new Intent(this, cls)));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		tabHost.setCurrentTabByTag(String.valueOf(checkedId));
	}

	// 1-99 显示数字,100 以上显示 99+,0 隐藏
	private void showCount(TextView badge, int count) {
		// The badges, including AppSingleton.rtv_chat_record, may be null. A null badge is skipped
		// without error.
		if (badge == null) {
			return;
		}
		// Example: 7 shows "7" and 120 shows "99+". A count of 0 or less still sets text but hides
		// the badge.
		badge.setText(count < 100 ? String.valueOf(count) : "99+");
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
