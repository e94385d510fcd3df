/*
 * Extends TerminalConfInfoJson with a PPTConf, a list of LoginTerminalFenceJson fences and a
 * TerminalConfTempRest. Each is created empty on first get, so these getters never return null.
 */
package com.dorroro.baby.model;

import java.util.ArrayList;
import java.util.List;

public class LoginTerminalConfJson extends TerminalConfInfoJson{
	PPTConf ppt;
	List<LoginTerminalFenceJson> fences;
	TerminalConfTempRest temprest;
	
	public PPTConf getPpt() {
		if(ppt==null){
			ppt = new PPTConf();
		}
		return ppt;
	}

	/**
	 * Stores the argument itself, unlike the other setters here, which copy into the held object.
	 */
	public void setPpt(PPTConf ppt) {
		this.ppt = ppt;
	}

	public TerminalConfTempRest getTemprest() {
		if(temprest==null){
			temprest = new TerminalConfTempRest();
		}
		return temprest;
	}

	public void setTemprest(TerminalConfTempRest temprest) {
		// Null clears the field; otherwise date, endtime, starttime and type are copied into the
		// held TerminalConfTempRest.
		if(temprest==null){
			this.temprest= temprest;
		}else{
			if(this.temprest==null){
				this.temprest= new TerminalConfTempRest();
			}
			this.temprest.setDate(temprest.getDate());
			this.temprest.setEndtime(temprest.getEndtime());
			this.temprest.setStarttime(temprest.getStarttime());
			this.temprest.setType(temprest.getType());
		}
	}

	public List<LoginTerminalFenceJson> getFences() {
		if(fences==null){
			fences = new ArrayList<LoginTerminalFenceJson>();
		}
		return fences;
	}

	public void setFences(List<LoginTerminalFenceJson> fences) {
		// Null clears the field; otherwise the held list is cleared and refilled with the
		// argument's elements.
		if(fences==null){
			this.fences = fences;
		}else{
			if(this.fences==null){
				this.fences = new ArrayList<LoginTerminalFenceJson>();
			}
			this.fences.clear();
			for(LoginTerminalFenceJson info:fences){
				this.fences.add(info);
			}
		}
	}
}
