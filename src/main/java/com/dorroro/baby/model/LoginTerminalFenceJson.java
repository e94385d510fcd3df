package com.dorroro.baby.model;

/**
 * One fence: a circle of ratio metres around lat/lon. status "1" is armed.
 */
public class LoginTerminalFenceJson {
	private int fenceid;
	private String name;
	private double lat;
	private double lon;
	private Float ratio;
	private String status;
	private String alarmtype;
	private String alarmflag;
	private String number;
	private String email;

	public int getFenceid() {
		return fenceid;
	}

	public void setFenceid(int fenceid) {
		this.fenceid = fenceid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public Float getRatio() {
		return ratio;
	}

	public void setRatio(Float ratio) {
		this.ratio = ratio;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAlarmtype() {
		return alarmtype;
	}

	public void setAlarmtype(String alarmtype) {
		this.alarmtype = alarmtype;
	}

	public String getAlarmflag() {
		return alarmflag;
	}

	public void setAlarmflag(String alarmflag) {
		this.alarmflag = alarmflag;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
