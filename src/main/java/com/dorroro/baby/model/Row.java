/*
 * One table row: an int id and an array of Column cells, read by index. A null array makes every
 * per-column getter return a default instead of failing.
 */
package com.dorroro.baby.model;

public class Row {
	private Column[] mColumn;
	private int mId;
	public static enum DataType { TYPE_UNKNOW, TEXT_VIEW, EDIT_TEXT, BUTTON, SELECT_LIST, SWITCH_VIEW};
		
	public Row(int positon, Column[] column){
		mId = positon;
		mColumn = column;
	}
	
	public DataType getDataType(int position){
		return mColumn != null ? mColumn[position].getType() : DataType.TYPE_UNKNOW;
	}
	
	public float getViewWeight(int position){
		return mColumn != null ? mColumn[position].getWeight() : 1f;
	}
	public String getViewContent(int position){
		return mColumn != null ? mColumn[position].getContent() : "";
	}
	public long getId(){
		return mId;
	}

	public int getColumnCount(){
		return mColumn != null ? mColumn.length : 0;
	}
	
	public Column getColumn(int position){
		// Only the upper bound is checked: with 3 columns, position 3 gives null, and with no
		// columns any position gives null.
		return position < this.getColumnCount() && this.getColumnCount() > 0 
				? mColumn[position] : null;
	}
	
}
