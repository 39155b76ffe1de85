/*
 * Displays one house announcement as a web page. Extras supply the back-button text (Title), the
 * header (Name) and the id (ID), which is appended as haId to the page URL loaded into the
 * WebView. MyHandler dismisses proressDlg on a PROGRESSDLGWAIT message, and MyRun loads the same
 * URL from a thread that runs its own Looper.
 */
package com.pelbevio.house;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelbevio.R;

public class HouseAnnDetailActivity extends BaseActivity implements OnClickListener {
	
	private TextView title, btn_pre, btn_next;
	private static final int PROGRESSDLGWAIT = 410;
	private String aID = "";
	private String msg = "";
	private WebView webView;
	private ProgressDialog proressDlg = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.announce_detail);
		init();
	}
	
	private void init()
	{
		String strTitle = "";
		Intent intentGet = getIntent();
		// Only Title is checked. Without it aID stays "" and the URL ends in "haId=".
		if (intentGet.hasExtra("Title")) {
			strTitle = intentGet.getStringExtra("Title");
			aID = intentGet.getStringExtra("ID");
			msg = intentGet.getStringExtra("Name");
		}
		
		btn_pre = (TextView) findViewById(R.id.btn_pre);		
		btn_next = (TextView) findViewById(R.id.btn_next);		
		title = (TextView) findViewById(R.id.title);
		
		btn_next.setVisibility(View.GONE);
		
		btn_pre.setText(strTitle);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);	
		
		btn_pre.setText(strTitle);		
		title.setText(msg);
		findViewById(R.id.grid_user_photo).setVisibility(View.GONE);
		
		webView = (WebView)findViewById(R.id.webview);		
		// UTF-8 is used only when the page itself declares no encoding.
		webView.getSettings().setDefaultTextEncodingName("UTF-8") ;
		// Setting a WebViewClient keeps link navigation inside this WebView rather than handing it
		// to a browser.
		webView.setWebViewClient(new MyWebviewclient());
		// 加载需要显示的网页
		webView.loadUrl("http://realty-app.example/house_announce/view?haId=" + aID);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
			case R.id.btn_pre:
			{				
				closeActivity();
			}
			break;
			default:
				break;
		}
	}
	
	class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{	
				// The message code 410 is the only one acted on, and it closes the progress
				// dialog.
				case PROGRESSDLGWAIT:{
					proressDlg.dismiss();
					break;
				}
			}
		}				
	}
	
	class MyRun extends Thread
	{
		@Override
		public void run() 
		{
			// prepare gives this thread a message queue, and loop then blocks, processing it until
			// the looper quits.
			Looper.prepare();
			webView.loadUrl("http://realty-app.example/house_announce/view?haId=" + aID);
			Looper.loop();
		}
	}
	
	/**
	 * onPageFinished only calls super, so page handling stays at WebViewClient defaults.
	 */
	class MyWebviewclient extends WebViewClient
	{
		@Override    
        public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
		}
	}

}
