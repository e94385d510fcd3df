/*
 * Holds a terminal's configuration: family numbers, report, sleep and alarm lists, an SOS number,
 * allowed-call settings, custom SMS flags, auto-answer settings and three int options. Getters for
 * the lists and nested objects create an empty instance on first access, so sosnumber is the only
 * one that can return null. Setters copy values into the held lists and objects rather than
 * adopting the argument, so anything obtained from a getter keeps reflecting later sets. Null
 * clears a field, and the next get replaces it with a fresh empty one. LoginRspDto.setConfigs
 * relies on these setters to copy a whole config.
 */
package com.dorroro.baby.model;

import java.util.ArrayList;
import java.util.List;

public class TerminalConfInfoJson {
	private List<NumberInfoJson> familyInfo;
	private List<TerminalConfReport> reports;
	private List<TerminalConfSleep> sleeps;
	private String sosnumber;
	private TerminalConfCall allowcalls;
	private List<TerminalConfAlarm> alarms;
	private TerminalConfCustomSMS customsms;
	private TerminalAutoAnswerCall autoAnswer;
	/**
	 * These ints default to 0 and have no lazy creation or copy step.
	 */
	private int callReminder;
	private int gSensor;
	private int gSensorAnswerCall;
	
	public int getCallReminder() {
		return callReminder;
	}
	
	public void setCallReminder(int callReminder) {
		this.callReminder = callReminder;
	}

	public int getgSensor() {
		return gSensor;
	}

	public void setgSensor(int gSensor) {
		this.gSensor = gSensor;
	}

	public int getgSensorAnswerCall() {
		return gSensorAnswerCall;
	}

	public void setgSensorAnswerCall(int gSensorAnswerCall) {
		this.gSensorAnswerCall = gSensorAnswerCall;
	}

	public TerminalAutoAnswerCall getAutoAnswer() {
		if(autoAnswer==null){
			autoAnswer = new TerminalAutoAnswerCall();
		}
		return autoAnswer;
	}

	public void setAutoAnswer(TerminalAutoAnswerCall autoAnswer) {
		// The held object is created even when the argument is null, but the else branch then
		// replaces it with null, so null still clears the field.
		if(this.autoAnswer==null){
			this.autoAnswer = new TerminalAutoAnswerCall();
		}
		if(autoAnswer != null){
			// Copies only time and type, so the held TerminalAutoAnswerCall stays the same object.
			this.autoAnswer.setTime(autoAnswer.getTime());
			this.autoAnswer.setType(autoAnswer.getType());
		}else{
			this.autoAnswer = autoAnswer;
		}
	}

	public List<NumberInfoJson> getFamilyInfo() {
		if(familyInfo==null){
			familyInfo = new ArrayList<NumberInfoJson>();
		}
		return familyInfo;
	}

	/**
	 * Copies the elements into the held list instead of keeping the argument, so references from
	 * getFamilyInfo stay valid. Null clears the field; the held list itself is kept as it is. The
	 * reports, sleeps and alarms setters follow the same rules.
	 */
	public void setFamilyInfo(List<NumberInfoJson> familyInfo) {
		if(familyInfo==null){
			this.familyInfo = familyInfo;
		}else if(familyInfo!=this.familyInfo){
			if(this.familyInfo==null){
				this.familyInfo = new ArrayList<NumberInfoJson>();
			}
			this.familyInfo.clear();
			for(NumberInfoJson info:familyInfo){
				this.familyInfo.add(info);
			}
		}
	}

	public List<TerminalConfReport> getReports() {
		if(reports==null){
			reports = new ArrayList<TerminalConfReport>();
		}
		return reports;
	}

	public void setReports(List<TerminalConfReport> reports) {
		if(reports==null){
			this.reports = reports;
		}else if(reports!=this.reports){
			if(this.reports==null){
				this.reports = new ArrayList<TerminalConfReport>();
			}
			this.reports.clear();
			for(TerminalConfReport info:reports){
				this.reports.add(info);
			}
		}
	}

	public List<TerminalConfSleep> getSleeps() {
		if(sleeps==null){
			sleeps = new ArrayList<TerminalConfSleep>();
		}
		return sleeps;
	}

	public void setSleeps(List<TerminalConfSleep> sleeps) {
		if(sleeps==null){
			this.sleeps = sleeps;
		}else if(sleeps!=this.sleeps){
			if(this.sleeps==null){
				this.sleeps = new ArrayList<TerminalConfSleep>();
			}
			this.sleeps.clear();
			for(TerminalConfSleep info:sleeps){
				this.sleeps.add(info);
			}
		}
	}

	public String getSosnumber() {
		return sosnumber;
	}

	public void setSosnumber(String sosnumber) {
		this.sosnumber = sosnumber;
	}

	public TerminalConfCall getAllowcalls() {
		if(allowcalls==null){
			allowcalls = new TerminalConfCall();
		}
		return allowcalls;
	}

	/**
	 * Null clears the field. Otherwise type is copied and the allow list goes through
	 * TerminalConfCall.setAllowInfo, which copies elements, so the held call settings never share
	 * a list with the argument.
	 */
	public void setAllowcalls(TerminalConfCall allowcalls) {
		if(allowcalls==null){
			this.allowcalls = allowcalls;
		}else{
			if(this.allowcalls==null){
				this.allowcalls = new TerminalConfCall();
			}
			this.allowcalls.setType(allowcalls.getType());
			this.allowcalls.setAllowInfo(allowcalls.getAllowInfo());
		}
	}

	public List<TerminalConfAlarm> getAlarms() {
		if(alarms==null){
			alarms = new ArrayList<TerminalConfAlarm>();
		}
		return alarms;
	}

	public void setAlarms(List<TerminalConfAlarm> alarms) {
		if(alarms==null){
			this.alarms = alarms;
		}else if(alarms!=this.alarms){
			if(this.alarms==null){
				this.alarms = new ArrayList<TerminalConfAlarm>();
			}
			this.alarms.clear();
			for(TerminalConfAlarm info:alarms){
				this.alarms.add(info);
			}
		}
	}

	public TerminalConfCustomSMS getCustomsms() {
		if(customsms==null){
			customsms = new TerminalConfCustomSMS();
		}
		return customsms;
	}

	public void setCustomsms(TerminalConfCustomSMS customsms) {
		// Null clears the field. Otherwise the three ints are copied, so the held object stays the
		// same object and afterwards equals the argument under TerminalConfCustomSMS.equals.
		if(customsms==null){
			this.customsms = customsms;
		}else{
			if(this.customsms==null){
				this.customsms = new TerminalConfCustomSMS();
			}
			this.customsms.setEnergysaving(customsms.getEnergysaving());
			this.customsms.setLowpower(customsms.getLowpower());
			this.customsms.setPoweronoff(customsms.getPoweronoff());
		}
	}
}
