/*
 * Plain holder for one album photo entry. EsatateHalAlbumThumbFragment reads hp_key to build each
 * thumbnail's image address.
 */
package com.pelbevio.model;

public class Album {
	private int hal_id;
	private String hal_name;
	private String hp_key;

	public Album() {
	}

	public int getHal_id() {
		return hal_id;
	}

	public void setHal_id(int hal_id) {
		this.hal_id = hal_id;
	}

	public String getHal_name() {
		return hal_name;
	}

	public void setHal_name(String hal_name) {
		this.hal_name = hal_name;
	}

	public String getHp_key() {
		return hp_key;
	}

	public void setHp_key(String hp_key) {
		this.hp_key = hp_key;
	}
}
