/*
 * Grid adapter that renders one thumbnail cell per Album: a network image from the item's hp_key,
 * the hal name and the hal id. It keeps a reference to the caller's list rather than a copy.
 */
package com.pelbevio.house;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.model.Album;
import com.pelbevio.widget.NetImageView;

import java.util.List;

public class EstateAlbumThumbGridAdapter extends BaseAdapter {
	Context context;
	List<Album> listEstatePhoto;

	public EstateAlbumThumbGridAdapter(Context context,
			List<Album> listEstatePhoto) {
		this.context = context;
		this.listEstatePhoto = listEstatePhoto;
	}
	

	/**
	 * Leaves context null. getView inflates through the grid's own context, so this adapter builds
	 * rows as well.
	 */
	public EstateAlbumThumbGridAdapter(AsyncTask<Void, Void, Void> asyncTask,
			List<Album> estateAlbumThumb) {
		this.listEstatePhoto = estateAlbumThumb;
		
	}


	@Override
	public int getCount() {
		return listEstatePhoto.size();
	}

	@Override
	public Object getItem(int position) {
		return listEstatePhoto.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id does not stay with its item if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		View v = convertView;
		// Reuses recycled cells; the Holder stored in the tag saves the findViewById lookups on
		// each bind.
		if (convertView == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.estate_album_thumb_grid_item, null);
			holder = new Holder();

			holder.itemImage = (NetImageView) v.findViewById(R.id.itemImage);
			holder.itemID = (TextView) v.findViewById(R.id.itemID);
			holder.itemName = (TextView) v.findViewById(R.id.itemName);

			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}

		// The URL is set again on every bind, so a recycled cell shows this item's image, with
		// /middle appended to the path and album_default as the placeholder.
		holder.itemImage.setImageUrl(
				"http://estate-photos.example/house_photo/view/"
						+ listEstatePhoto.get(position).getHp_key() + "/middle",
				R.drawable.album_default);
		holder.itemName.setText(listEstatePhoto.get(position).getHal_name());
		// Concatenation turns the id into text, so setText never treats it as a resource id.
		holder.itemID.setText(listEstatePhoto.get(position).getHal_id() + "");

		return v;
	}

	static class Holder {
		NetImageView itemImage;
		TextView itemName;
		TextView itemID;
	}

	

}
