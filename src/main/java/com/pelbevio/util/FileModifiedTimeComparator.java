/*
 * Orders files by last-modified time, with the later time sorting first.
 */
package com.pelbevio.util;

import java.io.File;
import java.util.Comparator;

/** Newest file first. */
public class FileModifiedTimeComparator implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
		long t1 = f1.lastModified();
		long t2 = f2.lastModified();
		// Returns 1 when f1 is older. Files with equal times compare equal, including missing
		// files, which both report 0.
		return t1 < t2 ? 1 : (t1 == t2 ? 0 : -1);
	}
}
