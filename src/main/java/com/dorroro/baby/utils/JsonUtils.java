/*
 * Builds the JSON request bodies for the server's command protocol and posts them over HTTP. Each
 * builder creates a JSONObject, sets "command" to one of the constant names, adds that request's
 * fields and returns the object's string form; a JSONException is only printed, so the fields
 * added before it are still returned. Several builders also read the saved uuid through
 * getSavedUuid and the app version through Utils.getAppVersionName. A caller passes the returned
 * string to sendAsyncJsonHttp or sendSyncJsonHttp, which URL-encode it and post it to
 * Utils.getJsonUrl, and convertStatus turns a reply's status word into one of three int codes.
 */
package com.dorroro.baby.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.asyncHttp.AsyncHttpHelper;
import com.dorroro.baby.asyncHttp.AsyncHttpHelperInterface;
import com.dorroro.baby.model.LoginTerminalFenceJson;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.model.SettingConfInfo;
import com.dorroro.baby.model.TerminalConfInfoJson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static final String VOICE_UPLOAD_ADDRESS = "ngxupload";
	public static final String VOICE_GETLIST_ADDRESS = "/jsonhttp";

	public static String mJsonContent;
	public static int mJsonPeriod = 30;
	public static String mUniqueID = null;

	// json 命令 全域
	public static final String COMMAND_REGISTER = "Register";
	public static final String COMMAND_REQSYNC = "ReqSyncBackend";
	public static final String COMMAND_RESETFORGETPASSWORD = "ResetForgetPassword";
	public static final String COMMAND_SYNC = "Sync";
	public static final String COMMAND_LOGIN = "Login";
	public static final String COMMAND_DW = "GpsLocation";
	public static final String COMMAND_FORGETPASSWORD = "GetForgetPasswordCaptcha";
	public static final String COMMAND_LATEST_DW = "GetLastPosition";
	public static final String COMMAND_SETTING = "Setting";
	public static final String COMMAND_REACTIVATE = "Activation";

	public static final String COMMAND_ADDFENCE = "AddFence";
	public static final String COMMAND_DELFENCE = "DeleteFence";
	public static final String COMMAND_MODIFYFENCE = "ModifyFence";
	public static final String COMMAND_MONITOR = "Monitor";
	public static final String COMMAND_XM = "XM";
	public static final String COMMAND_XM_RSP = "XMRsp";
	public static final String COMMAND_FEEDBACK = "Feedback";
	public static final String COMMAND_MODIFYPWD = "ModifyPassword";
	public static final String COMMAND_PREIMAGE_RSP = "SetNickNamePreImageRsp";
	public static final String COMMAND_SETPUSH = "SetPush";
	public static final String COMMAND_CHANGEMQTT = "ChangeTerminalMqtt";
	public static final String COMMAND_GETXM = "GetXM";
	public static final String COMMAND_GETXM_RSP = "GetXMRsp";

	public static final String COMMAND_ZHUXIAO = "DeleteTerminal";
	public static final String COMMAND_NICKNAME = "SetNickNamePreImage";
	public static final String COMMAND_RETRYPPTPUSH = "RetryPPTPush";
	public static final String COMMAND_GETUNREAD = "GetUnreadPPTNums";
	public static final String COMMAND_USERFEEDBACK_RSP = "FeedbackRsp";
	public static final String COMMAND_CALLREMINDER = "CallReminder";

	public static final String COMMAND_CLEARGSENSOR = "ClearGSensorInfo";
	public static final String COMMAND_GETGSENSOR = "GSensorInfo";
	public static final String COMMAND_GETFEEDBACK_RSP = "GetFeedbackRsp";

	public static final String COMMAND_FORGETPWD_RSP = "GetForgetPasswordCaptchaRsp";

	public static final String COMMAND_GETLATEST_RSP = "GetLastPositionRsp";

	public static final String COMMAND_GETCLEARGSENSOR = "GetClearGSensorInfo";

	public static final String COMMAND_SETPUSH_RSP = "SetPushRsp";
	public static final String COMMAND_SYNC_RSP = "SyncRsp";

	public static final String COMMAND_ACTIVATE_RSP = "ActivationRsp";

	public static final String COMMAND_REQSYNCRSP = "ReqSyncBackendRsp";

	public static final String COMMAND_MODIFYPWD_RSP = "ModifyPasswordRsp";

	public static final String COMMAND_RESETFORGETPWD_RSP = "ResetForgetPasswordRsp";

	/**
	 * Reply names are the request name with "Rsp" appended, so "Login" pairs with "LoginRsp" and
	 * "GetRegister" with "GetRegisterRsp"; a handler matching replies must use these exact
	 * strings.
	 */
	public static final String COMMAND_LOGIN_RSP = "LoginRsp";
	public static final String COMMAND_REGISTER_RSP = "RegisterRsp";
	public static final String COMMAND_SETTING_RSP = "SettingRsp";

	public static final String COMMAND_ADDFENCE_RSP = "AddFenceRsp";
	public static final String COMMAND_DELFENCE_RSP = "DeleteFenceRsp";
	public static final String COMMAND_MODIFYFENCE_RSP = "ModifyFenceRsp";
	public static final String COMMAND_MONITOR_RSP = "MonitorRsp";

	public static final String COMMAND_ZHUXIAO_RSP = "DeleteTerminalRsp";

	public static final String COMMAND_CHANGEMQTTRSP = "ChangeTerminalMqttRsp";

	public static final String COMMAND_GETUNREAD_RSP = "GetUnreadPPTNumsRsp";

	public static final String COMMAND_GETMONITOR = "GetMonitor";
	public static final String COMMAND_GETMONITOR_RSP = "GetMonitorRsp";

	public static final String COMMAND_GETCHANGEMQTT = "GetTerminalMqttParameter";
	public static final String COMMAND_GETCHANGEMQTTRSP = "GetTerminalMqttParameterRsp";

	public static final String COMMAND_GETACTIVATE = "GetActivation";
	public static final String COMMAND_GETREGISTER = "GetRegister";
	public static final String COMMAND_GETACTIVATE_RSP = "GetActivationRsp";
	public static final String COMMAND_GETREGISTER_RSP = "GetRegisterRsp";

	public static final String COMMAND_GETMQTT = "GetMqttParameter";
	public static final String COMMAND_GETMQTT_RSP = "GetMqttParameterRsp";
	public static final String COMMAND_GETSETTING = "GetSetting";
	public static final String COMMAND_GETSETTING_RSP = "GetSettingRsp";
	public static final String COMMAND_GETSYNC = "GetSync";
	public static final String COMMAND_GETSYNC_RSP = "GetSyncRsp";
	public static final String COMMAND_GETFIRST_DW = "GetFirstLocation";
	public static final String COMMAND_GETFIRST_DW_RSP = "GetFirstLocationRsp";
	public static final String COMMAND_GETGPS_DW = "GetGpsLocation";
	public static final String COMMAND_GETGPS_DW_RSP = "GetGpsLocationRsp";

	public static final String COMMAND_GETHISTORY = "GetGpsLocationHistory";
	public static final String COMMAND_GETHISTORY_RSP = "GetGpsLocationHistoryRsp";
	public static final String COMMAND_DW_RSP = "GpsLocationRsp";

	public static final String COMMAND_GETPPTLISTS = "GetPPTLists";
	public static final String COMMAND_GETFEEDBACK = "GetFeedback";

	// 返回值 0 成功 ，1 失败，2 处理中
	public static final int COMMAND_SUCCESS = 0;
	public static final int COMMAND_FAIL = 1;
	public static final int COMMAND_WAIT = 2;

	/**
	 * Because uuid comes from getSavedUuid, it is null until a uuid has been stored, and
	 * org.json's put with a null value removes the key, so the body then has no "uuid" field at
	 * all. "protocalversion" carries the app's version name, not a fixed protocol number.
	 */
	public static String getRegisterString(Context context,
			String masterphonenum, String phonenumber, String imei) {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_REGISTER);
			vbRegisterJson.put("protocalversion", Utils.getAppVersionName(context));
			vbRegisterJson.put("masterPhoneNum", masterphonenum);
			vbRegisterJson.put("terminalphonenum", phonenumber);
			vbRegisterJson.put("uuid", getSavedUuid(context));
			vbRegisterJson.put("imei", imei);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	/**
	 * Same fields as getRegisterString except imei, under the GetRegister command; masterPhoneNum
	 * and terminalphonenum should match the earlier Register request.
	 */
	public static String getPollRegisterString(Context context,
			String masterphonenum, String phonenumber) {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_GETREGISTER);
			vbRegisterJson.put("protocalversion", Utils.getAppVersionName(context));
			vbRegisterJson.put("masterPhoneNum", masterphonenum);
			vbRegisterJson.put("terminalphonenum", phonenumber);
			vbRegisterJson.put("uuid", getSavedUuid(context));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	// 轮训激活
	public static String getPollActivateString(Context context,
			String masterphonenum, String phonenumber) {
		// Same four fields as the poll-register body, only the command differs (GetActivation), so
		// the server can tell the two polls apart by command alone.
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_GETACTIVATE);
			vbRegisterJson.put("protocalversion", Utils.getAppVersionName(context));
			vbRegisterJson.put("masterPhoneNum", masterphonenum);
			vbRegisterJson.put("terminalphonenum", phonenumber);
			vbRegisterJson.put("uuid", getSavedUuid(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	/**
	 * The poll builders from here through getPollGpsLocationString send only the "command" field:
	 * no uuid, phone number or version is added to the body.
	 */
	public static String getPollJTString() {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_GETMONITOR);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}
	
	public static String getPollGsensorString() {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			// This command is a literal "GetGSensorInfo", which differs from COMMAND_GETGSENSOR
			// ("GSensorInfo") and from COMMAND_GETCLEARGSENSOR ("GetClearGSensorInfo").
			vbRegisterJson.put("command", "GetGSensorInfo");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	public static String getPollChangeMqttString() {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_GETCHANGEMQTT);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	public static String getPollXMString() {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_GETXM);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	public static String getPollSettingString() {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_GETSETTING);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	public static String getPollSyncString() {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_GETSYNC);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	public static String getPollFirstLocationString() {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_GETFIRST_DW);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	public static String getPollGpsLocationString() {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_GETGPS_DW);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	/**
	 * Same fields as getPollActivateString, but the command is "Activation" rather than its
	 * Get-prefixed poll form.
	 */
	public static String getReActivateString(Context context,
			String masterphonenum, String phonenumber) {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_REACTIVATE);
			vbRegisterJson.put("protocalversion", Utils.getAppVersionName(context));
			vbRegisterJson.put("masterPhoneNum", masterphonenum);
			vbRegisterJson.put("terminalphonenum", phonenumber);
			vbRegisterJson.put("uuid", getSavedUuid(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	/**
	 * Unlike register and activation, no uuid is sent; resetMaster carries the number whose
	 * password is to be reset.
	 */
	public static String getForgetPwdString(Context context,
			String masterphonenum, String phonenumber,
			String resetmasterphonenum) {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_FORGETPASSWORD);
			vbRegisterJson.put("protocalversion", Utils.getAppVersionName(context));
			vbRegisterJson.put("masterPhoneNum", masterphonenum);
			vbRegisterJson.put("terminalphonenum", phonenumber);
			vbRegisterJson.put("resetMaster", resetmasterphonenum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	/**
	 * When FirstGetUUID is 0 the uuid argument is ignored and a new value from initUuid is sent;
	 * any other value sends the argument as given. The flag is echoed in the body, and the
	 * generated uuid is only placed in the JSON, not written to preferences here.
	 */
	public static String getUuidString(Context context, String uuid,
			int FirstGetUUID) {
		JSONObject vbMqttJson = new JSONObject();
		try {
			vbMqttJson.put("command", COMMAND_GETMQTT);
			if (FirstGetUUID == 0) { // 为0 时根据设备生成新的 uuid
				vbMqttJson.put("uuid", initUuid(context));
			} else {
				vbMqttJson.put("uuid", uuid);
			}
			vbMqttJson.put("FirstGetUUID", FirstGetUUID);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbMqttJson.toString();
	}

	/**
	 * Carries captcha and newpassword in plain form inside the body; the reply arrives as
	 * "ResetForgetPasswordRsp".
	 */
	public static String getResetForgetPwdString(Context context,
			String masterphonenum, String phonenumber,
			String resetmasterphonenum, String captcha, String newpassword) {
		JSONObject vbRegisterJson = new JSONObject();
		try {
			vbRegisterJson.put("command", COMMAND_RESETFORGETPASSWORD);
			vbRegisterJson.put("protocalversion", Utils.getAppVersionName(context));
			vbRegisterJson.put("masterPhoneNum", masterphonenum);
			vbRegisterJson.put("terminalphonenum", phonenumber);
			vbRegisterJson.put("resetMaster", resetmasterphonenum);
			vbRegisterJson.put("captcha", captcha);
			vbRegisterJson.put("newpassword", newpassword);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbRegisterJson.toString();
	}

	public static String getDWString() {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_DW);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	public static String getLatestDWString() {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_LATEST_DW);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	public static String geUnreadVoiceString() {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_GETUNREAD);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * starttime and stoptime are passed through as strings with no parsing, so their format is
	 * whatever the caller supplies.
	 */
	public static String getTraceString(Context context, String starttime,
			String stoptime) {
		JSONObject vbTraceJson = new JSONObject();
		try {
			vbTraceJson.put("command", COMMAND_GETHISTORY);
			vbTraceJson.put("protocalversion", Utils.getAppVersionName(context));
			vbTraceJson.put("starttime", starttime);
			vbTraceJson.put("stoptime", stoptime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbTraceJson.toString();
	}

	/**
	 * fenceid is sent as a JSON number, matching the int argument.
	 */
	public static String getDelFenceString(int fenceidnum) {
		JSONObject vbFenceJson = new JSONObject();
		try {
			vbFenceJson.put("command", COMMAND_DELFENCE);
			vbFenceJson.put("fenceid", fenceidnum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbFenceJson.toString();
	}

	/**
	 * All fields come from fenceData; a null fenceData throws NullPointerException, which the
	 * JSONException catch does not handle.
	 */
	public static String getAddFenceString(LoginTerminalFenceJson fenceData) {
		JSONObject vbFenceJson = new JSONObject();
		try {
			vbFenceJson.put("command", COMMAND_ADDFENCE);
			vbFenceJson.put("name", fenceData.getName());
			vbFenceJson.put("lat", fenceData.getLat());
			vbFenceJson.put("lon", fenceData.getLon());
			vbFenceJson.put("ratio", fenceData.getRatio());
			vbFenceJson.put("status", fenceData.getStatus());
			vbFenceJson.put("alarmtype", fenceData.getAlarmtype());
			vbFenceJson.put("alarmflag", fenceData.getAlarmflag());
			vbFenceJson.put("number", fenceData.getNumber());
			vbFenceJson.put("email", fenceData.getEmail());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbFenceJson.toString();
	}

	/**
	 * Same fields as getAddFenceString plus fenceid, which names the existing fence to change.
	 */
	public static String getModifyFenceString(LoginTerminalFenceJson fenceData) {
		JSONObject vbFenceJson = new JSONObject();
		try {
			vbFenceJson.put("command", COMMAND_MODIFYFENCE);
			vbFenceJson.put("fenceid", fenceData.getFenceid());
			vbFenceJson.put("name", fenceData.getName());
			vbFenceJson.put("lat", fenceData.getLat());
			vbFenceJson.put("lon", fenceData.getLon());
			vbFenceJson.put("ratio", fenceData.getRatio());
			vbFenceJson.put("status", fenceData.getStatus());
			vbFenceJson.put("alarmtype", fenceData.getAlarmtype());
			vbFenceJson.put("alarmflag", fenceData.getAlarmflag());
			vbFenceJson.put("number", fenceData.getNumber());
			vbFenceJson.put("email", fenceData.getEmail());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbFenceJson.toString();
	}

	/**
	 * "time" is always the string "60".
	 */
	public static String getJTString(Context context,String monitorNum) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_MONITOR);
			vbDWJson.put("monitornum", monitorNum);
			vbDWJson.put("time", "60");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * The status int is sent under the key "start".
	 */
	public static String getMqttString(Context context, int status) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_CHANGEMQTT);
			vbDWJson.put("start", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * The monitornum argument is written to "type", and "time" is always an empty string.
	 */
	public static String getWakeString(Context context, String monitornum) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_XM);
			vbDWJson.put("type", monitornum);
			vbDWJson.put("time", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	public static String getSettingString(Context context) {
		// All settings come from the application's temporary setting data, not from the context
		// argument; a null return here throws NullPointerException, which the JSONException catch
		// below does not handle.
		TerminalConfInfoJson settingData = BabyMainApplication.getInstance()
				.getTempSettingData();
		SettingConfInfo tmpSettingConfInfo = new SettingConfInfo();
		tmpSettingConfInfo.setAlarms(settingData.getAlarms());
		tmpSettingConfInfo.setAllowcalls(settingData.getAllowcalls());
		tmpSettingConfInfo.setCommand(COMMAND_SETTING);
		tmpSettingConfInfo.setCustomsms(settingData.getCustomsms());
		tmpSettingConfInfo.setFamilyInfo(settingData.getFamilyInfo());
		tmpSettingConfInfo.setReports(settingData.getReports());
		tmpSettingConfInfo.setSleeps(settingData.getSleeps());
		tmpSettingConfInfo.setSosnumber(settingData.getSosnumber());
		Gson gson = new Gson();
		gson.toJson(settingData.getAlarms());

		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_SETTING);
			// Each nested value is serialized with Gson and reparsed, so it is embedded as a JSON
			// array or object instead of a quoted string. If a getter returns null, Gson yields
			// "null", the JSONArray or JSONObject constructor throws JSONException, and the body
			// keeps only the fields already added.
			vbDWJson.put("alarms", new JSONArray(gson.toJson(settingData.getAlarms())));
			vbDWJson.put("customsms", new JSONObject(gson.toJson(settingData.getCustomsms())));
			// With name support, familyInfo holds the full entries; otherwise only the numbers are
			// sent under a different key, "familys", e.g. entries with numbers "111" and "222"
			// give "familys":["111","222"].
			if(FunctionMask.isSupportSettingName(context)){
				vbDWJson.put("familyInfo", new JSONArray(gson.toJson(settingData.getFamilyInfo())));				
			}else{
				List<NumberInfoJson> mTmpFamily = settingData.getFamilyInfo();
				List<String> mFamilyInfo = new ArrayList<String>();
				for(NumberInfoJson info:mTmpFamily){
					mFamilyInfo.add(info.getNumber());
				}
				JSONArray mFamilys = new JSONArray(mFamilyInfo);
				vbDWJson.put("familys", mFamilys);
			}
			// Both branches write the same "allowcalls" key; the fallback keeps "type" and
			// flattens the entries into an "allows" array of number strings, mirroring the familys
			// case above.
			if(FunctionMask.isSupportSettingName(context)){
				vbDWJson.put("allowcalls", new JSONObject(gson.toJson(settingData.getAllowcalls())));
			}else{
				List<NumberInfoJson> mTmpAllow = settingData.getAllowcalls().getAllowInfo();
				List<String> mAllowInfo = new ArrayList<String>();
				for(NumberInfoJson info:mTmpAllow){
					mAllowInfo.add(info.getNumber());
				}
				JSONArray mAllows = new JSONArray(mAllowInfo);
				JSONObject mAllowsCall = new JSONObject();
				mAllowsCall.put("allows", mAllows);
				mAllowsCall.put("type", settingData.getAllowcalls().getType());
				vbDWJson.put("allowcalls", mAllowsCall);
			}
			vbDWJson.put("reports", new JSONArray(gson.toJson(settingData.getReports())));
			vbDWJson.put("sleeps", new JSONArray(gson.toJson(settingData.getSleeps())));
			// sosnumber is put as returned, without Gson, so it is not reparsed.
			vbDWJson.put("sosnumber", settingData.getSosnumber());
			// The keys below are added only when FunctionMask reports the feature for this
			// context; autoAnswer and gSensorAnswerCall share one check, and callReminder is gated
			// by isSupportLocation.
			if(FunctionMask.isSupportAnswerOption(context)){
				vbDWJson.put("autoAnswer", new JSONObject(gson.toJson(settingData.getAutoAnswer())));
				vbDWJson.put("gSensorAnswerCall", settingData.getgSensorAnswerCall());
			}
			if(FunctionMask.isSupportGsensor(context)){
				vbDWJson.put("gSensor", settingData.getgSensor());					
			}
			if(FunctionMask.isSupportLocation(context)){
				vbDWJson.put("callReminder", settingData.getCallReminder());	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	public static String getReqsyncString(Context context) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_REQSYNC);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * Both passwords go into the body as given; sendAsyncJsonHttp does not log the JSON content.
	 */
	public static String getModifyPwdString(Context context,
			String oldpassword, String newpassword) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_MODIFYPWD);
			vbDWJson.put("oldpassword", oldpassword);
			vbDWJson.put("newpassword", newpassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	public static String getUserFeedbackString(Context context, String content) {
		JSONObject vbDWJson = new JSONObject();
		// Device description built from Build fields, e.g. model, the SDK string and the release
		// name joined with fixed labels.
		String mMobileversion = "手机型号: " + Build.MODEL + " SDK "
				+ Build.VERSION.SDK + " version " + Build.VERSION.RELEASE;

		ApplicationInfo info = null;
		PackageManager pm = null;
		try {
			pm = context.getApplicationContext().getPackageManager();
			info = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
		}
		String softName = (String) pm.getApplicationLabel(info);

		String mSoftwarename = softName;
		String mSoftversion = Utils.getAppVersionName(context);
		// protocalversion here is the fixed string "3.7", unlike the other builders, which send
		// the app version name.
		String mProtocalversion = "3.7";
		String mType = "0";
		String mContent = content;
		try {
			vbDWJson.put("command", COMMAND_FEEDBACK);
			vbDWJson.put("mobileversion", mMobileversion);
			vbDWJson.put("softwarename", mSoftwarename);
			vbDWJson.put("softversion", mSoftversion);
			vbDWJson.put("protocalversion", mProtocalversion);
			vbDWJson.put("type", mType);
			vbDWJson.put("content", mContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * The fixed start and end times span from 2000 to 2099, so the query covers every feedback
	 * entry the server returns for that range.
	 */
	public static String getQueryFeedbackString(Context context) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_GETFEEDBACK);
			vbDWJson.put("starttime", "2000-01-01 00:00:00");
			vbDWJson.put("endtime", "2099-01-01 23:59:59");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	public static String getSyncString() {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_SYNC);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * The terminal number is the currently selected one from Utils.getCurrentBabyAddr with "" as
	 * the default; the overload below takes it explicitly instead.
	 */
	public static String getNickNameString(Context context, String name,
			String preImage) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_NICKNAME);
			vbDWJson.put("name", name);
			vbDWJson.put("preImage", preImage);
			vbDWJson.put("terminalphonenum",
					Utils.getCurrentBabyAddr(context, ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	public static String getNickNameString(Context context, String address,
			String name, String preImage) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_NICKNAME);
			vbDWJson.put("name", name);
			vbDWJson.put("preImage", preImage);
			vbDWJson.put("terminalphonenum", address);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * The body names only the terminal to delete; no uuid or password is included.
	 */
	public static String getZhuxiaoString(String address) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_ZHUXIAO);
			vbDWJson.put("terminalphonenum", address);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * apiKey, secretKey and channelId are sent as empty strings, userId repeats the saved uuid,
	 * deviceType is "9", and tag is the four-letter string "null", not a JSON null.
	 */
	public static String getPushString(Context context, String channelId,
			String userId) {
		JSONObject vbDWJson = new JSONObject();
		try {
			Utils.getMetaValue(context, "api_key");
			Utils.getMetaValue(context, "secret_key");
			String deviceType = "9";
			String uuidNumber = getSavedUuid(context);
			vbDWJson.put("command", COMMAND_SETPUSH);
			vbDWJson.put("uuid", uuidNumber);
			vbDWJson.put("terminalphonenum",
					Utils.getCurrentBabyAddr(context, ""));
			vbDWJson.put("apiKey", "");
			vbDWJson.put("secretKey", "");
			vbDWJson.put("deviceType", deviceType);
			vbDWJson.put("channelId", "");
			vbDWJson.put("userId", uuidNumber);
			vbDWJson.put("tag", "null");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();

	}

	/**
	 * loginpwd is placed in the body as passed in; uuid is omitted when getSavedUuid returns null.
	 */
	public static String getLoginString(Context context, String loginuser, String loginpwd, String address) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_LOGIN);

			vbDWJson.put("protocalversion", Utils.getAppVersionName(context));
			vbDWJson.put("loginuser", loginuser);
			vbDWJson.put("loginpwd", loginpwd);
			vbDWJson.put("terminalphonenum", address);
			vbDWJson.put("uuid", getSavedUuid(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * Comparison ignores case: "success" gives 0, "Fail" gives 1, and any other word, including an
	 * empty string, gives COMMAND_WAIT (2). A null Status throws NullPointerException.
	 */
	public static int convertStatus(String Status) {

		if (Status.equalsIgnoreCase("SUCCESS")) {
			return COMMAND_SUCCESS;
		} else if (Status.equalsIgnoreCase("FAIL")) {
			return COMMAND_FAIL;
		} else {
			return COMMAND_WAIT;
		}
	}

	public static void sendAsyncJsonHttp(Context context, String strJson,
			AsyncHttpHelperInterface asyncHttpHelperInterface) {
		StringEntity entity = null;
		// 请求内容可能含有密码，不写入日志
		LogUtil.log("send json");
		try {
			// The whole JSON text is URL-encoded before being wrapped, so {"command":"Sync"} is
			// sent as %7B%22command%22%3A%22Sync%22%7D and the server must decode it before
			// parsing.
			entity = new StringEntity(URLEncoder.encode(strJson, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A new helper is created per call, so no connection state is shared between requests; the
		// result is delivered to asyncHttpHelperInterface.
		AsyncHttpHelper mAsyncHttp = new AsyncHttpHelper();
		mAsyncHttp.AsyncHttpPostJson(context, Utils.getJsonUrl(context), entity,
				asyncHttpHelperInterface);
	}

	/**
	 * Encodes the body like sendAsyncJsonHttp but posts with loopj's SyncHttpClient and an
	 * explicit "application/json" content type; the handler runs on the calling thread before this
	 * method returns, so it must not be called from the UI thread.
	 */
	public static void sendSyncJsonHttp(Context context, String strJson,
			AsyncHttpResponseHandler asyncHttpResponseHandler) {
		StringEntity entity = null;
		try {
			entity = new StringEntity(URLEncoder.encode(strJson, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		SyncHttpClient mSyncHttpClient = new SyncHttpClient();
		mSyncHttpClient.post(context, Utils.getJsonUrl(context), entity,
				"application/json", asyncHttpResponseHandler);
	}

	public static void getJsonHttp() {

	}

	/**
	 * The uuid is the device ID from TelephonyManager with an "a" prefix; if getDeviceId returns
	 * null, string concatenation gives "anull".
	 */
	public static String initUuid(Context context) {
		TelephonyManager telephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = telephonyMgr.getDeviceId();
		BluetoothAdapter.getDefaultAdapter();
		return "a" + szImei;
	}

	/**
	 * Reads key "uuid" from the private preferences file "pre"; it returns null when nothing was
	 * stored, which the builders above then pass to put.
	 */
	public static String getSavedUuid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("pre", Context.MODE_PRIVATE);
		return sp.getString("uuid", null);

	}

	/**
	 * The MQTT-style client id is "Android/" plus the saved uuid, or "Android/null" when none is
	 * stored.
	 */
	public static String getClientId(Context context) {
		String uuid = getSavedUuid(context);
		return "Android" + "/" + uuid;
	}

	public static String getPPTListsString(String time) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_GETPPTLISTS);
			// A null or empty time leaves the "time" key out entirely rather than sending an empty
			// value.
			if (!TextUtils.isEmpty(time))
				vbDWJson.put("time", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * Type is sent as a JSON number; masterPhoneNum comes from the logged-in address and
	 * terminalphonenum from the current terminal, both looked up at call time.
	 */
	public static String getCallLocationString(Context context, int Type, String time) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_CALLREMINDER);
			vbDWJson.put("type", Type);
			vbDWJson.put("masterPhoneNum", Utils.getLoginAddr(context));
			vbDWJson.put("terminalphonenum", Utils.getCurrentBabyAddr(context, ""));
			vbDWJson.put("time", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	/**
	 * Requests the stored G-sensor data with command "GSensorInfo"; the next two builders request
	 * the clear and poll for its result.
	 */
	public static String getGsensorDataString() {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_GETGSENSOR);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}
	
	public static String getClearGsensorDataString() {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_CLEARGSENSOR);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}

	public static String getPollClearGsensorDataString() {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_GETCLEARGSENSOR);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}
	
	/**
	 * filename is sent as given under "filename", with command "RetryPPTPush".
	 */
	public static String geRetryPPTPushString(String filename) {
		JSONObject vbDWJson = new JSONObject();
		try {
			vbDWJson.put("command", COMMAND_RETRYPPTPUSH);
			vbDWJson.put("filename", filename);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vbDWJson.toString();
	}
}
