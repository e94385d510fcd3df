package com.dorroro.baby.model;

/**
 * One alarm clock: "HH:mm" and the weekday digits. Equal when both match.
 */
public class TerminalConfAlarm {
	private String alarmtime;
	private String date;

	public String getAlarmtime() {
		return alarmtime;
	}

	public void setAlarmtime(String alarmtime) {
		this.alarmtime = alarmtime;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TerminalConfAlarm))
			return false;
		TerminalConfAlarm info = (TerminalConfAlarm) o;
		return eq(alarmtime, info.alarmtime) && eq(date, info.date);
	}

	@Override
	public int hashCode() {
		return (alarmtime == null ? 0 : alarmtime.hashCode()) * 31
				+ (date == null ? 0 : date.hashCode());
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
