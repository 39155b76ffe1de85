/*
 * Builds the static about screen. onCreate hides the window title, inflates the layout and calls
 * init. init sets up the shared top bar and fills two rows that reuse one row layout: one shows
 * the app version, the other shows the portal address. Both rows look up the same child ids inside
 * their own container, so each lookup is scoped to its row. onClick is the one listener for the
 * back button and the address row, and the address row opens the portal in whatever app handles a
 * view intent.
 */
package com.pelbevio.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.house.BaseActivity;

public class AboutUsActivity extends BaseActivity implements 
View.OnClickListener {
	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	private View btnVersion;
	private TextView rtvVersion;
	private View btnWebsiteLink;
	private TextView rtvWebsiteLink;
	private Intent intent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because the framework rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_aboutus);
		init();
	}
	
	private void init() {
		btn_pre = (TextView) findViewById(R.id.btn_pre);
	    btn_next = (TextView) findViewById(R.id.btn_next);
	    title = (TextView) findViewById(R.id.title);
	    title.setText(R.string.about);
	    btn_pre.setText(R.string.backbtn);
	    btn_pre.setBackgroundResource(R.drawable.nav_back);
	    btn_pre.setClickable(true);
	    btn_pre.setOnClickListener(this);
	    btn_next.setVisibility(View.GONE);
	    btnVersion = findViewById(R.id.btnVersion);
	    ImageView rightImage = (ImageView)btnVersion.findViewById(R.id.right_image_1);
	    // The version row gets no click listener, so its right-hand image is hidden.
	    rightImage.setVisibility(View.GONE);
	    TextView leftText = (TextView)btnVersion.findViewById(R.id.left_txt_1);
	    rtvVersion = (TextView) btnVersion.findViewById(R.id.right_txt_1);
	    RelativeLayout.LayoutParams paramsVersion = (RelativeLayout.LayoutParams) rtvVersion.getLayoutParams();
	    // Converts 10 dp to pixels: at density 2.0 this gives 20 px, at 1.5 it gives 15 px, and
	    // the int cast drops any fraction.
	    paramsVersion.rightMargin = (int)(10 * getResources().getDisplayMetrics().density);
	    rtvVersion.setLayoutParams(paramsVersion);
	    leftText.setText(R.string.version);
	    rtvVersion.setText("2.0");
	    btnWebsiteLink = findViewById(R.id.btnWebsiteLink);
	    TextView leftTextLink = (TextView)btnWebsiteLink.findViewById(R.id.left_txt_1);
	    rtvWebsiteLink = (TextView) btnWebsiteLink.findViewById(R.id.right_txt_1);
	    RelativeLayout.LayoutParams paramsLink = (RelativeLayout.LayoutParams) rtvWebsiteLink.getLayoutParams();
	    // Applies the same 10 dp margin as the version row so both right-hand texts line up.
	    paramsLink.rightMargin = (int)(10 * getResources().getDisplayMetrics().density);
	    rtvWebsiteLink.setLayoutParams(paramsLink);
	    leftTextLink.setText(R.string.websitelink);
	    rtvWebsiteLink.setText("www.estate-portal.example");
	    btnWebsiteLink.setClickable(true);
	    btnWebsiteLink.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		 case R.id.btn_pre:
			 closeActivity();
			 break;
		 case R.id.btn_next:
			 closeActivity();
			 break;
		 case R.id.btnWebsiteLink:
			 Uri uri = Uri.parse("http://www.estate-portal.example");
			 intent = new Intent(Intent.ACTION_VIEW, uri);
			 intentTo(intent);
			 break;
		}
	}
}
