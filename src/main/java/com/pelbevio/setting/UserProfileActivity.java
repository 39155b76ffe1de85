/*
 * Shows and edits the signed-in user's profile. On start a background task fetches the profile
 * from the server and fills one value label per row; the Save button later sends those labels
 * back. Tapping a row either opens a pick-list dialog (avatar source, gender, age) or starts an
 * input screen, whose result returns through onActivityResult, matched by the request codes
 * declared below. Until Save, the unsaved form lives in the labels themselves, plus iconPath,
 * which the camera or gallery and crop chain sets. Both network tasks share proressDlg, and the
 * load task shares the profile object.
 */
package com.pelbevio.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.chat.UtilFuncs;
import com.pelbevio.chat.Utils;
import com.pelbevio.common.FLFile;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.User;
import com.pelbevio.widget.NetImageView;
import com.pelbevio.widget.NetImageViewCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every nav-bar and row click itself in onClick, choosing the action by view id.
 */
public class UserProfileActivity extends BaseActivity implements View.OnClickListener {

	private TextView title,btn_pre,btn_next;
	/**
	 * Each row view holds a left caption and a right value label. The rtv fields below are those
	 * right-hand labels, and SaveUserInfo reads its values from them.
	 */
	private View btnUserIcon,btnNickName,btnGender,btnAge,btnSigniture,btnCareer,btnCompany;
	private View btnGallery,btnHobby,btnPlace,btnInfo;
	private NetImageView netIcon;
	private TextView rtvNickName,rtvGender,rtvAge,rtvCareer,rtvCompany,rtvHobby,rtvPlace,rtvInfo;
	private TextView rtvSigniture;
	/**
	 * Shared by LoadData and SaveUserInfo. Each task's onPreExecute replaces it with a new dialog,
	 * and its onPostExecute dismisses it on both the success and the error branch.
	 */
	private ProgressDialog proressDlg;
	/**
	 * Filled by LoadData's background step and read on the UI thread in onPostExecute. The gallery
	 * row also reads its ID and name when tapped.
	 */
	private User profile;
	/**
	 * Order matters: index 0 and index 1 match the server codes 1 and 2 in LoadData and
	 * SaveUserInfo, and the last entry stands for any other code.
	 */
	private String []genderStrings ={"男","女","未知"};
	/**
	 * Filled in init with the texts 1 to 150, so index i holds i + 1; for example, index 24 holds
	 * 25.
	 */
	private String []ageStrings =new String [150];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.userprofile);
		// Created before init, because init ends by starting LoadData, whose background step
		// writes into this object.
		profile = new User();
		init();
	}
	/**
	 * Wires the nav bar and every row, builds the age list, and finally starts the profile fetch.
	 * LoadData has to come after the lookups, because its result writes into the labels found
	 * here.
	 */
	private void init(){
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.userprofiletitle);
		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_next.setText(R.string.savebtn);
		
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);	
		
		btnUserIcon = findViewById(R.id.btnUserIcon);
		netIcon = (NetImageView) btnUserIcon.findViewById(R.id.imgUser);
		
		btnUserIcon.setClickable(true);
		btnUserIcon.setOnClickListener(this);		
		
		btnNickName = findViewById(R.id.btnNickName);
        // All rows reuse the ids left_txt_1 and right_txt_1, so each label is looked up inside its
        // own row view rather than on the activity.
        TextView tv_2=(TextView) btnNickName.findViewById(R.id.left_txt_1);
        rtvNickName=(TextView) btnNickName.findViewById(R.id.right_txt_1);
        tv_2.setText(R.string.setting_nickname);
        // Stays empty until LoadData fills it on success.
        rtvNickName.setText("");
        btnNickName.setClickable(true);
        btnNickName.setOnClickListener(this);
        
        btnGender = findViewById(R.id.btnGender);
        TextView tv_3=(TextView) btnGender.findViewById(R.id.left_txt_1);
        rtvGender=(TextView) btnGender.findViewById(R.id.right_txt_1);
        tv_3.setText(R.string.setting_gender);
        rtvGender.setText("");
        btnGender.setClickable(true);
        btnGender.setOnClickListener(this);
        
        btnAge = findViewById(R.id.btnAge);
        TextView tv_4=(TextView) btnAge.findViewById(R.id.left_txt_1);
        rtvAge=(TextView) btnAge.findViewById(R.id.right_txt_1);
        tv_4.setText(R.string.setting_age);
        rtvAge.setText("");
        btnAge.setClickable(true);
        btnAge.setOnClickListener(this);        
        
        btnGallery = findViewById(R.id.btnGallery);
        TextView tv_5=(TextView) btnGallery.findViewById(R.id.left_txt_1);
        tv_5.setText(R.string.personal_album);
        btnGallery.setClickable(true);
        btnGallery.setOnClickListener(this);
        
        btnSigniture = findViewById(R.id.btnSigniture);
        TextView tv_10=(TextView) btnSigniture.findViewById(R.id.left_txt_1);
        rtvSigniture=(TextView) btnSigniture.findViewById(R.id.right_txt_1);
        tv_10.setText(R.string.personal_signature);
        // The signature is the one row not filled from the server response. It comes from the
        // locally stored user record and is changed only through MySignatureActivity.
        rtvSigniture.setText(DBHelper.getInstance(UserProfileActivity.this).GetUserInfo().getSignature());
        btnSigniture.setClickable(true);
        btnSigniture.setOnClickListener(this);
        
        btnCareer = findViewById(R.id.btnCareer);
        TextView tv_6=(TextView) btnCareer.findViewById(R.id.left_txt_1);
        rtvCareer=(TextView) btnCareer.findViewById(R.id.right_txt_1);
        tv_6.setText(R.string.setting_career);
        rtvCareer.setText("");
        btnCareer.setClickable(true);
        btnCareer.setOnClickListener(this);
        
        btnCompany = findViewById(R.id.btnCompany);
        TextView tv_7=(TextView) btnCompany.findViewById(R.id.left_txt_1);
        rtvCompany=(TextView) btnCompany.findViewById(R.id.right_txt_1);
        tv_7.setText(R.string.setting_company);
        rtvCompany.setText("");
        btnCompany.setClickable(true);
        btnCompany.setOnClickListener(this);
        
        btnHobby = findViewById(R.id.btnHobby);
        TextView tv_8=(TextView) btnHobby.findViewById(R.id.left_txt_1);
        rtvHobby=(TextView) btnHobby.findViewById(R.id.right_txt_1);
        tv_8.setText(R.string.setting_hobby);
        rtvHobby.setText("");
        btnHobby.setClickable(true);
        btnHobby.setOnClickListener(this);
        
        btnPlace = findViewById(R.id.btnPlace);
        TextView tv_9=(TextView) btnPlace.findViewById(R.id.left_txt_1);
        rtvPlace=(TextView) btnPlace.findViewById(R.id.right_txt_1);
        tv_9.setText(R.string.setting_place);
        rtvPlace.setText("");
        btnPlace.setClickable(true);
        btnPlace.setOnClickListener(this);
        
        btnInfo = findViewById(R.id.btnInfo);
        TextView tv_11=(TextView) btnInfo.findViewById(R.id.left_txt_1);
        rtvInfo=(TextView) btnInfo.findViewById(R.id.right_txt_1);
        tv_11.setText(R.string.setting_info);
        rtvInfo.setText("");
        btnInfo.setClickable(true);
        btnInfo.setOnClickListener(this);

        for(int i = 0; i < ageStrings.length; i++){
        	ageStrings[i] = String.valueOf(i+1);
        }
 
        LoadData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results are handled. A cancelled input screen, picker, camera or crop
		// leaves every label and iconPath unchanged.
		switch (resultCode) {
	    case RESULT_OK:
	    	switch (requestCode) {
	    	// The text rows share one pattern: the input screen returns its text under the setText
	    	// extra, and only the label changes. The server sees the new value on the next Save.
	    	case SETNICKNAME:
	    		if (data!=null) {
	    			String rnickname= data.getStringExtra("setText");    			
	    			rtvNickName.setText(rnickname);
				}
	    		break; 	
	    	case SETCAREER:
	    		if (data!=null) {
	    			String rcareerString= data.getStringExtra("setText");    			
	    			rtvCareer.setText(rcareerString);
				}
	    		break; 
	    	case SETCOMPANY:
	    		if (data!=null) {
	    			String rcompanyString= data.getStringExtra("setText");    			
	    			rtvCompany.setText(rcompanyString);
				}
	    		break; 
	    	case SETHOBBY:
	    		if (data!=null) {
	    			String rhobbyString= data.getStringExtra("setText");    			
	    			rtvHobby.setText(rhobbyString);
				}
	    		break; 
	    	case SETPLACE:
	    		if (data!=null) {
	    			String rplaceString= data.getStringExtra("setText");    			
	    			rtvPlace.setText(rplaceString);
				}
	    		break; 
	    	case SETINFO:
	    		if (data!=null) {
	    			String rinfoString= data.getStringExtra("setText");    			
	    			rtvInfo.setText(rinfoString);
				}
	    		break;
	    	case SETSIGNITURE:
	    		if (data!=null) {
	    			String rsignature= data.getStringExtra("setText");    			
	    			rtvSigniture.setText(rsignature);
				}
	    		break;
		    // Avatar chain: a camera or gallery result goes on to the crop screen, and the cropped
		    // picture comes back here under PHOTORESOULT.
		    case REQUEST_CODE_TAKE_IMAGE:
		        onResultFromTakePhoto(requestCode, resultCode, data);
		        break;
		    case REQUEST_CODE_PICK_IMAGE:
		        onResultFromPicImage(requestCode, resultCode, data);
		        break;
		    case PHOTORESOULT:
		        onResultFromZoomPic(requestCode, resultCode, data);
		        break;
	    	default:
	    		break;
	    	}
	    	break;
	    default:
        	break;
		}
	}
	
	/**
	 * Request codes for the text-input screens. Every code passed to intentToResult or
	 * startActivityForResult ends up in the same switch in onActivityResult, so these must stay
	 * distinct from each other and from 468, 469 and 1103.
	 */
	private static final int SETNICKNAME = 991;
	private static final int SETCAREER = 992;
	private static final int SETCOMPANY = 993;
	private static final int SETHOBBY = 994;
	private static final int SETPLACE = 995;
	private static final int SETINFO = 996;
	private static final int SETSIGNITURE = 999;
	/**
	 * Fetches the profile off the UI thread and copies it into profile, then shows it in
	 * onPostExecute. The background step returns OK when the response code is 0 and NO for any
	 * other code. It returns null if the response does not parse or a named field is absent, since
	 * getInt and getString throw JSONException then. onPostExecute shows the error dialog for
	 * anything but OK.
	 */
	void LoadData(){
		 AsyncTask taskUser = new AsyncTask<String, Integer, String>() {
    	         	  
			protected void onPreExecute() {  
				
				proressDlg = ProgressDialog.show(UserProfileActivity.this, "",  
                		getResources().getString(R.string.processing), true);  
				// Cancelable, so the back key closes the dialog while the request keeps running;
				// onPostExecute still calls dismiss.
				proressDlg.setCancelable(true);					 
			}	
    	  
			@Override
			protected String doInBackground(String... arg0) {
							
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(); 
				// The user ID comes from the local database, not from profile, which is still
				// empty at this point.
				int uid = DBHelper.getInstance(UserProfileActivity.this).GetUserInfo().getUserID();		
				
				nameValuePair.add(new BasicNameValuePair("uid",String.valueOf(uid)));
				nameValuePair.add(new BasicNameValuePair("_os_version",String.valueOf(Build.VERSION.SDK_INT)));
				nameValuePair.add(new BasicNameValuePair("_client_version","1"));
				nameValuePair.add(new BasicNameValuePair("_app_version","1"));
				// Every parameter here goes both into gen_sig and into the query string, so the
				// list must be complete before gen_sig runs. A parameter added afterwards would
				// not be covered by sig.
				nameValuePair.add(new BasicNameValuePair("_ts",String.valueOf(System.currentTimeMillis())));
		
				String sig = FLHttpRequest.gen_sig(nameValuePair);
				
				String url="http://app-server.example/api/user/view?";
		        // The query is the output of arrAfterSortToString with sig appended directly after
		        // it.
		        url=url+FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig="+sig;
	   	        					
				ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
											
				// The POST body is empty; all inputs travel in the signed query.
				String result = FLHttpRequest.HttpPost(url, postParams);				
				String strReturn = null;
				
				JSONObject json_data;
							
				try {
					json_data = new JSONObject(result);
					if (json_data.getInt("code")==0) 
					{		
						JSONObject jsonObject1 = json_data.getJSONObject("data");	
						
						profile.setUserID(jsonObject1.getInt("u_id"));
						profile.setAvatarPath(jsonObject1.getString("u_avatar_path"));
						profile.setUserName(jsonObject1.getString("u_name"));		
						// Maps server gender codes onto genderStrings: 1 gives the first label, 2
						// the second, and anything else, including an empty string, gives the
						// third.
						String gender = jsonObject1.getString("u_gender");
						if (gender.equals("1")) 
						{
							profile.setSex("男");
						}
						else if (gender.equals("2"))
						{
							profile.setSex("女");
						}
						else
						{
							profile.setSex("未知");
						}
						// The remaining fields are copied as strings: u_fav feeds the hobby row,
						// u_normal_place the place row, and u_description the info row.
						profile.setAge(jsonObject1.getString("u_age"));
					    profile.setJob(jsonObject1.getString("u_job"));
					    profile.setCompany(jsonObject1.getString("u_company"));
					    profile.setHobby(jsonObject1.getString("u_fav"));
					    profile.setAddress(jsonObject1.getString("u_normal_place"));
					    profile.setDes(jsonObject1.getString("u_description"));
					    
						strReturn = "OK";
					}
					else
					{
						strReturn = "NO";
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				return strReturn;
			}
    	  	
			protected void onPostExecute(String result) {
									
	    	  	// Constant-first equals, so a null result from a parse failure falls through to
	    	  	// the error dialog instead of throwing.
	    	  	if ("OK".equals(result)) 
				{
	    	  		// The avatar URL is built from the locally stored user ID plus the smallx
	    	  		// suffix, with noavatar passed as the placeholder resource. SaveUserInfo
	    	  		// removes the cached copy of this same URL after a successful save.
	    	  		netIcon.setImageUrl("http://app-server.example/user/avatar/" + DBHelper.getInstance(UserProfileActivity.this).GetUserInfo().getUserID()+"/smallx", R.drawable.noavatar);
	    	  		rtvNickName.setText(profile.getUserName());
	    	  		rtvGender.setText(profile.getSex());
	    	  		rtvAge.setText(profile.getAge());
	    	  		rtvCareer.setText(profile.getJob());
	    	  		rtvCompany.setText(profile.getCompany());
	    	  		rtvHobby.setText(profile.getHobby());
	    	  		rtvPlace.setText(profile.getAddress());
	    	  		rtvInfo.setText(profile.getDes());
	    	  		proressDlg.dismiss();
				}
				else
			    {	
	    	  		proressDlg.dismiss();
	    	  		final AlertDialog alertDialog= new AlertDialog.Builder(UserProfileActivity.this).create();
					alertDialog.setTitle("提示");
					alertDialog.setMessage("读取数据错误");	
					
					alertDialog.setButton("确定", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {										
							
							alertDialog.dismiss();						
							
						}
					});
					alertDialog.show();
			    }
				 
			}	
    	};
    		 
		AsyncTaskUtils.exe(taskUser, new String [0]);	
    }
	
    /**
     * Posts the current label texts as a JSON string, attaching the avatar file when iconPath is
     * set. On success it closes the screen with RESULT_OK; otherwise it shows an error dialog.
     * Unlike LoadData, the uid travels in the POST body as uId and is not part of the signed
     * query.
     */
    void SaveUserInfo(){
		 AsyncTask taskUserSave = new AsyncTask<String, Integer, String>() {
	         	  
			protected void onPreExecute() {  
				
				proressDlg = ProgressDialog.show(UserProfileActivity.this, "",  
                		getResources().getString(R.string.processing), true);  
				proressDlg.setCancelable(true);					 
			}	
	  
			protected String doInBackground(String... arg0) {
				
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("_os_version",String.valueOf(Build.VERSION.SDK_INT)));
				nameValuePair.add(new BasicNameValuePair("_client_version","1"));
				nameValuePair.add(new BasicNameValuePair("_app_version","1"));
				nameValuePair.add(new BasicNameValuePair("_ts",String.valueOf(System.currentTimeMillis())));
		
				String sig = FLHttpRequest.gen_sig(nameValuePair);
			
				String url="http://app-server.example/api/user/update?";
		        url=url+FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig="+sig;
		        
		        String result;
	   	        					
				ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
				int uid = DBHelper.getInstance(UserProfileActivity.this).GetUserInfo().getUserID();					
				
				// The JSON is built by hand, and JSONObject.quote adds the quotes and escapes each
				// text value. For nickname Tom, the first gender label and age 25, the text starts
				// { "u_name":"Tom","u_gender":"1","u_age":"25", and continues with the other
				// fields.
				StringBuilder str = new StringBuilder();
				str.append("{ ");
				str.append("\"u_name\":"+ JSONObject.quote(rtvNickName.getText().toString().trim())+ ",");														
				// Reverses the LoadData mapping: an empty label sends an empty code, the first
				// label 1, the second label 2, and any other text 3. So a profile loaded with an
				// unknown code is saved back as 3.
				if (rtvGender.getText().toString().trim().equals("")) 
				{
					str.append("\"u_gender\":"+ "\"" + "" + "\",");
				}
				else if (rtvGender.getText().toString().trim().equals("男"))
				{
					str.append("\"u_gender\":"+ "\"" + "1" +"\",");
				}
				else if (rtvGender.getText().toString().trim().equals("女"))
				{
					str.append("\"u_gender\":"+ "\"" + "2" +"\",");
				}
				else
				{
					str.append("\"u_gender\":"+ "\"" + "3" +"\",");
				}	
				str.append("\"u_age\":"+ JSONObject.quote(rtvAge.getText().toString().trim())+",");
				str.append("\"u_job\":"+ JSONObject.quote(rtvCareer.getText().toString().trim())+",");
				str.append("\"u_company\":"+ JSONObject.quote(rtvCompany.getText().toString().trim())+",");
				str.append("\"u_fav\":"+ JSONObject.quote(rtvHobby.getText().toString().trim())+",");
				str.append("\"u_normal_place\":"+ JSONObject.quote(rtvPlace.getText().toString().trim())+",");
				// The last field has no trailing comma, so the closing brace still yields a valid
				// object.
				str.append("\"u_description\":"+ JSONObject.quote(rtvInfo.getText().toString().trim())); 
				str.append("}");

				postParams.add(new BasicNameValuePair("uId", String.valueOf(uid)));
				postParams.add(new BasicNameValuePair("data", str.toString()));
				// iconPath stays empty until a crop result has been written to a file. Only then
				// is the file path sent as image[] through FLHttpRequest.post; otherwise the plain
				// HttpPost carries the form.
				if (iconPath.length() != 0) 
				{
					postParams.add(new BasicNameValuePair("image[]", iconPath));
					result = FLHttpRequest.post(url, postParams);
				}
				else
				{
			        result = FLHttpRequest.HttpPost(url, postParams);	
				}
				
				String strReturn = null;
				JSONObject json_data;
							
				try {
					json_data = new JSONObject(result);
					if (json_data.getInt("code")==0) {
						
						//成功返回的时候删除缓存的文件刷新	
						String path = FLFile.getSDPath()+"/pelbevio/cache/http__app-server.example_user_avatar_" + DBHelper.getInstance(UserProfileActivity.this).GetUserInfo().getUserID() + "_smallx";
						FLFile.deleteFile(path);
						NetImageViewCache.getInstance().clear();
						strReturn = "OK";
					}
					else
					{
						strReturn = "NO";
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
								
				return strReturn;
			}
	  	
			protected void onPostExecute(String result) {
               
				if ("OK".equals(result)) 
				{
					Toast.makeText(UserProfileActivity.this.getApplicationContext(), "保存成功", Toast.LENGTH_LONG).show();
					
					// Only the nickname is written back to the local user record; the other fields
					// are kept only on the server.
					DBHelper.getInstance(UserProfileActivity.this).UpdateUser("userName", rtvNickName.getText().toString());
					
					proressDlg.dismiss();
					
					// Returns RESULT_OK with the intent this screen was started with, so a caller
					// that asked for a result sees the success.
					Intent intent = getIntent();
			    	UserProfileActivity.this.setResult(RESULT_OK, intent);	  		
					closeActivity();	
						    					    	    	
				}
				else
				{
					proressDlg.dismiss();
		    	  
					final AlertDialog alertDialog= new AlertDialog.Builder(UserProfileActivity.this).create();
					alertDialog.setTitle("提示");
					alertDialog.setMessage("保存错误");	
					
					alertDialog.setButton("确定", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {										
							
							alertDialog.dismiss();						
							
						}
					});
					alertDialog.show();
				}
				
			 
			}
			
	     };
	    		 
		 AsyncTaskUtils.exe(taskUserSave, new String [0]);
	}
	
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();			
			break;
		case R.id.btn_next:
			SaveUserInfo();
			
			break;
		// Choice 0 of photoPicker starts the camera and any other choice the gallery. Index 0 is
		// also pre-checked, and the dialog closes after either pick.
		case R.id.btnUserIcon:		
			new AlertDialog.Builder(this)
			.setTitle("请选择")
			.setIcon(android.R.drawable.ic_dialog_info)                                                     
			.setSingleChoiceItems(photoPicker, 0, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							if(which==0){
								takeCameraPhoto();
							}else{
								pickLocalPhoto();
							}
								dialog.dismiss();
						}
	            }
			)
			.setNegativeButton("取消",null)
			.show();
		    break;
		case R.id.btnNickName:
			Intent setNickName = new Intent();
			setNickName.setClass(this, UserProfileInputActivity.class);
			setNickName.putExtra("inputVal",rtvNickName.getText().toString());
			setNickName.putExtra("NavbarTitle",getString(R.string.setting_nickname));
			intentToResult(setNickName, SETNICKNAME);
			break;
		case R.id.btnGender:			
			 // An empty label pre-checks the first gender; otherwise the label's position in
			 // genderStrings is used. Text not in the list gives indexOf -1, which leaves no row
			 // checked.
			 int selGender=0;
			 if(rtvGender.getText().toString().length()!=0){
				 selGender=Arrays.asList(genderStrings).indexOf(rtvGender.getText().toString());
			 }
			 new AlertDialog.Builder(this)
             .setTitle("请选择")
             .setIcon(android.R.drawable.ic_dialog_info)                                                     
             .setSingleChoiceItems(genderStrings, selGender, 
                       new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                        	 rtvGender.setText(genderStrings[which]);                  
                             dialog.dismiss();
                         }
                     }
             )
             .setNegativeButton("取消",null)
             .show();
			 break;
		case R.id.btnAge:
			 // Works like gender: the label 25 pre-checks index 24, and an empty label pre-checks
			 // the entry 1.
			 int selAge=0;
			 if(rtvAge.getText().toString().length()!=0){
				 selAge=Arrays.asList(ageStrings).indexOf(rtvAge.getText().toString());
			 }
			 new AlertDialog.Builder(this)
             .setTitle("请选择")
             .setIcon(android.R.drawable.ic_dialog_info)                                                     
             .setSingleChoiceItems(ageStrings, selAge, 
                       new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                        	 rtvAge.setText(ageStrings[which]);                  
                             dialog.dismiss();
                         }
                     }
             )
             .setNegativeButton("取消",null)
             .show();
			break;

		case R.id.btnGallery:
			Intent myGallery = new Intent();
			myGallery.setClass(this, MyAlbumActivity.class);	
						
			// Passes whatever profile holds at tap time; before LoadData succeeds, that is a
			// freshly constructed User.
			myGallery.putExtra("UserID", String.valueOf(profile.getUserID()));
			myGallery.putExtra("UserName", profile.getUserName());
			intentTo(myGallery);
			break;
		case R.id.btnSigniture:
			Intent mysignature = new Intent();
			mysignature.setClass(this, MySignatureActivity.class);	
			// The signature screen receives no current value; its result arrives under
			// SETSIGNITURE.
			intentToResult(mysignature,SETSIGNITURE);
			break;
		case R.id.btnCareer:
			Intent setCareer = new Intent();
			setCareer.setClass(this, UserProfileInputActivity.class);
			setCareer.putExtra("inputVal",rtvCareer.getText().toString());
			setCareer.putExtra("NavbarTitle",getString(R.string.setting_career));
			intentToResult(setCareer, SETCAREER);			
			break;
		case R.id.btnCompany:
			Intent setCompany = new Intent();
			setCompany.setClass(this, UserProfileInputActivity.class);
			setCompany.putExtra("inputVal",rtvCompany.getText().toString());
			setCompany.putExtra("NavbarTitle",getString(R.string.setting_company));
			intentToResult(setCompany, SETCOMPANY);
			break;
		case R.id.btnHobby:
			Intent setHobby = new Intent();
			setHobby.setClass(this, UserProfileInputActivity.class);
			setHobby.putExtra("inputVal",rtvHobby.getText().toString());
			setHobby.putExtra("NavbarTitle",getString(R.string.setting_hobby));
			intentToResult(setHobby, SETHOBBY);
			break;
		case R.id.btnPlace:
			Intent setPlace = new Intent();
			setPlace.setClass(this, UserProfileInputActivity.class);
			setPlace.putExtra("inputVal",rtvPlace.getText().toString());
			setPlace.putExtra("NavbarTitle",getString(R.string.setting_place));
			intentToResult(setPlace, SETPLACE);
			break;
		case R.id.btnInfo:
			Intent setInfo = new Intent();
			setInfo.setClass(this, UserProfileInputActivity.class);
			setInfo.putExtra("inputVal",rtvInfo.getText().toString());
			setInfo.putExtra("NavbarTitle",getString(R.string.setting_info));
			intentToResult(setInfo, SETINFO);
			break;
		default:
			break;
		}
	}

    /**
     * These avatar codes share the switch in onActivityResult with the text-input codes.
     */
    private static final int REQUEST_CODE_TAKE_IMAGE    = 468;
    private static final int REQUEST_CODE_PICK_IMAGE    = 469;
	public static final int BG_TYPE_LOCAL_PICS = 200;

	public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final int PHOTORESOULT = 1103;
    
 	private String []photoPicker ={"上传拍照","上传相册"};
	/**
	 * Set just before the camera launches and read back when its result arrives. The camera writes
	 * the full picture to this file through EXTRA_OUTPUT; the field stays empty if no capture was
	 * ever started.
	 */
	private String mCapturedImagePath = "";
	/**
	 * Checks storage first, since the photo goes under the image root. Unavailable, busy or full
	 * storage shows a toast and returns before any file path is chosen.
	 */
	public void takeCameraPhoto() {
	    
		if (Utils.isSDCardUnavailable() || Utils.isSDCardBusy()) {
			Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.SDcard_tip_when_send_photo),
					Toast.LENGTH_SHORT).show();
			return;
		}	
		
		if (Utils.isSDCardFull()) {
			Toast.makeText(this.getApplicationContext(),
					getString(R.string.SDcard_tip_is_full_when_take_photo),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent takeImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	
	    // The name is a random UUID with a jpg suffix, passed through getUniqueFileName together
	    // with the image root.
	    mCapturedImagePath = Utils.getUniqueFileName(Utils.getImageRoot(), UUID.randomUUID().toString() + ".jpg");
	   
	    takeImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCapturedImagePath)));
	    // If no app handles the capture intent, a toast is shown and nothing is launched, though
	    // the path above is already set.
	    if (!Utils.isIntentAvailable(this, takeImage)) {
	        Toast.makeText(this, R.string.unsupported_intent, Toast.LENGTH_SHORT).show();
	    } else {
	        startActivityForResult(takeImage, REQUEST_CODE_TAKE_IMAGE);
	    }
	}
	
	/**
	 * Runs the same storage checks as the camera path, then opens a chooser for ACTION_PICK on any
	 * image type. The picked Uri comes back as the result intent's data.
	 */
	public void pickLocalPhoto() {
	    
		if (Utils.isSDCardUnavailable() || Utils.isSDCardBusy()) {
			Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.SDcard_tip_when_send_photo),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (Utils.isSDCardFull()) {
			Toast.makeText(this.getApplicationContext(),
					getString(R.string.SDcard_tip_is_full_when_take_photo),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent pickImage = new Intent(Intent.ACTION_PICK);
		pickImage.setType(IMAGE_UNSPECIFIED);
		if (!Utils.isIntentAvailable(this, pickImage)) {
	        Toast.makeText(this, R.string.unsupported_intent, Toast.LENGTH_SHORT).show();
		} else {
	        startActivityForResult(Intent.createChooser(pickImage, this.getString(R.string.choose_one)), REQUEST_CODE_PICK_IMAGE);
	    }
	}
	
    
    //裁切图片
    private void startPhotoZoom(Uri uri) {  

        // Asks a crop activity for a square 1:1 crop scaled to 150 by 150 pixels. return-data true
        // has it return the bitmap in the result extras under data, which onResultFromZoomPic
        // reads.
        Intent intent = new Intent( "com.android.camera.action.CROP" );  
        intent.setDataAndType( uri, IMAGE_UNSPECIFIED );  
        intent.putExtra( "crop", "true" );  
        intent.putExtra( "aspectX", 1 );  
        intent.putExtra( "aspectY", 1 );  
        intent.putExtra( "outputX", 150 );  
        intent.putExtra( "outputY", 150 );  
        intent.putExtra( "return-data", true );  

        startActivityForResult( intent, PHOTORESOULT );  
    }  
    
    private void onResultFromTakePhoto(int requestCode, int resultCode, Intent data) {
    	// Crops the file the camera wrote. An empty path means no capture was started, so nothing
    	// happens.
    	if (resultCode == RESULT_OK && !TextUtils.isEmpty(mCapturedImagePath)) {
    		//处理零时文件  
    		startPhotoZoom(Uri.fromFile(new File(mCapturedImagePath)));
	       
    	}   	
    }
    
    private void onResultFromPicImage(int requestCode, int resultCode, Intent data) {
    	
       	// The gallery's result Uri goes straight to the crop step without copying.
       	if (resultCode == RESULT_OK && data != null) {
		    
       		Uri uri = data.getData();
			startPhotoZoom(uri);
		}
    }
    
	//保存裁剪之后的图片
    private String iconPath = "";
    /**
     * Turns the cropped bitmap into a file. The path from writeBmpToFile becomes iconPath, which
     * SaveUserInfo uploads, and the preview is rebuilt from that file. iconPath is assigned even
     * when the path is empty, which sends Save back to the form-only request.
     */
    private void onResultFromZoomPic(int requestCode, int resultCode, Intent data) {
	    
    	Bundle extras = data.getExtras();
        if (extras != null) {  
             Bitmap photo = extras.getParcelable("data");  
             ByteArrayOutputStream stream = new ByteArrayOutputStream();  
             photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                      
             String filePath = Utils.writeBmpToFile(photo);
             iconPath = filePath;
             
             // The preview is shown only when a file was written; netIcon gets the bitmap
             // UtilFuncs.compression reads back from that file on disk.
             if (!TextUtils.isEmpty(filePath)) {
            	
            	Bitmap bmp = UtilFuncs.compression(new File(filePath), 1);   	    		
      			netIcon.setImageBitmap(bmp);
            }	 	       
        }
    }
}
