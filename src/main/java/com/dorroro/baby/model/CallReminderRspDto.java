package com.dorroro.baby.model;

/**
 * CallReminder reply: where the watch was at the time of the call.
 */
public class CallReminderRspDto extends CommandRspDto {
	private String dwtype;
	private String battery;
	private String time;
	private String location;
	private double lat;
	private double lon;

	public String getDwtype() {
		return dwtype;
	}

	public String getBattery() {
		return battery;
	}

	public String getTime() {
		return time;
	}

	public String getLocation() {
		return location;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
