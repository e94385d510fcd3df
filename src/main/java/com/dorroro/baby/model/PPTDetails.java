package com.dorroro.baby.model;

/**
 * One voice message of the GetPPTLists reply. type is "app" (sent by a parent) or "baby" (by the
 * watch); msglen is in seconds; readflag 0 is unread. url and bPlaying are set locally.
 */
public class PPTDetails {
	private String filename;
	private String type;
	private String time;
	private int msglen;
	private int readflag;
	private String url;
	private transient boolean bPlaying;

	public String getFilename() {
		return filename;
	}

	public String getType() {
		return type;
	}

	public String getTime() {
		return time;
	}

	public int getMsglen() {
		return msglen;
	}

	public int getReadflag() {
		return readflag;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isbPlaying() {
		return bPlaying;
	}

	public void setbPlaying(boolean bPlaying) {
		this.bPlaying = bPlaying;
	}
}
