/*
 * Holds one chat message and converts it between an Android Parcel, an outgoing Smack XMPP
 * Message, and an incoming Message read back into fields. toMessage writes either a receipt
 * element or a header element with per-type children plus a receipt request, and parseFromMessage
 * reads those same element names back. The Parcel constructor and writeToParcel must handle fields
 * in the same order. generateAttachment builds an Attachment from the body and media fields once
 * the message type is known.
 */
package com.privarel.chatapp.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelbevio.chat.Attachment;
import com.pelbevio.chat.CommonPacketExtension;
import com.pelbevio.chat.JIDUtils;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.common.FLHttpRequest;

import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 消息实体
 */

public class ChatMessage implements Parcelable {
	public static final int MSG_STATUS_READ = 100;
	public static final String XMLNS = "pengyou";
	/**
	 * These element names are written by toMessage and matched exactly by parseFromMessage, so
	 * changing one breaks exchange with peers that still use the old name.
	 */
	public static final String EXT_TYPE = "type";
	public static final String EXT_WIDTH = "width";
	public static final String EXT_HEIGHT = "height";
	public static final String EXT_DRAW = "draw";
	public static final String EXT_DURATION = "duration";
	public static final String EXT_RECEIVED = "received";
	public static final String EXT_HEADER = "header";
	public static final String EXT_REQUEST = "request";
	public static final String EXT_FROM_UID = "from_uid";
	public static final String EXT_FROM_USERNAME = "from_username";

	/**
	 * Namespace of both the receipt element and the receipt request; parseFromMessage compares it
	 * ignoring case.
	 */
	public static final String RECEIVED_XMLNS = "urn:xmpp:receipts";
	// message id
	private String id = FLHttpRequest.md5(UUID.randomUUID().toString());
	// message id
	private String msgId = id;
	// 发送者
	private String from = "";
	// 接收者
	private String to = "";
	// 接收服务器名存放消息
	private String resource = "";
	// send message body
	private String body = "";
	// time beat
	private long time = System.currentTimeMillis() ;
	// message type
	private MESSAGE_TYPE messageType = MESSAGE_TYPE.unknown;
	private String fromUserName = "";
	private String fromUid = "";
	private String toUserName = "";
	/**
	 * Meaningful only for sound messages; toMessage sends it and parseFromMessage reads it only
	 * when the type is sound.
	 */
	private float duration = 0f;
	/**
	 * width, height and draw are sent and parsed only for image messages.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Sent only when it equals 1, so a receiver keeps its default of 0 otherwise.
	 */
	private int draw = 0;
	private String extension = "";
	// 1 when the message was addressed to the current user
	private int isInBound = 0;
	/**
	 * Only stored, parcelled and printed here.
	 */
	private int msgStatus = 0;
	private Attachment attachment = null;
	/**
	 * Starts at 1, so parseFromMessage can raise it but never lowers it.
	 */
	private int needSendRead = 1;

	public ChatMessage() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, including toUserName before
	 * fromUid. messageType is restored by enum name, so a name the running enum lacks throws
	 * IllegalArgumentException.
	 */
	public ChatMessage(Parcel in){
		id = in.readString();
		msgId = in.readString();
		from = in.readString();
		to = in.readString();
		resource = in.readString();
		body = in.readString();
		time = in.readLong();
		messageType = MESSAGE_TYPE.valueOf(in.readString());
		fromUserName = in.readString();
		toUserName = in.readString();
		fromUid = in.readString();
		duration = in.readFloat();
		width = in.readInt();
		height = in.readInt();
		draw = in.readInt();
		extension = in.readString();
		isInBound = in.readInt();
		msgStatus = in.readInt();
		needSendRead = in.readInt();
		attachment = in.readParcelable(Attachment.class.getClassLoader());

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(msgId);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(resource);
		dest.writeString(body);
		dest.writeLong(time);
		dest.writeString(messageType.toString());
		dest.writeString(fromUserName);
		dest.writeString(toUserName);
		dest.writeString(fromUid);
		dest.writeFloat(duration);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(draw);
		dest.writeString(extension);
		dest.writeInt(isInBound);
		dest.writeInt(msgStatus);
		dest.writeInt(needSendRead);
		// always written (null included) so the reader stays in step
		dest.writeParcelable(attachment, 0);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msg_id) {
		this.msgId = msg_id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	/**
	 * Derived from the to JID on each call rather than stored.
	 */
	public String getToUid(){
		return JIDUtils.getUid(to);
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public MESSAGE_TYPE getMessageType() {
		return messageType;
	}

	public void setMessageType(MESSAGE_TYPE messageType) {
		this.messageType = messageType;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String from_user_name) {
		this.fromUserName = from_user_name;
	}

	public String getToUserName() {
		return toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	public String getFromUid() {
		return fromUid;
	}

	public void setFromUid(String fromUid) {
		this.fromUid = fromUid;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDraw() {
		return draw;
	}

	public void setDraw(int draw) {
		this.draw = draw;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public int getIsInBound() {
		return isInBound;
	}

	/**
	 * True only for exactly 1; any other stored value counts as outbound.
	 */
	public boolean isInBound() {
		return (isInBound == 1);
	}

	public void setInBound(int isInBound) {
		this.isInBound = isInBound;
	}

	public int getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(int msgStatus) {
		this.msgStatus = msgStatus;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	/**
	 * Kept as an int so it can be written to the Parcel with writeInt.
	 */
	public void setNeedSendRead(boolean needSend) {
		this.needSendRead = needSend ? 1 : 0;
	}

	public boolean isNeedSend() {
		return needSendRead == 1;
	}

	/**
	 * The packet ID comes from id, not msgId. A received message gets only the receipt element
	 * carrying msgId. An unknown message gets no extensions at all. Every other type gets a header
	 * element plus a receipt request.
	 */
	public Message toMessage(){
		Message msg = new Message();
		msg.setFrom(from);
		msg.setTo(to);
		msg.setType(Message.Type.chat);
		msg.setBody(body);
		msg.setPacketID(id);
		if (messageType == MESSAGE_TYPE.received){
			// msgId goes both into this element's constructor and into the text of an id child
			// element.
			CommonPacketExtension reciveExt = new CommonPacketExtension(EXT_RECEIVED, RECEIVED_XMLNS, "id", msgId);
			CommonPacketExtension idExt = new CommonPacketExtension("id", "", "", "");
			idExt.setText(msgId);
			reciveExt.appendChild(idExt);
			msg.addExtension(reciveExt);
		}else if (messageType != MESSAGE_TYPE.unknown) {
			CommonPacketExtension container = new CommonPacketExtension(EXT_HEADER, "", "", "");

			// Empty sender fields are left out; the receiver fills fromUid from the sender JID
			// first anyway.
			if (!TextUtils.isEmpty(fromUserName)) {
				CommonPacketExtension fromName = new CommonPacketExtension(EXT_FROM_USERNAME, "", "", "");
				fromName.setText(fromUserName);
				container.appendChild(fromName);
			}
			if (!TextUtils.isEmpty(fromUid)) {
				CommonPacketExtension uidExt = new CommonPacketExtension(EXT_FROM_UID, "", "", "");
				uidExt.setText(fromUid);
				container.appendChild(uidExt);
			}
			// The type is sent as the enum constant name, which parseFromMessage feeds to valueOf,
			// so names must match exactly.
			CommonPacketExtension typeExt = new CommonPacketExtension(EXT_TYPE, "", "", "");
			typeExt.setText(messageType.toString());
			container.appendChild(typeExt);


			switch (messageType) {
				case image:
					CommonPacketExtension widthExt = new CommonPacketExtension(EXT_WIDTH, "", "", "");
					widthExt.setText(String.valueOf(width));
					container.appendChild(widthExt);

					CommonPacketExtension heightExt = new CommonPacketExtension(EXT_HEIGHT, "", "", "");
					heightExt.setText(String.valueOf(height));
					container.appendChild(heightExt);

					if (draw == 1) {
						CommonPacketExtension drawExt = new CommonPacketExtension(EXT_DRAW, "", "", "");
						drawExt.setText(String.valueOf(draw));
						container.appendChild(drawExt);
					}
					break;
				case sound:
					CommonPacketExtension durationExt = new CommonPacketExtension(EXT_DURATION, "", "", "");
					// String.valueOf of a float, for example 3.5f gives "3.5", which the receiver
					// reads back with Float.valueOf.
					durationExt.setText(String.valueOf(duration));
					container.appendChild(durationExt);
					break;
				default:
					break;

			}

			// Asks the peer for a receipt; on the receiving side parseFromMessage turns it into
			// needSendRead.
			DefaultPacketExtension requestExt = new DefaultPacketExtension(EXT_REQUEST, RECEIVED_XMLNS);
			msg.addExtension(container);
			msg.addExtension(requestExt);
		}

		return msg;
	}

	/**
	 * A null message leaves every field unchanged. from and to are reduced to account names and
	 * fromUid comes from the sender. isInBound is set to 1 when the recipient uid matches the
	 * current user's uuid ignoring case, and is never reset here. Extensions are then applied in
	 * packet order, so a later element can overwrite the type set by an earlier one.
	 */
	public void parseFromMessage(Message msg) {
		if (msg != null ) {
			from = JIDUtils.getAccountName(msg.getFrom());
			fromUid = JIDUtils.getUid(from);

			to = JIDUtils.getAccountName(msg.getTo());
			body = msg.getBody();
			msgId = msg.getPacketID();
			if (JIDUtils.getUid(to).equalsIgnoreCase(MyUserInfo.getInstance().getUuid())){
				isInBound = 1;
			}

			List<PacketExtension> extList = (List<PacketExtension>) msg.getExtensions();

			if (extList != null && extList.size() > 0) {
				for (PacketExtension ext : extList) {
					if (ext.getElementName().equals(EXT_HEADER)) {
						DefaultPacketExtension headerExt = (DefaultPacketExtension) ext;
						fromUserName = headerExt.getValue(EXT_FROM_USERNAME);
						// The uid taken from the sender JID wins; the header value is used only
						// when the JID yields an empty uid.
						if (TextUtils.isEmpty(fromUid)) {
							fromUid = headerExt.getValue(EXT_FROM_UID);
						}
						try {
							messageType = MESSAGE_TYPE.valueOf(headerExt.getValue(EXT_TYPE));
						} catch (RuntimeException e) { // a missing type, or one this version does not know
							messageType = MESSAGE_TYPE.unknown;
						}

						switch (messageType) {
							case image:
								String widthV = headerExt.getValue(EXT_WIDTH);
								if (!TextUtils.isEmpty(widthV)) {
									// Parsed as a double and rounded, so "120.6" becomes 121; text
									// that is not a number throws NumberFormatException to the
									// caller.
									width = (int) Math.round(Double.valueOf(widthV));
								}

								String heightV = headerExt.getValue(EXT_HEIGHT);
								if (!TextUtils.isEmpty(heightV)) {
									height = (int) Math.round(Double.valueOf(heightV));
								}

								String drawV = headerExt.getValue(EXT_DRAW);
								if (!TextUtils.isEmpty(drawV)) {
									// Must be a plain integer string; "1.0" would throw
									// NumberFormatException.
									draw = Integer.valueOf(drawV);
								}
								break;
							case sound:
								String durationV = headerExt.getValue(EXT_DURATION);
								if (!TextUtils.isEmpty(durationV)) {
									duration = Float.valueOf(durationV);
								}
								break;
							default:
								break;
						}
					} else if (ext.getElementName().equals(EXT_RECEIVED)) {
						DefaultPacketExtension defaultExt = (DefaultPacketExtension) ext;
						if (defaultExt != null) {
							String id = defaultExt.getValue("id");
							String xmlns = defaultExt.getNamespace();
							// Only a receipt in the expected namespace counts. It replaces msgId,
							// which came from the packet ID, with the id being acknowledged.
							if (RECEIVED_XMLNS.equalsIgnoreCase(xmlns)) {
								messageType = MESSAGE_TYPE.received;
								msgId = id;
							}
						}
					} else if (ext.getElementName().equals(EXT_REQUEST)) {
						DefaultPacketExtension defaultExt = (DefaultPacketExtension) ext;
						if (defaultExt != null) {
							String xmlns = defaultExt.getNamespace();
							if (RECEIVED_XMLNS.equalsIgnoreCase(xmlns)) {
								// Has effect only when needSendRead was set to false earlier,
								// since it starts at 1.
								setNeedSendRead(true);
							}
						}

					}
				}
			}
		}
	}


	@Override
	public int describeContents() {
		return 0;
	}

	public String getThread() {
		// Gives the other party's uid: the sender for inbound messages, the recipient for outbound
		// ones.
		return isInBound() ? fromUid : getToUid();
	}

	public String getMsgKey(){
		// For example msgId "abc" and fromUid "42" give "abc_42".
		return msgId + "_" + fromUid;
	}

	@Override
	public String toString() {
		// Leaves out toUserName, needSendRead and attachment.
		return "ChatMessage [id=" + id + ", msgId=" + msgId + ", from="
				+ from + ", to=" + to + ", resource=" + resource + ", body="
				+ body + ", time=" + time + ", messageType=" + messageType
				+ ", fromUserName=" + fromUserName + ", fromUid=" + fromUid
				+ ", duration=" + duration + ", width=" + width + ", height="
				+ height + ", draw=" + draw + ", extension=" + extension
				+ ", isInBound=" + isInBound + ", msgStatus=" + msgStatus + "]";
	}

	/**
	 * Required by Parcelable to rebuild instances through the Parcel constructor.
	 */
	public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
		public ChatMessage createFromParcel(Parcel in) {
			return new ChatMessage(in);
		}

		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
	};

	/**
	 * Does nothing if an attachment already exists or the type is neither image nor sound. The
	 * body is used as the attachment key, and the current media fields are copied once, so call it
	 * after parsing or setting them. Later field changes are not reflected.
	 */
	public void generateAttachment() {
		if (attachment == null && ((messageType == MESSAGE_TYPE.image || messageType == MESSAGE_TYPE.sound))) {
			attachment = new Attachment();
			attachment.setAttKey(body);
			attachment.setMsgId(msgId);
			attachment.setAttType(messageType);
			attachment.setWidth(width);
			attachment.setHeight(height);
			attachment.setDraw(draw);
			attachment.setDuration(duration);
		}
	}

	/**
	 * Constant names travel as text both on the wire and in parcels, so renaming one breaks
	 * reading older data.
	 */
	public enum MESSAGE_TYPE {
		unknown, text, image, sound, received, notice;
	}
}
