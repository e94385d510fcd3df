/*
 * CommandRspDto reply holding a list of PPTDetails; getLists never returns null.
 */
package com.dorroro.baby.model;

import java.util.ArrayList;
import java.util.List;

public class PPTListRspDto extends CommandRspDto {
	private List<PPTDetails> lists;

	public List<PPTDetails> getLists() {
		if(lists==null){
			lists = new ArrayList<PPTDetails>();
		}
		return lists;
	}

	/**
	 * The list passed in is kept as is, not copied. Null is stored, and the next getLists call
	 * replaces it with an empty list.
	 */
	public void setLists(List<PPTDetails> lists) {
		if(this.lists==null){
			this.lists = new ArrayList<PPTDetails>();
		}
		this.lists = lists;
	}
}
