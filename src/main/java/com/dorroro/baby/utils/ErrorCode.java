/*
 * Maps a recording error code to user text: 1001 to 1003 each have their own message, while 1004
 * and any unknown code share one.
 */
package com.dorroro.baby.utils;

import android.content.Context;

/**
 * Text for the SoundUtils.startRecord error codes.
 */
public class ErrorCode {

	public static String getErrorInfo(Context context, int code) {
		switch (code) {
		case 1001:
			return "无sd卡，不能录音";
		case 1002:
			return "正在录音，请稍候再试";
		case 1003:
			return "录音权限没有打开，请检查下哦";
		case 1004:
		default:
			return "录音失败，请重新录制";
		}
	}
}
