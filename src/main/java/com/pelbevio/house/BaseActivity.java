/*
 * Base activity that the screens in this package extend. It locks portrait orientation, keeps each
 * live instance in AppSingleton.listA from onStart until onDestroy, and forwards pause and resume
 * to JPush. On every resume it clears AppSingleton.isRunningBackground and starts the chat message
 * service when a user uuid is present. onStop stops that service and sets the flag again once
 * CommonAndroid.isBackground reports true. It also wraps opening and closing screens in matching
 * slide animations.
 */
package com.pelbevio.house;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.pelbevio.R;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.chat.SendMessageProcessor;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.CommonAndroid;

public class BaseActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 固定竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	protected void onStart() {
		// onStart runs every time the activity becomes visible again, not only the first time, so
		// the activity is added only when it is not listed yet. onDestroy takes it out.
		if (!AppSingleton.getInstance().listA.contains(this)) {
			AppSingleton.getInstance().listA.add(this);
		}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		AppSingleton.getInstance().listA.remove(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		CommonAndroid.HiddenSoftInputMode(this);
		// Paired with onStop: the flag goes back to false each time any subclass returns to the
		// foreground.
		AppSingleton.isRunningBackground=false;
		startChatService();
	}
	
	 public void startChatService(){
	    	
	    	// The cached user is cleared before its uuid is read; a null or empty uuid leaves the
	    	// message service unstarted.
	    	MyUserInfo.clearInstance();
	    	//未登录不启动消息服务
	    	if(MyUserInfo.getInstance().getUuid()==null||"".equals(MyUserInfo.getInstance().getUuid()))
	    		;
	    	else{
	    		SendMessageProcessor.getInstance().startMsgService();
	    	}
	}

	protected void closeActivity() {
		finish();
		// Slides the opposite way to intentTo and intentToResult, so closing a screen reverses the
		// animation that opened it.
		overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_from_right);
		
	
	}

	/*
	 * 跳转Activity方法
	 */
	public void intentTo(Intent intentGet) {
		// 先隐藏键盘
		CommonAndroid.hideKeyboard(this);

		startActivity(intentGet);
		// 设置过渡动画
		if(getParent()!=null){
			getParent().overridePendingTransition(R.anim.slide_in_from_right,
				R.anim.slide_out_from_left);
		}else{
			overridePendingTransition(R.anim.slide_in_from_right,
				R.anim.slide_out_from_left);
		}
		
	}

	/**
	 * 跳转Activity，获取结果
	 * 
	 * @param intentGet
	 * @param requestCode
	 */
	protected void intentToResult(Intent intentGet, int requestCode) {
		// 隐藏键盘
		CommonAndroid.hideKeyboard(this);
		startActivityForResult(intentGet, requestCode);
		// 设置过渡动画
		if(getParent()!=null){
		getParent().overridePendingTransition(R.anim.slide_in_from_right,
				R.anim.slide_out_from_left);
		}else{
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_from_left);
		}
		
	}

	/**
	 * 跳转Activity结束时，播放退出动画
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// 结束自身
		closeActivity();
	}

	/**
	 * 封装判断网络是否可用函数
	 */
	protected Boolean IsNetAvailable(){
		
		return CommonAndroid.isNetworkAvailable(this);
	}
	
	
	@Override
	protected void onStop() {
		
		super.onStop();
		// Stopping one screen is not enough: the service stops, and the flag is set, only when
		// CommonAndroid.isBackground reports the app as a whole in the background.
		if(CommonAndroid.isBackground(this)){
			SendMessageProcessor.getInstance().stopMsgService();
			AppSingleton.isRunningBackground=true;
		}
	}


}
