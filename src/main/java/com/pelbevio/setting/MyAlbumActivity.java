/*
 * Shows a user's photo album from the server as a swipeable gallery and lets the user add a photo
 * from the camera or a picker, or delete the photo on screen. onCreate wires the views and runs
 * getDataSource on a background task, then installs a MyAlbumAdapter over the shared list. The
 * prev/next buttons and the gallery's key listener move the shared currentPosition and refresh two
 * "n / total" labels. Camera and picker results come back through onActivityResult, are downscaled
 * and written to a file whose path goes into picPath, then sent by UploadPicture. Upload and
 * delete reload the list in the background and reset the view to the first photo.
 */
package com.pelbevio.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.chat.Utils;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.UserPhoto;
import com.pelbevio.widget.NetImageViewCache;
import com.pelbevio.widget.PhotoViewGallery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlbumActivity extends BaseActivity implements android.view.View.OnClickListener {

	private TextView btn_pre, btn_next;
	private TextView title;
	private PhotoViewGallery gvImage;
	/**
	 * getDataSource assigns a new list object rather than filling this one, so every reload is
	 * followed by building a new adapter over the new list.
	 */
	private List<UserPhoto> list = new ArrayList<UserPhoto>();
	/**
	 * Zero-based index of the photo on screen, seeded from the "Index" extra; the labels show it
	 * plus one. With an empty list the "next" clamp sets it to -1, which deletePhoto's bounds
	 * check rejects.
	 */
	private Integer currentPosition = 0;
	private String userID;
	private String userName;
	/**
	 * MIME pattern for the picker intent, matching any image subtype.
	 */
	public final static String IMAGE_UNSPECIFIED = "image/*";
	
	private PhotoViewGallery.GalleryPostionListener galleryPostionListener;

    public static final int BG_TYPE_LOCAL_PICS = 200;
    
    public static final int PHOTORESOULT = 1103;
    
    /**
     * Shared by every background task: each onPreExecute replaces it with a new dialog, and
     * getDataSource dismisses whichever one is current.
     */
    private ProgressDialog proressDlg;
    /**
     * Order matters: the dialog callback treats index 0 as camera, 1 as picker and any other index
     * as delete.
     */
    private String[] photoPicker = { "上传拍照", "上传相册", "删除"};

    private TextView photoview_index;
    private ImageView photoview_prev;
    private ImageView photoview_next;
    
    /**
     * Request codes that onActivityResult uses to route a returned result to the camera or picker
     * handler.
     */
    private static final int REQUEST_CODE_TAKE_IMAGE = 468;
    /**
     * Set just before the camera is launched and read back when its result arrives, since the
     * camera writes to this path rather than returning the image.
     */
    private String mCapturedImagePath = "";
    private static final int REQUEST_CODE_PICK_IMAGE = 469;
    
    /**
     * File path of the downscaled image to upload; when empty, UploadPicture sends the request
     * without an image part.
     */
    private String picPath = "";
	
	/**
	 * Builds the screen, installs the gallery key listener, starts the album load behind a
	 * progress dialog and hooks up the arrow buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_album);
		init();
		
		// Only DPAD left and right move currentPosition; the index the gallery passes in is only
		// logged. Moves are clamped, so with 3 photos and position 2, a right press leaves it at
		// 2.
		galleryPostionListener = new PhotoViewGallery.GalleryPostionListener() {	
			public void NotifySelectedPostionChanged(Integer currentPostionIndex, int kEvent) {
				
				if (kEvent == KeyEvent.KEYCODE_DPAD_LEFT) {
					
		            if (currentPosition - 1 < 0)
		            	currentPosition = 0;
		            else
		            	currentPosition--;
		        }
		        
		       if (kEvent == KeyEvent.KEYCODE_DPAD_RIGHT) {
		    	   
		           if (currentPosition + 1 > list.size() - 1)
		        	   currentPosition = list.size() - 1;
		            else
		            	currentPosition++;
		        }
		       
		       Log.i("flip", "" + currentPostionIndex);
		       
		       photoview_index.setText((currentPosition + 1) + " / " + list.size() );
		       title.setText((currentPosition + 1) + " / " + list.size() );
			}	
		};
		
		gvImage = (PhotoViewGallery)findViewById(R.id.user_image);
		// The listener is assigned directly after the view is looked up, so key events before this
		// point are not reported.
		gvImage.galleryPostionListener = galleryPostionListener;
		
		// The dialog stays up until getDataSource dismisses it at the end of the background load.
		proressDlg = ProgressDialog.show(this, "", getResources().getString(
				R.string.processing), true);
		proressDlg.setCancelable(true);
		
		// Loads the album off the UI thread; onPostExecute then runs on the UI thread and can
		// touch the views.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				getDataSource();
				return null;
			}

			protected void onPostExecute(Void result) {
				try {
					// Any exception while building the adapter or setting the labels is caught
					// here, and the selection below is still applied.
					MyAlbumAdapter adapter = new MyAlbumAdapter(MyAlbumActivity.this, gvImage, list);
								
					title.setText((currentPosition + 1) + " / " + list.size() );
					photoview_index.setText((currentPosition + 1) + " / " + list.size() );

					gvImage.setAdapter(adapter);
					
				}catch (Exception e) {
				}
		        
		        // Jumps to the start index that init read from the "Index" extra.
		        gvImage.setSelection(currentPosition);
			}
		}.execute();
        
        photoview_prev.setOnClickListener(this);
        photoview_next.setOnClickListener(this);
	}
	
	/**
	 * Clears the shared image cache so earlier images are not shown, then reads the extras.
	 * Without a "UserID" extra, userID and userName stay null and the position stays 0.
	 */
	private void init(){
		
		NetImageViewCache.getInstance().clear();
		
		Intent intentGet = getIntent();
		
		if (intentGet.hasExtra("UserID")) {
			userID = intentGet.getStringExtra("UserID");
			userName = intentGet.getStringExtra("UserName");
			currentPosition = intentGet.getIntExtra("Index", 0);
		}
		
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);

		title = (TextView) findViewById(R.id.title);
		title.setGravity(Gravity.CENTER_VERTICAL);
		
		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		
		btn_next.setText(R.string.manage);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		
		photoview_prev = (ImageView)findViewById(R.id.photoview_prev);
		photoview_next = (ImageView)findViewById(R.id.photoview_next);
		
		photoview_index = (TextView)findViewById(R.id.photoview_index);
	}
	
	/**
	 * Signs the request parameters, posts them with no body and parses the JSON reply into
	 * UserPhoto entries. It runs only on background threads and is called from onCreate's loader
	 * and after a successful upload or delete.
	 */
	private List<UserPhoto> getDataSource(){
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		
		nameValuePair.add(new BasicNameValuePair("uId", userID));
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));
		
		// The signature covers exactly these pairs, which are then serialized into the query, so
		// no pair may be added or changed between the two steps.
		String sig = FLHttpRequest.gen_sig(nameValuePair);
		
		String url = "https://app-server.example/api/user_photo/list_all?";
		url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
		
		String result = FLHttpRequest.HttpPost(url, null);
		Log.i("User Photo", result);
		
		// Reset before parsing, so a non-zero code or a JSON error leaves an empty list rather
		// than the previous one.
		list = new ArrayList<UserPhoto>();
		
		try {	
			JSONObject json_data = new JSONObject(result);
			// Only code 0 is read as success; any other code yields an empty album with no
			// message.
			if (json_data.getInt("code") == 0) {
				json_data = json_data.getJSONObject("data");
				JSONArray jsonArray = json_data.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					UserPhoto userPhoto= new UserPhoto();
					
					JSONObject js_item = jsonArray.getJSONObject(i);
					
					userPhoto.setUpPath(js_item.getString("up_path"));
					userPhoto.setUpID(js_item.getInt("up_id"));
					userPhoto.setUpKey(js_item.getString("up_key"));
					
					list.add(userPhoto);
				}
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
		
		// Dismissed after parsing whatever the outcome, which also closes the dialog opened by an
		// upload or delete task that reloads through here.
		proressDlg.dismiss();
		return list;
	}
	
	/**
	 * Back clears the image cache and closes the screen, the arrows step through photos with
	 * clamping, and "manage" opens the action chooser.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			NetImageViewCache.getInstance().clear();
			this.closeActivity();
			break;
		case R.id.photoview_prev:
			
			 // Clamped at the first photo: from position 0, "prev" stays at 0.
			 if (currentPosition - 1 < 0) {
				 
		            currentPosition = 0;
		       } else {
		    	   currentPosition--;
		       }
	            
	       // The second argument animates the move to the new selection.
	       gvImage.setSelection(currentPosition, true);
	       	            	        
	       photoview_index.setText((currentPosition + 1) + " / " + list.size() );
	       title.setText((currentPosition + 1) + " / " + list.size() );
	            
		   Log.i("currentPosition", currentPosition + "");
		   break;
		case R.id.photoview_next:
			
			// Clamped at the last photo: with 5 photos at position 4, "next" stays at 4. With an
			// empty list the position becomes -1 and the labels read "0 / 0".
			if (currentPosition + 1 > list.size() - 1) {
				 currentPosition = list.size() - 1;
		        } else {
		        	currentPosition++;
		        }
		       
		       gvImage.setSelection(currentPosition, true);
		       
		       photoview_index.setText((currentPosition + 1) + " / " + list.size() );
		       title.setText((currentPosition + 1) + " / " + list.size() );
		       
		       Log.i("currentPosition", currentPosition + "");
		       break;
		case R.id.btn_next:
			
			// Picking an item acts at once and dismisses the dialog; the negative button only
			// closes it.
			new AlertDialog.Builder(MyAlbumActivity.this)
            .setTitle("请选择")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setSingleChoiceItems(photoPicker, 0,
                        new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                            	 if (which == 0) {
                            		 takeCameraPhoto();
 	    						} else if (which == 1) {
 	    							pickLocalPhoto();
 	    						} else{
 	    							deletePhoto();
 	    						}
                            	 dialog.dismiss();
                             }
            }).setNegativeButton("取消", null).show();
			
			break;
		}
	}
	
	/**
	 * Checks external storage first, then creates a unique file path from a random UUID in the
	 * image folder and passes it as EXTRA_OUTPUT, so the camera writes the full image there.
	 */
	public void takeCameraPhoto() {
        if (Utils.isSDCardUnavailable() || Utils.isSDCardBusy()) {
        	Toast.makeText(getApplicationContext(),getString(R.string.SDcard_tip_when_send_photo), Toast.LENGTH_SHORT).show();
        } else if (Utils.isSDCardFull()) {
        	Toast.makeText(getApplicationContext(),getString(R.string.SDcard_tip_is_full_when_take_photo), Toast.LENGTH_SHORT).show();
        } else {
            Intent takeImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String randName = UUID.randomUUID().toString();
            // Stored before the availability check, so the path is set even when no camera app can
            // handle the intent.
            mCapturedImagePath = Utils.getUniqueFileName(Utils.getImageRoot(), randName + ".jpg");
            takeImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCapturedImagePath)));
            if (!Utils.isIntentAvailable(this, takeImage)) {
                Toast.makeText(this, R.string.unsupported_intent, Toast.LENGTH_SHORT).show();
            } else {
                startActivityForResult(takeImage, REQUEST_CODE_TAKE_IMAGE);
            }
        }
    }
    
    /**
     * Applies the same storage checks as the camera path, then wraps the pick intent in a chooser
     * titled from a string resource.
     */
    public void pickLocalPhoto() {
        if (Utils.isSDCardUnavailable() || Utils.isSDCardBusy()) {
        	Toast.makeText(getApplicationContext(),getString(R.string.SDcard_tip_when_send_photo), Toast.LENGTH_SHORT).show();
        } else if (Utils.isSDCardFull()) {
        	Toast.makeText(getApplicationContext(),getString(R.string.SDcard_tip_is_full_when_take_photo), Toast.LENGTH_SHORT).show();
        } else {
            Intent pickImage = new Intent(Intent.ACTION_PICK);
            pickImage.setType(IMAGE_UNSPECIFIED);
            if (!Utils.isIntentAvailable(this, pickImage)) {
                Toast.makeText(this, R.string.unsupported_intent, Toast.LENGTH_SHORT).show();
            } else {
                startActivityForResult(Intent.createChooser(pickImage, getString(R.string.choose_one)), REQUEST_CODE_PICK_IMAGE);
            }
        }
    }
    
    /**
     * Decodes the captured file in two passes, first reading only the size, then loading a copy
     * sampled down toward a 300-pixel height, saves it to a new file and uploads it.
     */
    private void onResultFromTakePhoto(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (!TextUtils.isEmpty(mCapturedImagePath)) {

            	Bitmap myBitmap = null;
            	BitmapFactory.Options opt = new BitmapFactory.Options();
				// With inJustDecodeBounds set, the decode returns no bitmap and only fills
				// outWidth and outHeight.
				opt.inJustDecodeBounds = true;
				Uri uri = Uri.fromFile(new File(mCapturedImagePath));
				
				if (uri != null) {
				    myBitmap = BitmapFactory.decodeFile(uri.getPath(), opt);
				}
    		
				// Sample factor from the height: 1200 pixels gives 4 and 250 gives 0, which is
				// raised to 1. The decoder reads inSampleSize in powers of two.
				int be = (int) (opt.outHeight / (float) 300);
				if (be <= 0) be = 1;
				opt.inSampleSize = be;
				opt.inJustDecodeBounds = false;
				if (uri != null) {
				    myBitmap = BitmapFactory.decodeFile(uri.getPath(), opt);
				}
				// the camera left no image that decodes: nothing to upload
				if (myBitmap == null) {
					return;
				}
    			
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				myBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				// The path of the file written from the sampled bitmap is what UploadPicture
				// sends.
				String filePath = Utils.writeBmpToFile(myBitmap);
				picPath = filePath;
				UploadPicture();
				// The upload task reads picPath rather than the bitmap, so the bitmap is recycled
				// as soon as the task has been started.
				destoryBimap(myBitmap);
            }
        }
    }
    
    /**
     * Skips null and already recycled bitmaps, so calling it twice on the same bitmap is harmless.
     */
    private void destoryBimap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    
    /**
     * Decodes the picked image with the same two-pass sampling and uploads it. The stream is
     * opened twice because the bounds pass consumes the first one. A missing file is only logged,
     * and nothing is uploaded.
     */
    private void onResultFromPicImage(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
            	try {
            		Uri uri = data.getData();
	    			ContentResolver cr = this.getContentResolver();	
	    			
	    			BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(cr.openInputStream(uri), null, opt);
					
					int be = (int) (opt.outHeight / (float) 300);
					if (be <= 0) be = 1;
					opt.inSampleSize = be;
					opt.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, opt);
					
					String filePath = Utils.writeBmpToFile(bitmap);
					picPath = filePath;
					UploadPicture();
					destoryBimap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
            }
        }
    }
    
    /**
     * Deletes the photo at currentPosition on the server by its upId, reloads the album on success
     * and resets the view to the first photo.
     */
    private void deletePhoto(){
        new AsyncTask<String, Integer, String>() {
            protected void onPreExecute() {
            	proressDlg = ProgressDialog.show(MyAlbumActivity.this, "", getResources().getString(R.string.processing), true);
            	proressDlg.setCancelable(true);
            }
 
            protected String doInBackground(String... params) {
    		    String isSuccess = null;
    		    
    		    // nothing to delete when the album is empty
    		    if (currentPosition < 0 || currentPosition >= list.size()) {
    		    	return null;
    		    }
    		    
    		    UserPhoto modelPhoto = list.get(currentPosition);
    		    
    			ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
    			nameValuePair.add(new BasicNameValuePair("upId", String.valueOf(modelPhoto.getUpID())));
    			nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
    			nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
    			nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
    			nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));
    			String sig = FLHttpRequest.gen_sig(nameValuePair);
    			
    			String url = "https://app-server.example/api/user_photo/delete?";
    			url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
    			String result = FLHttpRequest.HttpPost(url, null);
    			
    			try {
    				JSONObject json_data = new JSONObject(result);
    				// Code 0 gives "OK" and any other code "NO"; a JSON error leaves null, which
    				// is also treated as failure.
    				if(json_data.getInt("code") == 0)
    					isSuccess = "OK";
    				else{
    					isSuccess = "NO";
    				}
    				    
    			} catch (JSONException e){
    				e.printStackTrace();
    			}
    			// the album is loaded again here, off the UI thread
    			if ("OK".equals(isSuccess)) {
    				// On success the reload replaces list and dismisses the progress dialog, so
    				// only the failure path dismisses it in onPostExecute.
    				getDataSource();
    			}
 
                return isSuccess;
            }
 
 
            // On success the view returns to the first photo with a new adapter over the reloaded
            // list; otherwise an error dialog is shown.
            protected void onPostExecute(final String result) {
            	if ("OK".equals(result)) {
                	Toast.makeText(getApplicationContext(),"删除成功", Toast.LENGTH_LONG).show();
					
					try {
							currentPosition = 0;
							MyAlbumAdapter adapter = new MyAlbumAdapter(MyAlbumActivity.this, gvImage, list);
	                    	title.setText("1" + " / " + list.size() );
	                    	photoview_index.setText("1" + " / " + list.size() );
	                    	gvImage.setAdapter(adapter);
                	}catch (Exception e) {
                		
                	}
                    
                } else{
                	proressDlg.dismiss();
                	final AlertDialog alertDialog = new AlertDialog.Builder(MyAlbumActivity.this).create();
					alertDialog.setTitle("提示");
					alertDialog.setMessage("删除错误");
					alertDialog.setButton("确定", new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
                }
            }
        }.execute();
    }
    
    /**
     * Signs only the common parameters into the query string and sends the user id and image path
     * in the POST parameters. On success it reloads the album and resets the view to the first
     * photo, as deletePhoto does.
     */
    private void UploadPicture(){
        new AsyncTask<String, Integer, String>() {
            protected void onPreExecute() {
            	proressDlg = ProgressDialog.show(MyAlbumActivity.this, "", getResources().getString(R.string.processing), true);
            	proressDlg.setCancelable(true);
            }
 
            protected String doInBackground(String... params) {
    		    String isSuccess = null;
    		    
    			ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
    			nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
    			nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
    			nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
    			nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));
    			String sig = FLHttpRequest.gen_sig(nameValuePair);
    			
    			String url = "https://app-server.example/api/user_photo/upload?";
    			url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
    			String result = null;
    			
    	        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
    	    	// The uploader's id comes from the user stored in the local database, not from the
    	    	// "UserID" extra used for loading the album.
    	    	int uid = DBHelper.getInstance(MyAlbumActivity.this).GetUserInfo().getUserID();
	    	    postParams.add(new BasicNameValuePair("uId", String.valueOf(uid)));
	    	        	        
	    	    // A non-empty picPath is sent as the "image[]" parameter through
	    	    // FLHttpRequest.post; an empty one sends only the user id through HttpPost.
	    	    if (picPath.length() != 0) {
	    	    	postParams.add(new BasicNameValuePair("image[]", picPath));
	    	    	result = FLHttpRequest.post(url, postParams);
	    	    } else {
	    	    	result = FLHttpRequest.HttpPost(url, postParams);
	    	    }
	    			
    			try {
    				JSONObject json_data = new JSONObject(result);
    				if(json_data.getInt("code") == 0)
    					isSuccess = "OK";
    				else{
    					isSuccess = "NO";
    				}
    				    
    			} catch (JSONException e){
    				e.printStackTrace();
    			}
    			// the album is loaded again here, off the UI thread
    			if ("OK".equals(isSuccess)) {
    				getDataSource();
    			}
 
                return isSuccess;
            }
 
 
            // Mirrors deletePhoto's handling: a success toast and a reset to the first photo, or a
            // dismissed dialog and an error alert.
            protected void onPostExecute(final String result) {
            	if ("OK".equals(result)) {
                	Toast.makeText(getApplicationContext(),"保存成功", Toast.LENGTH_LONG).show();
					
					try {
							currentPosition = 0;
							MyAlbumAdapter adapter = new MyAlbumAdapter(MyAlbumActivity.this, gvImage, list);
	                    	title.setText("1" + " / " + list.size() );
	                    	photoview_index.setText("1" + " / " + list.size() );
	                    	gvImage.setAdapter(adapter);
                	}catch (Exception e) {
                		
                	}
                    
                } else{
                	proressDlg.dismiss();
                	final AlertDialog alertDialog = new AlertDialog.Builder(MyAlbumActivity.this).create();
					alertDialog.setTitle("提示");
					alertDialog.setMessage("保存错误");
					alertDialog.setButton("确定", new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
                }
            }
        }.execute();
    }
    
    /**
     * Only RESULT_OK results are routed, by request code, to the camera or picker handler;
     * cancelled or other results are ignored.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case REQUEST_CODE_TAKE_IMAGE:
                onResultFromTakePhoto(requestCode, resultCode, data);
                break;
			case REQUEST_CODE_PICK_IMAGE:
                onResultFromPicImage(requestCode, resultCode, data);
                break;
			}
		default:
			break;
		}
	}
}
