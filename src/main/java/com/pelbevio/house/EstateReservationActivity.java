/*
 * Group-purchase signup form for one estate. The estate name and hId come from intent extras.
 * Submit checks that name and phone are non-blank, then an AsyncTask posts to tuan/add: a signed
 * query string of client metadata, plus a form body of hId, name and phone. The result callback
 * dismisses the progress dialog. Server code 0 shows a toast and closes the screen; any other
 * outcome shows an error dialog.
 */
package com.pelbevio.house;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EstateReservationActivity extends BaseActivity implements OnClickListener {
	
	private Button btn_submit;
	private EditText txtClientName,txtClientTel;
	private TextView lblEstateName;
	private String hId;
	private ProgressDialog proressDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.estatereservation);
		init();
	}
	
	void init()
    {
    	//controls
		TextView btn_pre = (TextView) findViewById(R.id.btn_pre);
		TextView btn_next = (TextView) findViewById(R.id.btn_next);
		TextView title = (TextView) findViewById(R.id.title);
		
		btn_pre.setText(R.string.backbtn);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);		
		btn_pre.setVisibility(View.VISIBLE);
		btn_next.setVisibility(View.GONE);
		title.setText("团购报名");
		
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setClickable(true);
		btn_submit.setOnClickListener(this);
		
		txtClientName = (EditText)findViewById(R.id.txtClientName);
		txtClientTel = (EditText)findViewById(R.id.txtClientTel);
		lblEstateName = (TextView)findViewById(R.id.lblEstateName);	
		
		// hId is set only when EstateName is present. Otherwise it stays null and is posted as the
		// hId value.
		if(getIntent().hasExtra("EstateName"))
		{			
			lblEstateName.setText(getIntent().getStringExtra("EstateName"));	
			hId = getIntent().getStringExtra("hId");			
		}
    }	
	
	/**
	 * Stops at the first empty field, trimmed so that whitespace counts as empty. With both fields
	 * blank, only the name prompt appears.
	 */
	private Boolean ValidateForm()
	{
		Boolean bResult = true;
		
		if(txtClientName.getText().toString().trim().length() == 0)
		{
			Toast.makeText(this,"请输入姓名", Toast.LENGTH_SHORT).show();
			bResult = false;
		}
		else if(txtClientTel.getText().toString().trim().length() == 0)
		{
			Toast.makeText(this,"请输入电话", Toast.LENGTH_SHORT).show();
			bResult = false;
		}		

		return bResult;
	}
	
	private void SaveClientInfo()
	{
		if(ValidateForm())
		{
			new AsyncTask<String, Integer, String>()
			{
				protected void onPreExecute()
				{
					// The dialog is cancelable, but cancelling it only hides it; the request keeps
					// running and onPostExecute still dismisses it.
					proressDlg = ProgressDialog.show(EstateReservationActivity.this, "",  
			                EstateReservationActivity.this.getResources().getString(R.string.processing), true);  
					proressDlg.setCancelable(true);
				}
				@Override
				protected String doInBackground(String... s) 
				{						
					// Only these metadata fields go into the signature. The hId, name and phone in
					// the body below are not signed.
					ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
					nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
					nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
					nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));					
					String signature = FLHttpRequest.gen_sig(nameValuePair);				
					
					String url = "https://realty-app.example/api/tuan/add?";// 地址				
					String params = FLHttpRequest.arrAfterSortToString(nameValuePair);
					params += ("sig=" + signature);
					url = url + params;
					
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					DBHelper.getInstance(EstateReservationActivity.this).GetUserInfo();
					nameValuePairs.add(new BasicNameValuePair("hId", hId));
					nameValuePairs.add(new BasicNameValuePair("name", EstateReservationActivity.this.txtClientName.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("phone",  EstateReservationActivity.this.txtClientTel.getText().toString()));

					String str = FLHttpRequest.HttpPost(url,nameValuePairs);							
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(str);
						// Code 0 means success and any other code maps to "NO". A JSON parse
						// failure falls through to return null, which onPostExecute treats the
						// same as "NO".
						if(jsonObject.getInt("code") == 0)
							return "OK";
						else
							return "NO" ;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					return null;
				}
				
				protected void onPostExecute(String result)
				{
					// Comparing from the literal handles a null result without a
					// NullPointerException.
					if("OK".equals(result))
					{
						// The dialog is dismissed in both branches before the screen closes or the
						// error shows.
						proressDlg.dismiss();
						Toast.makeText(getApplicationContext(),"团购报名成功",Toast.LENGTH_LONG).show();
						closeActivity();
					}
					else
					{
						proressDlg.dismiss();
						// The error dialog only reports the failure; the form stays filled in for
						// another try.
						final AlertDialog alertDialog = new AlertDialog.Builder(EstateReservationActivity.this).create();
						alertDialog.setTitle("提示");
						alertDialog.setMessage("保存错误");
						alertDialog.setButton("确定", new DialogInterface.OnClickListener(){	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();	
							}	
						});	
						alertDialog.show(); 
					}
					
				}
			}.execute();
		}		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btn_submit:
			{
				SaveClientInfo();
			}
			break;
			
			case R.id.btn_pre:
			{
				closeActivity();	
			}
			break;
			
		}
	}

}
