/*
 * Holds shared client state: change flags, version, dwInfo, a push flag, a list of GpsLocationDto
 * records, address, password and url strings, userId and channelId, a binding flag and
 * tempRestTime. Most members are plain accessors with no locking. userId and channelId are the
 * exception: each has its own lock object, so a reader that calls getUserId or getChannelId before
 * the value arrives can block for up to 5 seconds until the matching setter stores the value and
 * notifies. Because the two ids use separate locks, waiting for one never blocks setting the
 * other.
 */
package com.dorroro.baby.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BabyData {
	private boolean bChangeMaster = false;
	private boolean bChangeShengdian = false;
	private boolean bChangeAlarmSms = false;
	private String version;

	private String dwInfo = null;
	
	private boolean bSetPush = false;
	/**
	 * Starts as an empty list, so getRecordList returns non-null until setRecordList is given
	 * null; the setter keeps the caller's list itself rather than a copy.
	 */
	private List<GpsLocationDto> recordList = new ArrayList<GpsLocationDto>();
	private String babyAddr;
	private String babyPassword;
	private String babyUrl;
	private String userId;
	private String channelId;
	private boolean bBinded = false;
	private String tempRestTime;

	public boolean isbSetPush() {
		return bSetPush;
	}

	public void setbSetPush(boolean bSetPush) {
		this.bSetPush = bSetPush;
	}

	public String getDwInfo() {
		return dwInfo;
	}

	public void setDwInfo(String dwInfo) {
		this.dwInfo = dwInfo;
	}

	public boolean isbChangeAlarmSms() {
		return bChangeAlarmSms;
	}

	public void setbChangeAlarmSms(boolean bChangeAlarmSms) {
		this.bChangeAlarmSms = bChangeAlarmSms;
	}

	public boolean isbChangeShengdian() {
		return bChangeShengdian;
	}

	public void setbChangeShengdian(boolean bChangeShengdian) {
		this.bChangeShengdian = bChangeShengdian;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isMasterChanged() {
		return bChangeMaster;
	}

	public void setMasterChange(boolean bChangeMaster) {
		this.bChangeMaster = bChangeMaster;
	}

	public List<GpsLocationDto> getRecordList() {
		return recordList;
	}

	public void setRecordList(List<GpsLocationDto> recordList) {
		this.recordList = recordList;
	}

	public String getBabyAddr() {
		return babyAddr;
	}

	public void setBabyAddr(String babyAddr) {
		this.babyAddr = babyAddr;
	}

	public String getBabyPassword() {
		return babyPassword;
	}

	public void setBabyPassword(String babyPassword) {
		this.babyPassword = babyPassword;
	}

	public String getBabyUrl() {
		return babyUrl;
	}

	public void setBabyUrl(String babyUrl) {
		this.babyUrl = babyUrl;
	}

	/**
	 * getUserId waits on this monitor and setUserId notifies it. Both read or write userId only
	 * while holding it, so the value stored by the setter is visible to the woken reader.
	 */
	private final Object oUserIDLock = new Object();

	/**
	 * Waits at most 5 seconds while userId is null or empty. It can still return null or empty
	 * after the timeout, and an interrupt ends the wait early and stays set on the thread.
	 */
	public String getUserId() {
		synchronized (oUserIDLock) {
			// Waits only while the value is still missing; once userId is non-empty, the getter
			// returns at once without blocking.
			if (TextUtils.isEmpty(userId)) {
				try {
					Log.d(TAG, "getUserId wait");
					oUserIDLock.wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag that the InterruptedException cleared, so
					// callers further up can still see it; the method then returns whatever userId
					// holds.
					Thread.currentThread().interrupt();
				}
			}

			return userId;
		}
	}

	public void setUserId(String userId) {
		Log.d(TAG, "setUserId");
		synchronized (oUserIDLock) {
			this.userId = userId;
			Log.d(TAG, "userId notify");
			// notify must run while the thread owns oUserIDLock, or Object.notify throws
			// IllegalMonitorStateException; it wakes one thread waiting in getUserId.
			oUserIDLock.notify();
		}
	}

	private final Object oChannelIDLock = new Object();
	private final String TAG = "Baby-BabyData";
	private String empty_string = "null";

	/**
	 * Uses the same bounded wait as getUserId, but on oChannelIDLock and channelId; if the value
	 * is still missing it returns null or empty after 5000 ms.
	 */
	public String getChannelId() {
		synchronized (oChannelIDLock) {
			if (TextUtils.isEmpty(channelId)) {
				try {
					Log.d(TAG, "getChannelId wait");
					oChannelIDLock.wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}

			}
			return channelId;
		}
	}

	public void setChannelId(String channelId) {
		Log.d(TAG, "setChannelId");
		synchronized (oChannelIDLock) {
			this.channelId = channelId;
			Log.d(TAG, "userId notify");
			oChannelIDLock.notify();
		}
	}

	public boolean isBinded() {
		return bBinded;
	}

	public void setBinded(boolean bBinded) {
		this.bBinded = bBinded;
	}

	public String getTempRestTime() {
		return tempRestTime;
	}

	public void setTempRestTime(String tempRestTime) {
		this.tempRestTime = tempRestTime;
	}
}
