/*
 * Extends FenceRsp with one int, fenceid, read and written through its accessors.
 */
package com.dorroro.baby.model;

public class AddFenceRsp extends FenceRsp {
	
	private int fenceid;

	public int getFenceid() {
		return fenceid;
	}

	public void setFenceid(int fenceid) {
		this.fenceid = fenceid;
	}
}
