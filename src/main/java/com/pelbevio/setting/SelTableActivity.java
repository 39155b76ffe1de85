/*
 * Shows a single-choice list built from the SelArray extra and returns the chosen entry. getData
 * rebuilds mData on start and after each tap, with flag "1" on the selected row and "0" on the
 * rest, and SelTableAdapter renders it. Saving returns the launching intent with selText and the
 * index as a string under RESULT_OK; back closes without setting a result here.
 */
package com.pelbevio.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.house.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单选列表页面
 */
public class SelTableActivity extends BaseActivity implements View.OnClickListener {

	private ListView listView;
	SelTableAdapter adapter;

	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;

	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	private String[] strData;

	/**
	 * Index of the checked row; starts at 0 or at the Index extra, which is read as a decimal
	 * string.
	 */
	private int selIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.seltable);
		init();
	}

	private void init() {

		Intent intentGet = this.getIntent();

		if (intentGet.hasExtra("Index")) {
			// Integer.valueOf throws NumberFormatException when Index is not a number.
			selIndex = Integer.valueOf(intentGet.getStringExtra("Index"));
		}

		if (intentGet.hasExtra("SelArray")) {
			strData = intentGet.getStringArrayExtra("SelArray");
		}

		String strTitle = null;
		if (intentGet.hasExtra("NavbarTitle")) {
			strTitle = intentGet.getStringExtra("NavbarTitle");
		}

		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		title = (TextView) findViewById(R.id.title);
		// strTitle is null when NavbarTitle is absent, which leaves the title empty.
		title.setText(strTitle);

		btn_next = (TextView) this.findViewById(R.id.btn_next);
		btn_next.setText(R.string.savebtn);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);

		getData(selIndex);

		listView = (ListView) findViewById(R.id.listView);
		adapter = new SelTableAdapter(this, mData);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped position; the whole list is rebuilt rather than flipping two
				// flags, then the adapter is told to redraw.
				selIndex = arg2;
				getData(selIndex);
				adapter.notifyDataSetChanged();
			}
		});

	}

	private void getData(int index) {
		// Clears and refills mData in place so the adapter, which holds the same list, sees the
		// change. For example {"A","B","C"} with index 1 gives flags 0, 1, 0; an index outside the
		// array leaves every flag at 0.
		mData.clear();
		for (int i = 0; i < strData.length; i++) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("Name", strData[i]);
			if (i == index) {
				map.put("flag", "1");
			} else {
				map.put("flag", "0");
			}

			mData.add(map);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			this.closeActivity();
			break;

		case R.id.btn_next:
			Intent intent = this.getIntent();
			// Returns the text at selIndex plus selIndex as a string, the same string form that
			// init reads from Index.
			intent.putExtra("selText", strData[selIndex]);
			intent.putExtra("Index", String.valueOf(selIndex));
			setResult(Activity.RESULT_OK, intent);
			this.closeActivity();
			break;

		default:
			break;
		}
	}
}
