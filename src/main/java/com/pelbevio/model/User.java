/*
 * Holds one user's profile: an int id, name, profile and avatar strings, contact and personal
 * details, VIP state, and a list of MessageInfo. VIP state is kept twice, as the string isVip and
 * the boolean isVipUser, and setting one leaves the other unchanged. VipUserGridAdapter reads only
 * the boolean. messageInfos starts as an empty ArrayList, so it reads as null only if
 * setMessageInfos is given null.
 */
package com.pelbevio.model;

import java.util.ArrayList;
import java.util.List;

public class User {
	/**
	 * Primitive, so it reads 0 when unset. VipUserGridAdapter uses it both in the avatar address
	 * and as the ID text shown.
	 */
	private int userID;
	private String userName;
	private String profileUrl;
	private String lastOnline;
	private String userTalk;
	private String avatarPath;
	private String signature;
	/**
	 * Stored and returned exactly as given. Its accessors are spelled getMPwd and setMPwd.
	 */
	private String mPwd;
	private String isVip;
	private boolean isVipUser;
	/**
	 * Its accessors are getu_mobile and setu_mobile, with a lowercase u.
	 */
	private String u_mobile;
	private String sex;
	private String age;
	private String job;
	private String company;
	private String hobby;
	private String address;
	private String des;
	private String introduction;
	/**
	 * Handed out and replaced by reference, so adding to the list returned by getMessageInfos
	 * changes this user's messages.
	 */
	private List<MessageInfo> messageInfos = new ArrayList<MessageInfo>();

	public User() {
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	public String getLastOnline() {
		return lastOnline;
	}

	public String getUserTalk() {
		return userTalk;
	}

	public void setUserTalk(String userTalk) {
		this.userTalk = userTalk;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getMPwd() {
		return mPwd;
	}

	public void setMPwd(String mPwd) {
		this.mPwd = mPwd;
	}

	public String getIsVip() {
		return isVip;
	}

	public void setIsVip(String isVip) {
		this.isVip = isVip;
	}

	public boolean getIsVipUser() {
		return isVipUser;
	}

	public void setIsVipUser(boolean isVipUser) {
		this.isVipUser = isVipUser;
	}

	public String getu_mobile() {
		return u_mobile;
	}

	public void setu_mobile(String u_mobile) {
		this.u_mobile = u_mobile;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getHobby() {
		return hobby;
	}

	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public List<MessageInfo> getMessageInfos() {
		return messageInfos;
	}

	public void setMessageInfos(List<MessageInfo> messageInfos) {
		this.messageInfos = messageInfos;
	}
}
