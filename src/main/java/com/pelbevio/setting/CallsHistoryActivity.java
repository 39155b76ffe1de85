/*
 * Lists the stored call records and lets the user open or delete them. onCreate gets the DBHelper
 * before init, because init reads the calls through it. init reverses the list, and setDataSource
 * binds it to a CallsHistoryAdapter that holds the same list object. A tap opens an estate or user
 * detail screen depending on the record's call type. A long press offers a one-item dialog that
 * deletes the record from the database and from the shared list together.
 */
package com.pelbevio.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.pelbevio.house.EstateDetailInfoActivity;
import com.pelbevio.model.CallsHistory;
import com.pelbevio.user.UserDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallsHistoryActivity extends BaseActivity implements 
View.OnClickListener  {

	private ListView listView; 
	List<CallsHistory> list = new ArrayList<CallsHistory> ();
	/**
	 * Set in onCreate before init runs, since init and the delete callback both use it.
	 */
	DBHelper dbHelper;
	CallsHistoryAdapter adaper;
	private String[] delStrings = { "删除" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.callshistory);
		dbHelper = DBHelper.getInstance(this);
		init();
	}
	
	private void init() {
		TextView btn_pre = (TextView) findViewById(R.id.btn_pre);
	    TextView btn_next = (TextView) findViewById(R.id.btn_next);
	    TextView title = (TextView) findViewById(R.id.title);
	    btn_pre.setText(R.string.backbtn);
	    btn_pre.setBackgroundResource(R.drawable.nav_back);
	    btn_pre.setClickable(true);
	    btn_pre.setOnClickListener(this);
	    title.setText(R.string.my_call);
	    btn_next.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.listView);
		List<CallsHistory> calls = dbHelper.getCallsList();
		// When the database returns null, setDataSource is never called, so the list view has no
		// adapter and no item listeners.
		if (calls != null) {
			list = dbHelper.getCallsList();
			// Reverses in place, so rows appear in the opposite order to the one getCallsList
			// returns.
			Collections.reverse(list);
			setDataSource();
		}
	}
	
	private void setDataSource() {
		adaper = new CallsHistoryAdapter(this, list, listView);
		listView.setAdapter(adaper);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Only the exact type estate leads to the estate screen; every other type,
				// including user, opens the user detail screen.
				if (list.get(position).getCallType().equals("estate")) {
					Intent estateIntent = new Intent();
					estateIntent.setClass (CallsHistoryActivity.this, EstateDetailInfoActivity.class);
					estateIntent.putExtra("EstateID", list.get(position).getCallId() + "");
					estateIntent.putExtra("EstateName", list.get(position).getCallTitle() + "");
					estateIntent.putExtra("Title", getResources().getString(R.string.btn_back));
					intentTo(estateIntent);
				} else {
					Intent UserDetail = new Intent();
					  UserDetail.setClass (CallsHistoryActivity.this, UserDetailActivity.class);
					  UserDetail.putExtra ("UserID", list.get(position).getCallId() + "");
					  UserDetail.putExtra("UserName", list.get(position).getCallTitle() + "");
					  UserDetail.putExtra("Title", getResources().getString(R.string.btn_back));
					  intentTo(UserDetail);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Captured as final so the dialog callback, which runs later, removes this exact
				// object even if positions have shifted in the meantime.
				final CallsHistory con = list.get(position);
				new AlertDialog.Builder(view.getContext()).setTitle("删除于此人的聊天记录？").setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(delStrings, 0, new DialogInterface.OnClickListener()//添加列表   
								{   
			                        // Picking the single item deletes at once. The negative button
			                        // has a null listener and only closes the dialog.
			                        public void onClick(DialogInterface dialog ,int which){
			                        	// Deletes from the database first, then from the in-memory
			                        	// list. Because the adapter wraps this same list,
			                        	// notifyDataSetChanged drops the row without building a
			                        	// new adapter.
			                        	DBHelper.getInstance(CallsHistoryActivity.this).DeleteCall(con);
			                        	list.remove(con);
			                        	adaper.notifyDataSetChanged();
			                        	dialog.dismiss();
			                        }   
			                    }   
		                  )   

				.setNegativeButton("取消", null).show();
				// 已处理长按，避免同时触发单击跳转
				return true;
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
