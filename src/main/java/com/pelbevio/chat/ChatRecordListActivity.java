/*
 * Shows the list of past chat sessions and opens a chat with the tapped user. getChatRecord loads
 * the sessions from local storage and fills the list at once. A background task then posts their
 * user ids to the server, copies the returned avatar paths into the same User objects and rebuilds
 * the adapter. Returning from a chat with RESULT_OK reloads the sessions, and the header buttons
 * open the contacts and find-user screens.
 */
package com.pelbevio.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.FLFile;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.User;
import com.pelbevio.user.FindUserActivity;
import com.pelbevio.user.MyUserActivity;
import com.pelbevio.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.privarel.chatapp.data.UserInfo;

public class ChatRecordListActivity extends BaseActivity implements OnClickListener{

	private TextView btn_pre, btn_next, title ;
	
	private ListView listView;
	/**
	 * Shared by getChatRecord, the background avatar request and both adapters; getUsersInfo
	 * relies on getChatRecord having set it first.
	 */
	private List<User> modelList;
	
	/**
	 * Request code passed with the chat intent and checked in onActivityResult.
	 */
	private static final int CHAT_REQUEST = 240;
	private PullToRefreshView mPullToRefreshView;
	private int pageCount = 1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_record_list);
		init();
	}
	private void init(){
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);
		btn_pre.setText(R.string.user_contacts);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		title.setText(R.string.chat_history);
		btn_next.setText(R.string.find_user);
		btn_next.setOnClickListener(this);
		
		listView=(ListView)findViewById(R.id.listViewUser);
		getChatRecord();
	
		// The avatar request runs off the main thread; onPostExecute replaces the adapter on the
		// main thread so the list redraws with the updated avatar paths.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				getUsersInfo();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				ChatRecordListAdapter adapter=new ChatRecordListAdapter(ChatRecordListActivity.this, modelList, listView);
		    	listView.setAdapter(adapter);
			}

		}.execute();
	}
	
	private void getUsersInfo()
	{
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		
		// These four pairs are signed by gen_sig and appended as the query string followed by sig;
		// the user ids go in the POST body and are not part of the signature.
		nameValuePair.add(new BasicNameValuePair("_os_version",  Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version",  "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version",  "1"));
		nameValuePair.add(new BasicNameValuePair("_ts",  ""+ System.currentTimeMillis()));
		
		String sig=FLHttpRequest.gen_sig(nameValuePair);
		
		String url = "http://chat-server.example/api/user/listByUids?";
		url += FLHttpRequest.arrAfterSortToString(nameValuePair)  + "sig=" + sig;
		
		ArrayList<NameValuePair> postparams = new ArrayList<NameValuePair>();
		
		String uids = "";
		// Builds a comma list with a trailing comma and then trims it: ids 12 and 34 give "12,34,"
		// and then "12,34"; with no sessions no uIds field is posted.
		for (int k = 0; k < modelList.size(); k++) {
			uids += modelList.get(k).getUserID();
			uids += ",";
		}
		if(modelList.size() > 0){
			postparams.add(new BasicNameValuePair("uIds", uids.substring(0, uids.length() - 1)));
		}
		
		String result = FLHttpRequest.HttpPost(url, postparams);
		try {
			// Only code 0 counts as success; a malformed reply raises JSONException, which is
			// printed and leaves the avatar paths unchanged.
			JSONObject json_data = new JSONObject(result);
			if(json_data.getInt("code") == 0)
			{
				JSONObject jsonData = json_data.getJSONObject("data");
				JSONArray jsonArray = jsonData.getJSONArray("list");
				// Entries are applied by position, so the i-th entry of data.list sets the avatar
				// of the i-th session; this relies on the reply keeping the order of uIds.
				for(int i=0; i<jsonArray.length(); i++)
					{
						JSONObject js_item = jsonArray.getJSONObject(i);
						modelList.get(i).setAvatarPath(js_item.getString("u_avatar_path"));
					}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    private void getChatRecord(){
    	try {
			// Replaces modelList and the adapter on each call, including when a chat returns.
			modelList=FLFile.getChatSession();
		} catch (Exception e) {
			e.printStackTrace();
			modelList = new ArrayList<User>(); // unreadable sessions: an empty list
		}
        ChatRecordListAdapter adapter=new ChatRecordListAdapter(this, modelList, listView);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    		Intent intent = new Intent();
    		intent.setClass(ChatRecordListActivity.this, ChatActivity.class);
    		UserInfo user = new UserInfo();
    		user.setUuid(modelList.get(arg2).getUserID()+"");
    		user.setUserName(modelList.get(arg2).getUserName());
    		intent.putExtra(ChatActivity.KEY_CHAT_TO_USER, user);
    		// Started for a result so that onActivityResult can refresh the list when the chat
    		// finishes.
    		intentToResult(intent, CHAT_REQUEST);
    	
    	}
    	}); 
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK together with CHAT_REQUEST reloads, and the reload does not fetch the
		// avatars again.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case CHAT_REQUEST:
				getChatRecord();
				break;
			}
			break;
		}
	}
	@Override
	public void onClick(View v) {
		// btn_pre leads to MyUserActivity and btn_next to FindUserActivity, both through intentTo.
		switch (v.getId()) {
		case R.id.btn_pre:
			Intent myUserIntent = new Intent();
			myUserIntent.setClass(this, MyUserActivity.class);
			intentTo(myUserIntent);
			break;
		case R.id.btn_next:
			Intent findUserIntent = new Intent();
			findUserIntent.setClass(this, FindUserActivity.class);
			intentTo(findUserIntent);
			break;
		default:
			break;
		}
	}

}
