/*
 * One table cell: a column index, a Row.DataType, text content and a float weight, all set in the
 * constructor and changeable later. Row reads the type, weight and content from it by position.
 */
package com.dorroro.baby.model;

public class Column {
	private int mColumnIndex;
	private Row.DataType mType;
	private String mContent;
	private float mWeight;
	
	public Column(int columnIndex, Row.DataType type , String content, float weight){
		mColumnIndex = columnIndex;
		mType = type;
		mContent = content;
		mWeight = weight;
	}
	
	public Row.DataType getType(){
		return mType;
	}
	
	public int getColumnIndex(){
		return mColumnIndex;
	}
	public void setColumnIndex(int mColumnIndex){
		this.mColumnIndex = mColumnIndex;
	}
	public void setmType(Row.DataType type){
		mType = type;
	}
	public String getContent(){
		return mContent;
	}
	public void setContent(String content){
		this.mContent = content;
	}
	
	public float getWeight() {
		return mWeight;
	}
	public void setmWeight(float mWeight) {
		this.mWeight = mWeight;
	}

}
