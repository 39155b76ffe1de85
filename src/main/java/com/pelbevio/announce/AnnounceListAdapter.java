/*
 * Binds announcements to announce_list_item rows, reusing row views through a ViewHolder kept in
 * each view's tag. Each row shows the id, a shortened title, a thumbnail from the small image URL
 * and a shortened, tag-stripped content preview. A title is gray when its announcement id, as a
 * string, is in readeds, which the activity replaces and then refreshes with notifyDataSetChanged.
 */
package com.pelbevio.announce;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.model.Announce;
import com.pelbevio.widget.NetImageView;

import java.util.List;

public class AnnounceListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Announce> modelList;
	private Context myContext;
	public List<String> readeds;
	private ListView listView;


	/**
	 * Keeps the given list by reference; the activity passes a fresh copy of its rows each time it
	 * builds an adapter.
	 */
	public AnnounceListAdapter(Context context, List<Announce> modelList, ListView listView,List<String> readedIds) {
		myContext = context;
		mInflater = LayoutInflater.from(context);
		this.modelList = modelList;
		this.listView = listView;
		readeds=readedIds;

	}

	/**
	 * The number of items is the number of announcements in the list.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return modelList.size();
	}

	/**
	 * getItem and getItemId carry no data, so click handlers must look rows up in their own list
	 * by position.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Removes HTML tags from the given text.
	 */
	private String stripTags(String pHTMLString) {
		// Non-greedy, so each tag is removed on its own: "<p>Hi</p>" becomes "Hi".
		String pattern = "\\<.*?>";
		return pHTMLString.replaceAll(pattern, "");
	}

	public final class ViewHolder {
		public TextView a_Id;
		public NetImageView a_imgicon;
		public TextView a_title;
		public TextView a_content;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.announce_list_item, null);
			holder.a_Id = (TextView) convertView.findViewById(R.id.a_id);
			holder.a_title = (TextView) convertView.findViewById(R.id.a_title);
			holder.a_content = (TextView) convertView.findViewById(R.id.a_content);
			holder.a_imgicon = (NetImageView) convertView.findViewById(R.id.imgicon);
			convertView.setTag(holder);
		} else {
			holder = (AnnounceListAdapter.ViewHolder) convertView.getTag();
		}


		holder.a_Id.setText("" + modelList.get(position).getID());
		String titleString = modelList.get(position).getTitle();
		String imgUrl = String.format("%simage/view/announce_images/%s/small", "http://app-host.example/", modelList.get(position).getImageKey());
		// A 30-character title becomes its first 22 characters plus "...", 25 characters in all.
		if (titleString.length() > 23) {
			titleString = titleString.substring(0, 22) + "...";
		}
		holder.a_imgicon.setImageUrl(imgUrl, R.drawable.srhouselisticondefault);
		holder.a_title.setText(titleString);

		// The id text is made bold on every bind, whether the row view is new or reused.
		TextPaint tp = holder.a_Id.getPaint();
		tp.setFakeBoldText(true);

		String contentString = modelList.get(position).getContent();
		contentString = stripTags(contentString);
		// Cuts the text from the character before "ldquo", which drops the leading '&' of an
		// entity such as &ldquo;.
		if (contentString.indexOf("ldquo") != -1) {
			contentString = contentString.substring(0, contentString.indexOf("ldquo")-1);
		}
		// A 60-character preview becomes its first 56 characters plus "...", 59 in all.
		if (contentString.length() > 57) {
			contentString = contentString.substring(0, 56) + "...";
		}
		holder.a_content.setText(contentString);
		// Ids are compared as strings, since the read list holds string ids.
		Boolean isReadedBoolean = readeds.contains(String.valueOf(modelList.get(position).getID()));

		if (isReadedBoolean) {
			holder.a_title.setTextColor(Color.GRAY);
		} else {
			holder.a_title.setTextColor(Color.BLACK);
		}
	

		return convertView;
	}

}
