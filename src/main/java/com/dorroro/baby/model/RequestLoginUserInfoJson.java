package com.dorroro.baby.model;

/**
 * An entry of the login reply's masters or terminals. description is "master" or "terminal";
 * picture is an index into the built-in avatar array, as text.
 */
public class RequestLoginUserInfoJson {
	private String phonenum;
	private String description;
	private String nickName;
	private String picture;

	public String getPhonenum() {
		return phonenum;
	}

	public String getDescription() {
		return description;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}
}
