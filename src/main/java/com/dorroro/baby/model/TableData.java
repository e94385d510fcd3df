/*
 * Wraps a list of Row objects for a table and answers row count, row, row id and per-row column
 * count by position. It returns 0 or null when no list is set.
 */
package com.dorroro.baby.model;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class TableData {
	private ArrayList<Row> mRows;
	
	private String httpHead = null;
	
	private static final int MAX_ROW_DATA = 6;
	
	public TableData(){
		
	}
	
	public TableData(ArrayList<Row> datas){
		mRows = datas;
	}
	
	public String getHttpHead(){ return httpHead; }
	
	public void setDatas(ArrayList<Row> datas){
		mRows = datas;
	}
	
	public int getRowCount(){
		return mRows == null ? 0 : mRows.size();
	}
	
	public Row getRowItem(int position){
		return mRows == null ? null : mRows.get(position);
	}
	
	public long getItemId(int position){
		return mRows == null ? 0 : mRows.get(position).getId();
	}
	
	public int getColumnCount(int position){
		// The size check only guards against an empty list; position must still be a valid index,
		// or ArrayList.get throws.
		return mRows != null 
				&& mRows.size() > 0 
					? mRows.get(position).getColumnCount() : 0;
	}
	
	public void saveSettings(SharedPreferences settings){

	}
}
