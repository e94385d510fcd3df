package com.dorroro.baby.model;

/**
 * One timed-report window: "HH:mm" start and end, period in minutes (0 = stopped) and the
 * weekday digits. Equal when all four match.
 */
public class TerminalConfReport {
	private String starttime;
	private String endtime;
	private int period;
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

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TerminalConfReport))
			return false;
		TerminalConfReport info = (TerminalConfReport) o;
		return period == info.period && eq(starttime, info.starttime)
				&& eq(endtime, info.endtime) && eq(date, info.date);
	}

	@Override
	public int hashCode() {
		return (((starttime == null ? 0 : starttime.hashCode()) * 31
				+ (endtime == null ? 0 : endtime.hashCode())) * 31 + period) * 31
				+ (date == null ? 0 : date.hashCode());
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
