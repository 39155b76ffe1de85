/*
 * Pairs another user's id and name with a relation role, which is Stranger until set.
 */
package com.pelbevio.model;

public class OtherUsersModel {
	public enum UserRole {
		Stranger(0), Friend(1), BlackList(2), Friend_BlackList(3);

		private final int value;

		UserRole(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Maps a stored int back to its role by scanning values(). Any number outside 0 to 3 falls
		 * back to Stranger, so 7 reads as Stranger rather than failing. This overloads the
		 * generated valueOf(String) and does not replace it.
		 */
		public static UserRole valueOf(int value) {
			for (UserRole role : values()) {
				if (role.value == value) {
					return role;
				}
			}
			return Stranger;
		}
	}

	private String uId;
	private String uName;
	private UserRole userRole = UserRole.Stranger;

	public OtherUsersModel() {
	}

	public String getuId() {
		return uId;
	}

	public void setuId(String uId) {
		this.uId = uId;
	}

	public String getuName() {
		return uName;
	}

	public void setuName(String uName) {
		this.uName = uName;
	}

	public UserRole getUserRole() {
		return userRole;
	}

	public void setUserRole(UserRole userRole) {
		this.userRole = userRole;
	}
}
