/*
 * Single-field editor: it puts the inputVal extra into an edit box under the NavbarTitle extra as
 * title. On confirm it adds the edited text to the launching intent as the setText extra and
 * returns that intent with RESULT_OK. Back calls closeActivity without setting a result here.
 */
package com.pelbevio.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.house.BaseActivity;

public class UserProfileInputActivity extends BaseActivity implements
		OnClickListener {

	String inputVal;
	private EditText txtInput;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.common_sigletextfield_input);
		init();
	}

	public void init() {
		Intent intentGet = getIntent();
		// Both extras are optional; a missing extra leaves inputVal or titleVal null, and
		// setText(null) shows an empty field or title.
		if (intentGet.hasExtra("inputVal")) {
			inputVal = intentGet.getStringExtra("inputVal");
		}
		String titleVal = null;
		if (intentGet.hasExtra("NavbarTitle")) {
			titleVal = intentGet.getStringExtra("NavbarTitle");
		}
		TextView btn_pre = (TextView) this.findViewById(R.id.btn_pre);
		TextView btn_next = (TextView) this.findViewById(R.id.btn_next);
		TextView title = (TextView) this.findViewById(R.id.title);
		
		txtInput = (EditText) this.findViewById(R.id.edittext);
		txtInput.setText(inputVal);
		
		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		
		title.setText(titleVal);
		
		btn_next.setText(R.string.confirm);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.btn_next:
			// Reuses the incoming intent, so its original extras go back with the result alongside
			// setText.
			Intent intent = getIntent();
			String valString = txtInput.getText().toString();
			intent.putExtra("setText", valString);
			super.setResult(RESULT_OK,intent);
			closeActivity();
			break;
		}
	}
}
