/*
 * Binds chat session users to the rows of the chat history list, one row per User in the given
 * list. getView reuses inflated rows through a ViewHolder stored as the view's tag. It fills in
 * each user's id, name and avatar, and the first message info as the last chat with its relative
 * time.
 */
package com.pelbevio.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.TimeRender;
import com.pelbevio.model.MessageInfo;
import com.pelbevio.model.User;
import com.pelbevio.widget.NetImageView;

import java.util.List;

public class ChatRecordListAdapter extends BaseAdapter
{
	private Context context;
    
	private LayoutInflater mInflater;
	/**
	 * Held by reference, so changes made to its User objects show on the next redraw.
	 */
	private List<User> modelList;
	private ListView listView;
	
	public ChatRecordListAdapter(Context context,
			List<User> modelList, ListView listView)
	{
		this.mInflater = LayoutInflater.from(context);
        this.modelList = modelList;
        this.listView = listView;
        this.context = context;
        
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
		// A recycled row carries its ViewHolder in the tag, so findViewById runs only once per
		// inflated row.
		if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the item's root layout parameters are not resolved
            // against the ListView.
            convertView = mInflater.inflate(R.layout.chat_record_list_item, null);
            
            holder.imgProfile = (NetImageView) convertView.findViewById(R.id.imgProfile);

			holder.userName = (TextView) convertView.findViewById(R.id.userName); 
            holder.lastChat = (TextView) convertView.findViewById(R.id.lastChat);
			holder.userID = (TextView) convertView.findViewById(R.id.userID);
			holder.lastChatDate = (TextView) convertView.findViewById(R.id.lastChatDate);
      
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		if(modelList.size() > 0){
			holder.userID.setText(modelList.get(position).getUserID()+"");
			holder.userName.setText(modelList.get(position).getUserName());
			// The avatar address is built from the user id, and R.drawable.noavatar is passed to
			// setImageUrl as the default image.
			String actionUrlPath = "http://chat-server.example/user/avatar/" + modelList.get(position).getUserID() + "/smallx";
			holder.imgProfile.setImageUrl(actionUrlPath, R.drawable.noavatar);
			List<MessageInfo> messageInfos = modelList.get(position).getMessageInfos();
			
			// Only the first MessageInfo is shown, as the latest text and its time through
			// TimeRender.hourDiff; an empty list leaves both fields untouched.
			if (!messageInfos.isEmpty()) {
				holder.lastChat.setText(messageInfos.get(0).getContent());
				holder.lastChatDate.setText(TimeRender.hourDiff(context, messageInfos.get(0).getDatetime()));
			}
		}
		
		return convertView;
	}
	
	/**
	 * Holds the five row views that are looked up once per inflated row.
	 */
	public final class ViewHolder   {
        
		public NetImageView imgProfile;
		public TextView userName;
		public TextView userID;
	    public TextView lastChat;
        public TextView lastChatDate;
    }
}
