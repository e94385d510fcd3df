package com.dorroro.baby.model;

import java.util.List;

/**
 * The Setting command's content as a bean.
 */
public class SettingConfInfo {
	private String command;
	private List<TerminalConfAlarm> alarms;
	private TerminalConfCall allowcalls;
	private TerminalConfCustomSMS customsms;
	private List<NumberInfoJson> familyInfo;
	private List<TerminalConfReport> reports;
	private List<TerminalConfSleep> sleeps;
	private String sosnumber;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setAlarms(List<TerminalConfAlarm> alarms) {
		this.alarms = alarms;
	}

	public void setAllowcalls(TerminalConfCall allowcalls) {
		this.allowcalls = allowcalls;
	}

	public void setCustomsms(TerminalConfCustomSMS customsms) {
		this.customsms = customsms;
	}

	public void setFamilyInfo(List<NumberInfoJson> familyInfo) {
		this.familyInfo = familyInfo;
	}

	public void setReports(List<TerminalConfReport> reports) {
		this.reports = reports;
	}

	public void setSleeps(List<TerminalConfSleep> sleeps) {
		this.sleeps = sleeps;
	}

	public void setSosnumber(String sosnumber) {
		this.sosnumber = sosnumber;
	}
}
