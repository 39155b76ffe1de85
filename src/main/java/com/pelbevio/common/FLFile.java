/*
 * Stores chat history as XML files in a text folder on external storage, builds outgoing message
 * strings, decodes and saves images, and walks or deletes directories. saveChatRecord and both
 * readers share one layout: a messages root holding message elements with from, to, type, content
 * and datetime children. The readers start a new record at each from tag. getChatSession reads
 * every file in the text folder and takes the peer's ID and name from the file name. Record paths
 * are relative to the text folder, while deleteDirectory takes paths relative to the storage root.
 */
package com.pelbevio.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.pelbevio.chat.GlobalData;
import com.pelbevio.chat.Utils;
import com.pelbevio.model.MessageInfo;
import com.pelbevio.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class FLFile {
	/**
	 * Fixed at class load from the storage directory of that moment; every record name passed in
	 * is resolved against this folder.
	 */
	private static String file_path = Environment.getExternalStorageDirectory()+"/pelbevio/Text/";
	public static String file_path_image = Environment.getExternalStorageDirectory()+"/pelbevio/images/";
	public static String file_path_voice = Environment.getExternalStorageDirectory()+"/pelbevio/audio/";

	/**
	 * 获取SD卡根目录的路径
	 * 
	 * @return SD卡路径
	 */
	public static String getSDPath() {
		// Null unless the state is exactly mounted, so read-only storage also gives null.
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();
		} else {
			return null;
		}

	}

	/**
	 * 遍历SD卡根目录并打印文件，始终返回 null
	 * 
	 * @return
	 */
	public static List<String> getSDlrc() {
		// Only logs the first two root entries and every .mp3 path beneath the root; both branches
		// return null.
		String path = getSDPath();
		if (path != null) {
			File file = new File(path);
			Log.v("log", file.getPath());
			Log.v("log", file.listFiles()[0].getName());
			Log.v("log", file.listFiles()[1].getPath());
			logMp3Files(file);
		} else {
			return null;
		}
		return null;
	}

	/**
	 * 递归遍历目录，打印以 .mp3 结尾的文件路径
	 * 
	 * @param file
	 */
	public static void logMp3Files(File file) {
		// A plain file argument is skipped even if it ends in .mp3; only directories are walked,
		// depth first.
		if (!file.isFile()) {
			File flist[] = file.listFiles();
			if (flist == null) { // 无法读取的目录
				return;
			}
			Log.v("log", "changdu++" + flist.length);
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {

					logMp3Files(flist[i]);
				} else {
					if (flist[i].getName().endsWith(".mp3")) {
						Log.v("log", flist[i].getAbsolutePath());
					}
				}
			}
		}
	}
    /**
     * 保存聊天记录，已有记录追加在新消息之后
     * @param filePath
     * @return 保存成功返回 true；失败时原有记录文件不变
     */
	public static boolean saveChatRecord(List<MessageInfo> modleList, String filePath) {
		// Records already on disk are appended to the caller's list, so the list passed in is
		// modified and ends up holding everything written.
		List<MessageInfo> tmpModleList = new ArrayList<MessageInfo>();
		File file = new File(file_path+filePath);
		try {
			// 判断有没有这个文件夹，没有则创建
			if (isFolderExists(file_path)) {
				if (!file.exists()) {
					file.createNewFile();// 创建xml文件
				} else {
					// Example: a new list [A] and a file holding [B, C] are written as [A, B, C],
					// so the newest batch stays at the top of the file.
					tmpModleList = readChatRecord(filePath, "UTF-8");
					for (MessageInfo model : tmpModleList) {
						modleList.add(model);
					}
				}
				// 定义内容
				// 先写在内存里，整份写好后才替换原有文件
				XmlSerializer serializer = Xml.newSerializer();// 获取xml序列化器
				// The document is built in memory first, so an exception while serializing returns
				// false before the existing file is touched.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				serializer.setOutput(bytes, "UTF-8");// 设置输出流和编码
				serializer.startDocument(null, true);// 开始文档，standalone为true
				// true代表要进行输出格式化操作
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				// 构建头
				serializer.startTag(null, "messages");

				for (MessageInfo model : modleList) {
					// 第一个参数是命名空间，为空则不添加
					// 添加一个名字为message的节点
					serializer.startTag(null, "message");

					// 发送方标签
					serializer.startTag(null, "from");
					serializer.text(model.getFrom());
					serializer.endTag(null, "from");

					// 接收方标签
					serializer.startTag(null, "to");
					serializer.text(model.getTo());
					serializer.endTag(null, "to");

					// 消息类型标签
					serializer.startTag(null, "type");
					serializer.text(model.getType());
					serializer.endTag(null, "type");

					// 根据消息类型处理，语音
					switch (Integer.valueOf(model.getType())) {
					case 2:
						saveVoiceFile(model.getContent());
						break;
					default:
						break;
					}

					serializer.startTag(null, "content");
					serializer.text(model.getContent());
					serializer.endTag(null, "content");

					serializer.startTag(null, "datetime");
					serializer.text(model.getDatetime());
					serializer.endTag(null, "datetime");

					// 构建外头
					serializer.endTag(null, "message");
				}
				serializer.endTag(null, "messages");
				// 文档结束
				serializer.endDocument();
				serializer.flush();// 刷新xml，写入内存
				// Deleting and recreating empties the file before the new bytes are written in one
				// call.
				file.delete();
				file.createNewFile();
				FileOutputStream fileos = new FileOutputStream(file);// 创建文件流
				fileos.write(bytes.toByteArray());
				fileos.close();// 文件流关闭
				return true;
			}
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", "can't create FileOutputStream");
		} catch (IOException e) {
			Log.e("IOException", "exception in createNewFile() method");
		} catch (Exception e) {
			Log.e("Exception", "error occurred while creating xml file");
		}
		return false;
	}

	/**
	 * 创建文字信息
	 * @param from
	 * @param to
	 * @param body
	 * @return
	 */
	public static String createTextInfo(String from,String to,String from_username, String from_uid,String body){
		// The id comes only from TimeRender.getDate(), which changes once a second, so messages
		// built within the same second get the same id. Values are escaped, and a null value is
		// written as the text null.
		return  "<message id=\"" + FLHttpRequest.md5(TimeRender.getDate()).toLowerCase(Locale.CHINESE) + "\" type=\"chat\" to=\""
				+ xmlEscape(to) + "\" from=\"" + xmlEscape(from) + "\"><header><from_username>" + xmlEscape(from_username)+"</from_username><from_uid>"+xmlEscape(from_uid)+"</from_uid><type>text</type></header><body>"
				+ xmlEscape(body) + "</body></message>";
	}

	private static String xmlEscape(String s) {
		// htmlEncode replaces markup characters and quotes with entities; null passes through
		// unchanged.
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * 创建图片信息
	 * @param from
	 * @param to
	 * @param body
	 * @return
	 */
	public static String createImageInfo(String from,String to,String from_username, String from_uid,String body){
		// Laid out like the text message but typed image, with width and height always the fixed
		// values 150 and 400.
		return "<message id=\"" + FLHttpRequest.md5(TimeRender.getDate()).toLowerCase(Locale.CHINESE) + "\" type='chat' to=\""
				+ xmlEscape(to) + "\" from=\"" + xmlEscape(from) +
				"\"><header> <from_username>" + xmlEscape(from_username) + "</from_username><from_uid>"+xmlEscape(from_uid)+"</from_uid><type>image</type><width>150</width><height>400</height> </header> <body>"
				+ xmlEscape(body) + "</body> </message>";
	}
	
	/**
	 * 读取图片，缩略图按屏幕宽度的四分之一等比压缩
	 */
	public static Bitmap getBitmapDisposedRGB_565(String mFilePath, boolean isThumb) {
        Bitmap bitmap = null;
        try {
           if(isThumb){         	
        	   Bitmap bmp = BitmapFactory.decodeFile(mFilePath);
        	   if (bmp != null) {
        		   // Quarter of the screen width, with height keeping the aspect ratio by integer
        		   // division: a 1080-wide screen and a 2000x1500 image give 270 and 1500*270/2000
        		   // = 202.
        		   int width = (int) (GlobalData.SCREEN_WIDTH * 0.25);
                   bitmap = Utils.compressBitmap(bmp,width,bmp.getHeight()*width/bmp.getWidth(), Bitmap.Config.ARGB_4444);
               }
           } else {
               bitmap = BitmapFactory.decodeFile(mFilePath);
           }
        } catch (OutOfMemoryError e) {
           e.printStackTrace();
        }
        return bitmap;
    }
    
	/**
	 * 创建语音信息
	 * @param from
	 * @param to
	 * @param body
	 * @return
	 */
	public static String createSoundInfo(String from,String to,String from_username, String from_uid,String body,String duration){
		return "<message id=\"" + FLHttpRequest.md5(TimeRender.getDate()).toLowerCase(Locale.CHINESE) + "\" type='chat' to=\""
				+ xmlEscape(to) + "\" from=\"" + xmlEscape(from) +
				"\"><header> <from_username>" + xmlEscape(from_username) + "</from_username><from_uid>"+xmlEscape(from_uid)+"</from_uid><type>sound</type><duration>" + xmlEscape(duration) + "</duration> </header> <body>"
				+ xmlEscape(body) + "</body> </message>"; 
	}
	
	/**
	 * 解析聊天记录文件 返回消息列表
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public static List<MessageInfo> readChatRecord(String filePath, String inputEncoding) throws Exception {
		// Set at START_DOCUMENT, the parser's first event, so any parsed file yields a list,
		// possibly empty.
		List<MessageInfo> messageList = null;
		MessageInfo model = null;
		File file = new File(file_path+filePath);
		// A missing file throws FileNotFoundException to the caller; parse errors also propagate.
		InputStream inputStream = new FileInputStream(file);
		XmlPullParserFactory pullParseFac = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = pullParseFac.newPullParser();
		pullParser.setInput(inputStream, inputEncoding);
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String nodeName = pullParser.getName();
			switch (eventType) {
			//文档开始事件，可以进行数据的初始化
			case XmlPullParser.START_DOCUMENT:
				messageList = new ArrayList<MessageInfo>();
				break;
			//标签的开始事件，如果需要获取标签的属性的话，这个是一个很好的地方
			case XmlPullParser.START_TAG:
				// from must come first in each message, because it creates the record that the
				// later fields are written into.
				if ("from".equals(nodeName)) {
					model = new MessageInfo();
					model.setFrom(pullParser.nextText());
				}else if ("to".equals(nodeName)) {
					model.setTo(pullParser.nextText());
				}  else if ("type".equals(nodeName)) {
					model.setType(pullParser.nextText());
				}else if ("content".equals(nodeName)) {
					model.setContent(pullParser.nextText());
				}else if ("datetime".equals(nodeName)) {
					model.setDatetime(pullParser.nextText());
				}else if ("source".equals(nodeName)) {
					model.setSource(pullParser.nextText());
				}
				
				break;
			case XmlPullParser.END_TAG:
				// A record is added only at its closing message tag; other tags are ignored.
				if ("message".equals(nodeName)) {
					messageList.add(model);
					model = null;
				}
				break;
			}
			eventType = pullParser.next();
		}
		return messageList;
	}
	
	
	/**
	 * 解析聊天记录文件 最多返回 count 条数据
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public static List<MessageInfo> readChatRecordLastest(String filePath, String inputEncoding,int count) throws Exception {
		List<MessageInfo> messageList = null;
		MessageInfo model = null;
		File file = new File(file_path+filePath);
		InputStream inputStream = new FileInputStream(file);
		XmlPullParserFactory pullParseFac = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = pullParseFac.newPullParser();
		pullParser.setInput(inputStream, inputEncoding);
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String nodeName = pullParser.getName();
			switch (eventType) {
			//文档开始事件，可以进行数据的初始化
			case XmlPullParser.START_DOCUMENT:
				messageList = new ArrayList<MessageInfo>();
				break;
			//标签的开始事件，如果需要获取标签的属性的话，这个是一个很好的地方
			case XmlPullParser.START_TAG:
				if ("from".equals(nodeName)) {
					model = new MessageInfo();
					model.setFrom(pullParser.nextText());
				}else if ("to".equals(nodeName)) {
					model.setTo(pullParser.nextText());
				}  else if ("type".equals(nodeName)) {
					model.setType(pullParser.nextText());
				}else if ("content".equals(nodeName)) {
					model.setContent(pullParser.nextText());
				}else if ("datetime".equals(nodeName)) {
					model.setDatetime(pullParser.nextText());
				}else if ("source".equals(nodeName)) {
					model.setSource(pullParser.nextText());
				}
				
				break;
			case XmlPullParser.END_TAG:
				if ("message".equals(nodeName)) {
					messageList.add(model);
					model = null;
				}
				break;
			}
			// Checked after every event, including START_DOCUMENT, so a count of zero or less
			// returns an empty list at once; otherwise the first count messages in file order come
			// back, which saveChatRecord keeps newest batch first.
			if (messageList.size() >= count) {
				return messageList;
			}
			eventType = pullParser.next();
		}
		return messageList;
	}


	/** 保存语音文件 */
	public static void saveVoiceFile(String fileName) {

	}

	/**
	 *  保存图片文件
	 * @param fileName
	 */
	public static void saveImageFile(String file_path,String fileName,Bitmap bitmap) {
		// The folder parameter shadows the field of the same name; nothing is written if the
		// folder cannot be created.
		if (isFolderExists(file_path)) {
			File f = new File(file_path+fileName);
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return; // 文件打不开，不保存
			}

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 函数名:isFolderExists 功能描述:检测文件夹是否存在，不存在则创建
	 * 
	 * @param strFolder
	 * @return 返回类型:boolean
	 */
	public static boolean isFolderExists(String strFolder) {
		// Any existing path counts, file or directory; mkdirs also creates missing parents, and
		// false means creation failed.
		File file = new File(strFolder);
		if (!file.exists()) {
			if (file.mkdirs()) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 获取消息盒子列表
	 * @return
	 * @throws Exception
	 */
	public static List<User> getChatSession() throws Exception{
		List<User> userList = new ArrayList<User>();
		if (isFolderExists(file_path)) {
			File file = new File(file_path);
			String[] files = file.list();
			for (int i = 0; i < files.length; i++) {
				User user = new User();
				// Names must split on underscores into at least three parts with an integer second
				// part: chat_12_alice.xml gives ID 12 and name alice.xml. A name that does not fit
				// throws and ends the whole listing.
				user.setUserID(Integer.valueOf(files[i].split("_")[1]));
				user.setUserName(files[i].split("_")[2]);
				List<MessageInfo> messageList = new ArrayList<MessageInfo>();
				messageList = readChatRecord(
						files[i], "UTF-8");
				// Sessions with no messages are left out.
				if(messageList.size()>0){
					user.setMessageInfos(messageList);
					userList.add(user);
				}
			}
			return userList;
		}
		return userList;
	}
	
	/**
	 **删除SD卡根目录下的指定目录及其内容
	 *@param sPath  要删除的目录
	 *@return 删除成功返回 true，否则返回 false。
	 **/
	public static boolean deleteDirectory(String sPath) {
		boolean flag = false;
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(getSDPath() + sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		flag = true;
		File[] files = dirFile.listFiles();
		// 删除文件夹中的所有文件包括子目录
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} // 删除子目录
			else {
				// The root prefix is stripped because the recursive call prepends the root again.
				flag = deleteDirectory(files[i].getAbsolutePath().substring(getSDPath().length()));
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 **删除单个文件
	 *@param   sPath    被删除文件的文件名
	 *@return 单个文件删除成功返回true，否则返回false
	 **/
	public static boolean deleteFile(String sPath) {
		Boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}
	
	public static String changeUrlToName(String url){
		// These characters are literal in the regular expressions; "//" is replaced before "/", so
		// a double slash becomes one underscore: a:b//c/d=e,f&g becomes a_b_c_d_e_f_g.
		return url.replaceAll(":", "_").replaceAll("//", "_").replaceAll("/", "_").replaceAll("=", "_").replaceAll(",", "_").replaceAll("&", "_");
	}
	
}
