/*
 * Collects the criteria for an estate search: a typed name plus a district, an estate type and a
 * price span, each chosen on its own picker screen. Each picker is opened for a result with the
 * currently stored index. Its reply updates both the shown label and a TextView that keeps the
 * index as text. Starting the search passes the name and the three stored indices to
 * SearchEstateInfoListActivity.
 */
package com.pelbevio.house;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;

/*******************************************************************************
 * 搜索物业页面：输入物业名称，选择区域、物业类型和价格跨度后开始搜索。
 ******************************************************************************/
public class SearchEstateActivity extends BaseActivity implements
		OnClickListener {

	private TextView title; // 标题
	private TextView btn_pre, btn_next;
	/***
	 * 申明界面控件
	 */
	private EditText search_eidttext;
	private RelativeLayout re_district, re_wuyeleixing, re_price_span;
	private TextView btn_start_search;
	private TextView district_sel, wuyeleixing_sel, price_span_sel;
	/**
	 * These TextViews serve as storage for the chosen indices as strings; each starts at "0" and
	 * is overwritten by picker results.
	 */
	private TextView district_id, wuyeleixing_id, price_span_id;

	/**
	 * Distinct request codes that let onActivityResult tell which picker replied.
	 */
	private static final int DISTRICT = 0x83;// 区域标签值
	private static final int WUYELEIXING = 0x84;// 物业类型标签值
	private static final int PRICESPAN = 0x85;// 价格跨度标签值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 初始化组件
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_estate);
		init();
	}

	/***
	 * 初始化界面
	 */
	private void init() {

		Intent intentGet = getIntent();
		//返回键
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		// Without a Title extra, the back button keeps the text from the layout.
		if(intentGet.hasExtra("Title"))
			btn_pre.setText(intentGet.getStringExtra("Title"));
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		//标题
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.search_estate);

		//完成按钮
		btn_next = (TextView) findViewById(R.id.btn_next);
		// The complete button is hidden, and onClick has no branch for its id.
		btn_next.setVisibility(View.GONE);
		btn_next.setText(R.string.complete);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		//搜索框
		search_eidttext = (EditText) findViewById(R.id.search_eidttext);
		//区域选择
		re_district = (RelativeLayout) findViewById(R.id.re_area);
		re_district.setClickable(true);
		re_district.setOnClickListener(this);
		district_sel = (TextView) findViewById(R.id.district_sel);
		district_id = (TextView) findViewById(R.id.districIndex);
		// Starts at "0", which is sent to the district picker as its initial selection.
		district_id.setText("0");
		//物业类型选择
		re_wuyeleixing = (RelativeLayout) findViewById(R.id.re_wuyeleixing);
		re_wuyeleixing.setClickable(true);
		re_wuyeleixing.setOnClickListener(this);
		wuyeleixing_sel = (TextView) findViewById(R.id.wuyeleixing_sel);
		wuyeleixing_id = (TextView) findViewById(R.id.wuyanleixingIndex);
		wuyeleixing_id.setText("0");
		//价格选择
		re_price_span = (RelativeLayout) findViewById(R.id.re_price_span);
		re_price_span.setClickable(true);
		re_price_span.setOnClickListener(this);
		price_span_sel = (TextView) findViewById(R.id.price_span_sel);
		price_span_id = (TextView) findViewById(R.id.price_spanIndex);
		price_span_id.setText("0");
		//开始搜索按钮
		btn_start_search = (TextView) findViewById(R.id.btn_start_search);
		btn_start_search.setClickable(true);
		btn_start_search.setOnClickListener(this);
	}

	// 跳转事件处理
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.re_area:// 点击区域选择
			intent = new Intent();
			intent.setClass(SearchEstateActivity.this, DistrictListActivity.class);
			// Sends the stored index so the picker opens with it selected; onActivityResult
			// matches the reply against the request code DISTRICT.
			intent.putExtra("Index", district_id.getText());
			intentToResult(intent, DISTRICT);
			break;
		case R.id.re_wuyeleixing:// 点击物业类型选择
			intent = new Intent();
			intent.setClass(SearchEstateActivity.this, EstateTypeActivity.class);
			intent.putExtra("Index", wuyeleixing_id.getText());
			intentToResult(intent, WUYELEIXING);
			break;
		case R.id.re_price_span:// 点击价格跨度选择
			intent = new Intent();
			intent.setClass(SearchEstateActivity.this,PriceSpanActivity.class);
			intent.putExtra("Index", price_span_id.getText());
			intentToResult(intent, PRICESPAN);
			break;
		case R.id.btn_start_search:// 点击开始搜索
			intent = new Intent();
			intent.setClass(SearchEstateActivity.this,SearchEstateInfoListActivity.class);
			// The indices are sent as the TextViews' CharSequence text, not as numbers.
			intent.putExtra("Area", district_id.getText());
			// Appending "" turns the Editable into a String; an empty box sends an empty name.
			intent.putExtra("EstateName", search_eidttext.getText() + "");
			intent.putExtra("Property", wuyeleixing_id.getText());
			intent.putExtra("PriceRange", price_span_id.getText());
			intentTo(intent);
			break;
		}
	}
	//处理各选择页面返回的结果
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, such as the user backing out, leaves the labels and
		// indices unchanged.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case DISTRICT:
				if(data!=null){
					//刷新UI
					district_sel.setText(data.getStringExtra("District"));
				}
				//记录选中的区域索引，供搜索使用
				district_id.setText(data.getStringExtra("Index"));
				break;
			case WUYELEIXING:
				if(data!=null){
					wuyeleixing_sel.setText(data.getStringExtra("EstateType"));
				}
				// Same as the district case: the label shows the chosen type and the TextView
				// keeps its index for later use.
				wuyeleixing_id.setText(data.getStringExtra("Index"));
				break;
			case PRICESPAN:
				if(data!=null){
					price_span_sel.setText(data.getStringExtra("PriceSpan"));
				}
				// Keeps the returned price-span index; it is sent as PriceRange when the search
				// starts.
				price_span_id.setText(data.getStringExtra("Index"));
				break;
			}
			break;
		}

	}
}
