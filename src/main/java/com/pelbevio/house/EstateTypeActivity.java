/*
 * Single-choice picker over the R.array.estate_type strings. mData holds one map per entry with
 * its Name and a flag, "1" for the selected index, and SearchAdapter draws from it. Tapping a row
 * moves the selection and rebuilds the list. Complete returns the chosen type text and its index
 * as the result, while back closes without setting one.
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

public class EstateTypeActivity extends BaseActivity implements OnClickListener {
	
	SearchAdapter adapter;
	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	
	private ListView listView;
	private String[] strData;
	private TextView title;
	private TextView btn_pre, btn_next;		
	private int selIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		selIndex = 0;
		setContentView(R.layout.district_list);
		init();
	}

    private void init()
    {
    	//controls
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_pre.setText(R.string.search_estate);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.search_estate);
	    
	    btn_next = (TextView) findViewById(R.id.btn_next);
	    btn_next.setText(R.string.complete);
	    btn_next.setClickable(true);
	    btn_next.setOnClickListener(this);	    
	    
	    Intent intentGet = getIntent();
		// Index arrives as a String, and a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		if (intentGet.hasExtra("Index")) {
			selIndex = Integer.valueOf(intentGet.getStringExtra("Index"));
		}
		
		
		strData = this.getResources().getStringArray(R.array.estate_type);
		getData(selIndex);
		listView = (ListView)findViewById(R.id.listView);
		adapter = new SearchAdapter(this,mData);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {							
				selIndex = position;
				getData(selIndex);	
				adapter.notifyDataSetChanged();
			}

		});
    }	
    
    /**
     * Rebuilds the whole list in place, which keeps the same list object the adapter holds so
     * notifyDataSetChanged sees the change. Clearing first stops repeated calls from appending
     * duplicates. Example: 3 types with index 1 give flags "0", "1", "0".
     */
    private void getData(int index)
	{
		mData.clear();
		for(int i = 0 ;i< strData.length;i++)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("Name", strData[i]);
			if(i == index )
				map.put("flag", "1");
			else
				map.put("flag", "0");
			
			mData.add(map);
		}
	}
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_pre:
			{						
				closeActivity();
			}
			break;
			case R.id.btn_next:
			{				
				Intent mIntent = new Intent();
				mIntent.putExtra("EstateType",strData[selIndex]);
				// Index goes back as a String, matching how it is read in init, so the caller can
				// pass it straight back in next time.
				mIntent.putExtra("Index", String.valueOf(selIndex));
				mIntent.setClass(this,SearchEstateActivity.class);
				setResult(RESULT_OK,mIntent);
				closeActivity();				
			}
			break;

			default:
				break;
		}
	}

	

}
