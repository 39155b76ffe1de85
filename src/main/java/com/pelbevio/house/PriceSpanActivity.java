/*
 * Lets the user pick one price span from the price_span string array and returns it to the caller.
 * The initial choice comes from an Index extra. Every tap rebuilds the rows with that row flagged,
 * and the complete button sends the chosen text and index back as the activity result.
 */
package com.pelbevio.house;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 * 价格跨度选择页面：列出价格跨度，点击完成后把选中项返回给上级页面。
 ******************************************************************************/
public class PriceSpanActivity extends BaseActivity implements OnClickListener{

	private TextView title; // 标题
	private TextView btn_pre,btn_next;
	/***
	 * 申明价格跨度列表控件
	 */
	private ListView listView;
	private String[] strData;
	/**
	 * One map per array entry: Name holds the text, and flag is "1" on the selected row and "0"
	 * elsewhere. SearchAdapter keeps this list, so it is refilled in place rather than replaced.
	 */
	private List<Map<String,String>>  mData=new ArrayList<Map<String,String>>();
	/**
	 * Position in strData; stays 0 when no Index extra is given.
	 */
	private int selIndex=0;
	SearchAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 初始化组件
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.district_list);
		init();
	}


	/***
	 * 初始化界面
	 */
	private void init() {
		btn_pre=(TextView)findViewById(R.id.btn_pre);
		btn_pre.setText(R.string.search_estate);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		title=(TextView)findViewById(R.id.title);
		title.setText(R.string.search_estate); 
		btn_next=(TextView)findViewById(R.id.btn_next);
		btn_next.setText(R.string.complete);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);

		Intent intentGet = getIntent();
		
		if (intentGet.hasExtra("Index")) {
			//使用intent传入的价格跨度索引作为初始选中项
			selIndex = Integer.valueOf(intentGet.getStringExtra("Index"));
		}

		strData=getResources().getStringArray(R.array.price_span);
		// Built before the adapter exists, so the first draw already shows the selection.
		getData(selIndex);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new SearchAdapter(this, mData);
		listView.setAdapter(adapter);
		// 设置listView的点击监听器
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The list position equals the array index because getData adds rows in array
				// order.
				selIndex=arg2;
				getData(selIndex);
				adapter.notifyDataSetChanged();
			}
		});

	}

	//组织数据
	private void getData(int index){
		// Rebuilds every row. For example, with four entries and index 2 the flags become 0, 0, 1,
		// 0; an index outside the array leaves every flag at 0.
		mData.clear();
		Map<String,String> map;
		for (int i=0;i<strData.length;i++){
			map = new HashMap<String,String>();
			map.put("Name", strData[i]);
			if(i==index)
				map.put("flag", "1");
			else {
				map.put("flag", "0");
			}
			mData.add(map);
		}
	}

	// 跳转事件处理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.btn_next://结束比较和返回选中价格跨度数据
			Intent intent=new Intent();
			// SearchEstateActivity.onActivityResult reads both values back. The index is sent as a
			// string so the caller can keep it in a TextView and send it here next time.
			// strData[selIndex] throws if the incoming index was outside the array.
			intent.putExtra("PriceSpan", strData[selIndex]);
			intent.putExtra("Index", selIndex+"");
			intent.setClass(PriceSpanActivity.this, SearchEstateActivity.class);
			setResult(RESULT_OK, intent);
			closeActivity();
			break;
		}
	}

}
