/*
 * Lets the user pick one district from R.array.districts and returns it to the caller. The list is
 * a set of maps rebuilt by getData, each holding a name and a flag for the selected row. Tapping a
 * row moves the selection and refreshes the list. The complete button hands back the chosen name
 * and index through setResult.
 */
package com.pelbevio.house;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistrictListActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView listView;
	private TextView btn_pre;
	private TextView title;
	private TextView btn_next;

	SearchAdapter adapter;
	
	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	private String[] districts;
	/**
	 * Defaults to the first district when the caller passes no Index extra.
	 */
	private int selIndex=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.district_list);
		init();
	}

	private void init() {
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_pre.setText(R.string.search_estate);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);

		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.search_estate);

		btn_next = (TextView) findViewById(R.id.btn_next);

		btn_next.setText(R.string.complete);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		
		Intent intentGet = getIntent();
		if (intentGet.hasExtra("Index")) {
			// Index arrives as a String extra. A non-numeric value, or one stored as another type
			// so that getStringExtra gives null, throws NumberFormatException.
			selIndex = Integer.valueOf(intentGet.getStringExtra("Index"));

		}
		if (intentGet.hasExtra("back")) {
			btn_pre.setText(intentGet.getStringExtra("back"));
			title.setText("选择");
		}
	

		districts = getResources().getStringArray(R.array.districts);
		getData(selIndex);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new SearchAdapter(this,
				mData);
		listView.setAdapter(adapter);

		// 监听用于设置checkbox的状态哪个是选中状态
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selIndex=position;
				getData(selIndex);
				adapter.notifyDataSetChanged();

			}
		});
		
	}
	/**
	 * Refills mData in place because SearchAdapter holds the same list. For three districts and
	 * index 1, the flags come out 0, 1, 0; an index outside the array flags no row.
	 */
	private void getData(int index){
		mData.clear();
		for (int i = 0; i < districts.length; i++) {
			
				Map<String, String> map = new HashMap<String, String>();
				map.put("Name", districts[i]);
				if(i==index){
					map.put("flag", "1");
				}else{
					map.put("flag", "0");
				}
				mData.add(map);
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.btn_next:
			Intent intent = new Intent();
			intent.putExtra("District", districts[selIndex]);
			// Index goes back as a String, matching how init reads it when the picker is opened
			// again.
			intent.putExtra("Index", selIndex+"");
			intent.setClass(this, SearchEstateActivity.class);
			setResult(RESULT_OK, intent);
			closeActivity();
		default:
			break;
		}
	}
}
