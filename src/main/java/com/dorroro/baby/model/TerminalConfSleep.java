package com.dorroro.baby.model;

/**
 * One sleep period: "HH:mm" start and end and the weekday digits. Equal when all three match.
 */
public class TerminalConfSleep {
	private String starttime;
	private String endtime;
	private String date;

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TerminalConfSleep))
			return false;
		TerminalConfSleep info = (TerminalConfSleep) o;
		return eq(starttime, info.starttime) && eq(endtime, info.endtime)
				&& eq(date, info.date);
	}

	@Override
	public int hashCode() {
		return ((starttime == null ? 0 : starttime.hashCode()) * 31
				+ (endtime == null ? 0 : endtime.hashCode())) * 31
				+ (date == null ? 0 : date.hashCode());
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
