/*
 * Binds a list of chat messages to list-view rows, reusing a row's cached views when it can, and
 * mirrors avatar, bubble and status area to the left for inbound messages and to the right for
 * outbound ones. getView lays out the row by direction and decides whether to show a date header
 * by comparing the calendar day with the previous message. It then fills the bubble by message
 * type: text with inline emoticon images, an image thumbnail from a local file or the server, or a
 * voice clip with a play button. Long-presses open a copy and/or resend dialog, driven by a mode
 * code that two listener classes share. Voice playback goes through the activity, with start and
 * stop events that flip the attachment's playing flag and refresh the list.
 */
package com.pelbevio.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.FLFile;
import com.pelbevio.user.UserDetailActivity;
import com.pelbevio.widget.NetImageView;
import com.privarel.chatapp.data.ChatMessage;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ChatAdapter extends BaseAdapter{
	/**
	 * Mode codes shared by ChatRowLongClickListener and LongClickDialogListener. The mode decides
	 * which dialog items are offered and what each item index does, so both classes must agree on
	 * these values.
	 */
	private final int ONLY_PASTE = 0;
	private final int ONLY_RESEND = 1;
	private final int BOTH_PASTE_AND_RESEND = 2;
	private LayoutInflater mFlater;
	private List<ChatMessage> mMsgList;
	private ChatActivity mChatAct;
	private ResourceManager mResManager;
	/**
	 * While true, remote image thumbnails are requested with mBinder as the last argument;
	 * otherwise null is passed.
	 */
	public boolean mIsFling = false;
	public DeferredBinder mBinder = new DeferredBinder();
	RelativeLayout.LayoutParams mSendContentLayoutParams = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));

	RelativeLayout.LayoutParams mReceiveContentLayoutParams = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));
	
	RelativeLayout.LayoutParams mSendImageImgLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));

	RelativeLayout.LayoutParams mSendImageTxtLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));
	
	RelativeLayout.LayoutParams mSendVoiceImgLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));

	RelativeLayout.LayoutParams mSendVoiceTxtLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));
	
	RelativeLayout.LayoutParams mSendCheckImgLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));

	RelativeLayout.LayoutParams mSendCheckTxtLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));
	
	RelativeLayout.LayoutParams mSendStateLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));


	RelativeLayout.LayoutParams mReceiveImageImgLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));

	RelativeLayout.LayoutParams mReceiveImageTxtLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));
	
	RelativeLayout.LayoutParams mReceiveVoiceImgLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));

	RelativeLayout.LayoutParams mReceiveVoiceTxtLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));
	
	RelativeLayout.LayoutParams mReceiveTxtLp = new RelativeLayout.LayoutParams(
			new ViewGroup.LayoutParams(
			      ViewGroup.LayoutParams.WRAP_CONTENT,
			      ViewGroup.LayoutParams.WRAP_CONTENT));
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, so getView always reads the
	 * activity's current messages.
	 */
	public ChatAdapter(ChatActivity act, List<ChatMessage> msgList){
		mChatAct = act;
		mMsgList = msgList;
		mFlater = LayoutInflater.from(mChatAct);
		mResManager = ResourceManager.getInstance(mChatAct.getResources());
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty, giving zero rows.
		return  null == mMsgList ? 0 : mMsgList.size(); // 返回消息的条数
	}

	@Override
	public Object getItem(int position) {
		return null == mMsgList ? null : mMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list cannot tell rows apart by id.
		return 0;
	}

	/**
	 * Builds one row in a fixed order: holder lookup, direction layout, status-area and
	 * date-header rules, then content by type. Later steps override earlier visibility choices;
	 * for example, the sender "1" check at the end forces the date header back on.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatMessage message = mMsgList.get(position);
		boolean isReceive = message.isInBound();
		// This fresh Holder is kept only when a row is inflated; a recycled row uses the Holder
		// stored in its tag. Rows from sender "1" are always inflated, as they set no layout below.
		Holder holder = new Holder();
		if(null == convertView || "1".equals(message.getFromUid())){
			convertView = mFlater.inflate(R.layout.talk_box_item, null);
			holder.avatarView = (NetImageView) convertView.findViewById(R.id.talk_box_avatar_img);
			holder.nameTv = (TextView) convertView.findViewById(R.id.talk_box_name_tv);
			holder.readStatusTv = (TextView) convertView.findViewById(R.id.read_status);
			holder.statusArea = (ViewGroup) convertView.findViewById(R.id.talk_box_item_status_area);
			holder.timeTv = (TextView) convertView.findViewById(R.id.talk_box_time); 
			holder.dateTv = (TextView) convertView.findViewById(R.id.date_tv); 
			holder.container = (RelativeLayout) convertView.findViewById(R.id.talk_box_content);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		// A recycled row may have had the status area hidden; it is shown again unless hidden below.
		holder.statusArea.setVisibility(View.VISIBLE);
		

		
		// The click reads mMsgList.get(position) when tapped, not when bound, so it uses whatever
		// message is at that position at that moment.
		holder.avatarView.setClickable(true);
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) { // 点击头像预览
				Intent intent = new Intent();
				intent.setClass(mChatAct, UserDetailActivity.class);
				intent.putExtra("UserID", mMsgList.get(position).getFromUid());
				// Appending "" makes the extra always a String; a null name becomes the text
				// "null", while "Title" gets the raw value.
				intent.putExtra("UserName", mMsgList.get(position).getFromUserName()+"");
				intent.putExtra("Title", mMsgList.get(position).getFromUserName());
				mChatAct.startActivity(intent);
				mChatAct.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left); 
			}
		});
		// Both are hidden by default each bind. The direction branches below then set the read
		// status to INVISIBLE, which keeps its space without showing it.
		holder.timeTv.setVisibility(View.GONE);
		holder.readStatusTv.setVisibility(View.GONE);
		// Rows whose sender uid is "1" skip all the avatar, bubble and status-area layout below,
		// so they keep the layout of their freshly inflated row. These rows also always show the
		// date header.
		if(!"1".equals(message.getFromUid())){
			if(isReceive){ // 判定是否是收到的消息
				holder.avatarView.setVisibility(View.VISIBLE);

				holder.nameTv.setVisibility(View.GONE); // 不显示对方的用户名
				
				if(mChatAct.getChatToUser() != null){
					holder.nameTv.setText(mChatAct.getChatToUser().getUserName());
				}
				// receive
				// Layout params are rebuilt on every bind because a recycled row may last have
				// been laid out for the other direction.
				RelativeLayout.LayoutParams receiveContainerLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,  
						ViewGroup.LayoutParams.WRAP_CONTENT);
				//加入上下左右关系	
				if(receiveContainerLp != null){
					// setMargins takes pixels, so the 10-pixel gap from the avatar does not scale
					// with screen density.
					receiveContainerLp.setMargins(10, 0, 0, 0); // 头像旁边的间距
				    receiveContainerLp.addRule(RelativeLayout.RIGHT_OF, R.id.talk_box_avatar_img);
				    receiveContainerLp.addRule(RelativeLayout.BELOW, R.id.talk_box_name_tv);
				    receiveContainerLp.addRule(RelativeLayout.CENTER_VERTICAL);
					holder.container.setLayoutParams(receiveContainerLp);
					holder.container.requestLayout();
					// 获取资源后赋值
					holder.container.setMinimumHeight(mChatAct.getResources().getDimensionPixelSize(
							R.dimen.avatar_size));
					holder.container.setBackgroundDrawable(mChatAct.getResources().getDrawable(R.drawable.chatfrom_bg)); // 对方消息气泡的样式
				}
				
				// A square avatar sized from the avatar_size dimension is pinned to the left edge.
				// The bubble's RIGHT_OF rule above is anchored to this view.
				RelativeLayout.LayoutParams avatarLp = new RelativeLayout.LayoutParams(
						mChatAct.getResources().getDimensionPixelSize(R.dimen.avatar_size),
						mChatAct.getResources().getDimensionPixelSize(R.dimen.avatar_size));
				avatarLp.setMargins(10, 0, 0, 0);
				avatarLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				
				holder.avatarView.setLayoutParams(avatarLp);
				holder.avatarView.requestLayout();
				// The avatar URL is built from the sender's uid, with noavatar shown until the
				// image loads or if it fails.
				holder.avatarView.setImageUrl("http://im-server.example/user/avatar/" + message.getFromUid() + "/smallx", R.drawable.noavatar);
				
				// The status area sits to the right of the bubble, bottom-aligned with it, so the
				// time and read state line up with the bubble's last line.
				RelativeLayout.LayoutParams statusLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,  
						ViewGroup.LayoutParams.WRAP_CONTENT);
			    statusLp.addRule(RelativeLayout.RIGHT_OF, R.id.talk_box_content);
			    statusLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.talk_box_content);
		    	holder.statusArea.setLayoutParams(statusLp);
		    	holder.statusArea.requestLayout();
		    	holder.readStatusTv.setVisibility(View.INVISIBLE);
			}
			else { // 发送的消息
				holder.avatarView.setVisibility(View.VISIBLE);
				holder.nameTv.setVisibility(View.GONE);
				// send
				RelativeLayout.LayoutParams sendContainerLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,  
						ViewGroup.LayoutParams.WRAP_CONTENT);
				//加入上下左右关系	
				if(sendContainerLp != null){
					// Mirror of the inbound layout: a 10-pixel right margin, and the bubble sits
					// to the left of the avatar.
					sendContainerLp.setMargins(0, 0, 10, 0);
				    sendContainerLp.addRule(RelativeLayout.LEFT_OF, R.id.talk_box_avatar_img);
					holder.container.setLayoutParams(sendContainerLp);
					holder.container.requestLayout();
					// 获取资源后赋值
					holder.container.setBackgroundDrawable(mChatAct.getResources().getDrawable(R.drawable.chatto_bg));
					holder.container.setMinimumHeight(mChatAct.getResources().getDimensionPixelSize(
							R.dimen.avatar_size));
				}
				
				RelativeLayout.LayoutParams avatarLp = new RelativeLayout.LayoutParams(
						mChatAct.getResources().getDimensionPixelSize(R.dimen.avatar_size),
						mChatAct.getResources().getDimensionPixelSize(R.dimen.avatar_size));
				// The outbound avatar is pinned to the right edge, which the bubble's LEFT_OF rule
				// depends on.
				avatarLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				avatarLp.setMargins(0, 0, 10, 0);
				
				holder.avatarView.setLayoutParams(avatarLp);
				holder.avatarView.requestLayout();
				holder.avatarView.setImageUrl("http://im-server.example/user/avatar/" + message.getFromUid() + "/smallx", R.drawable.noavatar);
					
				RelativeLayout.LayoutParams statusLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,  
						ViewGroup.LayoutParams.WRAP_CONTENT);
			    // The status area sits to the left of an outbound bubble, bottom-aligned with it.
			    statusLp.addRule(RelativeLayout.LEFT_OF, R.id.talk_box_content);
			    statusLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.talk_box_content);
		    	holder.statusArea.setLayoutParams(statusLp);
		    	holder.statusArea.requestLayout();
		    	holder.readStatusTv.setVisibility(View.INVISIBLE);
			}
		}
		
		
		Log.i("dddd", message.getFromUid());
		// When the next message has draw flag 1, this row's status area is hidden. For example, if
		// the message at position 5 has getDraw() == 1, row 4 loses its status area. The size
		// check keeps the last row out of this rule.
		if(position + 1 < mMsgList.size() && mMsgList.get(position + 1)
				.getDraw() == 1){
			holder.statusArea.setVisibility(View.GONE);
		}
		holder.dateTv.setVisibility(View.GONE);
		// Days are compared by year, month and day-of-month in the device's default time zone. A
		// message at 00:10 after one at 23:50 the day before counts as a new day and gets a
		// header. Position 0 always gets one.
		Date date = new Date(message.getTime());
		boolean showDateTv = false;
		if (0 == position){
			showDateTv = true;
		}else {
			ChatMessage preMsg = mMsgList.get(position-1);
			Date preDate = new Date(preMsg.getTime());
			if(date.getYear() == preDate.getYear() && date.getMonth() == preDate.getMonth() 
					&& date.getDate() == preDate.getDate()){
				holder.dateTv.setVisibility(View.GONE);
			}else{
				showDateTv = true;
			}
		}
		if(showDateTv){ // 显示时间
			holder.dateTv.setVisibility(View.VISIBLE);
			// The header shows the full date and time, while the per-message time below shows only
			// hours and minutes.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH：mm");
			holder.dateTv.setText(df.format(date)); // 格式化时间
		}
		
		// The time text is filled on every bind even though the view was hidden earlier in this
		// method.
		DateFormat df = new SimpleDateFormat("HH:mm");
		holder.timeTv.setText(df.format(date)); // 格式化时间
		
	
		// A recycled row still holds the previous message's content view, so it must be cleared
		// before adding new content, or the old and new would stack.
		holder.container.removeAllViews();
		// Only outbound bubbles get a resend long-press. Inbound rows set null to clear a listener
		// left over from a recycled outbound row.
		holder.container.setOnLongClickListener(message.isInBound() ? null : new ChatRowLongClickListener(message));
		String body = message.getBody();
		// 根据不同的类型绘制不同的ContentView
		switch(message.getMessageType()){
			case text:
				// 文字和emoji
				final TextView tv = (TextView) mFlater.inflate(R.layout.talk_box_tv, null);
				// Text bubbles are capped at 80% of the stored screen width so long messages wrap
				// instead of running under the avatar.
				tv.setMaxWidth((int) (GlobalData.SCREEN_WIDTH * 0.8));
				tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				tv.setTextSize(16.f);
				tv.setTextAppearance(mChatAct, R.style.chat_content_date_style);
				RelativeLayout.LayoutParams reLayoutParams = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.WRAP_CONTENT,  
	            ViewGroup.LayoutParams.WRAP_CONTENT);  
				reLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL); 
				tv.setLayoutParams(reLayoutParams);
				
				holder.container.addView(tv);
				// Escaping first makes user-typed markup such as "<b>" show as literal text. Only
				// then are bracketed emoticon codes turned into HTML, whose images mImageGetter
				// resolves. Text without both "[" and "]" skips that conversion.
				body = TextUtils.htmlEncode(body);
				if(body.contains("[") && body.contains("]")){ // 解析表情
					body = UtilFuncs.convertToHtml(body);
				}
				tv.setText(Html.fromHtml(body, mImageGetter, null));
				// Inbound text offers copy only; outbound text offers copy and resend. The
				// listener captures the already-rendered text, emoticons included.
				tv.setOnLongClickListener(message.isInBound() ? new ChatRowLongClickListener(tv.getText())
						: new ChatRowLongClickListener(tv.getText(), message));
				break;
			case image:
				bindImageView(message, holder);
				// Images with draw flag 1 drop the bubble background, so the picture shows without
				// a speech-bubble frame.
				if(message.getDraw() == 1){
					holder.container.setBackgroundDrawable(null);
					holder.avatarView.setVisibility(View.VISIBLE); 
					holder.nameTv.setVisibility(View.GONE);
				}
				break;
			case sound: // 语音文件显示
				bindSoundMsgView(message,holder);
				break;
			default:
				break;
		}
		
		// Sender "1" rows always show the date header, overriding the same-day rule above.
		if("1".equals(message.getFromUid())){
			holder.dateTv.setVisibility(View.VISIBLE);
		}
		
		
		
		// 入站消息显示后发送已读回执
		if(message.isInBound() && message.getMsgStatus() != ChatMessage.MSG_STATUS_READ && mChatAct.isInFront()){
			ChatActivity.sendReadMsg(message);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}
	
	/**
	 * Resolves emoticon image sources from assets. A missing asset returns null. Found drawables
	 * are forced to 35×35 pixels whatever their intrinsic size.
	 */
	private Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = mResManager.getDrawableFromAssets(source);
			if(d == null){
				return null;
			}
			d.setBounds(0, 0, 35, 35);
			return d;
		}
	};
	
	/**
	 * 绘制图像消息的布局
	 */
	private void bindImageView(final ChatMessage message, Holder holder){
		// If the message has no attachment, nothing is added and the image row is left with an
		// empty container.
		View talk_box_view = LayoutInflater.from(mChatAct.getApplicationContext()).inflate(R.layout.talk_box_image_item, null);
		SmartImageView siv = (SmartImageView)talk_box_view.findViewById(R.id.chat_img);
		final Attachment att = message.getAttachment();
		if(null != att){
			String filePath = att.getLocalFilePath();
			File file = new File(filePath);
			// The local file is used only if it exists and is over 100 bytes. A missing or 0-byte
			// file falls back to the server thumbnail for the attachment key, with a placeholder
			// shown until it arrives.
			int size = 100;
			if(file.exists() && file.length() > size){
				Bitmap bm = FLFile.getBitmapDisposedRGB_565(filePath, true);
				siv.setImageBitmap(bm);
			}else{
				String url = String.format("http://im-server.example/message_image/view/%s/small", att.getAttKey());
				siv.isThumb = true;
				siv.setImageResource(R.drawable.place);
				siv.setImageUrl(url, null, null, mIsFling? mBinder: null);
			}
			
			// The path is read at click time. An empty local path opens the large server image by
			// attachment key; any other path is passed to the browser as is.
			siv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String path = att.getLocalFilePath();
						if("".equals(path)){
							showLargePic(String.format("http://im-server.example/message_image/view/%s/large", att.getAttKey()));
						}
						else 
							showLargePic(path);
					}
				});
			holder.container.addView(talk_box_view);
		}
	}
	
	/**
	 * Reads mChatAct.mChatToUser for the uid and account, so it expects the chat partner to be set
	 * when an image is tapped.
	 */
	private void showLargePic(String filePath){
		// 大图预览
		Intent intent = new Intent();
		intent.setClass(mChatAct.getApplicationContext(), ChatAlbumBrowseActivity.class);
		intent.putExtra("toUid", mChatAct.mChatToUser.getUuid());
		intent.putExtra("filePath", filePath);
		intent.putExtra("account", mChatAct.mChatToUser.getAccount());
		mChatAct.startActivity(intent);
		mChatAct.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left); 
	}
	
	/**
	 * Does nothing if the local file is missing. Each playback event sets the attachment's playing
	 * flag, swaps the icon through soundIv.post so the change runs on the view's UI thread, and
	 * asks the activity to refresh the list.
	 */
	private void playAudio(final ChatMessage message, final ImageView soundIv){
		final Attachment att = message.getAttachment();
		final String audioFilePath = att.getLocalFilePath();
		File file = new File(audioFilePath);
		if(file.exists()){
			IEvent startEvent = new IEvent() {
				
				@Override
				public void run() {
					att.setIsPlaying(1);
					soundIv.post(new Runnable() {
						
						@Override
						public void run() {
							soundIv.setImageDrawable(mChatAct.getResources()
									.getDrawable(R.drawable.chat_sound_player_stop));
						}
					});
					// Refreshing rebinds rows, and bindSoundMsgView reads the flag set just above,
					// so any row showing this attachment picks up the new icon.
					mChatAct.notifyListView();
				}
			};
			IEvent stopEvent = new IEvent() {
				
				@Override
				public void run() {
					att.setIsPlaying(0);
					soundIv.post(new Runnable() {
						
						@Override
						public void run() {
							soundIv.setImageDrawable(mChatAct.getResources()
									.getDrawable(R.drawable.chat_sound_player_btn_play));
						}
					});
					mChatAct.notifyListView();
				}
			};
			VoicePlayCallBack callBack = new VoicePlayCallBack(audioFilePath, startEvent, stopEvent);
			mChatAct.playAudio(message, callBack);
		}
	}
	/**
	 * 绘制语音消息布局
	 */
	private void bindSoundMsgView(final ChatMessage message, Holder holder){
		// The icon is chosen from the attachment's playing flag, so a row rebound during playback
		// still shows the stop icon. Duration is shown as whole seconds text, e.g. "12 s".
		View container = mFlater.inflate(R.layout.talk_box_sound_item, null);
		final Attachment att = message.getAttachment();
		if(null != att){
			final ImageView soundIv = (ImageView) container.findViewById(R.id.talk_box_sound_iv); 
			TextView timeTv = (TextView) container.findViewById(R.id.talk_box_sound_tv);
			if(att.getIsPlaying() != 0){
				soundIv.setImageDrawable(mChatAct.getResources()
						.getDrawable(R.drawable.chat_sound_player_stop));
			}else{
				soundIv.setImageDrawable(mChatAct.getResources()
						.getDrawable(R.drawable.chat_sound_player_btn_play));
			}
			timeTv.setText(att.getDuration() + " s");
			soundIv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickPlayAudio(message, att, soundIv);
					}
				});
		}
		holder.container.addView(container);
	}
	
	/**
	 * A tap while playing stops playback. Otherwise a local file plays at once. A missing file is
	 * downloaded on a background task if the attachment key is non-empty; an empty key makes the
	 * tap do nothing.
	 */
	private void onClickPlayAudio(final ChatMessage message, final Attachment att, final ImageView soundIv){
		if(att.getIsPlaying() != 0){
			mChatAct.stopAudio(message);
		}else{
			final String audioFilePath = att.getLocalFilePath();
			File file = new File(audioFilePath);
			if(file.exists()){
				//如果存在直接播放
				playAudio(message, soundIv); 
			}else{
				//如果不存在， 先下载
				final String key = att.getAttKey();
				if(!TextUtils.isEmpty(key)){
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							String url = String.format("http://im-server.example/message_sound/view/%s", key); // 下载音频的服务器的地址
							// Each download gets a fresh random .amr name under the audio root, so
							// repeated downloads do not overwrite each other.
							String filePath = Utils.getUniqueFileName(Utils.getAudioRoot(), 
									UUID.randomUUID().toString()+".amr");
							File file = new File(filePath);
							HttpUtils.downloadFile(url, file);
							// The new path must be stored before playAudio, because playAudio
							// reads the path from the attachment and checks that the file exists.
							att.setLocalFilePath(filePath);
							playAudio(message, soundIv); // 播放
							message.setMsgStatus(ChatMessage.MSG_STATUS_READ);
						}
					};
					ChatApplication.execute(r);
				}
			}
			
		}
	}
	
	/**
	 * The item order in tips matters, because LongClickDialogListener maps the clicked index to an
	 * action by mode. Exceptions while building or showing the dialog are caught, and the dialog
	 * just does not appear.
	 */
	private void showLongClickDialog(CharSequence text){
		try{
			String[] tips = {"复制"};
			AlertDialog dialog = new AlertDialog.Builder(mChatAct)
			.setItems(tips, new LongClickDialogListener(text))
			.create();
			dialog.show();
		}catch (Exception e) {
		}
	}
	
	/**
	 * A single "resend" item; index 0 means resend in ONLY_RESEND mode.
	 */
	private void showLongClickDialog(ChatMessage chatMsg){
		try{
			String[] tips = {"重新发送"};
			AlertDialog dialog = new AlertDialog.Builder(mChatAct)
			.setItems(tips, new LongClickDialogListener(chatMsg))
			.create();
			dialog.show();
		}catch (Exception e) {
		}
	}
	
	/**
	 * Index 0 is copy and index 1 is resend, matching the BOTH_PASTE_AND_RESEND branch of the
	 * dialog listener.
	 */
	private void showLongClickDialog(CharSequence text, ChatMessage chatMsg){
		try{
			String[] tips = {"复制", "重新发送"};
			AlertDialog dialog = new AlertDialog.Builder(mChatAct)
			.setItems(tips, new LongClickDialogListener(text, chatMsg))
			.create();
			dialog.show();
		}catch (Exception e) {
		}
	}
	
	/**
	 * Stored as the row's tag, so a recycled row reuses these views instead of looking them up
	 * again.
	 */
	public class Holder{
		NetImageView avatarView;
		TextView nameTv;
		TextView readStatusTv;
		TextView timeTv;
		TextView dateTv;
		RelativeLayout container;
		ViewGroup statusArea;
	}
	
	/**
	 * The constructor chosen sets the mode, which picks the dialog overload. Returning true
	 * consumes the long-press, so no click follows.
	 */
	class ChatRowLongClickListener implements View.OnLongClickListener{ // 消息的监听
		private CharSequence mText = "";
		private ChatMessage mChatMsg = null;
		private int mMode = -1;
		ChatRowLongClickListener(CharSequence text){
			mText = text;
			mMode = ONLY_PASTE;
		}
		
		ChatRowLongClickListener(ChatMessage chatMsg){
			mChatMsg = chatMsg;
			mMode = ONLY_RESEND;
		}
		
		ChatRowLongClickListener(CharSequence text, ChatMessage chatMsg){
			mText = text;
			mChatMsg = chatMsg;
			mMode = BOTH_PASTE_AND_RESEND;
		}
		
		@Override
		public boolean onLongClick(View v) {
			switch(mMode){
			case ONLY_PASTE:
				showLongClickDialog(mText);
				break;
			case ONLY_RESEND:
				showLongClickDialog(mChatMsg);
				break;
			case BOTH_PASTE_AND_RESEND:
				showLongClickDialog(mText, mChatMsg);
				break;
			default:
				break;
			}
			return true;
		}
	}
	
	
	/**
	 * The same item index means different actions by mode. Index 0 copies in ONLY_PASTE and
	 * BOTH_PASTE_AND_RESEND but resends in ONLY_RESEND; index 1 resends only in
	 * BOTH_PASTE_AND_RESEND.
	 */
	class LongClickDialogListener implements DialogInterface.OnClickListener{
		private CharSequence mText = "";
		private ChatMessage mChatMsg = null;
		private int mMode = -1;
		LongClickDialogListener(CharSequence text){
			mText = text;
			mMode = ONLY_PASTE;
		}
		
		LongClickDialogListener(ChatMessage chatMsg){
			mChatMsg = chatMsg;
			mMode = ONLY_RESEND;
		}
		
		LongClickDialogListener(CharSequence text, ChatMessage chatMsg){
			mText = text;
			mChatMsg = chatMsg;
			mMode = BOTH_PASTE_AND_RESEND;
		}
		
		
		/**
		 * Passes the same message object to the send processor singleton again; a null message is
		 * ignored.
		 */
		private void reSend(ChatMessage chatMsg){
			if(null != chatMsg){
				SendMessageProcessor spm = SendMessageProcessor.getInstance();
				spm.sendMessage(chatMsg);
			}
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case 0:
				switch(mMode){
				case ONLY_PASTE:
				case BOTH_PASTE_AND_RESEND:
					// 复制
					ClipboardManager cm = (ClipboardManager)mChatAct
							.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(mText);
					break;
				case ONLY_RESEND:
					if(null != mChatMsg){
						reSend(mChatMsg);
					}
					break;
				default:
					break;
				}
				
				break;
			case 1:
				switch(mMode){
				case BOTH_PASTE_AND_RESEND:
					if(null != mChatMsg){
						reSend(mChatMsg);
					}
					break;
				case ONLY_PASTE:
				case ONLY_RESEND:
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}
}
