/*
 * Describes one file by id, name and path strings plus an int rotation. The accessors keep the
 * lowercase file_ prefix, as in getfile_path. file_rotate defaults to 0, and no range or unit is
 * enforced.
 */
package com.pelbevio.model;

public class FileModel {
	private String file_id;
	private String file_name;
	private String file_path;
	private int file_rotate;

	public FileModel() {
	}

	public void setfile_id(String file_id) {
		this.file_id = file_id;
	}

	public String getfile_name() {
		return file_name;
	}

	public void setfile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getfile_path() {
		return file_path;
	}

	public void setfile_path(String file_path) {
		this.file_path = file_path;
	}

	public int getfile_rotate() {
		return file_rotate;
	}

	public void setfile_rotate(int file_rotate) {
		this.file_rotate = file_rotate;
	}
}
