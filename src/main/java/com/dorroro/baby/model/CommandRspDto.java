package com.dorroro.baby.model;

/**
 * Common reply fields. status is "SUCCESS", "FAIL" or anything else for pending (see
 * JsonUtils.convertStatus); sendsms 1 means content must also go to the watch by SMS.
 */
public class CommandRspDto {
	private String command;
	private String status;
	private String cause;
	private int period;
	private int sendsms;
	private String content;

	public String getCommand() {
		return command;
	}

	public String getStatus() {
		return status;
	}

	public String getCause() {
		return cause;
	}

	public int getPeriod() {
		return period;
	}

	public int getSendsms() {
		return sendsms;
	}

	public void setSendsms(int sendsms) {
		this.sendsms = sendsms;
	}

	public String getContent() {
		return content;
	}
}
