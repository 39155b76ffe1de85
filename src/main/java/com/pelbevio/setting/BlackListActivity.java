/*
 * Shows the black list stored in the local database. init reads the list once, and setDataSource
 * passes that same list object to a BlackListAdapter. Tapping a row opens the user's detail
 * screen, with the row's id and name passed as string extras. Only the back button goes through
 * onClick.
 */
package com.pelbevio.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.OtherUsersModel;
import com.pelbevio.user.UserDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class BlackListActivity extends BaseActivity implements 
View.OnClickListener {

	private ListView listView; 
	List<OtherUsersModel> list = new ArrayList<OtherUsersModel>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blacklist);
		init();
	}
	
	void init() {
		TextView btn_pre = (TextView) findViewById(R.id.btn_pre);
	    TextView btn_next = (TextView) findViewById(R.id.btn_next);
	    TextView title = (TextView) findViewById(R.id.title);
	    btn_pre.setText(R.string.backbtn);
	    btn_pre.setBackgroundResource(R.drawable.nav_back);
	    btn_pre.setClickable(true);
	    btn_pre.setOnClickListener(this);
	    title.setText(R.string.black_list);
	    btn_next.setVisibility(View.GONE);
	    listView = (ListView) findViewById(R.id.listView);
	    // Replaces the empty initial list. The item listener reads this field, so it must be set
	    // before setDataSource builds the adapter.
	    list = DBHelper.getInstance(BlackListActivity.this).getBlackModelList();
	    setDataSource();
	}
	
	private void setDataSource() {
		BlackListAdapter adaper = new BlackListAdapter(this, list, listView);
		listView.setAdapter(adaper);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Intent UserDetail = new Intent();
				  UserDetail.setClass(BlackListActivity.this, UserDetailActivity.class);
				  // Appending an empty string turns the value into text, so a null value arrives
				  // as the literal text null rather than failing.
				  UserDetail.putExtra("UserID", list.get(position).getuId() + "");
				  UserDetail.putExtra("UserName", list.get(position).getuName() + "");
				  UserDetail.putExtra("Title", "后退");
				  intentTo(UserDetail);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		}
	}

}
