/*
 * Holds app-wide state: the parsed login response, one merged copy of terminal settings, the baby
 * data, a demo flag, and a shared MQTT client and screen manager. onCreate records the singleton
 * returned by getInstance, installs the crash handler, creates the ScreenManager, forces debug
 * logging on and switches push off through Utils. setLoginData parses the login JSON with Gson and
 * rebuilds the family and allowed-call lists from raw number arrays when Gson leaves them empty.
 * Both setTempSettingData overloads merge fields into the single static TerminalConfInfoJson and
 * copy optional fields only when FunctionMask reports device support.
 */
package com.dorroro.baby.application;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.model.BabyData;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.model.TerminalConfInfoJson;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.utils.ScreenManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyMainApplication extends Application {
	/**
	 * Assigned in onCreate, so getInstance returns null until the framework has created the
	 * Application.
	 */
	private static BabyMainApplication mInstance = null;

	private boolean demo = false;

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(Boolean demo) {
		this.demo = demo;
	}

	/**
	 * Static, so every caller sees the same value; it stays null until setLoginData parses a
	 * non-empty response.
	 */
	private static LoginRspDto loginData = null;
	/**
	 * Static and created lazily by the first setTempSettingData call; later calls merge into this
	 * same object instead of replacing it.
	 */
	private static TerminalConfInfoJson tempSettingData = null;

	/**
	 * Public static MQTT client holder; this class never assigns it.
	 */
	public static MqttAndroidClient client;

	private BabyData babyData = new BabyData();

	/**
	 * A null or empty response is ignored, which leaves any earlier loginData in place.
	 */
	public void setLoginData(String response) {
		if (!TextUtils.isEmpty(response)) {
			Gson gson = new Gson();
			loginData = gson.fromJson(response, LoginRspDto.class);

			List<NumberInfoJson> famiyInfoList = loginData.getConfigs()
					.getFamilyInfo();

			// When Gson produced no family entries, the raw response is parsed again: configs is
			// read as text, reparsed, and each element of its "familys" array becomes a
			// NumberInfoJson that holds only the number, so "familys":["111","222"] gives two
			// entries.
			if (famiyInfoList == null || famiyInfoList.size() == 0) {
				try {
					String configs = new JSONObject(response)
							.getString("configs");
					JSONArray familysArray = new JSONObject(configs)
							.getJSONArray("familys");
					List<NumberInfoJson> familyInfo = new ArrayList<NumberInfoJson>();
					for (int i = 0; i < familysArray.length(); i++) {
						String number = familysArray.get(i).toString();
						NumberInfoJson numberInfo = new NumberInfoJson();
						numberInfo.setNumber(number);
						familyInfo.add(numberInfo);
					}
					loginData.getConfigs().setFamilyInfo(familyInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			List<NumberInfoJson> allowInfoList = loginData.getConfigs()
					.getAllowcalls().getAllowInfo();
			// Applies the same fallback one level deeper, to configs.allowcalls.allows.
			if (allowInfoList == null || allowInfoList.size() == 0) {
				try {
					String configs = new JSONObject(response)
							.getString("configs");
					String allowcalls = new JSONObject(configs)
							.getString("allowcalls");
					JSONArray allowsArray = new JSONObject(allowcalls)
							.getJSONArray("allows");
					List<NumberInfoJson> allowInfo = new ArrayList<NumberInfoJson>();
					for (int i = 0; i < allowsArray.length(); i++) {
						String number = allowsArray.get(i).toString();
						NumberInfoJson numberInfo = new NumberInfoJson();
						numberInfo.setNumber(number);
						allowInfo.add(numberInfo);
					}
					loginData.getConfigs().getAllowcalls()
							.setAllowInfo(allowInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public LoginRspDto getLoginData() {
		return loginData;
	}

	public TerminalConfInfoJson getTempSettingData() {
		return tempSettingData;
	}

	/**
	 * Alarms, reports and sleeps overwrite only when non-null, while allowcalls, customsms,
	 * familyInfo and sosnumber are copied even when null.
	 */
	public void setTempSettingData(TerminalConfInfoJson tempSettingData) {
		if (this.tempSettingData == null)
			this.tempSettingData = new TerminalConfInfoJson();
		if (tempSettingData.getAlarms() != null)
			this.tempSettingData.setAlarms(tempSettingData.getAlarms());
		if (tempSettingData.getReports() != null)
			this.tempSettingData.setReports(tempSettingData.getReports());
		if (tempSettingData.getSleeps() != null)
			this.tempSettingData.setSleeps(tempSettingData.getSleeps());
		this.tempSettingData.setAllowcalls(tempSettingData.getAllowcalls());
		this.tempSettingData.setCustomsms(tempSettingData.getCustomsms());
		this.tempSettingData.setFamilyInfo(tempSettingData.getFamilyInfo());
		this.tempSettingData.setSosnumber(tempSettingData.getSosnumber());
		this.tempSettingData.setFamilyInfo(tempSettingData.getFamilyInfo());

		// Fields for unsupported features keep whatever value was merged earlier.
		if (FunctionMask.isSupportGsensor(getApplicationContext()))
			this.tempSettingData.setgSensor(tempSettingData.getgSensor());
		if (FunctionMask.isSupportAnswerOption(getApplicationContext())) {
			this.tempSettingData.setgSensorAnswerCall(tempSettingData
					.getgSensorAnswerCall());
			this.tempSettingData.setAutoAnswer(tempSettingData.getAutoAnswer());
		}
		// The call reminder is gated by the location support check.
		if (FunctionMask.isSupportLocation(getApplicationContext()))
			this.tempSettingData.setCallReminder(tempSettingData
					.getCallReminder());
	}

	/**
	 * Same merge as the TerminalConfInfoJson overload, taking its values from the login-time
	 * configuration type.
	 */
	public void setTempSettingData(LoginTerminalConfJson tempSettingData) {
		if (this.tempSettingData == null)
			this.tempSettingData = new TerminalConfInfoJson();
		if (tempSettingData.getAlarms() != null)
			this.tempSettingData.setAlarms(tempSettingData.getAlarms());
		if (tempSettingData.getReports() != null)
			this.tempSettingData.setReports(tempSettingData.getReports());
		if (tempSettingData.getSleeps() != null)
			this.tempSettingData.setSleeps(tempSettingData.getSleeps());
		this.tempSettingData.setAllowcalls(tempSettingData.getAllowcalls());
		this.tempSettingData.setCustomsms(tempSettingData.getCustomsms());
		this.tempSettingData.setFamilyInfo(tempSettingData.getFamilyInfo());
		this.tempSettingData.setSosnumber(tempSettingData.getSosnumber());

		if (FunctionMask.isSupportGsensor(getApplicationContext()))
			this.tempSettingData.setgSensor(tempSettingData.getgSensor());
		if (FunctionMask.isSupportAnswerOption(getApplicationContext())) {
			this.tempSettingData.setgSensorAnswerCall(tempSettingData
					.getgSensorAnswerCall());
			this.tempSettingData.setAutoAnswer(tempSettingData.getAutoAnswer());
		}
		if (FunctionMask.isSupportLocation(getApplicationContext()))
			this.tempSettingData.setCallReminder(tempSettingData
					.getCallReminder());
	}

	public BabyData getBabyData() {
		return babyData;
	}

	public void setBabyData(BabyData babyData) {
		this.babyData = babyData;
	}

	public ScreenManager manager;

	@Override
	public void onCreate() {
		// Registers the singleton before initializing the crash handler with the application
		// context.
		super.onCreate();
		mInstance = this;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		this.manager = new ScreenManager();
		LogUtil.isDebug = true;
		Utils.setPush(false);
	}

	public static BabyMainApplication getInstance() {
		return mInstance;
	}
}
