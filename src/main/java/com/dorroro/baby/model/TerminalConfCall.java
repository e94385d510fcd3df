/*
 * Holds a call type int and a list of NumberInfoJson allowed entries. getAllowInfo never returns
 * null, and setAllowInfo copies elements into the held list.
 */
package com.dorroro.baby.model;

import java.util.ArrayList;
import java.util.List;

public class TerminalConfCall {
	private int type;
	private List<NumberInfoJson> allowInfo;

	public List<NumberInfoJson> getAllowInfo() {
		if(allowInfo == null){
			allowInfo = new ArrayList<NumberInfoJson>();
		}
		return allowInfo;
	}

	public void setAllowInfo(List<NumberInfoJson> allowInfo) {
		if(allowInfo == null){
			this.allowInfo = allowInfo;
		}else if(allowInfo!=this.allowInfo){
			if(this.allowInfo==null){
				this.allowInfo = new ArrayList<NumberInfoJson>();
			}
			this.allowInfo.clear();
			for(NumberInfoJson info:allowInfo){
				this.allowInfo.add(info);
			}
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
