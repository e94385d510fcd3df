/*
 * Runs the login screen. It collects an account number and password, plus a platform address that
 * sits behind a hidden developer row, and sends JSON requests through JsonUtils. onHttpSuccess
 * then reacts according to the reply's command name. When no uuid is saved yet, doLogin first
 * calls sendUUID and sets bDoLogin; the GetMqttParameterRsp branch then stores the uuid and MQTT
 * address, connects the shared MQTT client and only after that sends the login. A successful
 * LoginRsp saves the account, writes defaults to the "pre" preferences and posts a code to
 * mHandler, which opens the map or the reactivation screen. The account history is kept both in
 * numberList and in the account table of the content provider.
 */
package com.dorroro.baby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.setting.ForgetPasswordActivity;
import com.dorroro.baby.adapter.TextViewDeleteAdapter;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.asyncHttp.AsyncHttpHelperInterface;
import com.dorroro.baby.http.MqttActionListener;
import com.dorroro.baby.http.MqttCallbackHandler;
import com.dorroro.baby.model.BabyData;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.GuideElement;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.MqttRspDto;
import com.dorroro.baby.model.RequestLoginUserInfoJson;
import com.dorroro.baby.provider.LocationDB;
import com.dorroro.baby.service.NetworkMonitor;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.widget.CustomGuideDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Login activity: handles its own clicks and the number field's text changes, and receives the
 * results of every async JSON request it starts.
 */
public class ChangeTerminalActivity extends Activity implements OnClickListener,OnCheckedChangeListener, TextWatcher,
		AsyncHttpHelperInterface {
	private EditText mNumber;
	private EditText mPassword;
	private EditText mPlatform;
	private ImageView mIVLogo;
	private ImageView numberSelect;
	private RelativeLayout numberItem;
	private ImageView platformSelect;
	private Button mLogIn;
	private CheckBox rememberPwd;
	/**
	 * Row holding the platform address field. It starts hidden and is toggled only by the
	 * developer password dialog. While it is shown, a login click builds the server address from
	 * its text.
	 */
	private LinearLayout mPartPlatform;
	private Intent serverIntent;

	private Context mContext;
	private PopupWindow popupWindow;
	/**
	 * Adapter for the history popup. A new one is made each time the popup opens, and ItemDelete
	 * refreshes it after removing an entry.
	 */
	private TextViewDeleteAdapter adapter;
	/**
	 * In-memory list of remembered account numbers. It is loaded from the account table in
	 * onCreate and shared by the history popup, its adapter and the delete handling, so removals
	 * must happen here before the stored rows are touched.
	 */
	private List<String> numberList;
	/**
	 * Shared by the developer password dialog and the platform dialog. Each button handler
	 * dismisses whichever dialog was assigned here last.
	 */
	private AlertDialog alertDialog;
	/**
	 * Platform dialog fields. showPlatformNumber sets them and mOnclickListener reads them when OK
	 * is pressed.
	 */
	private EditText edAddrID;
	private EditText edPortID;
	private String httpUrl;

	/**
	 * Set back to 0 on each login click. The back key and cancelling the progress dialog raise it
	 * to 11, but only when it is already nonzero.
	 */
	private int counter = 0;
	private ProgressDialog mProgressDialog;

	/**
	 * Counts taps on the logo; the tenth tap opens the developer password dialog. Cancel or a
	 * correct password resets it to 0. A wrong password leaves it at 10 or more, so the very next
	 * tap reopens the dialog.
	 */
	private int logoClickCount = 0;
	private BabyData babyData;
	/**
	 * Sample reply in the layout that saveReturnData parses. Segments are separated by ';', each
	 * segment's key and value by ':', and list items inside a value by ','.
	 */
	private String testData = "HFWAPK-LOGINSUCCESS;TERMINAL:1,5,5,5,5,5;"
			+ "Master:13800000001,user1@mail.example:13800000002,user2@mail.example;"
			+ "SETNUM:13800000001,13800000003,13800000004,13800000005;" + "REPORT:*/0900180030;"
			+ "SLEEP:24/11161119/16161816;" + "SOS:13800000006;" + "ALLOWCALL:13800000007;" + "ALARM:null;"
			+ "TRIGGER:000013800000001;" + "XM:15:00;" + "FENCE:4,24,13800000008,121.558975,31.156859,100.0,1,3,3,13800000001/13800000002,13800000001/13800000002";
	/**
	 * Stays null until addGuideImage runs. The delayed guide task posts 1009 only while it is
	 * still null.
	 */
	private CustomGuideDialog guideDialog = null;
	private boolean isConnecting;

	private Timer pushTimer = null;

	Thread loginThread;


	/**
	 * True while a login is waiting for the uuid exchange. The GetMqttParameterRsp branch sends
	 * the login request only when this is set. A login click clears it, and so does a successful
	 * login.
	 */
	boolean bDoLogin = false;
	/**
	 * Limits reConnectMqttServer to two attempts in a row; connectMqttServer resets it.
	 */
	private int retryTimes = 0;
	/**
	 * Limits doSubscribe to four attempts; message 25 resets it before subscribing again.
	 */
	private int retrySubscribeTimes = 0;
	/**
	 * Created while the activity is constructed on the main thread, so it runs on the main looper.
	 * Timer tasks and network callbacks send it these message codes so that their UI work runs on
	 * the main thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Login finished: open the map screen and finish this one, so Back from the map
				// does not come back to login.
				case 0:
					startActivity(new Intent().setClass(mContext, Map2Activity.class));
					ChangeTerminalActivity.this.finish();
					ChangeTerminalActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				// MQTT connect failure
				case 28:
					LogUtil.log("HANDLER_WHAT_MQTT_CONNECT_FAILURE");
					break;

				// subscribe request
				case 25:
					retrySubscribeTimes = 0;
					doSubscribe();
					break;
				// MQTT subscribe failure
				case 26:
					LogUtil.log("MQTT_SUBSCRIBE_FAILURE：NO RETRY");
					break;

				// Posted 500 ms after onCreate by a timer task.
				case 29:
					checkUmengParams();
					break;
				// The terminal is not active. obj carries "terminal:master" for the reactivation
				// screen, and its result comes back in onActivityResult under request code 13.
				case 1008:
					Intent mi = new Intent();
					mi.setClass(ChangeTerminalActivity.this, ReActiveActivity.class);
					String body = (String)msg.obj;
					mi.putExtra("body", body);
					mi.setAction("login");
					startActivityForResult(mi, 13);
					break;
				case 1009:
					addGuideImage();
					break;
				// Shows the String in obj as a toast, so code running off the main thread can
				// report a message.
				case 100:
					Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				// push setting request
				case 27:
					Utils.setLastTopic(JsonUtils.getClientId(mContext));
					String jsonString = JsonUtils.getPushString(mContext, "", "");
					JsonUtils.sendAsyncJsonHttp(mContext, jsonString, ChangeTerminalActivity.this);
					break;
			}
		}
	};
	/**
	 * delaySubscribe replaces this timer each time it schedules a subscribe.
	 */
	private Timer timer = new Timer();
	private TimerTask timerTaskConnect;
	private TimerTask timerTaskSubscribe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so anonymous listeners and the handler can reach the activity as a Context.
		mContext = this;
		// 隐藏标题栏
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Comes after requestFeature because window features must be requested before any content
		// is set.
		this.setContentView(R.layout.change_terminal_activity);
		numberList = new ArrayList<String>();
		// getUserNameHistory always returns a list, possibly empty, so numberList is non-null from
		// here on; initViews relies on it.
		numberList = getUserNameHistory();
		initViews();
		setupUserNameArrowState();
		checkVersion();
		// Auto-login text has the form "number;password" with an optional third ";platform" part.
		// A two-part value fills only number and password and leaves the platform field untouched.
		String autoNum = Utils.getAutoLogin(this);
        String act = getIntent().getAction();
        // After a password change, the stored row for the saved login number is deleted. A row is
        // then inserted for the number now in the field with the cleared password, so history no
        // longer fills in the old one.
        if(getIntent() != null && "modify_password".equals(act)){
            String defaultNumber = Utils.getLoginAddr(this);
            mPassword.setText("");
            updateUser(defaultNumber);
        }else if (!TextUtils.isEmpty(autoNum)) {
			String[] temp = autoNum.split(";");
			mNumber.setText(temp[0]);
			mPassword.setText(temp[1]);
			if (temp.length == 3) {
				mPlatform.setText(temp[2]);
			}
		}

		// The login guide is shown only until its key is marked as guided. The 500 ms delay lets
		// the layout be measured before addGuideImage reads view positions, and the handler moves
		// the work from the timer thread to the main thread.
		if (!Utils.isGuided(mContext, "login_is_guided")) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (guideDialog == null) {
						mHandler.obtainMessage(1009).sendToTarget();
					}
				}
			}, 500);
		}
		babyData = BabyMainApplication.getInstance().getBabyData();

		// Starts the NetworkMonitor service with a plain explicit intent.
		startNetworkMonitor();

		// The Umeng online parameter check is also posted through the handler, 500 ms after
		// creation.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.obtainMessage(29).sendToTarget();
			}
		}, 500);
	}

	/**
	 * Umeng update check, allowed on any network rather than only Wi-Fi.
	 */
	private void checkVersion() {
		UmengUpdateAgent.setDefault();
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
	}

	/**
	 * Reads the online parameter "blog". An empty value or "0" does nothing; any other value is
	 * shown as the text of a warning dialog.
	 */
	private void checkUmengParams() {
		String blogValue = MobclickAgent.getConfigParams(this, "blog");
		Log.v("Baby", "blogValue " + blogValue);
		if (!TextUtils.isEmpty(blogValue)) {
			if (!blogValue.equals("0")) {
				new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setConfirmText(
						"确定").setContentText(blogValue).show();
			}
		}
	}

	private void updateUser(String defaultNumber) {
        deleteUserNumDB(defaultNumber);
        saveUserNumDB();
    }

	/**
	 * Sends the saved uuid with flag 1 when one exists and 0 when none does. doLogin calls this
	 * only when none is saved. onHttpSuccess stores the uuid from a GetMqttParameterRsp reply.
	 */
	public void sendUUID() {
		int firstSendUuid = 0;
		String strUuid = JsonUtils.getSavedUuid(this);

		if (!TextUtils.isEmpty(strUuid)) {
			firstSendUuid = 1;
		}
		String jsonString = JsonUtils.getUuidString(this, strUuid, firstSendUuid);
		JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
	}

	/**
	 * Builds the highlight rectangle for the guide: the login block padded by 20 px on every side,
	 * with its top shifted from screen to window coordinates by the status bar height. For a block
	 * at (0, 300) of size 600x400 with a 50 px status bar, the rectangle is left -20, top 230,
	 * right 620, bottom 670.
	 */
	public void addGuideImage() {
		LinearLayout login_content = (LinearLayout) findViewById(R.id.login_content);
		int[] location = new int[2];
		login_content.getLocationOnScreen(location);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		Rect rect = new Rect();
		rect.left = location[0] - 20;
		rect.right = rect.left + login_content.getWidth() + 40;
		rect.top = location[1] - statusBarHeight - 20;
		rect.bottom = rect.top + login_content.getHeight() + 40;

		String showText = getString(R.string.guide_text_login);

		GuideElement guide = new GuideElement(rect, showText);
		ArrayList<GuideElement> guideData = new ArrayList<GuideElement>();
		guideData.add(guide);

		// Passes the same "login_is_guided" key that onCreate checks, so the dialog can mark the
		// guide as seen.
		guideDialog = new CustomGuideDialog(this, R.style.Dialog_Fullscreen, "login_is_guided", guideData);
		guideDialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Dialog listener whose positive button ends the whole process; all other callbacks do
	 * nothing.
	 */
	private class CancelListener implements DialogInterface,
			DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
			DialogInterface.OnKeyListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Finishes the screen, lets Umeng record the process end, then exits the VM.
					finish();
					MobclickAgent.onKillProcess(mContext);
                    System.exit(0);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				default:
					break;
			}
		}

		@Override
		public void cancel() {
		}

		@Override
		public void dismiss() {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return false;
		}
	}

	private CancelListener mCancelListener = new CancelListener();

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
			mProgressDialog.dismiss();
		}

	}

	/**
	 * Cancels any pending subscribe task together with its timer, then runs doSubscribe on a fresh
	 * timer after 2 seconds. The task therefore runs on that timer's thread, not the main thread.
	 */
	private void delaySubscribe() {
		if(timerTaskSubscribe != null) {
			timerTaskSubscribe.cancel();
			timerTaskSubscribe = null;

			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		timerTaskSubscribe = new TimerTask() {
			@Override
			public void run() {
				doSubscribe();
			}
		};

		timer.schedule(timerTaskSubscribe, 2000);
	}

	/**
	 * Subscribes the shared client to this device's topic at QoS 2. The counter allows four calls:
	 * it goes 0 to 1, 1 to 2, 2 to 3, 3 to 4, and the fifth call sees 4, resets it to 0 and
	 * returns without subscribing.
	 */
	private void doSubscribe() {

		if(!Utils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
			return;
		}

		isConnecting = true;

		try {
			// Topic and client id come from the same call, so each client subscribes to a topic
			// named after itself.
			String topics = JsonUtils.getClientId(this);
			String clientId = JsonUtils.getClientId(this);

			if(retrySubscribeTimes > 3) {
				retrySubscribeTimes = 0;
				return;
			}

			LogUtil.log("login doSubscribe");
			retrySubscribeTimes++;
			MqttActionListener actionListener = new MqttActionListener(this, mHandler, MqttActionListener.Action.SUBSCRIBE, clientId, topics);
			BabyMainApplication.client.subscribe(topics, 2, null, actionListener);
		} catch (MqttException e) {
			LogUtil.log(e);
			// A synchronous MQTT error posts 26, which is only logged, with no retry.
			mHandler.obtainMessage(26).sendToTarget();
		}
	}

	private void initViews() {
		mNumber = (EditText) findViewById(R.id.number);
		mNumber.addTextChangedListener(this);
		mPlatform = (EditText) findViewById(R.id.platform);
		numberSelect = (ImageView) findViewById(R.id.numberSelect);
		mPartPlatform = (LinearLayout) findViewById(R.id.platform_item);
		// Hidden at start; only the developer dialog on the logo can show it.
		mPartPlatform.setVisibility(View.GONE);
		mIVLogo = (ImageView) findViewById(R.id.head);
		mIVLogo.setOnClickListener(this);
		rememberPwd = (CheckBox) findViewById(R.id.remember_pwd);
		numberSelect.setOnClickListener(this);
		platformSelect = (ImageView) findViewById(R.id.platformSelect);
		platformSelect.setOnClickListener(this);
		TextView forgetPassword = (TextView) findViewById(R.id.forgetPassword);
		forgetPassword.setOnClickListener(this);
		findViewById(R.id.function_demo).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		ImageView imageHelp = (ImageView) findViewById(R.id.help);
		// The help icon is visible and clickable only when FunctionMask allows help info.
		if(FunctionMask.bSupportHelpInfo()){
			imageHelp.setVisibility(View.VISIBLE);
			imageHelp.setOnClickListener(this);
		} else {
			imageHelp.setVisibility(View.GONE);
		}

		mPassword = (EditText) findViewById(R.id.password);

		mLogIn = (Button) findViewById(R.id.log_in);
		mLogIn.setOnClickListener(this);

		TextView apkversion = (TextView) findViewById(R.id.apkversion);
		// Shows the version name with "APK_" removed; for example "APK_2.1" becomes "2.1".
		apkversion.setText(Utils.getAppVersionName(this).replace("APK_", ""));

		// Prefills the first remembered number. setUserName also loads that number's stored
		// password and sets the remember box.
		if (numberList != null && numberList.size() > 0) {
			setUserName(numberList.get(0));
		}
	}

	/**
	 * Request 10 comes from registration and 12 from password recovery. Both put the returned
	 * number in the field and clear the password. Request 13 comes from reactivation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case 10:
				if (resultCode == RESULT_OK && data.hasExtra("number")) {
					mNumber.setText(data.getStringExtra("number"));
					mPassword.setText("");
				}
				break;

			case 12:
				if (resultCode == RESULT_OK && data.hasExtra("number")) {
					mNumber.setText(data.getStringExtra("number"));
					mPassword.setText("");
				}
				break;

			// Keeps the password when remember is checked; otherwise clears it on RESULT_OK. The
			// case then falls into default, which only breaks.
			case 13:
				if(rememberPwd.isChecked()){
					break;
				} else if(resultCode == RESULT_OK){
					mPassword.setText("");
				}


			default:
				break;
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Emptying the number field also empties the password, so a password is not left paired with a
	 * different number.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (TextUtils.isEmpty(s)) {
			mPassword.setText("");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.help:
				startActivity(new Intent().setClass(this, HelpActivity.class));
				break;
			case R.id.head:
				// Tap counter for the hidden developer dialog, which opens from the tenth tap
				// onward.
				logoClickCount++;
				if (logoClickCount >= 10) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					final View view = inflater.inflate(
							R.layout.custom_password_dialog, null);
					TextView textViewTitle = (TextView) view
							.findViewById(R.id.dialog_title);
					final EditText edPassword = (EditText) view
							.findViewById(R.id.edPassword);
					textViewTitle.setText("请输入密码");
					Button btnCancel = (Button) view
							.findViewById(R.id.btn_cancel);
					Button btnOk = (Button) view
							.findViewById(R.id.btn_ok);
					builder.setView(view);

					btnCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							logoClickCount = 0;
						}
					});
					btnOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Compares the input with a fixed password. On a match it toggles the
							// platform row between GONE and VISIBLE; otherwise it shows a
							// wrong-password toast and keeps the dialog open.
							if ("<DEV_PASSWORD>".equals(edPassword.getText().toString())) {
								alertDialog.dismiss();
								logoClickCount = 0;
								int nVisible = mPartPlatform.getVisibility();
								if (nVisible == View.GONE)
									mPartPlatform.setVisibility(View.VISIBLE);
								else
									mPartPlatform.setVisibility(View.GONE);
							} else {
								Toast.makeText(mContext, "密码错误", Toast.LENGTH_LONG).show();
							}
						}
					});
					alertDialog = builder.create();
					alertDialog.show();
				}
				break;

			case R.id.numberSelect:
				// A first tap builds and shows the popup; later taps toggle it, and a dismissed
				// popup is rebuilt rather than reshown.
				if (popupWindow == null) {
					showTerminalNumberList();
				} else {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					} else {
						showTerminalNumberList();
					}
				}
				break;
			case R.id.log_in:
				BabyMainApplication.getInstance().setDemo(false);
				counter = 0;
				if (mPartPlatform.isShown()) {
					String strPlatform = mPlatform.getText().toString();
					Utils.ADDR_OTHER = "http://" + strPlatform + "/Server/http";
				} else {
					Utils.ADDR_OTHER = "http://www.platform.example:8082/Server/http";
				}
				// Cleared here so only doLogin decides whether the login must wait for the uuid
				// reply.
				bDoLogin = false;
				doLogin();
				break;
			case R.id.function_demo:
				// Demo mode opens the map without logging in and without finishing this screen.
				BabyMainApplication.getInstance().setDemo(true);
				startActivity(new Intent().setClass(this, Map2Activity.class));
				ChangeTerminalActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;

			case R.id.register:
				startActivityForResult(new Intent().setClass(this, Regist2Activity.class), 10);
				break;
			case R.id.forgetPassword:
				startActivityForResult(new Intent(this,ForgetPasswordActivity.class),12);
				break;

			case R.id.platformSelect:
				showPlatformNumber();
				break;

		}
	}

	/**
	 * Returns true when the "first_login" key has never been written.
	 */
	public boolean isFirstLogin() {
		return getSharedPreferences("pre", Context.MODE_PRIVATE).getBoolean("first_login", true);
	}

	public void setFirstLogin(boolean firstLogin) {
		SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
		Editor me = sp.edit();
		me.putBoolean("first_login", firstLogin);
		me.commit();
	}

	/**
	 * Parses the semicolon-separated reply into preferences and the config and fence tables. It
	 * returns false when the terminal is inactive or forbidden, or when a segment lacks an
	 * expected part. For the segment "TERMINAL:1,5,5,5,5,5", the first field "1" is neither "0"
	 * nor "3", so the five range values, each 5, are put into the editor.
	 */
	private boolean saveReturnData(String result) {
		String currentBabyAddr = null;
		String keyNum = null;
		String reportTime = null;
		String sleepTime = null;
		String sosNumber = null;
		String allowNumber = null;
		String alarmTime = null;
		String trigger = null;
		String xm = null;
		String fence = null;
		List<String> masterList = new ArrayList<String>();
		List<String> emailList = new ArrayList<String>();

		String[] strCmd = result.split(";");
		SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
		Editor me;

		try {
			for (int index = 0; index < strCmd.length; index++) {
				if (strCmd[index].startsWith("TERMINAL")) {

					String terminal[] = strCmd[index].split(":")[1].split(",");
					// Inactive terminal: the body is taken by position, with the first item of the
					// fourth segment as the user number and the first item of the third as the
					// master. It is sent as "user:master" to message 1008.
					if (terminal[0].equals("0")) {
						try {
							String[] userNum = strCmd[3].split(":")[1].split(",");
							String[] masterNum = strCmd[2].split(":")[1].split(",");
							String body = userNum[0] + ":" + masterNum[0];
							mHandler.obtainMessage(1008, body).sendToTarget();
						} catch (Exception e) {
							LogUtil.logErr(e);
						}


						return false;
					}
					// Status "3" shows the forbidden-number toast and stops parsing.
					if (terminal[0].equals("3")) {
						mHandler.obtainMessage(100, getString(R.string.num_forbin)).sendToTarget();
						return false;
					}
					me = sp.edit();
					me.putInt("report_range", Integer.valueOf(terminal[1]));
					me.putInt("rest_range", Integer.valueOf(terminal[2]));
					me.putInt("allowNumber_range", Integer.valueOf(terminal[3]));
					me.putInt("alarm_range", Integer.valueOf(terminal[4]));
					me.putInt("max_fence_num", Integer.valueOf(terminal[5]));
				}
				Utils.number_email.clear();
				Utils.email_number.clear();
				// Each part after a ':' is "number" or "number,email". For "Master:A,a@x:B", i=1
				// gives A with email a@x, and A becomes the main master; i=2 gives B with no
				// email.
				if (strCmd[index].startsWith("Master")) {
					String[] masterInfo = strCmd[index].split(":");
					me = sp.edit();

					for (int i = 1; i < masterInfo.length; i++) {
						String[] subMaster = masterInfo[i].split(",");
						if (subMaster.length == 1) {
							Utils.number_email.put(subMaster[0], "");
							masterList.add(subMaster[0]);
							if (i == 1) {
								me.putString("main_mater_number", subMaster[0]);
							}
						} else {
							// The literal text "null" marks a missing number or email, and such
							// values are left out of the maps.
							if (!TextUtils.isEmpty(subMaster[0]) && !"null".equals(subMaster[0])) {
								Utils.number_email.put(subMaster[0], subMaster[1]);
							}

							if (!TextUtils.isEmpty(subMaster[1]) && !"null".equals(subMaster[1])) {
								Utils.email_number.put(subMaster[1], subMaster[0]);
								emailList.add(subMaster[1]);
							}
							masterList.add(subMaster[0]);
							if (i == 1) {
								me.putString("main_mater_number", subMaster[0]);
							}
						}
					}
					Utils.putStringList(me, "mater_number", masterList);
					Utils.putStringList(me, "mater_email", emailList);
					me.commit();
				}

				// Chooses the current terminal for the typed number. If the list holds exactly one
				// terminal and it equals the typed number, that terminal is used. Otherwise the
				// previously chosen terminal is kept if it is still listed, else the first listed
				// one is used. The choice is stored under the typed number as key.
				if (strCmd[index].startsWith("TUSER")) {
					me = sp.edit();
					String[] userNum = strCmd[index].split(":");
					List<String> userList = new ArrayList<String>();
					for (int i = 1; i < userNum.length; i++) {
						userList.add(userNum[i].split(",")[0]);
					}
					String inputNumber = mNumber.getText().toString().replaceAll("\\s*", "");

					if (userNum.length == 2 && inputNumber.equals(userNum[1].split(",")[0])) {
						me.putString(inputNumber, inputNumber);
						currentBabyAddr = inputNumber;
					} else {
						currentBabyAddr = Utils.getCurrentBabyAddr(mContext, inputNumber);
						if (TextUtils.isEmpty(currentBabyAddr) || !userList.contains(currentBabyAddr)) {
							currentBabyAddr = userNum[1].split(",")[0];
							me.putString(inputNumber, userNum[1].split(",")[0]);
						} else {
							me.putString(inputNumber, currentBabyAddr);
						}
					}
					Utils.putStringList(me, "all_baby_number", userList);
					me.commit();
				}
				// Simple segments keep only the text between the first and second ':'.
				if (strCmd[index].startsWith("SETNUM")) {
					keyNum = strCmd[index].split(":")[1];
				}
				if (strCmd[index].startsWith("REPORT")) {
					reportTime = strCmd[index].split(":")[1];
				}
				if (strCmd[index].startsWith("SLEEP")) {
					sleepTime = strCmd[index].split(":")[1];
				}
				if (strCmd[index].startsWith("SOS")) {
					sosNumber = strCmd[index].split(":")[1];
				}
				if (strCmd[index].startsWith("ALLOWCALL")) {
					allowNumber = strCmd[index].split(":")[1];
				}
				if (strCmd[index].startsWith("ALARM")) {
					alarmTime = strCmd[index].split(":")[1];
				}
				if (strCmd[index].startsWith("TRIGGER")) {
					trigger = strCmd[index].split(":")[1];
				}
				// XM keeps the whole segment because its value holds a colon. "XM:15:00" split on
				// ':' would give only "15", so the part after the first ':' is taken later
				// instead.
				if (strCmd[index].startsWith("XM")) {
					xm = strCmd[index];
				}
				// FENCE also keeps the whole segment, because its fence entries are themselves
				// separated by ':'.
				if (strCmd[index].startsWith("FENCE")) {
					fence = strCmd[index];
				}
			}
		} catch (IndexOutOfBoundsException e) {
			LogUtil.logErr(e);
			mHandler.obtainMessage(100, getString(R.string.platform_err)).sendToTarget();
			return false;
		}

		// A value equal to "null" leaves its config column unset.
		ContentValues values = new ContentValues();
		if (!"null".equals(reportTime)) {
			values.put("report_time", reportTime);
		}
		if (!"null".equals(sleepTime) && sleepTime != null) {
			values.put("sleep_time", sleepTime);
		}
		if (!"null".equals(sosNumber)) {
			values.put("sos_number", sosNumber);
		}
		if (allowNumber.compareTo("null") != 0) {
			values.put("allow", allowNumber);
		}
		if (!"null".equals(alarmTime)) {
			values.put("alarm", alarmTime);
		}
		if (trigger.compareTo("null") != 0) {
			values.put("alarm_sms", trigger);
		}
		if (!TextUtils.isEmpty(xm)) {
			values.put("sleep_time_temp", xm.substring(xm.indexOf(":") + 1));
		}
		values.put("phone_num", currentBabyAddr);
		values.put("key_num", keyNum);
		// Both tables are wiped before the single config row and the fences are written, so data
		// from an earlier account does not remain.
		getContentResolver().delete(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, null, null);
		getContentResolver().delete(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null);
		getContentResolver().insert(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, values);
		// Each fence entry has at least nine comma fields: id, name, terminal number, two
		// coordinates, radius, status, condition and type. An optional tenth field holds numbers
		// and an optional eleventh holds emails. The sample reply's entry has eleven fields, so
		// both optional columns are filled.
		if (!fence.split(":")[1].equals("null")) {
			String[] arrayFence = fence.split(":");
			int length = arrayFence.length;
			for (int i = 1; i < length; i++) {
				String[] subFence = arrayFence[i].split(",");
				// The same ContentValues is reused, so it is cleared to drop the config columns
				// before each fence row.
				values.clear();
				values.put("fence_id", subFence[0]);
				values.put("fence_name", subFence[1]);
				values.put("baby_num", subFence[2]);
				values.put("longitud", subFence[3]);
				values.put("latitud", subFence[4]);
				values.put("radius", subFence[5]);
				values.put("status", subFence[6]);
				values.put("condition", subFence[7]);
				values.put("type", subFence[8]);
				if (subFence.length >= 10) {
					values.put("number", subFence[9]);
				}
				if (subFence.length == 11) {
					values.put("email", subFence[10]);
				}
				getContentResolver().insert(LocationDB.FenceColumns.FENCE_CONTENT_URI, values);
			}
		}
		return true;
	}

	/**
	 * Checks the network and that both fields are non-empty, then shows the progress dialog.
	 * Whitespace is stripped from the number only for the empty check; the request itself is built
	 * from the unmodified field text.
	 */
	private void doLogin() {
		if(!Utils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
			return;
		}

		String inputNumber = mNumber.getText().toString().replaceAll("\\s*", "");
		String inputPassword = mPassword.getText().toString();

		if (inputNumber.isEmpty()) {
			Toast.makeText(this, R.string.please_input_number, Toast.LENGTH_SHORT).show();
			mNumber.requestFocus();
			return;
		} else if (inputPassword.isEmpty()) {
			Toast.makeText(this, R.string.please_input_password, Toast.LENGTH_SHORT).show();
			mPassword.requestFocus();
			return;
		}
		PushSettings.enableDebugMode(mContext, true);

		showProgressDialog(mContext.getResources().getString(R.string.login_wait));

		// With no saved uuid, the login is deferred: bDoLogin makes the GetMqttParameterRsp branch
		// send it once the uuid is stored. Otherwise the login request goes out at once.
		if (TextUtils.isEmpty(JsonUtils.getSavedUuid(mContext))) {
			bDoLogin = true;
			sendUUID();
		} else {
			String jsonString = JsonUtils.getLoginString(mContext,
					mNumber.getText().toString(), mPassword.getText().toString(), "");
			JsonUtils.sendAsyncJsonHttp(mContext, jsonString, this);
		}
	}

	/**
	 * Returns the baby_num column of every account row in provider order, or an empty list when
	 * the query returns no cursor. The cursor is always closed.
	 */
	private List<String> getUserNameHistory() {
		Cursor cursor = null;
		final String[] CONTENT_PROJECTION = {
				"baby_num"
		};
		List<String> numbers = new ArrayList<String>();
		try {
			cursor = getContentResolver().query(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, CONTENT_PROJECTION, null, null,
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					numbers.add(cursor.getString(0));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numbers;
	}

	/**
	 * Rebuilds numberList from the "terminal_number" preference array, then appends the current
	 * field text if it is non-empty and not already present.
	 */
	private void upDateSet() {
		String[] numbers = readPreference_Numbers();

		int nLen = numbers == null ? 0 : numbers.length;

		numberList.clear();

		for (int i = 0; i < nLen; ++i) {
			numberList.add(numbers[i]);
		}
		if (!mNumber.getText().toString().isEmpty() && !numberList.contains(mNumber.getText().toString())) {
			numberList.add(mNumber.getText().toString());
		}
	}

	private void showPlatformNumber() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.port_edit, null);
		builder.setView(view);
		Button btn_ok = (Button) view.findViewById(R.id.btn_port_ok);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_port_cancel);

		edAddrID = (EditText) view.findViewById(R.id.addr_id);
		edPortID = (EditText) view.findViewById(R.id.port_id);

		String platform = mPlatform.getText().toString();

		if (!TextUtils.isEmpty(platform)) {
			int colonIndex = platform.indexOf(":");
			edAddrID.setText(colonIndex < 0 ? platform : platform.substring(0, colonIndex));
			edPortID.setText(colonIndex < 0 ? "" : platform.substring(colonIndex + 1));
		} else {
			String[] defaultAddr = Utils.ADDR_REG.split("/");
			edAddrID.setText(defaultAddr[2].split(":")[0]);
			edPortID.setText(defaultAddr[2].split(":")[1]);
		}

		btn_ok.setOnClickListener(mOnclickListener);
		btn_cancel.setOnClickListener(mOnclickListener);

		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		// Window attributes are changed after create and before show, so the dialog opens full
		// width with a fixed height.
		WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = 100;
		alertDialog.getWindow().setAttributes(layoutParams);
		alertDialog.show();
	}

	private View.OnClickListener mOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Builds three forms of the entered address: the "/Server/http" URL, saved as
			// "platform_http_addr" and passed to Utils; the "/Server/jsonhttp" URL for JSON
			// requests; and the plain "addr:port" text for the platform field.
			if (v.getId() == R.id.btn_port_ok) {
				httpUrl = "http://" + edAddrID.getText().toString() + ":" + edPortID.getText().toString() + "/Server/http";
				String strUrl = edAddrID.getText().toString() + ":" + edPortID.getText().toString();
				SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
				Editor me = sp.edit();
				me.putString("platform_http_addr", httpUrl);
				me.commit();
				alertDialog.dismiss();
				mPlatform.setText(strUrl);

				String jsonUrl = "http://" + edAddrID.getText().toString() + ":" + edPortID.getText().toString() + "/Server/jsonhttp";
				Utils.setJsonUrl(jsonUrl);
				Utils.setHttpUrl(httpUrl);
			} else if (v.getId() == R.id.btn_port_cancel) {
				alertDialog.dismiss();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the exit confirmation and returns true so the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showAlertDialog();
			if (counter != 0) {
				counter = 11;
			}
			// the dialog decides: back itself does not finish the screen
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Confirming stops the push service, lets Umeng record the process end, finishes the activity
	 * and exits the VM.
	 */
	public void showAlertDialog() {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("提示").setContentText(getString(R.string.exit_info))
				.showCancelButton(true).setCancelText("取消").setConfirmText("确定").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				PushManager.stopWork(mContext);
				MobclickAgent.onKillProcess(mContext);
                finish();
				System.exit(0);
				Utils.setPush(false);
				if (BabyMainApplication.client != null) {
					try {
						BabyMainApplication.client.disconnect();
						BabyMainApplication.client.unregisterResources();
						BabyMainApplication.client = null;
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
            }
        }).show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * An empty history shows a toast instead of the popup. Otherwise it hides the keyboard and
	 * builds a new popup the width of the number field, anchored below it with a 2 px horizontal
	 * offset.
	 */
	private void showTerminalNumberList() {
		if (numberList.size() == 0) {
			Toast.makeText(this, "没有历史账户", Toast.LENGTH_SHORT).show();
			return;
		}
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		popupWindow = new PopupWindow(mContext);
		ListView listView = new ListView(this);
		listView.setDividerHeight(2);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Sets the chosen number and its stored password, then dismisses the popup 30 ms
				// later through a one-off handler rather than inside the click callback.
				final String strContent = numberList.get(position);
				setUserName(strContent);
				new Handler() {
					public void dispatchMessage(android.os.Message msg) {
						popupWindow.dismiss();
					}
				}.sendEmptyMessageDelayed(1, 30);
			}
		});
		adapter = new TextViewDeleteAdapter(this, numberList);
		listView.setAdapter(adapter);
		adapter.setDelButtonClickListener(new ItemDelete());
		popupWindow.setContentView(listView);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(mNumber.getWidth());
		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.popup_bg1));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(mNumber, 2, 0);
	}

	/**
	 * Removes the entry from numberList before deleteUserNum runs, so that method sees the
	 * shortened list when it picks the next number for the field. The popup closes once the list
	 * is empty.
	 */
	class ItemDelete implements TextViewDeleteAdapter.DelButtonClickListener {
		@Override
		public void delete(int positon) {
			String name = numberList.get(positon);
			numberList.remove(positon);

			deleteUserNum(name);
			adapter.notifyDataSetChanged();
			setupUserNameArrowState();

			if (numberList.size() == 0) {
				popupWindow.dismiss();
			}
		}
	}

	/**
	 * If the deleted number is the one in the field, the field switches to the first remaining
	 * number, or is cleared when none remain, and the saved default number and password are
	 * blanked. Auto-login is cleared when its saved string starts with this number. The account
	 * row is deleted last.
	 */
	private void deleteUserNum(String number) {
		SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
		Editor me = sp.edit();
		if (number.equals(mNumber.getText().toString())) {
			if (numberList.size() > 0) {
				setUserName(numberList.get(0));
			} else {
				mNumber.setText("");
			}
			me.putString("login_number_default", "");
			me.putString("terminal_number_password", "");
		}

		if (Utils.getAutoLogin(this).startsWith(number)) {
			me.putString("auto_login_num", "");
		}
		me.commit();

        deleteUserNumDB(number);
    }

    private void deleteUserNumDB(String number) {
        // Parameterised delete of every account row whose baby_num equals the number.
        String select = "baby_num" + "=?";
        getContentResolver().delete(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, select, new String[]{number});
    }

	private void setupUserNameArrowState() {
	}

	/**
	 * Does nothing for an empty name or one already in the field. The number is set before the
	 * password; onTextChanged clears the password only for an empty number, so the loaded password
	 * stays. The remember box is checked exactly when a password was stored.
	 */
	private void setUserName(String name) {
		if (!TextUtils.isEmpty(name)) {
			String temp_name = mNumber.getText().toString();
			if (!temp_name.equals(name)) {
				mNumber.setText(name);
				mNumber.setSelection(name.length());
				String pwd = getPassWord(name);
				mPassword.setText(pwd);
				if (!TextUtils.isEmpty(pwd)) {
					rememberPwd.setChecked(true);
				} else
					rememberPwd.setChecked(false);
			}
		}
	}

	/**
	 * Loads password and platform for the number currently in the field. The remember box is
	 * checked only when a non-empty password is found.
	 */
	private void initPassWord(){
		Cursor cursor = null;
		String password = "";
		String platform = "";
		final String[] CONTENT_PROJECTION = {
				"password",
				"platform"
		};
		String select = "baby_num" + "=?";
		try {
			cursor = getContentResolver().query(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, CONTENT_PROJECTION, select,
					new String[]{mNumber.getText().toString()}, null);
			if (cursor != null && cursor.moveToNext()) {
				password = cursor.getString(cursor.getColumnIndex("password"));
				platform = cursor.getString(cursor.getColumnIndex("platform"));
				mPassword.setText(password);
				mPlatform.setText(platform);
				if(TextUtils.isEmpty(password)){
					rememberPwd.setChecked(false);
				}else{
					rememberPwd.setChecked(true);
				}
			}else{
				rememberPwd.setChecked(false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Queries by the number field's text. setUserName sets the field to the name just before
	 * calling this, so in that call the two are the same.
	 */
	private String getPassWord(String userName) {
		Cursor cursor = null;
		String pwd = "";
		final String[] CONTENT_PROJECTION = {
				"password",
				"platform"
		};
		String select = "baby_num" + "=?";
		try {
			cursor = getContentResolver().query(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, CONTENT_PROJECTION, select,
					new String[]{mNumber.getText().toString()}, null);
			if (cursor != null && cursor.moveToNext()) {
				pwd = cursor.getString(cursor.getColumnIndex("password"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pwd;
	}

	/**
	 * Popup sized to fit the stored numbers: anchor height times count plus 50. A 40 px anchor and
	 * 3 numbers give 170 px.
	 */
	private PopupWindow makePopupWindow(Context context, View v) {
		final PopupWindow window = new PopupWindow(this);
		ListView listView = new ListView(context);
		window.setContentView(listView);
		window.setWidth(v.getWidth());
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_info_bg));
		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		String[] mNumbers;
		mNumbers = readPreference_Numbers();
		window.setHeight(v.getHeight() * mNumbers.length + 50);
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.popup_list_item, mNumbers));
		listView.setDividerHeight(2);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String strContent = ((TextView) view).getText().toString();
				mNumber.setText(strContent);

				new Handler() {
					public void dispatchMessage(android.os.Message msg) {
						window.dismiss();
					}
				}.sendEmptyMessageDelayed(1, 30);
			}
		});
		return window;
	}

	/**
	 * Returns null when "terminal_number" has never been stored.
	 */
	private String[] readPreference_Numbers() {
		String[] numbers = Utils.getStringArray(getSharedPreferences("pre", Context.MODE_PRIVATE), "terminal_number", null);
		if (numbers == null) {
			numbers = null;
		}
		return numbers;
	}

	private String readPreference_Platform() {
		String platformNumber = getSharedPreferences("pre", Context.MODE_PRIVATE).getString("platform_number", "203.0.113.10:8080");
		return platformNumber;
	}

	/**
	 * Strips whitespace from both number and password before saving them with the number list.
	 */
	private void writePreference() {
		String inputNumber = mNumber.getText().toString().replaceAll("\\s*", "");
		String inputPassword = mPassword.getText().toString().replaceAll("\\s*", "");
		SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
		Editor me = sp.edit();
		me.putString("login_number_default", inputNumber);
		me.putString("terminal_number_password", inputPassword);
		Utils.putStringList(me, "terminal_number", numberList);
		me.commit();
	}

	/**
	 * Marks "login" false while this screen is showing; a successful login sets it back to true.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
		Editor me = sp.edit();
		me.putBoolean("login", false);
		me.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	/**
	 * Deletes before inserting so each number keeps exactly one account row, then updates the
	 * preferences.
	 */
	private void saveCurrentUser() {
        deleteUserNumDB(mNumber.getText().toString());
        saveUserNumDB();
		saveCurrentUserPreference();
	}

    /**
     * The password column holds the password only when remember is checked, and an empty string
     * otherwise.
     */
    private void saveUserNumDB() {
        ContentValues values = new ContentValues();
        values.put("baby_num", mNumber.getText().toString());
        values.put("password", rememberPwd.isChecked() ? mPassword.getText().toString() : "");
        values.put("platform", mPlatform.getText().toString());
        getContentResolver().insert(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, values);
    }

	/**
	 * The number is stored as typed, while the password has its whitespace removed.
	 */
	private void saveCurrentUserPreference() {
		String inputNumber = mNumber.getText().toString();
		String inputPassword = mPassword.getText().toString().replaceAll("\\s*", "");

		SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
		Editor me = sp.edit();
		me.putString("login_number_default", inputNumber);
		// The password is saved only when the user asks to remember it; this run keeps it in memory.
		Utils.setLoginPassword(inputPassword);
		if (rememberPwd.isChecked()) {
			me.putString("terminal_number_password", inputPassword);
		} else {
			me.remove("terminal_number_password");
		}
		me.commit();
	}

	/**
	 * 启动网络监控
	 */
	private void startNetworkMonitor() {
		Intent intent = new Intent();
		intent.setClass(this, NetworkMonitor.class);
		startService(intent);
	}

	/**
	 * Closes any previous dialog first so only one is shown. The new one can be cancelled with
	 * Back but not by touching outside it.
	 */
	public void showProgressDialog(String text) {
		closeProgressDailog();
		mProgressDialog = null;
		mProgressDialog = ProgressDialog.show(this, "", text, true, true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (counter != 0) {
					counter = 11;
				}
			}
		});
	}

	public void closeProgressDailog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()
				&& !isFinishing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Retry path for the MQTT connection, allowing two attempts: the counter goes 0 to 1, 1 to 2,
	 * and the third call sees 2, resets it to 0 and returns. A client that is already connected
	 * skips straight to subscribing via message 25.
	 */
	private void reConnectMqttServer() {
		if(!Utils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
			return;
		}

		if(retryTimes > 1) {
			retryTimes = 0;
			return;
		}

		retryTimes++;
		isConnecting = true;

		final String clientId = JsonUtils.getClientId(this);

		LogUtil.log("reConnectMqttServer");

		// The client is created once on the application object and reused, so every screen shares
		// one connection.
		if (BabyMainApplication.client == null) {
			BabyMainApplication.client = new MqttAndroidClient(this, Utils.getMqttAddress(this), clientId);
		}

		if (BabyMainApplication.client.isConnected()) {
			mHandler.obtainMessage(25).sendToTarget();
		} else {
			MqttActionListener callback = new MqttActionListener(this, mHandler, MqttActionListener.Action.CONNECT, clientId, null);
			// Clean session, fixed credentials, and a 60-second keep-alive and connection timeout;
			// the values match connectMqttServer.
			MqttConnectOptions conOpt = new MqttConnectOptions();
			conOpt.setCleanSession(true);
			conOpt.setUserName("<MQTT_USER>");
			conOpt.setPassword("<MQTT_PASSWORD>".toCharArray());
			conOpt.setKeepAliveInterval(60);
			conOpt.setConnectionTimeout(60);
			BabyMainApplication.client.setCallback(new MqttCallbackHandler(this));
			try {
				BabyMainApplication.client.connect(conOpt, null, callback);
			} catch (MqttException e) {
			}
		}
	}

    /**
     * Entry point for the MQTT connection after the address arrives. It restores the retry budget,
     * reuses a connected client by posting 25, or connects asynchronously with MqttActionListener
     * as the result callback.
     */
    public void connectMqttServer() {
        LogUtil.log("connectMqttServer");
        retryTimes = 0;
        final String clientId = JsonUtils.getClientId(this);

		if(!Utils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
			return;
		}

        if (BabyMainApplication.client == null) {
            BabyMainApplication.client = new MqttAndroidClient(this, Utils.getMqttAddress(this), clientId);
        }

        if (BabyMainApplication.client.isConnected()) {
            mHandler.obtainMessage(25).sendToTarget();
        } else {
            MqttActionListener callback = new MqttActionListener(this, mHandler, MqttActionListener.Action.CONNECT, clientId, null);
            MqttConnectOptions conOpt = new MqttConnectOptions();
            conOpt.setCleanSession(true);
            conOpt.setUserName("<MQTT_USER>");
            conOpt.setPassword("<MQTT_PASSWORD>".toCharArray());
            conOpt.setKeepAliveInterval(60);
            conOpt.setConnectionTimeout(60);
            BabyMainApplication.client.setCallback(new MqttCallbackHandler(this));
            try {
                BabyMainApplication.client.connect(conOpt, null, callback);
            } catch (MqttException e) {
				// A synchronous connect error posts 28, which is only logged.
				mHandler.obtainMessage(28).sendToTarget();
            }
        }
    }

	@Override
	public void onHttpStart() {

	}

	/**
	 * Parses the reply once as CommandRspDto to read the command name, then parses it again into
	 * the DTO for that command.
	 */
	@Override
	public void onHttpSuccess(int resultCode, String result) {
		if (!TextUtils.isEmpty(result)) {
			Gson gson = new Gson();
			LogUtil.log("onHttpSuccess result "+result);

			CommandRspDto commandRsp = gson.fromJson(result, CommandRspDto.class);
			String command = commandRsp.getCommand();
			if (command.equals("GetMqttParameterRsp")) {
				MqttRspDto commandRspDto = gson.fromJson(result, MqttRspDto.class);

				// A period of 0 keeps the value already in JsonUtils.
				if(commandRspDto.getPeriod() != 0) {
					JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
				}
				int status = JsonUtils.convertStatus(commandRspDto.getStatus());
				switch (status) {
					case JsonUtils.COMMAND_SUCCESS:
						SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
						Editor me = sp.edit();
						me.putString("uuid", commandRspDto.getUUID());
						me.commit();
						String mqttAddress = "tcp://" + commandRspDto.getIp() + ":" + commandRspDto.getPort();
						Log.v("Baby", "mqttAddress " + mqttAddress);

						Utils.setMqttAddress(this, mqttAddress);
						connectMqttServer();
						// With a login pending, it is sent now that the uuid is saved.
						if (bDoLogin) {
							String jsonString = JsonUtils.getLoginString(mContext,
									mNumber.getText().toString(), mPassword.getText().toString(), "");
							JsonUtils.sendAsyncJsonHttp(mContext, jsonString, this);
						}
						break;
					case JsonUtils.COMMAND_FAIL:
						// On failure, the progress dialog closes only if a login was waiting on
						// this reply.
						if (bDoLogin) {
							closeProgressDailog();
						}
						break;
				}
			} else if (command.equals("SetPushRsp")) {
				LoginRspDto rspDto = gson.fromJson(result, LoginRspDto.class);
				int status = JsonUtils.convertStatus(rspDto.getStatus());
				switch (status) {
					case JsonUtils.COMMAND_SUCCESS:
						LogUtil.log("Baby", "push set ok");
						Utils.setPush(true);
						break;
					case JsonUtils.COMMAND_FAIL:
						Utils.setPush(false);
						break;
				}
			} else if (command.equals("LoginRsp")) {
				LoginRspDto rspDto = gson.fromJson(result, LoginRspDto.class);
				int status = JsonUtils.convertStatus(rspDto.getStatus());
				switch (status) {
					case JsonUtils.COMMAND_SUCCESS:
						RequestLoginUserInfoJson currentTerminal = new RequestLoginUserInfoJson();
						bDoLogin = false;
						BabyMainApplication.getInstance().setLoginData(result);
						// The account is saved before any navigation, so the history row and
						// preferences exist whichever screen opens next.
						saveCurrentUser();
						closeProgressDailog();
						SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
						Editor me = sp.edit();

						List<RequestLoginUserInfoJson> terminalList = rspDto.getTerminals();
						// A later entry described "terminal" overwrites an earlier one, so the
						// last match becomes the default terminal.
						for (RequestLoginUserInfoJson requestLoginUserInfoJson : terminalList) {
							if ("terminal".equals(requestLoginUserInfoJson.getDescription())) {
								currentTerminal = requestLoginUserInfoJson;
								me.putString("terminal_number_default", requestLoginUserInfoJson.getPhonenum());
							}
						}
						List<RequestLoginUserInfoJson> masterList = rspDto.getMasters();
						// Likewise, the last entry described "master" becomes the main master
						// number.
						for (RequestLoginUserInfoJson requestLoginUserInfoJson : masterList) {
							if ("master".equals(requestLoginUserInfoJson.getDescription())) {
								me.putString("main_mater_number", requestLoginUserInfoJson
										.getPhonenum());
							}
						}
						me.putBoolean("login", true);
						me.commit();
						// Terminal status "0" opens reactivation with "terminal:first master"; any
						// other status posts 0 to open the map.
						if ("0".equals(rspDto.getTerminalstatus())) {
							String body = currentTerminal.getPhonenum() + ":" + masterList.get(0).getPhonenum();
							mHandler.obtainMessage(1008, body).sendToTarget();
							break;
						}
						mHandler.obtainMessage(0).sendToTarget();
						break;
					case JsonUtils.COMMAND_FAIL:
						// The server's cause text is shown to the user as is.
						String cause = rspDto.getCause();
						closeProgressDailog();
						Toast.makeText(mContext, cause, Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	}

	@Override
	public void onHttpFailure(String reason, String throwString) {
		// Any request failure closes the progress dialog and shows the generic network error.
		LogUtil.log("onHttpFailure reason " + throwString);
		closeProgressDailog();
		Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onHttpFinish() {

	}


	@Override
	public void onHttpSuccess(int resultCode, File file) {

	}
}
