package com.dorroro.baby.model;

/**
 * The watch's software edition, model type and push switch (0 = SMS delivery on).
 */
public class LoginTerminalInfoJson {
	private String softedition;
	private String type;
	private int push;

	public String getSoftedition() {
		return softedition;
	}

	public void setSoftedition(String softedition) {
		this.softedition = softedition;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPush() {
		return push;
	}

	public void setPush(int push) {
		this.push = push;
	}
}
