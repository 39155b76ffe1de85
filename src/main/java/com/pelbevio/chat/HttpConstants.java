/*
 * MIME type strings for AMR audio files and JPEG image files.
 */
package com.pelbevio.chat;

public class HttpConstants {
	public static final String AUDIO_FILE_TYPE = "audio/amr";
	public static final String IMG_FILE_TYPE = "image/jpeg";
}
