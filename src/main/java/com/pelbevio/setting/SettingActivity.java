/*
 * Settings screen that sends taps on its rows to password change, block list, a feedback chat,
 * cache clearing, history clearing, an about page, and login or logout. The login row's label
 * follows isLoginBoolean, which is read from DBHelper.UserExists in init and onNewIntent and
 * updated from the login screen's result in onActivityResult. History clearing and logout delete
 * files or database tables, then post NOTIFY_NEW_MSG_TAB to MainActivity's static handler when it
 * is set, so the message tab can refresh. onResume starts the message service again whenever
 * MyUserInfo holds a non-empty uuid.
 */
package com.pelbevio.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.chat.ChatActivity;
import com.pelbevio.chat.ChatMessageDbAdapter;
import com.pelbevio.chat.JIDUtils;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.chat.SendMessageProcessor;
import com.pelbevio.chat.ThreadsDbAdapter;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.FLFile;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.main.MainActivity;
import com.pelbevio.model.SelectModel;
import com.pelbevio.model.User;
import com.umeng.fb.FeedbackAgent;
import com.privarel.chatapp.data.UserInfo;

public class SettingActivity extends BaseActivity implements
		OnClickListener {

	private View list_button_6;
	private View list_button_7;
	private View list_button_8;
	private View list_button_12;
	private View list_button_13;
	private View list_button_14;
	private TextView loginStatus;
	/**
	 * Cached login state that decides which branch a tap on loginStatus takes; onActivityResult
	 * sets it and the logout dialog flips it.
	 */
	private Boolean isLoginBoolean;
	FeedbackAgent agent;
	/**
	 * Request code for the password screen; onActivityResult shows that screen's SuccessInfo extra
	 * as a toast.
	 */
	private static final int CHANGEPWDRETURN = 565;
	private TextView selectImgQVal;
	private TextView selectImgQText;
	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	/**
	 * LOGINAC and SETTING are handled the same way in onActivityResult: either one reads the
	 * islogin extra.
	 */
	private static final int LOGINAC = 561;
	private static final int SETTING = 590;
	private static final int SELECTIMGQ = 563;
	DBHelper dbHelper;
	User user;
	
	/**
	 * Message.what value for both posts to MainActivity.h, after history clearing and after
	 * logout.
	 */
	public static final int NOTIFY_NEW_MSG_TAB = 103;
	
	
	@Override
    protected void onNewIntent(Intent intent) {
		// An existing instance brought back with a new intent is not recreated, so init does not
		// run again; the stored user is checked here instead.
		isLoginBoolean = DBHelper.getInstance(this).UserExists();
		if (isLoginBoolean) {
			loginStatus.setText(R.string.logout);
		} else {
			loginStatus.setText(R.string.title_login);
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting);
		dbHelper = DBHelper.getInstance(this);
		// On first run, saves a default image-quality choice (value 1 with its label), so later
		// reads find a stored row.
		if (!dbHelper.SettingImgQExists()) {
			SelectModel selModel = new SelectModel();
			selModel.setSelVal(1);
			selModel.setSelText("中");
			dbHelper.SaveSettingImgQ(selModel);
		}
		// user is loaded here and loaded again after a successful login in onActivityResult.
		user = dbHelper.GetUserInfo();
		init();
	}

	private void init() {
		agent = new FeedbackAgent(this);
		agent.sync();
		
		btn_pre = (TextView) this.findViewById(R.id.btn_pre);
		btn_next = (TextView) this.findViewById(R.id.btn_next);
		title = (TextView) this.findViewById(R.id.title);

		btn_pre.setVisibility(View.VISIBLE);
		btn_pre.setText(R.string.btn_back);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		title.setText(R.string.setting);

		btn_next.setVisibility(View.GONE);

		loginStatus = (TextView) this.findViewById(R.id.loginStatus);
		loginStatus.setClickable(true);
		loginStatus.setOnClickListener(this);

		// Each row is an included layout whose left_txt_1 child holds the label; the listener goes
		// on the row itself, so onClick dispatches on the row id.
		list_button_6 = this.findViewById(R.id.list_button_6);
		((TextView) list_button_6.findViewById(R.id.left_txt_1))
				.setText(R.string.change_password);
		list_button_6.setClickable(true);
		list_button_6.setOnClickListener(this);
		
		list_button_7 = this.findViewById(R.id.list_button_7);
		((TextView) list_button_7.findViewById(R.id.left_txt_1))
				.setText(R.string.black_list);
		list_button_7.setClickable(true);
		list_button_7.setOnClickListener(this);
		
		
		
		list_button_8 = this.findViewById(R.id.list_button_8);
		((TextView) list_button_8.findViewById(R.id.left_txt_1))
				.setText(R.string.feedback);
		list_button_8.setClickable(true);
		list_button_8.setOnClickListener(this);

		list_button_12 = this.findViewById(R.id.list_button_12);
		((TextView) list_button_12.findViewById(R.id.left_txt_1))
				.setText(R.string.clear_cache);
		list_button_12.setClickable(true);
		list_button_12.setOnClickListener(this);
		
		list_button_13 = this.findViewById(R.id.list_button_13);
		((TextView) list_button_13.findViewById(R.id.left_txt_1))
				.setText(R.string.clear_history);
		list_button_13.setClickable(true);
		list_button_13.setOnClickListener(this);

		list_button_14 = this.findViewById(R.id.list_button_14);
		((TextView) list_button_14.findViewById(R.id.left_txt_1))
				.setText(R.string.about);
		list_button_14.setClickable(true);
		list_button_14.setOnClickListener(this);
		
		// Same check as onNewIntent: a stored user makes the row offer logout, otherwise login.
		isLoginBoolean = dbHelper.UserExists();
		
		if (isLoginBoolean) {
			loginStatus.setText(R.string.logout);
		} else {
			loginStatus.setText(R.string.title_login);
		}

	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode first, so a cancelled sub-screen changes nothing, whatever its
		// request code.
		switch (resultCode) {
		case RESULT_OK:
			if ((requestCode == LOGINAC||requestCode==SETTING) && data!=null) {
				String LogedorNo = (data.getStringExtra("islogin"));
				// Any islogin value other than "loged" counts as logged out and puts the login
				// label back.
				if (LogedorNo.equals("loged")) {
					isLoginBoolean = true;
					String textString = getString(R.string.logout);
					// Login has just stored a user, so the cached User is read again.
					user = dbHelper.GetUserInfo();
					loginStatus.setText(textString);
					Toast.makeText(SettingActivity.this, "登陆成功", Toast.LENGTH_LONG).show();

				} else {
					isLoginBoolean = false;
					loginStatus.setText(R.string.title_login);
				}
			}
			if (requestCode == CHANGEPWDRETURN && data!=null) {
				String returnVal = (data.getStringExtra("SuccessInfo"));
				Toast.makeText(getApplicationContext(), returnVal, Toast.LENGTH_LONG).show();
			}

		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	public void onClick(View v) {

		switch(v.getId()){
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.list_button_6: // 修改密码
			Intent changePwd = new Intent();
			changePwd.setClass(this, ChangePwdActivity.class);
			// Started for a result so that onActivityResult can show the returned SuccessInfo text
			// under CHANGEPWDRETURN.
			intentToResult(changePwd,CHANGEPWDRETURN);
			break;
		case R.id.list_button_7: // 黑名单
			Intent blackList = new Intent();
			blackList.setClass(this,BlackListActivity.class);
			this.intentTo(blackList);
			break;
		case R.id.list_button_8: // 问题与建议
			// Within this case this local UserInfo hides the User field of the same name. The chat
			// partner is fixed, with its uuid built by JIDUtils.getUid from a fixed id, so
			// feedback goes into an ordinary chat.
			UserInfo user = new UserInfo();
			user.setUserName("楼市通官方");
			user.setUuid(JIDUtils.getUid("1219"));
			
			Intent intent = new Intent();
			intent.setClass(this,
					com.pelbevio.chat.ChatActivity.class);
			intent.putExtra("Title", title.getText());
			intent.putExtra("from","1");
			intent.putExtra(ChatActivity.KEY_CHAT_TO_USER, user);
			// SINGLE_TOP together with REORDER_TO_FRONT brings an already running ChatActivity
			// forward instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_from_left);
		
			break;
		case R.id.list_button_12: // 清除缓存
			
			// setCancelable(false) means only the yes or no button can close this confirmation.
			AlertDialog.Builder builderClearCaches = new AlertDialog.Builder(this);
			builderClearCaches.setMessage(R.string.clearcachesmsg).setCancelable(false)
			       .setPositiveButton("是", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Deletes only the cache directory; chat audio and image files stay,
			        	   // unlike in the history option below.
			        	   FLFile.deleteDirectory("/pelbevio/cache/");
			        	   new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.msg_title)
							.setMessage("缓存清空完成")
							.setNegativeButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							}).show();
			           }
			       })
			       .setNegativeButton("否", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alertClearCaches = builderClearCaches.create();
			alertClearCaches.show();
			break;
			
		case R.id.list_button_13: // 清除聊天记录
			AlertDialog.Builder builderClearChats = new AlertDialog.Builder(this);
			builderClearChats.setMessage(R.string.clearchatsmsg).setCancelable(false)
			       .setPositiveButton("是", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Deletes chat media files, then the thread and message tables, then
			        	   // sets the shared AppSingleton.isClearCache flag to record the clear.
			        	   FLFile.deleteDirectory("/pelbevio/audio/");
			        	   FLFile.deleteDirectory("/pelbevio/images/");
			        	   ThreadsDbAdapter.getInstance().delete();
			        	   ChatMessageDbAdapter.getInstance().delete();
			        	   AppSingleton.isClearCache = true;//保存清除状态
			        	   
			        	   //通知 MainActivity 刷新消息标签
			        	   if(MainActivity.h!=null){
			        		   // MainActivity.h can be null; the post is then skipped and only the
			        		   // deletions take effect.
			        		   Message message=new Message();
			        		   message.what=NOTIFY_NEW_MSG_TAB;
			        		   MainActivity.h.sendMessage(message);
			        	   }
			        	   
			        	   new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.msg_title)
							.setMessage("聊天记录清空完成")
							.setNegativeButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							}).show();
			           }
			       })
			       .setNegativeButton("否", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alertClearChats = builderClearChats.create();
			alertClearChats.show();
			break;
		case R.id.list_button_14: //关于我们
			Intent about = new Intent();
			about.setClass(this, AboutUsActivity.class);
			this.intentTo(about);
			break;
		case R.id.loginStatus:
			// When logged out, this opens LoginActivity for a result under LOGINAC; when logged
			// in, it asks for confirmation before logging out.
			if (!isLoginBoolean) {
				Intent intent1 = new Intent();
				intent1.setClass(this, LoginActivity.class);
				intentToResult(intent1, LOGINAC);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("是否要退出登陆?")
						.setCancelable(false)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Logout wipes the chat tables, the stored user, the
										// cached MyUserInfo and the blacklist before flagging the
										// change. This leaves the next account starting empty.
										// The chat connection ends first, so no message for the user arrives after.
										SendMessageProcessor.getInstance().stopMsgService();
										ChatMessageDbAdapter.getInstance().delete();
										SettingActivity.this.dbHelper
												.DeleteUser();
										ThreadsDbAdapter.getInstance().delete();
										MyUserInfo.clearInstance();
										SettingActivity.this.dbHelper
												.DeleteBlackList();
										
										AppSingleton.isLoginChanged = true;
										
										if(MainActivity.h!=null){
						        		   Message message=new Message();
						        		   message.what=NOTIFY_NEW_MSG_TAB;
						        		   MainActivity.h.sendMessage(message);
						        	        }
										
										// Flips the flag instead of setting it; this dialog opens
										// only while logged in, so the flag ends up false.
										SettingActivity.this.isLoginBoolean = !SettingActivity.this.isLoginBoolean;
										// The islogout result is set first. CLEAR_TOP then closes
										// every activity above MainActivity if MainActivity is
										// already in the task, this one included.
										setResult(RESULT_OK, new Intent().putExtra("islogout", "logout"));
										Intent intent = new Intent();
										intent.setClass(SettingActivity.this,MainActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										SettingActivity.this.startActivity(intent);
									}
								})
						.setNegativeButton("否", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume: a null or empty uuid leaves the service alone, and any other
		// uuid calls startMsgService.
		if (MyUserInfo.getInstance().getUuid() != null&&!MyUserInfo.getInstance().getUuid().equals("")) {
			SendMessageProcessor.getInstance().startMsgService();
		}
	}
	
}
