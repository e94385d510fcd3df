/*
 * Models a login reply on top of CommandRspDto: a mask and a terminal status string, five int
 * limits, lists of masters and terminals, a LoginTerminalConfJson config and a
 * LoginTerminalInfoJson terminal info. The list and object getters create an empty value on first
 * access, so they never return null. The setters copy incoming contents into the objects already
 * held instead of swapping references, so a list or config fetched earlier through a getter keeps
 * showing the latest values. Passing null to setMasters, setTerminals or setTerminalinfo drops the
 * held object, and the next getter call makes a fresh empty one.
 */
package com.dorroro.baby.model;

import java.util.ArrayList;
import java.util.List;

public class LoginRspDto extends CommandRspDto{
	private String mask;
	
	private String terminalstatus;
	
	private int reportTimeRange;
	private int restTimeRange;
	private int allowNumberRange;
	private int alarmNumberRange;
	private int maxFenceNum;
	
	private List<RequestLoginUserInfoJson> masters;
	private List<RequestLoginUserInfoJson> terminals;
	private LoginTerminalConfJson configs;
	private LoginTerminalInfoJson terminalinfo;

	public int getMaxFenceNum() {
		return maxFenceNum;
	}
	public void setMaxFenceNum(int maxFenceNum) {
		this.maxFenceNum = maxFenceNum;
	}
	public int getAlarmNumberRange() {
		return alarmNumberRange;
	}
	public void setAlarmNumberRange(int alarmNumberRange) {
		this.alarmNumberRange = alarmNumberRange;
	}
	public int getAllowNumberRange() {
		return allowNumberRange;
	}
	public void setAllowNumberRange(int allowNumberRange) {
		this.allowNumberRange = allowNumberRange;
	}
	public String getMask() {
		return mask;
	}
	public void setMask(String mask) {
		this.mask = mask;
	}
	public String getTerminalstatus() {
		return terminalstatus;
	}
	public void setTerminalstatus(String terminalstatus) {
		this.terminalstatus = terminalstatus;
	}
	
	public int getReportTimeRange() {
		return reportTimeRange;
	}
	public void setReportTimeRange(int reportTimeRange) {
		this.reportTimeRange = reportTimeRange;
	}
	public int getRestTimeRange() {
		return restTimeRange;
	}
	public void setRestTimeRange(int restTimeRange) {
		this.restTimeRange = restTimeRange;
	}
	/**
	 * Overrides the CommandRspDto accessor; the value lives in CommandRspDto's sendsms field.
	 */
	@Override
	public int getSendsms() {
		return super.getSendsms();
	}
	@Override
	public void setSendsms(int sendsms) {
		super.setSendsms(sendsms);
	}
	public List<RequestLoginUserInfoJson> getMasters() {
		if(masters==null){
			masters = new ArrayList<RequestLoginUserInfoJson>();
		}
		return masters;
	}
	public void setMasters(List<RequestLoginUserInfoJson> masters) {
		// Null clears the field. Any other list is copied element by element into the held list
		// after that list is cleared, so the caller's list is never kept and later changes to it
		// don't show here. setTerminals follows the same rules.
		if(masters == null){
			this.masters = masters;
		}else{
			if(this.masters==null){
				this.masters = new ArrayList<RequestLoginUserInfoJson>();
			}
			this.masters.clear();
			for(RequestLoginUserInfoJson info : masters){
				this.masters.add(info);
			}
		}
	}
	public List<RequestLoginUserInfoJson> getTerminals() {
		if(terminals==null){
			terminals = new ArrayList<RequestLoginUserInfoJson>();
		}
		return terminals;
	}
	public void setTerminals(List<RequestLoginUserInfoJson> terminals) {
		if(terminals == null){
			this.terminals = terminals;
		}else{
			if(this.terminals==null){
				this.terminals = new ArrayList<RequestLoginUserInfoJson>();
			}
			this.terminals.clear();
			for(RequestLoginUserInfoJson info : terminals){
				this.terminals.add(info);
			}
		}
	}
	public LoginTerminalConfJson getConfigs() {
		if(configs == null){
			configs = new LoginTerminalConfJson();
		}
		return configs;
	}
	/**
	 * configs must be non-null, because each line below reads from it. Only these nine parts are
	 * copied into the held config, each through its own setter, so lists are copied and not
	 * shared. The argument's ppt, autoAnswer, callReminder, gSensor and gSensorAnswerCall values
	 * are not carried over.
	 */
	public void setConfigs(LoginTerminalConfJson configs) {
		if(this.configs == null){
			this.configs = new LoginTerminalConfJson();
		}
		this.configs.setAlarms(configs.getAlarms());
		this.configs.setFamilyInfo(configs.getFamilyInfo());
		this.configs.setFences(configs.getFences());
		this.configs.setReports(configs.getReports());
		this.configs.setAllowcalls(configs.getAllowcalls());
		this.configs.setCustomsms(configs.getCustomsms());
		this.configs.setSleeps(configs.getSleeps());
		this.configs.setSosnumber(configs.getSosnumber());
		this.configs.setTemprest(configs.getTemprest());
	}
	public LoginTerminalInfoJson getTerminalinfo() {
		if(terminalinfo == null){
			terminalinfo = new LoginTerminalInfoJson();
		}
		return terminalinfo;
	}
	public void setTerminalinfo(LoginTerminalInfoJson terminalinfo) {
		// Null clears the field; otherwise only softedition, type and push are copied into the
		// held info object.
		if(terminalinfo == null){
			this.terminalinfo = terminalinfo;
		}else{
			if(this.terminalinfo==null){
				this.terminalinfo = new LoginTerminalInfoJson();
			}
			this.terminalinfo.setSoftedition(terminalinfo.getSoftedition());
			this.terminalinfo.setType(terminalinfo.getType());
			this.terminalinfo.setPush(terminalinfo.getPush());
		}
	}
}
