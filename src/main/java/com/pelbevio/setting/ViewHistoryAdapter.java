/*
 * Binds ViewHistory rows to the estateinfo_list_item layout for a ListView. Each inflated row's
 * child views are cached in a ViewHolder stored as its tag, so recycled rows skip findViewById.
 * getItem returns null and getItemId returns 0, so callers must look rows up in their own copy of
 * the data, as the activity does with its list.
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
import com.pelbevio.model.ViewHistory;
import com.pelbevio.widget.NetImageView;

import java.util.List;

public class ViewHistoryAdapter extends BaseAdapter{

	private LayoutInflater mInflater;

	private List<ViewHistory> modelList;

	public ViewHistoryAdapter(Context context,List<ViewHistory> modelList,ListView listView) {
		
		mInflater = LayoutInflater.from(context);
		this.modelList = modelList;
	}

	@Override
	public int getCount() {
		// The row count is the size of the list passed in. Because the activity passes a copy, the
		// count stays fixed until a new adapter is set.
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
	public View getView(int i, View convertView, ViewGroup parent) {
		ViewHolder holder;

	    // A null convertView means no row can be recycled, so one is inflated and its views
	    // cached. Otherwise the cached holder is taken from the tag.
	    if (convertView == null) {  
	        holder = new ViewHolder();  
	        convertView = mInflater.inflate(R.layout.estateinfo_list_item, null);  
	        holder.imgEstate = (NetImageView) convertView.findViewById(R.id.imgEstate);
	        holder.estateID = (TextView) convertView.findViewById(R.id.estateID);
	        holder.estateName = (TextView) convertView.findViewById(R.id.estateName);
	        holder.currentPrice = (TextView) convertView.findViewById(R.id.currentPrice);
	        holder.estateType = (TextView) convertView.findViewById(R.id.estateType);
	        holder.address = (TextView) convertView.findViewById(R.id.address);
	        holder.status = (TextView) convertView.findViewById(R.id.status);
	        holder.h_has_yong = (TextView) convertView.findViewById(R.id.h_has_yong);
	        holder.h_has_hui = (TextView) convertView.findViewById(R.id.h_has_hui);
	        
	        convertView.setTag(holder);  
	    } else {  
	        holder = (ViewHolder) convertView.getTag();  
	    }
        
        holder.estateID.setText(String.valueOf(modelList.get(i).getH_ID()));
        holder.estateName.setText(modelList.get(i).getH_NAME());
        // Set on every bind, because the paint belongs to a view that may be reused.
        holder.estateName.getPaint().setFakeBoldText(true);
        holder.currentPrice.setText(modelList.get(i).getH_PRICE());
        holder.estateType.setText(modelList.get(i).getH_TYPE());
        holder.address.setText(modelList.get(i).getH_ADDRESS());
        holder.status.setText(modelList.get(i).getH_STATUS());
        
        // Only the string "1" shows the badge; any other value, including null, hides it. Both
        // branches are needed because a recycled row keeps its previous visibility.
        if("1".equals(modelList.get(i).getH_has_yong())){
        	holder.h_has_yong.setVisibility(View.VISIBLE);
        }else{
        	holder.h_has_yong.setVisibility(View.GONE);
        }
        
        if("1".equals(modelList.get(i).getH_has_hui())){
        	holder.h_has_hui.setVisibility(View.VISIBLE);
        }else{
        	holder.h_has_hui.setVisibility(View.GONE);
        }
        
        String imageUrl = modelList.get(i).getH_ICON_PATH();
        
        /**
         * 初始化图片
         */
        holder.imgEstate.setImageUrl(imageUrl, R.drawable.srhouselisticondefault);

		return convertView;
	}
	
	/**
	 * Holds one row's child views after the first lookup. It is stored as the row's tag.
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
