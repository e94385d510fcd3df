package com.dorroro.baby.model;

import java.io.Serializable;

/**
 * One feedback message: flag 0 is the user's, anything else the service's answer. Serializable
 * because the list travels as an intent extra.
 */
public class ReplyFeedbackDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private String time;
	private int flag;
	private String content;

	public String getTime() {
		return time;
	}

	public int getFlag() {
		return flag;
	}

	public String getContent() {
		return content;
	}
}
