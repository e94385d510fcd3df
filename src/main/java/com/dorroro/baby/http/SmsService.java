/*
 * Bound service that sends text messages through the platform SmsManager for clients that reach it
 * through MsgBinder. sendSMS rejects an empty number or text, then runs sendMessage on a new
 * thread and returns at once with the value retBoolean holds at that moment. sendMessage builds
 * sent and delivered broadcast PendingIntents, hands the message to SmsManager when bRealSIM is
 * set, and then clears the stored address and text.
 */
package com.dorroro.baby.http;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.utils.LogUtil;

public class SmsService extends Service {

	private static final String TAG = "Baby";
	private SmsManager mSmsManager;
	private String mAddr = null;
	private String mSms = "";
	/**
	 * When false, sendMessage only logs instead of sending.
	 */
	private boolean bRealSIM = true;

	/**
	 * Reset to true before each send and overwritten by the background thread with sendMessage's
	 * result.
	 */
	private boolean retBoolean = true;
	
	public class MsgBinder extends Binder {
		public SmsService getService() {
			return SmsService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind returns a new binder that gives direct access to this service instance.
		return new MsgBinder();
	}

	@Override
	public void onCreate() {
		// Initial address from the stored login; each sendSMS call overwrites it.
		mAddr = Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this));

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Started without an intent or action, the service asks not to be restarted after being
		// killed; with one, START_STICKY asks the system to restart it.
		if (null == intent || null == intent.getAction()) {
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	// 短信发送这个方法会异步立即返回，所以在线程中没有意义
	// 开线程是立即返回的
	public boolean sendSMS(String addr, String sms, int time) {
		mSms = sms;
		boolean ret = true;
		
		retBoolean = true;
				
		mAddr = addr;
		// 判断短信不能为空呀

		if (TextUtils.isEmpty(sms) || TextUtils.isEmpty(addr)) {
			LogUtil.log(TAG, "Addr Empty, return");
			return false;
		} else {
			// addr and sms are read inside the Runnable, which Java allows because neither is
			// reassigned in this method.
			new Thread(new Runnable() {
				@Override
				public void run() {
					retBoolean = sendMessage(addr, sms);
				}
			}).start();
			ret = retBoolean;
		}
		
		return ret;
	}

	@Override
	public void onDestroy() {
		LogUtil.log(TAG, "SmsService Stop");
	}

	public boolean sendMessage(String phoneNumber, String message) {
		/* 消息发送过程 */
		mSmsManager = SmsManager.getDefault();
		Intent sendIntent = new Intent("lab.sodino.sms.send");
		// Request code 0 with the same action on every call means the same PendingIntent token is
		// reused for every send.
		PendingIntent sendPI = PendingIntent.getBroadcast(this, 0, sendIntent,
				0);
		Intent deliveryIntent = new Intent("lab.sodino.sms.delivery");
		PendingIntent deliveryPI = PendingIntent.getBroadcast(this, 0,
				deliveryIntent, 0);
		if (bRealSIM == true) { // 当卡运行的时候才去发信息
			LogUtil.log(TAG, "SmsService start send SMS to:" + phoneNumber
					+ " : " + message);
			mSmsManager.sendTextMessage(phoneNumber, null, message, sendPI,
					deliveryPI);

		} else {
			LogUtil.log(TAG, "send_sms_success ");
		}
		clearHistoryData();

		// Always returns true; SmsManager reports the real outcome later through the sent and
		// delivery broadcasts.
		return true;
	}

	// 需要时间清除地址和短信内容
	private void clearHistoryData() {
		// Runs whether or not a message was handed to SmsManager.
		mAddr = null;
		mSms = null;
	}

}
