/*
 * Pairs an Android Rect with text to show. The Rect is stored by reference, so later changes to
 * that Rect object show through here.
 */
package com.dorroro.baby.model;

import android.graphics.Rect;

public class GuideElement {
	private Rect rect;
	
	private String showText;
	
	public Rect getRect() {
		return rect;
	}
	public void setRect(Rect rect) {
		this.rect = rect;
	}
	public String getShowText() {
		return showText;
	}
	public void setShowText(String showText) {
		this.showText = showText;
	}
	
	public GuideElement(Rect rect, String showText){
		this.rect = rect;
		this.showText = showText;
	}
	
}
