package com.dorroro.baby.model;

/**
 * One position as the platform sends it, all as text. dwtype 0 GPS, 1 cell, 2 mixed, 3 wifi,
 * 4 GPSOne; radius "0" means no accuracy; battery is the level times ten.
 */
public class GpsLocationDto {
	private String dwtype;
	private String lat;
	private String lon;
	private String location;
	private String radius;
	private String time;
	private String battery;

	public String getDwtype() {
		return dwtype;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getLocation() {
		return location;
	}

	public String getRadius() {
		return radius;
	}

	public String getTime() {
		return time;
	}

	public String getBattery() {
		return battery;
	}
}
