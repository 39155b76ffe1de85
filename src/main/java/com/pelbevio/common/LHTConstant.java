/*
 * Holds shared server addresses, folder paths relative to the external storage root, and request
 * and result codes for the image picking and editing screens.
 */
package com.pelbevio.common;

public class LHTConstant {
	// 接口头部url
	public static final String url = "http://chat-app.example/api/";
	// 接口域名
	public static final String domain = "chat-app.example";
	// 资源url
	public static final String resUrl = "http://chat-app.example/";
	
	//根目录
	public static final String louthitongroot = "/pelbevio/";
	//缓存目录
	public static final String cacheFile = "/pelbevio/cache/";
	//聊天记录文件夹
	public static final String chatRecordDir="/pelbevio/Text/";
	//聊天记录文件名称
	public static final String chatRecordFile="chat_record.xml";
	//聊天图片文件夹
	public static final String chatRecordImageDir="/pelbevio/images/";
	//聊天图片文件名称
	public static final String chatRecordImageFile="chat_Image";
	//聊天语音文件夹
	public static final String chatRecordPPTDir="/pelbevio/audio/";
	//聊天语音文件名称
	public static final String chatRecordvoiceFile="chat_ppt";
	
	/**
	 * Request codes differ from each other and from the result codes below, so one result handler
	 * can tell them apart.
	 */
	public static final int REQUEST_CODE_IMG_SELECTOR = 1010;//选择图片--调用相册 requestcode
	public static final int REQUEST_CODE_CAMERA = 1011;//选择图片--调用相机 requestcode 
	public static final int REQUEST_CODE_IMAGE_EDIT = 1012;//图片编辑 RECODE
	public static final int REQUEST_CODE_IMAGE_CROP = 1013;//图片裁剪 RECODE
	/**
	 * An absolute path, unlike the folder constants above, which are relative to the storage root.
	 */
	public static final String DCIM_PATH = "/sdcard/DCIM"; //存储图片的路径
	public static final String PICTURE_NAME_PREFIX = "pelbevio_"; //照相拍摄出来的文件名前缀
	
	/**
	 * Result codes returned from the image screens, one for each kind of change made.
	 */
	public static final int RESULT_CODE_IMAGE_ROTATED = 10090;//返回后图片有做旋转
	public static final int RESULT_CODE_IMAGE_CROPED = 10091;//返回后图片有做裁剪
	public static final int RESULT_CODE_IMAGE_DELETED = 10092;//返回后图片有做删除
	
	public static final int RESULT_CODE_SEND_FILE = 10000;//返回上一级页面，发送图片等文件类型
}
