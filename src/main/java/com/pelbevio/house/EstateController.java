/*
 * Fetches a house record and a user record from the server by id, each returning the raw response
 * string. Both methods build the same way: collect request parameters plus client metadata and a
 * millisecond timestamp, sign that list with FLHttpRequest.gen_sig, then append the string that
 * FLHttpRequest.arrAfterSortToString makes from the list, followed by "sig=", to the URL. The
 * request is a POST with a null form body, so every value travels in the query string.
 */
package com.pelbevio.house;

import android.os.Build;

import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.common.FLHttpRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EstateController {

	/**
	 * 楼盘信息
	 */
	public static String houseView(String hId)
	{
		String result = null;
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// The user id is sent only when a non-empty user name is stored. A guest request therefore
		// carries no uId at all. The test reads the user name but sends the uuid.
		if(MyUserInfo.getInstance().getUserName()!= null && !"".equals(MyUserInfo.getInstance().getUserName()))
		{
			nameValuePair.add(new BasicNameValuePair("uId", MyUserInfo.getInstance().getUuid()));
		}
		nameValuePair.add(new BasicNameValuePair("hId", hId));	
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));
		// The signature covers the list as it stands here, before sig exists. Because _ts changes
		// on every call, two calls for the same hId produce different signatures.
		String signature = FLHttpRequest.gen_sig(nameValuePair);		
		String url = "http://realty-app.example/api/house/view?";// 地址		
		String params = FLHttpRequest.arrAfterSortToString(nameValuePair);
		params += ("sig=" + signature);
		result = FLHttpRequest.HttpPost(url + params, null );
		
		return result;		
	}
	
	/**
	 * 用户信息
	 */
	public static String userView(String uId)
	{
		String result = null;
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// This endpoint takes the key in lowercase as "uid", unlike the "uId" in houseView.
		nameValuePair.add(new BasicNameValuePair("uid", uId));	
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));
		String signature = FLHttpRequest.gen_sig(nameValuePair);		
		String url = "http://realty-app.example/api/user/view?";// 地址		
		String params = FLHttpRequest.arrAfterSortToString(nameValuePair);
		params += ("sig=" + signature);
		result = FLHttpRequest.HttpPost(url + params, null );
		
		return result;		
	}
}
