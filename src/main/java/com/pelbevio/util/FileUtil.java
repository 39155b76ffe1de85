/*
 * Copies one file to another path in 8 KB chunks and reports success as a boolean instead of
 * throwing.
 */
package com.pelbevio.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	public static boolean CopyFile(String fromPath, String toPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(fromPath);
			// An existing destination file is overwritten.
			out = new FileOutputStream(toPath);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Both streams are closed on success and on failure, and an IOException from close is
			// ignored.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
