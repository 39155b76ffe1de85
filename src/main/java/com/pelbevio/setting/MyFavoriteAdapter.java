/*
 * Binds MyFavorite rows to estateinfo_list_item views for the favorites ListView. getView inflates
 * a row view once, caches its child views in a ViewHolder stored as the view's tag, and on reuse
 * refills that holder with the row at the given position. It loads the estate icon from the row's
 * URL, passing srhouselisticondefault along with it.
 */
package com.pelbevio.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.model.MyFavorite;
import com.pelbevio.widget.NetImageView;

import java.util.List;

public class MyFavoriteAdapter extends BaseAdapter {

	/**
	 * Rows to show; getCount returns its size and getView reads it by position.
	 */
	private List<MyFavorite> modelList;
	private LayoutInflater mInflater;

	public MyFavoriteAdapter(Context context,
			List<MyFavorite> modelList, ListView listView) {
		this.mInflater = LayoutInflater.from(context);
		this.modelList = modelList;
	}

	@Override
	public int getCount() {
		return modelList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// convertView为null的时候初始化convertView。
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.estateinfo_list_item, null);
			holder.imgEstate = (NetImageView) convertView
					.findViewById(R.id.imgEstate);
			holder.estateID = (TextView) convertView.findViewById(R.id.estateID);
			holder.estateName = (TextView) convertView
					.findViewById(R.id.estateName);
			holder.currentPrice = (TextView) convertView
					.findViewById(R.id.currentPrice);
			holder.estateType = (TextView) convertView
					.findViewById(R.id.estateType);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.h_has_yong = (TextView) convertView.findViewById(R.id.h_has_yong);
			holder.h_has_hui = (TextView) convertView.findViewById(R.id.h_has_hui);
			// Storing the holder as the tag lets a recycled convertView skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Appending "" turns the int id into text, since setText with a bare int would be read as
		// a resource id.
		holder.estateID.setText(modelList.get(position).getH_ID()+"");
		holder.estateName.setText(modelList.get(position).getH_NAME());
		holder.estateName.getPaint().setFakeBoldText(true);
		holder.currentPrice.setText(modelList.get(position).getH_PRICE());
		holder.estateType.setText(modelList.get(position).getH_TYPE());


		holder.address.setText(modelList.get(position).getH_ADDRESS());
		holder.status.setText(modelList.get(position).getH_STATUS());
		
		String imageUrl = modelList.get(position).getH_ICON_PATH();
		holder.imgEstate.setImageUrl(imageUrl, R.drawable.srhouselisticondefault);
		
		// Both badges are set on every bind because a recycled view keeps the visibility from the
		// row it showed before. Only "1" shows a badge; any other value or null hides it.
		String has_yong = modelList.get(position).getH_has_yong();
		if("1".equals(has_yong)){
			holder.h_has_yong.setVisibility(View.VISIBLE);
		}else{
			holder.h_has_yong.setVisibility(View.GONE);
		}
		
		String has_hui = modelList.get(position).getH_has_hui();
		if("1".equals(has_hui)){
			holder.h_has_hui.setVisibility(View.VISIBLE);
		}else{
			holder.h_has_hui.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Child views of one row, looked up once when that row view is inflated.
	 */
	public final class ViewHolder {
		public NetImageView imgEstate;
		public TextView estateID;
		public TextView estateName;
		public TextView currentPrice;
		public TextView estateType;
		public TextView address;
		public TextView status;
		public TextView h_has_yong;
		public TextView h_has_hui;
	}
}
