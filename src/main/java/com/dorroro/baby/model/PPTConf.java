/*
 * Holds one url string for the ppt configuration in LoginTerminalConfJson.
 */
package com.dorroro.baby.model;

public class PPTConf {
	String url;
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
