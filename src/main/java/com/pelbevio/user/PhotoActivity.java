/*
 * Sets up a header whose back button is wired to onClick and whose right button is hidden, on the
 * chat1 layout.
 */
package com.pelbevio.user;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.house.BaseActivity;

/**
 * 	用户相册画面
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener{
	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// chat1 must contain btn_pre, btn_next and title, or init receives null and fails when it
		// calls them.
		this.setContentView(R.layout.chat1);
		init();
	}

   /**
    * 初始化控件信息
    */
   	private void init(){
		
		btn_pre = (TextView)findViewById(R.id.btn_pre);
		btn_next = (TextView)findViewById(R.id.btn_next);
		title = (TextView)findViewById(R.id.title);
		
		// Taps reach onClick, whose switch has only a default branch.
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_next.setVisibility(View.GONE);
				
	  }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}		
	}

}
