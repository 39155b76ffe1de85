/*
 * Binds the activity's estate rows to the estatepaylist_item layout, reusing row views through a
 * ViewHolder kept in each view's tag. Each row shows the estate's id, name, type, icon, address
 * and commission money, plus two badges whose visibility follows "1" flags. A recommend-client
 * control in each row opens the login screen when no user name is set. Otherwise it opens the
 * client recommendation screen for that row's estate. Both screens are started from the owning
 * EstatePayActivity.
 */
package com.pelbevio.setting;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.model.EstatePayModel;
import com.pelbevio.widget.NetImageView;

import java.util.List;

public class EstatePayAdapter extends BaseAdapter{
	/**
	 * The owning activity, used to start screens from row clicks; the context argument only feeds
	 * the inflater.
	 */
	EstatePayActivity estatePayActivity;
	private LayoutInflater mInflater;
	/**
	 * The list handed in at construction; its size is the row count.
	 */
	private List<EstatePayModel> modelList;
	
	public EstatePayAdapter(Context context, List<EstatePayModel> modelList, ListView listView, EstatePayActivity epa) {
			estatePayActivity = epa;
			mInflater = LayoutInflater.from(context);
			this.modelList = modelList;
	}
	
	@Override
	public int getCount() {
		return modelList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns no item, and getItemId returns 0; the activity's click handler reads rows from
		// its own list instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public final class ViewHolder{
		public TextView estateID;
		public TextView estateName;
		public TextView estateType;
		public NetImageView imgEstate;
		public TextView address;
		public TextView currentPrice;
		public TextView payAmount;
		public TextView h_has_yong;
		public TextView h_has_hui;
		public TextView recommandClient;		
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// 自定义视图
		if (convertView == null) {
			holder = new ViewHolder();
			// 获取list_item布局文件的视图
			convertView = mInflater.inflate(R.layout.estatepaylist_item, null);
			// 获取自定义布局文件的视图
			holder.estateID = (TextView) convertView.findViewById(R.id.estateID);
			holder.estateName = (TextView) convertView.findViewById(R.id.estateName);
			holder.estateType = (TextView) convertView.findViewById(R.id.estateType);
			holder.imgEstate = (NetImageView) convertView.findViewById(R.id.imgEstate);
			holder.address = (TextView) convertView.findViewById(R.id.address);     
		    holder.currentPrice = (TextView)convertView.findViewById(R.id.currentPrice);
		    holder.payAmount = (TextView)convertView.findViewById(R.id.payAmount);
		    holder.h_has_yong = (TextView)convertView.findViewById(R.id.h_has_yong);
		    holder.h_has_hui = (TextView)convertView.findViewById(R.id.h_has_hui);
		    holder.recommandClient = (TextView)convertView.findViewById(R.id.recommandClient);
		    holder.recommandClient.setClickable(true);
		    // The listener is attached once per inflated view, but views are recycled across
		    // positions, so it reads the row from the view's tag instead of capturing position.
		    holder.recommandClient.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					//判断是否已经登陆
					if(MyUserInfo.getInstance().getUserName() == null || "".equals(MyUserInfo.getInstance().getUserName())){
						Intent intent = new Intent();
						intent.setClass(estatePayActivity, LoginActivity.class);
						estatePayActivity.startActivityForResult(intent, 1023);
						estatePayActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
						return;
					}
					Intent recmdClient = new Intent();					
					recmdClient.setClass(estatePayActivity, RecmdClientActivity.class);
					// Extras come from the row's model: name, area and the has_yong flag under
					// "fanyong", plus a fixed "from" marker.
					recmdClient.putExtra("estateName", modelList.get(position).getH_Name());
					recmdClient.putExtra("area", modelList.get(position).getH_area());
					recmdClient.putExtra("fanyong", modelList.get(position).getH_has_yong());
					recmdClient.putExtra("from", "estatePay");
					estatePayActivity.intentTo(recmdClient);
				}
			});
		    convertView.setTag(holder);		
		}else {					 
			holder = (ViewHolder)convertView.getTag();					
		}
		
		// The tag is refreshed on every bind so a recycled row's button points at its new
		// position.
		holder.recommandClient.setTag(position);
		holder.estateID.setText(modelList.get(position).getH_Id());
		holder.estateName.setText(modelList.get(position).getH_Name());
		holder.estateType.setText(modelList.get(position).getH_Type());
		holder.imgEstate.setImageUrl(modelList.get(position).getH_Icon_Path(), R.drawable.srhouselisticonback);
		holder.address.setText(modelList.get(position).getH_Address());
		// Both money views show MH_Money, one inside a fixed label and one with only the currency
		// unit.
		holder.currentPrice.setText("平均佣金:￥"+modelList.get(position).getMH_Money()+"元");
		holder.payAmount.setText(modelList.get(position).getMH_Money()+"元");
		
		// Comparing from the literal side treats null as not "1"; both branches set visibility
		// because a recycled view may still hold the previous row's state.
		if("1".equals(modelList.get(position).getH_has_yong())){
			holder.h_has_yong.setVisibility(View.VISIBLE);
		}else{
			holder.h_has_yong.setVisibility(View.GONE);
		}
		if("1".equals(modelList.get(position).getH_has_hui())){
			holder.h_has_hui.setVisibility(View.VISIBLE);
		}else{
			holder.h_has_hui.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	
}
