/*
 * Fetches photo lists from a signed HTTP API, or builds them from local chat messages and SD-card
 * file models, and keeps each result in a static list that the next call replaces. Each network
 * set* method adds fixed client parameters and a timestamp, signs them, posts the request, and
 * parses a JSON reply in which code 0 means success. The get* accessors and the ImageWorkerAdapter
 * constants read those static lists. Each set* method must therefore run before its accessor or
 * adapter is used, because the lists stay null until then.
 */
package com.fl.image.browse.provider;

import android.os.Build;
import android.util.Log;

import com.fl.image.browse.util.ImageWorker;
import com.pelbevio.chat.Attachment;
import com.pelbevio.chat.ChatMessageDbAdapter;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.model.Album;
import com.pelbevio.model.FileModel;
import com.pelbevio.model.UserPhoto;
import com.privarel.chatapp.data.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  ImagesBrowse {
	/**
	 * Full-size user photos, each holding the up_path and up_key from the reply; setUserPhotoes
	 * assigns a new list on every call.
	 */
	private static List<UserPhoto> userPhotoes;
	private static List<UserPhoto> userPhotoesThumb;
	private static List<Album> estateAlbums;
	private static List<Album> estateAlbumsThumb;
	/**
	 * Chat image locations; each KeyValueModel value is either a local file path or a server image
	 * URL, one per image message.
	 */
	private static List<KeyValueModel> photoes;
	private static List<FileModel> photoesThumb;
	public static List<UserPhoto> getUserPhotoes() {
		return userPhotoes;
	}

	public static List<UserPhoto> getUserPhotoesThumb() {
		return userPhotoesThumb;
	}
	
	public static List<Album> getEstateAlbum() {
		return estateAlbums;
	}
	public static List<Album> getEstateAlbumThumb() {
		return estateAlbumsThumb;
	}
	public static List<KeyValueModel> getPhotoes() {
		return photoes;
	}

	/**
	 * Loads the photo list for userID, filling path and key for each item. The reply is used as
	 * soon as HttpPost returns it, so the network round trip happens on the calling thread.
	 */
	public static void setUserPhotoes(String userID) {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("uId", userID));
		nameValuePair.add(new BasicNameValuePair("_os_version",Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version","1"));
		nameValuePair.add(new BasicNameValuePair("_app_version","1"));
	 	// The timestamp is one of the signed parameters, so two calls made at different
	 	// milliseconds carry different signatures.
	 	String _ts=System.currentTimeMillis()+"";
		nameValuePair.add(new BasicNameValuePair("_ts", _ts));
		// The signature covers exactly the pairs added above; a parameter added after this line
		// would be sent unsigned or not at all.
		String sig=FLHttpRequest.gen_sig(nameValuePair);
		String url="http://app-host.example/api/user_photo/list_all?";
		// The query string is the parameters as arrAfterSortToString renders them, with sig
		// appended as the final parameter.
		url+=FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig="+sig;
		String result = FLHttpRequest.HttpPost(url,null);
		Log.i("User Photo", result);
		// The list is replaced before parsing. A non-zero code or a JSONException therefore leaves
		// callers with an empty list, not the previous one.
		userPhotoes = new ArrayList<UserPhoto>();
		JSONObject json_data;
		try {
			json_data = new JSONObject(result);
			// Only code 0 fills the list; any other code keeps it empty.
			if (0 == json_data.getInt("code")) {
				JSONArray jsonArray = json_data.getJSONObject("data").getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					UserPhoto userPhoto = new UserPhoto();
					JSONObject js_item = jsonArray.getJSONObject(i);
					// getString throws if a key is missing, which ends the loop; items added
					// before that point stay in the list.
					userPhoto.setUpPath(js_item.getString("up_path"));
					userPhoto.setUpKey(js_item.getString("up_key"));
					userPhotoes.add(userPhoto);	
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the same request as setUserPhotoes, but keeps only up_key per item, in
	 * userPhotoesThumb.
	 */
	public static void setUserPhotoesThumb(String userID) {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("uId", userID));
		nameValuePair.add(new BasicNameValuePair("_os_version",Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version","1"));
		nameValuePair.add(new BasicNameValuePair("_app_version","1"));
	 	String _ts=System.currentTimeMillis()+"";
		nameValuePair.add(new BasicNameValuePair("_ts", _ts));
		String sig=FLHttpRequest.gen_sig(nameValuePair);
		String url="http://app-host.example/api/user_photo/list_all?";
		url+=FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig="+sig;
		String result = FLHttpRequest.HttpPost(url,null);
		Log.i("User Photo", result);
		userPhotoesThumb = new ArrayList<UserPhoto>();
		JSONObject json_data;
		try {
			json_data = new JSONObject(result);
			if (0 == json_data.getInt("code")) {
				JSONArray jsonArray = json_data.getJSONObject("data").getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					UserPhoto userPhoto = new UserPhoto();
					JSONObject js_item = jsonArray.getJSONObject(i);
					userPhoto.setUpKey(js_item.getString("up_key"));
					userPhotoesThumb.add(userPhoto);	
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the photos for one house album, selected by halId; each photo's hp_name is stored
	 * through setHal_name.
	 */
	public static void setEstateAlbum(String halId){
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("halId", halId));
		nameValuePair.add(new BasicNameValuePair("_os_version",Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version","1"));
		nameValuePair.add(new BasicNameValuePair("_app_version","1"));
	 	String _ts=System.currentTimeMillis()+"";
		nameValuePair.add(new BasicNameValuePair("_ts", _ts));
		String sig=FLHttpRequest.gen_sig(nameValuePair);
		String url="http://app-host.example/api/house_photo/list_all?";
		url+=FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig="+sig;
		String result = FLHttpRequest.HttpPost(url,null);
		Log.i("User Photo", result);
		estateAlbums = new ArrayList<Album>();
		JSONObject json_data;
		try {
			json_data = new JSONObject(result);
			if (0 == json_data.getInt("code")) {
				JSONArray jsonArray = json_data.getJSONObject("data").getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					Album album=new Album();
					JSONObject js_item = jsonArray.getJSONObject(i);
					album.setHal_name(js_item.getString("hp_name"));
					album.setHp_key(js_item.getString("hp_key"));	
					estateAlbums.add(album);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads the album list selected by hId, storing name, key and numeric hal_id per album; getInt
	 * throws if hal_id is not a number.
	 */
	public static void setEstateAlbumThumb(String hid){
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("hId", hid));
		nameValuePair.add(new BasicNameValuePair("_os_version",Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version","1"));
		nameValuePair.add(new BasicNameValuePair("_app_version","1"));
	 	String _ts=System.currentTimeMillis()+"";
		nameValuePair.add(new BasicNameValuePair("_ts", _ts));
		String sig=FLHttpRequest.gen_sig(nameValuePair);
		String url="http://app-host.example/api/house_album/list_all?";
		url+=FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig="+sig;
		String result = FLHttpRequest.HttpPost(url,null);
		Log.i("User Photo", result);
		estateAlbumsThumb = new ArrayList<Album>();
		JSONObject json_data;
		try {
			json_data = new JSONObject(result);
			if (0 == json_data.getInt("code")) {
				JSONArray jsonArray = json_data.getJSONObject("data").getJSONArray("list");

				for (int i = 0; i < jsonArray.length(); i++) {
					Album album=new Album();
					JSONObject js_item = jsonArray.getJSONObject(i);
					album.setHal_name(js_item.getString("hal_name"));
					album.setHp_key(js_item.getString("hp_key"));
					album.setHal_id(js_item.getInt("hal_id"));
					estateAlbumsThumb.add(album);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the chat image list for an account from the local message store, one entry per image
	 * message, in the order returned. A non-empty local attachment path is used as it stands.
	 * Otherwise a large-image URL is built from the attachment key, or from the message body when
	 * there is no attachment.
	 */
	public static void setChatAlbum(String account) {
		List<ChatMessage> messages=ChatMessageDbAdapter.getInstance().getChatMsgsOfAccountOnlyImage(account);
		List<KeyValueModel> modelList=new ArrayList<KeyValueModel>();
		for (int i = 0; i < messages.size(); i++) {
			Attachment att=messages.get(i).getAttachment();
			KeyValueModel model=new KeyValueModel();
			// The null check must come first so getLocalFilePath is never called on a missing
			// attachment. Example: an attachment with an empty local path and key "k1" gives a URL
			// ending in "/k1/large".
			if (att==null||"".equals(att.getLocalFilePath())) {
				String url=String.format("http://app-host.example/message_image/view/%s/large", att == null ? messages.get(i).getBody() : att.getAttKey());
				model.setValue(url);
			}else {
				model.setValue(att.getLocalFilePath());
			}
			modelList.add(model);
		}
		photoes=modelList;
	}
	
	public static List<FileModel> getPhotoesThumb(){
		return photoesThumb;
	}
	/**
	 * Keeps the entries whose file name equals fileName and copies their path and rotation into
	 * new models with file_id "0". Example: names a, b, a with fileName "a" give two models.
	 * fileName must not be null, since equals is called on it.
	 */
	public static void setSDMedia(String fileName ,List<FileModel> list){
		List<FileModel> modelList=new ArrayList<FileModel>();
		for (int i = 0; i < list.size(); i++) {
			if(fileName.equals(list.get(i).getfile_name())){
				FileModel model=new FileModel();
				model.setfile_path(list.get(i).getfile_path());
				model.setfile_id("0");
				model.setfile_rotate(list.get(i).getfile_rotate());
				modelList.add(model);
			}
		}
		photoesThumb=modelList ;
		
	}
	
	/**
	 * Each adapter reads its static list on every call, so after a set* call it reflects the new
	 * list without being rebuilt.
	 */
	public static final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapterForChatPhotoBrowse = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return  getPhotoes().get(num);
		}

		@Override
		public int getSize() {
			return  getPhotoes().size();
		}
	};
	public static final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapterForUserPhoto = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return  getUserPhotoes().get(num);
		}

		@Override
		public int getSize() {
			return  getUserPhotoes().size();
		}
	};
	public static final ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapterForUserPhoto = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return  getUserPhotoesThumb().get(num);
		}

		@Override
		public int getSize() {
			return  getUserPhotoesThumb().size();
		}
	};
	
	public static final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapterForEstateAlbum = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return  getEstateAlbum().get(num);
		}

		@Override
		public int getSize() {
			return  getEstateAlbum().size();
		}
	};
	public static final ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapterForEstateAlbum = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return  getEstateAlbumThumb().get(num);
		}

		@Override
		public int getSize() {
			return  getEstateAlbumThumb().size();
		}
	};
	
	/**
	 * Backed by photoesThumb, which only setSDMedia fills.
	 */
	public static final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapterForSDMedia = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return  getPhotoesThumb().get(num);
		}
		@Override
		public int getSize() {
			return  getPhotoesThumb().size();
		}
	};
	
}
