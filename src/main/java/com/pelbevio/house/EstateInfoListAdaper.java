/*
 * Fills rows of estateinfo_list_item from a list of Estate objects. A ViewHolder is stored in each
 * row's tag, so recycled rows skip the findViewById lookups. The list is kept by reference, not
 * copied, so the caller's later changes appear once the adapter is notified.
 */
package com.pelbevio.house;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.model.Estate;
import com.pelbevio.widget.NetImageView;

import java.util.List;

public class EstateInfoListAdaper extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Estate> modelList;
	private ListView listView;
	public EstateInfoListAdaper(Context context,List<Estate> list,ListView listview)
	{
		mInflater = LayoutInflater.from(context);
		modelList = list;
		listView = listview;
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
		ViewHolder holder;
		if(convertView==null){
			holder=new ViewHolder();
			// Inflating with a null parent means the item layout's own root layout parameters are
			// not applied against the list.
			convertView=mInflater.inflate(R.layout.estateinfo_list_item, null);
			holder.imgEstate=(NetImageView)convertView.findViewById(R.id.imgEstate);
			holder.estateID=(TextView)convertView.findViewById(R.id.estateID);
			holder.estateName=(TextView)convertView.findViewById(R.id.estateName);
			holder.currentPrice=(TextView)convertView.findViewById(R.id.currentPrice);
			holder.estateType=(TextView)convertView.findViewById(R.id.estateType);
			holder.address=(TextView)convertView.findViewById(R.id.address);
			holder.status=(TextView)convertView.findViewById(R.id.status);
			holder.h_has_yong=(TextView)convertView.findViewById(R.id.h_has_yong);
			holder.h_has_hui=(TextView)convertView.findViewById(R.id.h_has_hui);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}	
		
		// Concatenating with "" turns the id into a String. If it were an int, setText(int) would
		// treat it as a string resource id.
		holder.estateID.setText(modelList.get(position).getEstateID()+"");
		holder.estateName.setText(modelList.get(position).getEstateName());
		holder.estateName.getPaint().setFakeBoldText(true);
		holder.currentPrice.setText(modelList.get(position).getCurrentPrice());
		holder.estateType.setText(modelList.get(position).getType());
		holder.address.setText(modelList.get(position).getAddress());
		holder.status.setText(modelList.get(position).getStatus());
		String imageUrl = modelList.get(position).getThumbUrl();
		// The default drawable stands in until the URL loads, or when it has none.
		holder.imgEstate.setImageUrl(imageUrl,R.drawable.srhouselisticondefault);
		
		// Both branches set visibility because rows are recycled. Otherwise a badge shown for an
		// earlier item would stay on a reused row. Only the exact string "1" shows it, while null
		// or "0" hides it.
		if("1".equals(modelList.get(position).getH_has_yong()))
		{
			holder.h_has_yong.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.h_has_yong.setVisibility(View.GONE);
		}
		
		if("1".equals(modelList.get(position).getH_has_hui()))
		{
			holder.h_has_hui.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.h_has_hui.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Caches one row's child views so getView can rebind a reused row directly.
	 */
	public final class ViewHolder{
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
