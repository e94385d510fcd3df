/*
 * CommandRspDto reply carrying a list of GpsLocationDto points and a separate int num, which
 * nothing here checks against the list size.
 */
package com.dorroro.baby.model;

import java.util.List;

public class GetGpsLocationHistoryRsp extends CommandRspDto {
	
	private List<GpsLocationDto> gpslocations;
	private int num;

	public List<GpsLocationDto> getGpslocations() {
		return gpslocations;
	}

	public void setGpslocations(List<GpsLocationDto> gpslocations) {
		this.gpslocations = gpslocations;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
