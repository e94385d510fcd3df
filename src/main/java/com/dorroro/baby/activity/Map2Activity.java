/*
 * Runs the main map screen for one tracked terminal. It draws the terminal's latest position, its
 * fences (circles with markers) and a chosen day's trace on an AMap MapView, and opens other
 * screens from a bottom bar of popups. Requests built by JsonUtils go out through
 * sendAsyncJsonHttp with this activity as callback. onHttpSuccess sorts each reply by its command
 * field and either updates views directly or posts a numbered message to mBaseHandler, which
 * handleMessage turns into dealWithDwCmd, dealWithRecordCmd or a hint dialog. flag_popup,
 * recordIndex and flag_state are shared between the info-window adapter, the trace arrows and the
 * back key, and onStart and onStop pair up receiver registration and the SMS service binding.
 */
package com.dorroro.baby.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.MapBaseActivity;
import com.dorroro.baby.activity.setting.GsensorActivity;
import com.dorroro.baby.activity.setting.SettingJT;
import com.dorroro.baby.activity.setting.SettingMainGridActivity;
import com.dorroro.baby.activity.setting.SettingMoreActivity;
import com.dorroro.baby.activity.setting.SettingReportLocation;
import com.dorroro.baby.adapter.TextViewDeleteAdapter;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.http.SmsService;
import com.dorroro.baby.image.utils.ImageLoader;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.GetGpsLocationHistoryRsp;
import com.dorroro.baby.model.GetUnreadPPTNumRsp;
import com.dorroro.baby.model.GpsLocationDto;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.LoginTerminalFenceJson;
import com.dorroro.baby.model.RequestLoginUserInfoJson;
import com.dorroro.baby.provider.LocationDB;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.widget.CustomCalendarView;
import com.dorroro.baby.widget.CustomDropDownList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, marker-click listener, AMap location listener, info-window
 * adapter and location source, so the map calls back into the methods declared here.
 */
@SuppressLint("NewApi")
public class Map2Activity extends MapBaseActivity implements View.OnClickListener,
		AMap.OnMarkerClickListener, AMapLocationListener,
		AMap.InfoWindowAdapter, LocationSource {

	private static final String TAG = "Baby";
	/**
	 * Values passed to showPopUp to pick its layout: popup_dingwei, popup_hudong or popup_jianhu,
	 * in that order.
	 */
	public static final int BOTTOM_POP_DW = 0;
	public static final int BOTTOM_POP_HD = 1;
	public static final int BOTTOM_POP_JH = 2;
	private LinearLayout calendarLayout = null;
	private CustomCalendarView calendarView = null;
	private TextView calendarCenter = null;
	private CustomDropDownList type;
	private ListView mDrawerList;
	private ImageButton zoominBtn, zoomoutBtn;
	/**
	 * Values of flag_state; initSeekProgress sets 1 to enter trace mode, and the close button and
	 * back key set GUIDE_STATE again.
	 */
	private static final int RECOD_STATE = 1;
	private static final int GUIDE_STATE = 0;
	private CustomDropDownList condition;
	private LinearLayout recordLayout, guideLayout;
	private Button imageNext, imagePrevious;
	/**
	 * Position in babyData's record list of the selected trace point; initSeekProgress starts it
	 * at the last element, the arrow buttons move it by one, and getInfoWindow reads it for the
	 * trace popup.
	 */
	private int recordIndex;
	private Dialog dialog = null;
	private Dialog fenceDialog = null;
	private Dialog fenceDialogNext = null;
	private RadioButton radioOpen;
	private EditText edFenceName;
	private EditText edRadius;
	private EditText edPosition;
	private EditText email_fence;
	public static final boolean DEVELOPER_MODE = false; // 调试模式
	public static final String[] REPROT_TIME_PROJECTION = new String[] {
			"report_time", "reportTimeStatus" };
	/**
	 * Base tag for the fence number checkboxes; getDynamicNumber finds box i under tag
	 * DIALOG_FENCE_NUMBER_ID + i for i from 0 to mFenceNumerLength - 1.
	 */
	public static final int DIALOG_FENCE_NUMBER_ID = 0x7f000000;
	public static final int DIALOG_FENCE_EMAIL_ID = 0x7f000001;
	/**
	 * Written into the saved config row as phone_num and put before the master number in the
	 * reactivation body built by saveReturnData.
	 */
	private String selectAddr = null;
	private Intent intent;
	/**
	 * Start and end times of the day picked in the calendar, as that day plus 00:00:00 and
	 * 23:59:59; sent with the trace request and passed to TraceListActivity.
	 */
	private String[] searchData = new String[2];
	/**
	 * Chooses which strings messages 1000 to 1002 show in handleMessage: the data-sync texts when
	 * true, the switch texts otherwise.
	 */
	private boolean bSyncData = true;
	private HttpSendReceiver httpReceiver = null;
	private SmsService msgService = null;
	TimerTask jsonTask;
	/**
	 * Also decides what the back key does in onKeyDown: 0 asks to log out, any other value leaves
	 * trace mode.
	 */
	private int flag_state; // 0代表可以显示轨迹，1代表可以点击查看轨迹点的细节
	private PopupWindow popupWindow;
	private Polyline polyLine;
	private ImageView imageIcon;
	private TextView tvNumber;
	private TextView tvUnread;
	private PushMessageReceiver mPushMessageReceiver;
	private IntentFilter pushfilter;
	/**
	 * Rounded icon bitmap built by setTitle and recycled in onStop.
	 */
	private Bitmap bitMap;
	private Context mContext;
	private String httpContent;
	private IntentFilter filter;
	/**
	 * Index into the login data's fence list, taken from the intent extra fence; getInfoWindow
	 * reads it when building a fence popup.
	 */
	private int fenceIndex;
	/**
	 * Fence being edited or added; packAddHttpContent copies the dialog values into it, and
	 * addFence_PopUp creates one if none exists.
	 */
	private LoginTerminalFenceJson fenceData;
	/**
	 * Fallback latitude and longitude (X is passed first to LatLng), replaced by
	 * getDefaultLocation when a stored position exists.
	 */
	private double mDefaultX = 31.14601463;
	private double mDefaultY = 121.54908657;
	private AMap aMap;
	TextViewDeleteAdapter adapter;
	List<String> numberList;
	/**
	 * Unread count from the GetUnreadPPTNumsRsp reply; it drives the tvUnread badge and the count
	 * shown on the record popup button.
	 */
	private int unReadVoice;

	/**
	 * The single latest-position marker; createDWPopShow removes the old one before adding a new
	 * one, so at most one exists.
	 */
	private Marker mDWMarker;
	/**
	 * Raw JSON of the last position shown; getInfoWindow parses it again when flag_popup is 1.
	 */
	private String dwResult = null;
	/**
	 * One-shot selector for getInfoWindow: 1 builds the position popup, 2 a trace point, 3 a
	 * fence; getInfoWindow resets it to 0, so it must be set just before each showInfoWindow call.
	 */
	private int flag_popup = 0;
	/**
	 * Picks the command header in packAddHttpContent: 0 gives EDITFENCE with the fence id, 1 gives
	 * FENCE without one.
	 */
	private int fenceAction = 0; // 0编辑已有围栏，1新增围栏
	/**
	 * Number of number checkboxes getDynamicNumber scans.
	 */
	private int mFenceNumerLength;

	/**
	 * Keeps the SmsService handed over once the bind made in onStart connects; onHttpSuccess uses
	 * it to send the SMS a GpsLocationRsp asks for, and it stays null until the connection
	 * arrives.
	 */
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			msgService = ((SmsService.MsgBinder) service).getService();
		}
	};

	SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	View.OnTouchListener seekTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	/**
	 * On the first back-key press (repeat count 0) closes the progress dialog; returning false
	 * lets the dialog still handle the key itself.
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				closeProgressDailog();
			}
			return false;
		}
	};

	private PopupWindow mPopupWindow;
	private LinearLayout numberLayout;

	/**
	 * Builds the screen in a fixed order: the stored default position is read before the map is
	 * set up, and dealWithIntent runs last because it uses aMap, the layouts and
	 * mDefaultX/mDefaultY. Receivers and the service intent are only created here; onStart
	 * registers and binds them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		getDefaultLocation();

		// requestWindowFeature has to run before setContentView, or the platform throws once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map2_activity);
		BMapInit(savedInstanceState);
		setUpMyLocation();
		initView();
		setTitle();
		enlargeTouchRegion();
		dealWithIntent(getIntent());

		// The two SMS result actions HttpSendReceiver handles; the high priority places it early
		// among ordered receivers, and it then aborts the broadcast.
		filter = new IntentFilter();
		filter.addAction("lab.sodino.sms.send");
		filter.addAction("lab.sodino.sms.delivery");
		filter.setPriority(1000);
		intent = new Intent(this, SmsService.class);
		// 注册推送广播接收者
		mPushMessageReceiver = new PushMessageReceiver();
		pushfilter = new IntentFilter();
		pushfilter.addAction("DW_NEW");
		pushfilter.addAction("DW_NEW_GPS");
		pushfilter.addAction("RECORD");
		httpReceiver = new HttpSendReceiver();

		BabyMainApplication.getInstance().manager.pushActivity(this);

		BabyMainApplication.getInstance().getLoginData();
		// The latest position is asked for only when login data exists, and the unread count only
		// when the feature mask supports recording.
		if (BabyMainApplication.getInstance().getLoginData() != null) {
			getLatestDW();
		}
		if (FunctionMask.isSupportRecord(this)) {
			getUnreadVoice();
		}

	}

	/**
	 * Enables or disables the zoom buttons for a rounded zoom level; the map's max and min are
	 * truncated to ints. With max 19 and min 3, level 19 disables zoom-in, level 3 disables
	 * zoom-out, and level 10 enables both. A level outside the range leaves the buttons as they
	 * are.
	 */
	private void refreshZoomButtons(int level) {
		int max = (int) aMap.getMaxZoomLevel();
		int min = (int) aMap.getMinZoomLevel();

		if (level < max && level > min) {
			if (!zoominBtn.isEnabled()) {
				zoominBtn.setEnabled(true);
			}
			if (!zoomoutBtn.isEnabled()) {
				zoomoutBtn.setEnabled(true);
			}
		} else if (level == max) {
			zoominBtn.setEnabled(false);
			zoomoutBtn.setEnabled(true);
		} else if (level == min) {
			zoomoutBtn.setEnabled(false);
			zoominBtn.setEnabled(true);
		}

	}

	private void setUpMyLocation() {

	}

	/**
	 * Receives messages posted to mBaseHandler after the base class has handled them, and always
	 * returns false. 7 carries trace JSON, 22 position JSON, 20 an error text, 1000 to 1002 sync
	 * results, 1008 a reactivation body, and 18 and 19 the result of a position check.
	 */
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 3:
			LogUtil.log(TAG, "HANDLER_WHAT_WAIT_PUSH)");
			break;
		// These codes all carry the text to show in msg.obj; the progress dialog is closed first
		// so the hint is not hidden behind it.
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 9:
		case 10:
		case 11:
		case 12:
			String hint = msg.obj.toString();
			closeProgressDailog();
			showHintDialog(hint);
			break;
		case 7:
			String result = msg.obj.toString();
			dealWithRecordCmd(result);
			break;
		case 13:
			showHintDialog(R.string.num_invadate);
			break;
		case 14:
			showHintDialog(R.string.num_forbin);
			// Sends the user to ChangeTerminalActivity in a new, cleared task and finishes this
			// screen.
			Intent intent = new Intent();
			intent.setClass(this, ChangeTerminalActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			break;
		case 18:
			LogUtil.log(TAG, "HANDLER_TIMEOUT_CHECK");
			String dwCheckResult = msg.obj.toString();
			if (TextUtils.isEmpty(dwCheckResult)) {
				showHintDialog(R.string.dw_err);
			} else if (dwCheckResult.contains("WAITING")) {
				showHintDialog(R.string.dw_timeout);
			} else if (dwCheckResult != null && dwCheckResult.startsWith("HFWAPK--DWGET")) {
				String[] dwData = dwCheckResult.split(",");
				if (dwData[1].isEmpty() || dwData[2].isEmpty()
						|| !dwData[4].equals("1")
						|| dwData[3].compareTo(curTime) <= 0) {
					showHintDialog(R.string.dw_timeout);
					break;
				}
				if ((Integer.valueOf(dwData[3].split(":")[1]).intValue()
						- Integer.valueOf(curTime.split(":")[1]).intValue() > 3)) {
					showHintDialog(R.string.dw_timeout);
					break;
				} else {
					dealWithDwCmd(dwCheckResult);
				}
			} else if (dwCheckResult.contains("FAIL")) {
				showHintDialog(dwCheckResult.split(":")[1]);
			}
			break;
		// Same checks as message 18, but a reply that is not usable yet reopens the wait dialog
		// when bUpdateProgressBar() allows; otherwise the case stops without a hint.
		case 19:

			String dwWaitResult = msg.obj.toString();
			if (!TextUtils.isEmpty(dwWaitResult)) {
				if (dwWaitResult.contains("WAITING") && bUpdateProgressBar()) {
					showProgressDialog(R.string.dw_wait_again);

				} else if (dwWaitResult.startsWith("HFWAPK--DWGET")) {
					String[] dwData = dwWaitResult.split(",");
					if (dwData[1].isEmpty() || dwData[2].isEmpty()
							|| !dwData[4].equals("1")
							|| dwData[3].compareTo(curTime) <= 0) {
						if (bUpdateProgressBar()) {
							showProgressDialog(R.string.dw_wait_again);
						} else {
							break;
						}
					} else if ((Integer.valueOf(dwData[3].split(":")[1])
							.intValue() - Integer.valueOf(curTime.split(":")[1])
							.intValue() > 3)) {
						if (bUpdateProgressBar()) {
							showProgressDialog(R.string.dw_wait_again);
						} else {
							break;
						}
					} else {
						closeProgressDailog();
						dealWithDwCmd(dwWaitResult);
					}

				} else if (dwWaitResult.contains("FAIL")) {
					showHintDialog(dwWaitResult.split(":")[1]);
				}
			}

			break;
		case 22:
			String dwJson = msg.obj.toString();
			closeProgressDailog();
			dealWithDwCmd(dwJson);
			break;
		case 20:
			closeProgressDailog();
			showHintDialog(msg.obj.toString());
			break;
		case 1000:

			if (bSyncData) {
				showHintDialog(R.string.data_sync_error);
			} else {
				showHintDialog(R.string.switch_error);
			}
			break;
		case 1001:
			if (bSyncData) {
				showHintDialog(R.string.data_sync_send_error);
			} else {
				showHintDialog(R.string.switch_send_error);
			}
			break;
		case 1002:

			if (bSyncData) {
				LogUtil.log(TAG, "data_sync_success");
				mBaseHandler.obtainMessage(100,
						getString(R.string.data_sync_success)).sendToTarget();
			} else {
				setTitle();
				mBaseHandler.obtainMessage(100,
						getString(R.string.switch_success)).sendToTarget();

				// After a successful switch the screen is started again with the action qiehuan,
				// which dealWithIntent treats as an unknown action and answers by redrawing the
				// fences.
				Intent mi = new Intent(this, Map2Activity.class);
				mi.setAction("qiehuan");
				startActivity(mi);
			}
			break;
		// Hands the reactivation body built in saveReturnData to ReActiveActivity.
		case 1008:
			Intent mi = new Intent();
			mi.setClass(mContext, ReActiveActivity.class);
			mi.setAction("map.to.activation");
			mi.putExtra("body", (String) msg.obj);
			startActivity(mi);
			break;
		default:
			break;
		}
		return false;
	}

	private void refreshScale(int zoomLevel) {
	}

	@Override
	protected void onRestart() {

		super.onRestart();

	}

	/**
	 * Builds the comma-separated fence command and copies the same values into fenceData. For a
	 * new fence the result looks like
	 * HFWAPK--FENCE,baby,password,name,,,radius,status,condition,type,numbers,email; an edit puts
	 * the fence id after the password and has no empty fields. fenceData must be non-null, and a
	 * radius that is not a number makes Float.parseFloat throw before anything is appended.
	 */
	private String packAddHttpContent(String number, String email) {
		// 0-撤防，1-设防
		int flag_status;
		if (radioOpen.isChecked()) {
			flag_status = 1;
		} else {
			flag_status = 0;
		}
		// The selected position of the condition list is sent as the alarm type.
		int flag_condition = condition.getSelectedPosition();
		// 0-电子电话，1-电话，2-电子邮件，3-电话+电子邮件
		int flag_type = type.getSelectedPosition();
		StringBuilder httpContent = new StringBuilder();
		if (fenceAction == 0) {
			fenceData.setName(edFenceName.getText().toString());
			fenceData.setRatio(Float.parseFloat(edRadius.getText().toString()));
			fenceData.setStatus(String.valueOf(flag_status));
			fenceData.setAlarmtype(String.valueOf(flag_condition));
			fenceData.setAlarmflag(String.valueOf(flag_type));
			fenceData.setNumber(number.toString());
			fenceData.setEmail(email.toString());
			httpContent.append("HFWAPK--EDITFENCE");
			httpContent.append(",");
			httpContent.append(Utils.getCurrentBabyAddr(this,
					Utils.getLoginAddr(this)));
			httpContent.append(",");
			httpContent.append(Utils.getLoginPassword(this));
			httpContent.append(",");
			httpContent.append(fenceData.getFenceid());
			httpContent.append(",");
			httpContent.append(edFenceName.getText().toString());
			httpContent.append(",");
			httpContent.append(edRadius.getText().toString());
			httpContent.append(",");
			httpContent.append(flag_status);
			httpContent.append(",");
			httpContent.append(flag_condition);
			httpContent.append(",");
			httpContent.append(flag_type);
			httpContent.append(",");
			httpContent.append(number.toString());
			httpContent.append(",");
			httpContent.append(email.toString());

		} else {
			fenceData.setName(edFenceName.getText().toString());
			fenceData.setRatio(Float.parseFloat(edRadius.getText().toString()));
			fenceData.setStatus(String.valueOf(flag_status));
			fenceData.setAlarmtype(String.valueOf(flag_condition));
			fenceData.setAlarmflag(String.valueOf(flag_type));
			fenceData.setNumber(number.toString());
			fenceData.setEmail(email.toString());
			httpContent.append("HFWAPK--FENCE");
			httpContent.append(",");
			httpContent.append(Utils.getCurrentBabyAddr(this,
					Utils.getLoginAddr(this)));
			httpContent.append(",");
			httpContent.append(Utils.getLoginPassword(this));
			httpContent.append(",");
			httpContent.append(edFenceName.getText().toString());
			httpContent.append(",");
			httpContent.append(",");
			httpContent.append(",");
			httpContent.append(edRadius.getText().toString());
			httpContent.append(",");
			httpContent.append(flag_status);
			httpContent.append(",");
			httpContent.append(flag_condition);
			httpContent.append(",");
			httpContent.append(flag_type);
			httpContent.append(",");
			httpContent.append(number.toString());
			httpContent.append(",");
			httpContent.append(email.toString());
		}
		return httpContent.toString();
	}

	/**
	 * Mirrors onStart. The icon lets go of the bitmap recycled here, which setTitle rebuilds in
	 * onResume.
	 */
	@Override
	public void onStop() {
		super.onStop();

		stopPollTimer();

		unbindService(conn);
		unregisterReceiver(httpReceiver);
		unregisterReceiver(mPushMessageReceiver);

		if (bitMap!=null && !bitMap.isRecycled()) {
			imageIcon.setBackgroundDrawable(null);
			bitMap.recycle();
		}

	}

	/**
	 * Sets the title icon and the name/number text from the login data. In demo mode nothing
	 * changes; with no login data, push is turned off and an exit dialog is shown. Each terminal
	 * described as terminal sets the icon: the custom image when one is selected and loads,
	 * otherwise the icon_array entry at its picture number, so that number must parse as an
	 * integer. The name comes from the last such terminal.
	 */
	private void setTitle() {
		
		if(BabyMainApplication.getInstance().isDemo()){
			LogUtil.log("Map setTitle isDemo");
			return;
		}
		
		String name = null;
		String phoneNum = Utils.getCurrentBabyAddr(this, "");
		if (getLoginData() == null) {
			Utils.setPush(false);
			showExitHintDialog(getString(R.string.relogin_hint));
		} else {
			List<RequestLoginUserInfoJson> terminalList = getLoginData()
					.getTerminals();

			if (terminalList == null) {
				LogUtil.log("Map setTitle terminalList null");
			} else {
				for (RequestLoginUserInfoJson requestLoginUserInfoJson : terminalList) {
					if ("terminal".equals(requestLoginUserInfoJson
							.getDescription())) {
						String url = ImageLoader.getCustomUrl(mContext, null);
						boolean bSelected = ImageLoader
								.getIfCustomSelected(mContext, null);

						if (!TextUtils.isEmpty(url) && bSelected) {
							Log.v(TAG, "url " + url);
							Drawable drawable = ImageLoader.getImageFromUrl(
									mContext, url);
							if (drawable != null) {
								bitMap = Utils.toRoundCorner(mContext,
										drawable, 15);
								BitmapDrawable bmpDraw = new BitmapDrawable(
										bitMap);
								imageIcon.setBackgroundDrawable(bmpDraw);
							} else {
								TypedArray imgs = mContext.getResources()
										.obtainTypedArray(R.array.icon_array);
								int resId = imgs.getResourceId(Integer
										.valueOf(requestLoginUserInfoJson
												.getPicture()), 0);
								bitMap = Utils.toRoundCorner(this, resId, 15);
								BitmapDrawable bmpDraw = new BitmapDrawable(
										bitMap);
								imageIcon.setBackgroundDrawable(bmpDraw);
							}
						} else {
							TypedArray imgs = mContext.getResources()
									.obtainTypedArray(R.array.icon_array);
							int resId = imgs.getResourceId(Integer
									.valueOf(requestLoginUserInfoJson
											.getPicture()), 0);
							bitMap = Utils.toRoundCorner(this, resId, 15);
							BitmapDrawable bmpDraw = new BitmapDrawable(bitMap);
							imageIcon.setBackgroundDrawable(bmpDraw);
						}

						name = requestLoginUserInfoJson.getNickName();

					}
				}
				// The name line is written only when a current terminal number exists.
				if (!TextUtils.isEmpty(phoneNum)) {
					tvNumber.setText(name + "\n(" + phoneNum + ")");
				}
			}
		}

	}

	/**
	 * Parses a GetGpsLocationHistoryRsp reply. An empty list clears any trace and shows a hint.
	 * Otherwise the list is reversed in place and stored in babyData, so the element
	 * initSeekProgress selects first (the last one) is the first point of the reply;
	 * initSeekProgress then parses the same JSON again.
	 */
	private void dealWithRecordCmd(String result) {
		Gson gson = new Gson();
		GetGpsLocationHistoryRsp commandRspDto = gson.fromJson(result,
				GetGpsLocationHistoryRsp.class);
		List<GpsLocationDto> locationsList = commandRspDto.getGpslocations();
		if (locationsList == null || locationsList.size() == 0) {
			removeTrace();
			closeProgressDailog();
			showHintDialog("当日没有轨迹数据");
		} else {
			int length = locationsList.size();
			int i = length - 1;
			List<GpsLocationDto> points = new ArrayList<GpsLocationDto>();
			Collections.reverse(locationsList);
			babyData.setRecordList(locationsList);
			initSeekProgress(result);
		}
	}

	/**
	 * Draws one opaque blue (ARGB 0xFF0000FF), 2-pixel polyline through the points in list order
	 * and keeps it in polyLine, which removeTrace takes down. Each lat/lon string must parse as a
	 * double.
	 */
	public void drawLine(List<GpsLocationDto> points) {
		int max = points.size();
		LatLng[] pPoints = new LatLng[max];
		PolylineOptions polyLineOption = new PolylineOptions();
		for (int index = 0; index < max; index++) {
			GpsLocationDto p = points.get(index);
			LatLng point = new LatLng(Double.valueOf(p.getLat()),
					Double.valueOf(p.getLon()));
			pPoints[index] = point;
			polyLineOption.add(point);
		}
		polyLineOption.color(0xFF0000FF);
		polyLineOption.width(2f);
		polyLine = aMap.addPolyline(polyLineOption);
	}

	/**
	 * Shows a position reply: parses lat/lon, moves the camera, and puts up the marker with its
	 * popup. dwResult has to be set before createDWPopShow, because the info window it opens is
	 * built from dwResult. The success toast is posted only while dWGetResult is false; sendDWhttp
	 * clears it, so each manual request toasts once.
	 */
	private void dealWithDwCmd(String result) {
		if (!TextUtils.isEmpty(result)) {
			Gson gson = new Gson();
			GpsLocationDto rspDto = gson.fromJson(result, GpsLocationDto.class);
			rspDto.getDwtype();
			String lat = rspDto.getLat();
			String lon = rspDto.getLon();
			LatLng point = new LatLng(Double.parseDouble(lat),
					Double.parseDouble(lon));
			String lacation = rspDto.getLocation();

			dwResult = result;
			if (point != null) {
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));
			}
			aMap.invalidate();
			createDWPopShow(point, lacation);

			closeProgressDailog();

			if (dWGetResult == false) {
				dWGetResult = true;
				mBaseHandler.obtainMessage(100,
						getString(R.string.location_cmd_success)).sendToTarget();
			}

		}
	}

	/**
	 * Returning null here leaves all custom content to getInfoWindow.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * Builds the info-window view chosen by flag_popup; any other value returns null.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		View view = null;
		switch (flag_popup) {
		case 1: {
			view = getLayoutInflater().inflate(R.layout.dw_pop_info, null);
			TextView tvDWtype = (TextView) view.findViewById(R.id.dwtype_txt);
			ImageView imageDWtype = (ImageView) view
					.findViewById(R.id.dwtype_image);
			ImageView imageBattery = (ImageView) view
					.findViewById(R.id.battery_image);
			TextView tvDWTime = (TextView) view.findViewById(R.id.dw_time);
			TextView tvDWLocation = (TextView) view
					.findViewById(R.id.dw_location);
			TextView tvDWRadius = (TextView) view.findViewById(R.id.dw_radius);
			Gson gson = new Gson();
			GpsLocationDto rspDto = gson.fromJson(dwResult,
					GpsLocationDto.class);
			String dwType = rspDto.getDwtype();
			String lat = rspDto.getLat();
			String lon = rspDto.getLon();
			LatLng point = new LatLng(Double.parseDouble(lat),
					Double.parseDouble(lon));
			String location = rspDto.getLocation();
			String radius = rspDto.getRadius();
			String time = rspDto.getTime();
			// A radius of "0" hides the accuracy line instead of showing 0 metres.
			if (!radius.equals("0")) {
				tvDWRadius.setText("定位精度：" + radius + "米");
			} else {
				tvDWRadius.setVisibility(View.GONE);
			}
			tvDWLocation.setText(location);
			tvDWTime.setText(time);

			// Location types 0 to 4 each get their own icon and label; other values leave the
			// layout defaults.
			switch (Integer.valueOf(dwType)) {
			case 0:
				imageDWtype.setBackgroundResource(R.drawable.info_gps);
				tvDWtype.setText("GPS定位");
				break;
			case 1:
				imageDWtype.setBackgroundResource(R.drawable.info_jz);
				tvDWtype.setText("基站定位");
				break;
			case 2:
				imageDWtype.setBackgroundResource(R.drawable.info_hh);
				tvDWtype.setText("混合定位");
				break;
			case 3:
				imageDWtype.setBackgroundResource(R.drawable.info_wifi);
				tvDWtype.setText("wifi定位");
				break;
			case 4:
				imageDWtype.setBackgroundResource(R.drawable.info_1);
				tvDWtype.setText("GPSOne定位");
				break;
			default:
				break;
			}
			// The battery percentage is divided by 10 to pick an icon: "57" gives 5 and battery3,
			// "95" gives 9 and battery5, and an empty value counts as 3 and gives battery2. "255"
			// gives 25, matches no case, and is then set to battery6 below.
			String battery = rspDto.getBattery();
			int level;
			if (!TextUtils.isEmpty(battery)) {
				level = Integer.valueOf(battery) / 10;
			} else {
				level = 3;

			}
			switch (level) {
			case 0:
			case 1:
				imageBattery
						.setBackgroundResource(R.drawable.ic_marker_battery0);
				break;
			case 2:
			case 3:
				imageBattery
						.setBackgroundResource(R.drawable.ic_marker_battery2);
				break;
			case 4:
			case 5:
			case 6:
				imageBattery
						.setBackgroundResource(R.drawable.ic_marker_battery3);
				break;
			case 7:
			case 8:
				imageBattery
						.setBackgroundResource(R.drawable.ic_marker_battery4);
				break;
			case 9:
			case 10:
				imageBattery
						.setBackgroundResource(R.drawable.ic_marker_battery5);
				break;
			default:
				break;
			}
			if ("255".equals(battery)) {
				imageBattery
						.setBackgroundResource(R.drawable.ic_marker_battery6);
			}

			break;
		}
		case 2: {
			view = getLayoutInflater().inflate(R.layout.trace_pop_info, null);
			TextView popupText = (TextView) view.findViewById(R.id.trace_info);
			// Describes the selected trace point: its time, plus its address on a second line when
			// present.
			GpsLocationDto location = babyData.getRecordList().get(recordIndex);
			StringBuilder sb = new StringBuilder();
			sb.append(location.getTime());

			if (!TextUtils.isEmpty(location.getLocation())) {
				sb.append("\n");
				sb.append(location.getLocation());
			}
			popupText.setText(sb.toString());
			break;
		}
		case 3:
			view = getLayoutInflater().inflate(R.layout.fence_pop_info, null);
			TextView fenceText = (TextView) view.findViewById(R.id.fence_info);
			// With no login data the empty fence view is returned before flag_popup is reset, so
			// the next window is again built as a fence popup.
			if(getLoginData()==null){
				return view;
			}
			List<LoginTerminalFenceJson> fenceList = getLoginData()
					.getConfigs().getFences();
			LoginTerminalFenceJson fenceData = fenceList.get(fenceIndex);
			StringBuilder sb = new StringBuilder();
			sb.append("名称：");
			sb.append(fenceData.getName());
			sb.append("\n");
			sb.append("半径：");
			sb.append(fenceData.getRatio());
			sb.append("米");
			sb.append("\n");
			fenceText.setText(sb.toString());
			break;
		default:
			break;
		}
		// Cleared so that a later showInfoWindow without a fresh flag gets a null view.
		flag_popup = 0;
		return view;
	}

	/**
	 * Sets flag_popup to 1, replaces the position marker with a new one at the point, and opens
	 * its info window, which getInfoWindow builds from dwResult. Any exception is only logged.
	 */
	public void createDWPopShow(LatLng point, String location) {
		LogUtil.log(TAG, "createDWPopShow");
		flag_popup = 1;
		try {
			if (mDWMarker != null) {
				mDWMarker.remove();
				mDWMarker = null;
			}
			mDWMarker = aMap.addMarker(new MarkerOptions().position(point)
					.title(location)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.icon_gcoding))
					.draggable(true));
			if (mDWMarker != null) {
				mDWMarker.showInfoWindow();
			}

		} catch (Exception e) {
			if (e != null) {
				LogUtil.log(e.getMessage());
			}
		}
	}

	/**
	 * Reads the stored latest position as "lat/lon", so "31.2/121.5" gives X 31.2 and Y 121.5;
	 * with nothing stored the field defaults stay.
	 */
	private void getDefaultLocation() {
		String dwInfo = Utils.getLatestBabyDWInfo(this);
		if (!TextUtils.isEmpty(dwInfo)) {
			mDefaultX = Double.valueOf(dwInfo.split("/")[0]);
			mDefaultY = Double.valueOf(dwInfo.split("/")[1]);
		}
	}

	/**
	 * Returns the map centre saved under center_location_X/Y in the pre preferences, or null
	 * unless both keys are present.
	 */
	private LatLng getDefaultCenterLocation() {
		SharedPreferences sp = getSharedPreferences("pre", Activity.MODE_PRIVATE);
		String location_x = sp.getString("center_location_X", null);
		String location_y = sp.getString("center_location_Y", null);
		if (location_x != null && location_y != null) {
			return new LatLng(Double.parseDouble(location_x),
					Double.parseDouble(location_y));
		}
		return null;
	}

	/**
	 * Acts on the intent's action. No intent centres the map on the default position; no action
	 * redraws the fences and centres there. add shows one fence with its popup; switch clears the
	 * position marker and trace, returns to the guide bar, redraws fences and asks for the latest
	 * position; chakan and xiugai centre on a fence and open its popup; chakan_trace_point selects
	 * a trace point; any other action redraws the fences. fenceIndex must be a valid index into
	 * the fence list.
	 */
	private void dealWithIntent(Intent intent) {
		String act = null;
		if (intent != null) {
			act = intent.getAction();
		}
		if (intent == null) {
			LogUtil.log(TAG, "intent=NULL");
			LatLng point = new LatLng(mDefaultX, mDefaultY);
			BMapLocation(point);

		} else if (act != null) {
			LogUtil.log(TAG, "act :" + act.toString());
			if (act.equals("add")) {
				if (getLoginData() != null) {
					fenceIndex = intent.getIntExtra("fence", 0);
					List<LoginTerminalFenceJson> fenceList = getLoginData()
							.getConfigs().getFences();
					LoginTerminalFenceJson fenceData = fenceList
							.get(fenceIndex);
					showSingleBaiduFence(fenceData, true);
				}
			} else if (act.equals("switch")) {
				if (mDWMarker != null) {
					mDWMarker.remove();
					mDWMarker = null;
				}
				removeTrace();
				recordLayout.setVisibility(View.GONE);
				guideLayout.setVisibility(View.VISIBLE);
				guideLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.setting_status_in));
				showBaiduFences();
				getLatestDW();

			} else if (act.equals("chakan")) {

				fenceIndex = intent.getIntExtra("fence", 0);
				List<LoginTerminalFenceJson> fenceList = getLoginData()
						.getConfigs().getFences();
				LoginTerminalFenceJson fenceData = fenceList.get(fenceIndex);
				LatLng point = new LatLng(fenceData.getLat(), fenceData.getLon());
				// fenceMarkerList and fenceCircleList hold one entry per fence in list order, as
				// showBaiduFences adds them, so fenceIndex selects the same fence's marker and
				// circle.
				if (fenceMarkerList != null && fenceMarkerList.size() != 0) {
					Marker marker = fenceMarkerList.get(fenceIndex);
					if (marker != null) {
						flag_popup = 3;
						marker.showInfoWindow();
					}
				}

				aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));
			} else if (act.equals("xiugai")) {

				fenceIndex = intent.getIntExtra("fence", 0);
				List<LoginTerminalFenceJson> fenceList = getLoginData()
						.getConfigs().getFences();
				LoginTerminalFenceJson fenceData = fenceList.get(fenceIndex);
				LatLng point = new LatLng(fenceData.getLat(), fenceData.getLon());

				if (fenceMarkerList != null && fenceMarkerList.size() != 0) {
					Marker marker = fenceMarkerList.get(fenceIndex);
					// The circle is resized to the fence's current radius, since the fence may
					// have been edited elsewhere.
					Circle circle = fenceCircleList.get(fenceIndex);
					circle.setRadius(fenceData.getRatio().floatValue());
					if (marker != null) {
						flag_popup = 3;
						marker.showInfoWindow();
					}
				}

				aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));
			} else if (act.equals("chakan_trace_point")) {
				recordIndex = intent.getIntExtra("point_index", 0);
				List<GpsLocationDto> recordPoints = babyData.getRecordList();
				// Arrow states for the chosen point: one point stops both, the last index stops
				// next, index 0 stops previous. With 5 points and index 4, next shows right_stop
				// and previous shows left.
				if (recordPoints.size() == 1) {
					imageNext.setBackgroundResource(R.drawable.right_stop);
					imageNext.setSoundEffectsEnabled(false);
					imagePrevious.setBackgroundResource(R.drawable.left_stop);
					imagePrevious.setSoundEffectsEnabled(false);
				} else if (recordIndex == recordPoints.size() - 1) {
					imageNext.setBackgroundResource(R.drawable.right_stop);
					imageNext.setSoundEffectsEnabled(false);
					imagePrevious.setBackgroundResource(R.drawable.left);
					imagePrevious.setSoundEffectsEnabled(true);
				} else if (recordIndex == 0) {
					imagePrevious.setBackgroundResource(R.drawable.left_stop);
					imagePrevious.setSoundEffectsEnabled(false);
					imageNext.setBackgroundResource(R.drawable.right);
					imageNext.setSoundEffectsEnabled(true);
				} else {
					imagePrevious.setBackgroundResource(R.drawable.left);
					imageNext.setBackgroundResource(R.drawable.right);
					imagePrevious.setSoundEffectsEnabled(true);
					imageNext.setSoundEffectsEnabled(true);
				}
				updateTraceView();
				LatLng selectedPoint = new LatLng(Double.valueOf(recordPoints
						.get(recordIndex).getLat()), Double
						.valueOf(recordPoints.get(recordIndex).getLon()));
				if (selectedPoint != null) {
					aMap.moveCamera(CameraUpdateFactory
							.changeLatLng(selectedPoint));
				}

			} else {
				clearMapView();
				showBaiduFences();
			}
		} else {
			LatLng point = new LatLng(mDefaultX, mDefaultY);
			showBaiduFences();
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));

		}

	}

	/**
	 * Sends the latest-position request; the reply comes back through onHttpSuccess, which
	 * dispatches on its command field.
	 */
	public void getLatestDW() {
		String jsonString = JsonUtils.getLatestDWString();
		JsonUtils.sendAsyncJsonHttp(mContext, jsonString, this);

	}

	public void getUnreadVoice() {
		String jsonString = JsonUtils.geUnreadVoiceString();
		JsonUtils.sendAsyncJsonHttp(mContext, jsonString, this);
	}

	public void updateLocationPoint(LatLng p) {
		addOverlay(p);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * The home item asks to log out; map_normal opens TerminalsListActivity and map_satellite
	 * switches the map to satellite. Every item except home still reaches the base handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			showAlertDialog();
			return true;
		}
		int id = item.getItemId();
		switch (id) {
		case R.id.map_normal:
			Intent intent = new Intent(this, TerminalsListActivity.class);
			startActivity(intent);
			break;
		case R.id.map_satellite:
			aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// The bar and title are refreshed before the new intent's action is applied.
		restoreButtomBar();
		setTitle();
		dealWithIntent(intent);

	}

	/**
	 * Besides forwarding destroy to the MapView and stopping polling, dismisses the fence dialogs
	 * so no dialog window outlives the activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		stopPollTimer();
		Utils.stopAllTask(this);
		if (fenceDialog != null) {
			fenceDialog.dismiss();
		}
		if (fenceDialogNext != null) {
			fenceDialogNext.dismiss();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		// Stops and destroys the location proxy while the screen is hidden; activate builds a new
		// one when the map asks again.
		deactivate();

	}

	@Override
	protected void onStart() {

		super.onStart();
		// Each call here has a matching unregister or unbind in onStop.
		registerReceiver(httpReceiver, filter);
		registerReceiver(mPushMessageReceiver, pushfilter);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The MapView needs its own onResume call to redraw.
		mMapView.onResume();
		setTitle();
		restoreButtomBar();
		// The unread count is fetched only when the feature mask flags it as needed, and the flag
		// is cleared so it happens once per request; without record support the badge is hidden.
		if (FunctionMask.isSupportRecord(this)) {
			if (FunctionMask.isbNeedToGetUnreadVoice()) {
				getUnreadVoice();
				FunctionMask.setbNeedToGetUnreadVoice(false);
			}
		} else {
			tvUnread.setVisibility(View.GONE);
		}
		// A master change is reported once, and the flag is cleared before the exit dialog opens.
		if (babyData.isMasterChanged()) {
			babyData.setMasterChange(false);
			showExitHintDialog(getString(R.string.master_changed));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	private Button mBtnLocation;
	private Button mBtnTrace;
	private Button mBtnFence;
	private Button mBtnSetting;
	private Button mBtnMore;

	/**
	 * Finds the bar buttons and the trace controls, sends bar and zoom clicks to onClick, and
	 * starts in guide state (flag_state 0).
	 */
	private void initView() {
		mBtnLocation = (Button) findViewById(R.id.btn_location);
		mBtnFence = (Button) findViewById(R.id.btn_jianhu);
		mBtnTrace = (Button) findViewById(R.id.btn_hudong);
		mBtnSetting = (Button) findViewById(R.id.btn_setting);
		mBtnMore = (Button) findViewById(R.id.btn_more);
		tvUnread = (TextView) findViewById(R.id.tvUnread);
		zoominBtn = (ImageButton) findViewById(R.id.zoominBtn);
		zoomoutBtn = (ImageButton) findViewById(R.id.zoomoutBtn);

		Button btnSetting = (Button) findViewById(R.id.btn_setting);
		TextView imageBack = (TextView) findViewById(R.id.tv_back);
		imageIcon = (ImageView) findViewById(R.id.image_icon);
		tvNumber = (TextView) findViewById(R.id.titleNumber);

		imageBack.setOnClickListener(this);
		imageIcon.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		mBtnLocation.setOnClickListener(this);
		mBtnFence.setOnClickListener(this);
		mBtnTrace.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mBtnMore.setOnClickListener(this);
		zoominBtn.setOnClickListener(this);
		zoomoutBtn.setOnClickListener(this);

		flag_state = 0;
		recordLayout = (LinearLayout) findViewById(R.id.record_bar);
		guideLayout = (LinearLayout) findViewById(R.id.guide_bar);
		Button btnClose = (Button) findViewById(R.id.back);
		// Leaves trace mode: removes trace markers and line and swaps the record bar for the guide
		// bar.
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flag_state = 0;
				removeTrace();
				recordLayout.setVisibility(View.GONE);
				guideLayout.setVisibility(View.VISIBLE);
				guideLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.setting_status_in));
			}
		});

		Button btnList = (Button) findViewById(R.id.guijilist);
		btnList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, TraceListActivity.class);
				// Passes the calendar day range so the list shows the same trace.
				intent.putExtra("time", searchData);
				startActivity(intent);

			}
		});
		imagePrevious = (Button) findViewById(R.id.previous);
		imageNext = (Button) findViewById(R.id.next);
		// Steps back one trace point. Fast double clicks and index 0 do nothing. Moving from 1 to
		// 0 stops the previous arrow; leaving the last index re-enables next. With 4 points and
		// index 3, next turns back to right and the index becomes 2.
		imagePrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
				} else {
					List<GpsLocationDto> recordPoints = babyData
							.getRecordList();
					if (recordIndex == 0) {
						return;
					} else if (recordIndex == 1) {
						imagePrevious
								.setBackgroundResource(R.drawable.left_stop);
						imagePrevious.setSoundEffectsEnabled(false);
						imageNext.setBackgroundResource(R.drawable.right);
						imageNext.setSoundEffectsEnabled(true);
					} else if (recordIndex == recordPoints.size() - 1) {
						imageNext.setBackgroundResource(R.drawable.right);
						imageNext.setSoundEffectsEnabled(true);
					}
					recordIndex--;
					updateTraceView();
				}

			}
		});

		// Steps forward one point, mirroring the previous button: nothing at the last index, the
		// next arrow stops on reaching it, and previous is re-enabled when leaving index 0.
		imageNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
				} else {
					List<GpsLocationDto> recordPoints = babyData
							.getRecordList();
					if (recordIndex == recordPoints.size() - 1) {
						return;
					} else if (recordIndex == recordPoints.size() - 2) {
						imageNext.setBackgroundResource(R.drawable.right_stop);
						imageNext.setSoundEffectsEnabled(false);
						imagePrevious.setBackgroundResource(R.drawable.left);
						imagePrevious.setSoundEffectsEnabled(true);
					} else if (recordIndex == 0) {
						imagePrevious.setBackgroundResource(R.drawable.left);
						imagePrevious.setSoundEffectsEnabled(true);
					}
					recordIndex++;
					updateTraceView();
				}

			}
		});

	}

	/**
	 * Removes every trace marker (null entries are skipped) and the line, then empties the list;
	 * updateTraceView and initSeekProgress call this before drawing again.
	 */
	private void removeTrace() {
		for (int index = 0; traceMarkerList != null
				&& index < traceMarkerList.size(); index++) {
			Marker marker = traceMarkerList.get(index);
			if (marker != null) {
				marker.remove();
			}
		}
		if (polyLine != null) {
			polyLine.remove();
		}
		if (traceMarkerList != null) {
			traceMarkerList.clear();
		}
		aMap.invalidate();
	}

	/**
	 * Removes all fence markers and circles and empties both lists, so showBaiduFences can rebuild
	 * them with matching indices.
	 */
	private void removeFence() {
		for (int index = 0; fenceMarkerList != null
				&& index < fenceMarkerList.size(); index++) {
			Marker marker = fenceMarkerList.get(index);
			if (marker != null) {
				marker.remove();
			}
		}
		if (fenceMarkerList != null) {
			fenceMarkerList.clear();
		}
		for (int index = 0; fenceCircleList != null
				&& index < fenceCircleList.size(); index++) {
			Circle circle = fenceCircleList.get(index);
			if (circle != null) {
				circle.remove();
			}
		}
		if (fenceCircleList != null) {
			fenceCircleList.clear();
		}
		aMap.invalidate();
	}

	/**
	 * Redraws the whole trace for the current recordIndex: guiji_point markers for the other
	 * points, a line when there are at least two points, and a selected_point marker whose popup
	 * is built as a trace popup because flag_popup is set to 2 first. The position popup is hidden
	 * so only one window shows, and the camera moves to the selected point.
	 */
	private void updateTraceView() {
		List<GpsLocationDto> recordPoints = babyData.getRecordList();
		removeTrace();
		Marker marker = null;
		for (int index = 0; index < recordPoints.size(); index++) {
			GpsLocationDto locationDto = recordPoints.get(index);
			LatLng point = new LatLng(Double.valueOf(locationDto.getLat()),
					Double.valueOf(locationDto.getLon()));
			if (index == recordIndex) {
			} else {
				marker = aMap.addMarker(new MarkerOptions()
						.position(point)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.guiji_point))
						.draggable(true));
			}
			traceMarkerList.add(marker);
		}
		if (recordPoints.size() > 1) {
			drawLine(recordPoints);
		}

		GpsLocationDto locationDto = recordPoints.get(recordIndex);
		LatLng selectedPoint = new LatLng(Double.valueOf(locationDto.getLat()),
				Double.valueOf(locationDto.getLon()));
		StringBuilder sb = new StringBuilder();
		sb.append(locationDto.getTime());

		if (!TextUtils.isEmpty(locationDto.getLocation())) {
			sb.append("\n");
			sb.append(locationDto.getLocation());
		}
		flag_popup = 2;
		if (mDWMarker != null) {
			mDWMarker.hideInfoWindow();
		}
		Marker selectedMarker = aMap.addMarker(new MarkerOptions()
				.position(selectedPoint)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.selected_point))
				.title(locationDto.getLocation()).draggable(true));
		traceMarkerList.add(selectedMarker);
		if (selectedMarker != null) {
			selectedMarker.showInfoWindow();
		}
		if (selectedPoint != null) {
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(selectedPoint));
		}
	}

	private void clearMapView() {

	}

	private MapView mMapView;
	private UiSettings mUiSettings;

	/**
	 * MapView.onCreate must get the saved state before getMap is used. The camera listener
	 * compares rounded zoom levels, so 14.6 counts as 15, and refreshes the buttons only when the
	 * level changes. The map's own zoom buttons are turned off in favour of zoominBtn/zoomoutBtn,
	 * and the view opens at zoom 15.
	 */
	private void BMapInit(Bundle savedInstanceState) {
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapView.onCreate(savedInstanceState);

		if (aMap == null) {
			aMap = mMapView.getMap();
			mUiSettings = aMap.getUiSettings();
		}
		aMap.setOnMarkerClickListener(this);
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			private int lastLevel = -1;

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				System.out.println("zoom level is:" + cameraPosition.zoom);
			}

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				zoomChange(cameraPosition);
			}

			private void zoomChange(CameraPosition cameraPosition) {
				int zoomLevel = Math.round(cameraPosition.zoom);
				if (lastLevel < 0 || lastLevel != zoomLevel) {
					refreshZoomButtons(zoomLevel);
					refreshScale(zoomLevel);
					lastLevel = zoomLevel;
				}
			}
		});

		mUiSettings.setScaleControlsEnabled(true);
		mUiSettings.setZoomControlsEnabled(false);
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(new MySearchListener());
		aMap.setInfoWindowAdapter(this);
		aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
			}

		});

		aMap.animateCamera(CameraUpdateFactory.zoomTo(15));
	}

	/**
	 * Handles only reverse geocoding: when rCode is 0 and an address exists, writes it with 附近
	 * added into edPosition, and only while that field exists and is shown.
	 */
	public class MySearchListener implements GeocodeSearch.OnGeocodeSearchListener {

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
		}

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			if (result != null) {
				LogUtil.log(TAG,
						"result.strAddr " + result.getRegeocodeAddress());
				if (rCode == 0) {
					if (result != null && result.getRegeocodeAddress() != null
							&& result.getRegeocodeAddress().getFormatAddress() != null) {
						String addressName = result.getRegeocodeAddress()
								.getFormatAddress()
								+ "附近";
						if (edPosition != null && edPosition.isShown()) {
							edPosition.setText(addressName);
						}
					}
				}
			}

		}

	}

	private void BMapLocation(LatLng point) {
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));
	}

	/**
	 * Handles the popup items after dismissing the popup; in demo mode only btn_jt passes.
	 * btn_shoubiao needs a network connection and shows a hint instead of asking while the
	 * terminal is in power saving; btn_call dials the current terminal number with ACTION_CALL,
	 * which needs the call permission.
	 */
	private View.OnClickListener popItemOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPopupWindow != null) {
				if (mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}
			}
			// 演示模式下只允许打开 btn_jt
			if (!BabyMainApplication.getInstance().isDemo()
					|| v.getId() == R.id.btn_jt) {
				switch (v.getId()) {
				case R.id.btn_record:
					startActivity(new Intent(mContext, VoiceActivity.class));
					break;
				case R.id.btn_shoubiao:
					if (!Utils.isNetworkAvailable(mContext)) {
						Toast.makeText(mContext, R.string.network_err,
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (Utils.isTerminalInSavePower(mContext)) {
						showHintDialog(R.string.dw_shengdian);
					} else {
						sendDWhttp();
					}

					break;
				case R.id.btn_dingshidw:
					startActivity(new Intent(mContext,
							SettingReportLocation.class));
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					break;
				case R.id.btn_jt:
					startActivity(new Intent().setClass(mContext,
							SettingJT.class));
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					break;
				case R.id.btn_call:
					Intent intent = new Intent(
							Intent.ACTION_CALL,
							Uri.parse("tel:"
									+ Utils.getCurrentBabyAddr(mContext, "")));
					startActivity(intent);
					break;
				case R.id.btn_gsensor:
					startActivity(new Intent(mContext, GsensorActivity.class));
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					break;
				case R.id.btn_zj:
					createCalendarPopView();
					break;
				case R.id.btn_weilan:
					mPopupWindow.dismiss();
					showFenceList();
					break;
				case R.id.btn_addweilan:
					mPopupWindow.dismiss();
					addFence_PopUp();
					break;
				default:
					break;
				}

			}
		}

	};

	/**
	 * Handles calendar month arrows, the icon, the bottom bar, zoom and back. Each bar button
	 * first resets the whole bar and then marks itself green with its pressed icon; the popup's
	 * dismiss listener resets it again. In demo mode back saves the map centre and leaves instead
	 * of asking to log out.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.calendarLeft:
			String leftYearAndmonth = calendarView.clickLeftMonth();
			calendarCenter.setText(leftYearAndmonth);
			break;
		case R.id.calendarRight:
			String rightYearAndmonth = calendarView.clickRightMonth();
			calendarCenter.setText(rightYearAndmonth);
			break;
		case R.id.image_icon:
			if (!BabyMainApplication.getInstance().isDemo()) {
				Intent intent = new Intent(this, TerminalsListActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_location:
			restoreButtomBar();
			Drawable drawable = getResources().getDrawable(
					R.drawable.ic_location_pressed);
			mBtnLocation.setTextColor(getResources().getColor(R.color.green));
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			mBtnLocation.setCompoundDrawables(null, drawable, null, null);
			showPopUp(mBtnLocation, BOTTOM_POP_DW);
			break;
		case R.id.btn_hudong:
			restoreButtomBar();
			drawable = getResources().getDrawable(R.drawable.ic_hudong_pressed);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			mBtnTrace.setTextColor(getResources().getColor(R.color.green));
			mBtnTrace.setCompoundDrawables(null, drawable, null, null);
			showPopUp(mBtnTrace, BOTTOM_POP_HD);
			break;
		case R.id.btn_jianhu:
			restoreButtomBar();
			drawable = getResources()
					.getDrawable(R.drawable.ic_jianhu_pressed);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			mBtnFence.setTextColor(getResources().getColor(R.color.green));
			mBtnFence.setCompoundDrawables(null, drawable, null, null);
			showPopUp(mBtnFence, BOTTOM_POP_JH);

			break;
		case R.id.btn_setting:
			restoreButtomBar();
			drawable = getResources().getDrawable(R.drawable.setting_pressed);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			mBtnSetting.setTextColor(getResources().getColor(R.color.green));
			mBtnSetting.setCompoundDrawables(null, drawable, null, null);
			startActivity(new Intent(this, SettingMainGridActivity.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_more:
			restoreButtomBar();
			drawable = getResources().getDrawable(R.drawable.gengduo_pressed);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			mBtnMore.setTextColor(getResources().getColor(R.color.green));
			mBtnMore.setCompoundDrawables(null, drawable, null, null);
			startActivity(new Intent(this, SettingMoreActivity.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.zoominBtn:
			aMap.moveCamera(CameraUpdateFactory.zoomIn());
			break;
		case R.id.zoomoutBtn:
			aMap.moveCamera(CameraUpdateFactory.zoomOut());
			break;
		case R.id.tv_back:
			if (!BabyMainApplication.getInstance().isDemo()) {
				showAlertDialog();
			} else {
				BabyMainApplication.getInstance().manager.popActivity(this);
				finish();

				LatLng centerPoint = aMap.getCameraPosition().target;
				Utils.setLatestMapCenterLocation(this, centerPoint.latitude,
						centerPoint.longitude);
				LogUtil.log(TAG, "before exit " + centerPoint.latitude + "  "
						+ centerPoint.longitude);

				overridePendingTransition(R.anim.left_right, R.anim.fade_out);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Resets all five bar buttons to grey with normal icons; setCompoundDrawables draws nothing
	 * unless bounds are set, so each drawable gets its intrinsic size first.
	 */
	private void restoreButtomBar() {
		Drawable drawable = getResources().getDrawable(R.drawable.ic_location);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mBtnLocation.setTextColor(getResources().getColor(R.color.dark_grey));
		mBtnLocation.setCompoundDrawables(null, drawable, null, null);
		drawable = getResources().getDrawable(R.drawable.ic_hudong);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mBtnTrace.setTextColor(getResources().getColor(R.color.dark_grey));
		mBtnTrace.setCompoundDrawables(null, drawable, null, null);
		drawable = getResources().getDrawable(R.drawable.ic_jianhu);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mBtnFence.setTextColor(getResources().getColor(R.color.dark_grey));
		mBtnFence.setCompoundDrawables(null, drawable, null, null);
		drawable = getResources().getDrawable(R.drawable.setting);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mBtnSetting.setTextColor(getResources().getColor(R.color.dark_grey));
		mBtnSetting.setCompoundDrawables(null, drawable, null, null);
		drawable = getResources().getDrawable(R.drawable.gengduo);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mBtnMore.setTextColor(getResources().getColor(R.color.dark_grey));
		mBtnMore.setCompoundDrawables(null, drawable, null, null);
	}

	/**
	 * Enters trace mode for a non-empty record list. recordIndex starts at the last point, which
	 * gets the selected_point marker; the others get guiji_point markers, and the selected index
	 * gets a null entry. With 3 points the list ends as [m0, m1, null, selected] and recordIndex
	 * is 2. The line is drawn for two or more points, next starts stopped, and previous is enabled
	 * unless there is only one point.
	 */
	private void initSeekProgress(String result) {
		List<GpsLocationDto> recordPoints = babyData.getRecordList();
		Gson gson = new Gson();
		GetGpsLocationHistoryRsp rsp = gson.fromJson(result,
				GetGpsLocationHistoryRsp.class);
		LatLng firstPoint = null;
		LogUtil.log(TAG, "points.size() :" + recordPoints.size());
		flag_state = 1;

		int max = recordPoints.size();
		recordIndex = max - 1;

		Toast.makeText(mContext,
				"共有" + max + "个轨迹记录,相同经纬度的轨迹点会被覆盖", Toast.LENGTH_SHORT)
				.show();
		Marker marker = null;
		removeTrace();
		for (int index = 0; index < max; index++) {
			marker = null;
			LatLng point = new LatLng(Double.valueOf(recordPoints.get(index)
					.getLat()), Double.valueOf(recordPoints.get(index).getLon()));
			if (index == max - 1) {
				firstPoint = point;
			} else {
				marker = aMap.addMarker(new MarkerOptions()
						.position(point)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.guiji_point))
						.draggable(true));
			}
			traceMarkerList.add(marker);
		}

		if (mDWMarker != null) {
			mDWMarker.hideInfoWindow();
		}
		// Set before showInfoWindow so getInfoWindow builds the trace popup for the selected
		// marker.
		flag_popup = 2;
		LatLng point = new LatLng(Double.valueOf(recordPoints.get(max - 1)
				.getLat()), Double.valueOf(recordPoints.get(max - 1).getLon()));
		Marker firstMarker = aMap.addMarker(new MarkerOptions()
				.position(point)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.selected_point))
				.title(recordPoints.get(max - 1).getLocation()).draggable(true));
		traceMarkerList.add(firstMarker);
		if (firstMarker != null) {
			firstMarker.showInfoWindow();
		}

		if (recordPoints.size() > 1) {
			drawLine(recordPoints);
		}
		aMap.invalidate();
		recordLayout.setVisibility(View.VISIBLE);
		guideLayout.setVisibility(View.GONE);

		imageNext.setBackgroundResource(R.drawable.right_stop);
		imageNext.setSoundEffectsEnabled(false);
		if (recordPoints.size() == 1) {
			imageNext.setBackgroundResource(R.drawable.right_stop);
			imageNext.setSoundEffectsEnabled(false);
		} else {
			imagePrevious.setBackgroundResource(R.drawable.left);
			imagePrevious.setSoundEffectsEnabled(true);
		}
		if (firstPoint != null) {
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(firstPoint));
		}

		closeProgressDailog();
	}

	/**
	 * Shows the calendar in a full-width popup 120 pixels below the top of the map view; its month
	 * arrows go through onClick and a day tap through CalendarItemClickListener.
	 */
	private void createCalendarPopView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		calendarLayout = (LinearLayout) inflater.inflate(
				R.layout.custom_calendar_view, null);
		calendarView = (CustomCalendarView) calendarLayout
				.findViewById(R.id.calendar);
		calendarCenter = (TextView) calendarLayout
				.findViewById(R.id.calendarCenter);
		ImageButton calendarLeft = (ImageButton) calendarLayout
				.findViewById(R.id.calendarLeft);
		ImageButton calendarRight = (ImageButton) calendarLayout
				.findViewById(R.id.calendarRight);
		calendarLeft.setOnClickListener(this);
		calendarRight.setOnClickListener(this);
		calendarCenter.setText(calendarView.getYearAndmonth());
		calendarView.setOnItemClickListener(new CalendarItemClickListener());

		popupWindow = new PopupWindow(this);
		popupWindow.setContentView(calendarLayout);
		popupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.cus_calendar_bg));// 要为popWindow设置一个背景才有效
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(mMapView, Gravity.TOP, 0, 120);
	}

	/**
	 * Inflates the popup for the chosen bar button, wires its items to popItemOnclickListener, and
	 * shows it 5 pixels below the button. In the interaction popup the record, JT and g-sensor
	 * items and their divider lines appear only when the feature mask supports them, and the
	 * record item shows the unread count when it is non-zero.
	 */
	@SuppressWarnings("deprecation")
	private void showPopUp(View parent, int item) {
		int location[] = new int[2];
		View layout = null;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		switch (item) {
		case BOTTOM_POP_DW: {
			layout = inflater.inflate(R.layout.popup_dingwei, null);
			layout.findViewById(R.id.btn_shoubiao).setOnClickListener(
					popItemOnclickListener);
			layout.findViewById(R.id.btn_dingshidw).setOnClickListener(
					popItemOnclickListener);
			mBtnLocation.getLocationOnScreen(location);
			break;
		}
		case BOTTOM_POP_HD: {
			layout = inflater.inflate(R.layout.popup_hudong, null);
			Button btnJt = (Button) layout.findViewById(R.id.btn_jt);
			View lineJT = layout.findViewById(R.id.line_jt);
			layout.findViewById(R.id.btn_call).setOnClickListener(
					popItemOnclickListener);
			Button btnRecord = (Button) layout.findViewById(R.id.btn_record);
			View lineView = layout.findViewById(R.id.line2);
			if (unReadVoice != 0) {
				btnRecord.setText("微信(" + unReadVoice + ")");
			}
			if (FunctionMask.isSupportJT(this)) {
				btnJt.setVisibility(View.VISIBLE);
				lineJT.setVisibility(View.VISIBLE);
				btnJt.setOnClickListener(popItemOnclickListener);
			} else {
				btnJt.setVisibility(View.GONE);
				lineJT.setVisibility(View.GONE);
			}
			if (FunctionMask.isSupportRecord(this)) {
				btnRecord.setVisibility(View.VISIBLE);
				lineView.setVisibility(View.VISIBLE);
				layout.findViewById(R.id.btn_record).setOnClickListener(
						popItemOnclickListener);
			} else {
				btnRecord.setVisibility(View.GONE);
				lineView.setVisibility(View.GONE);
			}
			Button btnGsensor = (Button) layout.findViewById(R.id.btn_gsensor);
			lineView = layout.findViewById(R.id.line_gsensor);
			if (FunctionMask.isSupportGsensor(mContext)) {
				btnGsensor.setVisibility(View.VISIBLE);
				lineView.setVisibility(View.VISIBLE);
				btnGsensor.setOnClickListener(popItemOnclickListener);
			} else {
				btnGsensor.setVisibility(View.GONE);
				lineView.setVisibility(View.GONE);
			}
			mBtnTrace.getLocationOnScreen(location);
			break;
		}
		case BOTTOM_POP_JH: {
			layout = inflater.inflate(R.layout.popup_jianhu, null);
			layout.findViewById(R.id.btn_zj).setOnClickListener(
					popItemOnclickListener);
			layout.findViewById(R.id.btn_weilan).setOnClickListener(
					popItemOnclickListener);
			layout.findViewById(R.id.btn_addweilan).setOnClickListener(
					popItemOnclickListener);
			mBtnFence.getLocationOnScreen(location);
			break;
		}
		}
		mPopupWindow = new PopupWindow(layout, getResources()
				.getDimensionPixelSize(R.dimen.pop_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.pop_bg3));
		mPopupWindow.setFocusable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						restoreButtomBar();
					}
				});

		mPopupWindow.showAsDropDown(parent, 0, 5);
	}

	/**
	 * Request time in yyyy-MM-dd HH:mm:ss; reply times are compared with it as strings, which
	 * orders correctly because the format is fixed-width.
	 */
	private String curTime = null;

	/**
	 * Records the request time, shows the wait dialog, and clears dWGetResult so the first
	 * position shown afterwards toasts success. Earlier polling is stopped before sending.
	 */
	private void sendDWhttp() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		curTime = sDateFormat.format(new java.util.Date());
		showProgressDialog();
		String jsonString = JsonUtils.getDWString();
		dWGetResult = false;
		stopPollTimer();
		JsonUtils.sendAsyncJsonHttp(mContext, jsonString, this);
	}

	/**
	 * Turns a tapped day into a whole-day range and asks for that day's trace; the reply reaches
	 * dealWithRecordCmd through message 7. curTime is also overwritten with the tapped date.
	 * Without a network only a toast appears and the calendar stays open.
	 */
	class CalendarItemClickListener implements
			CustomCalendarView.OnItemClickListener {

		@Override
		public void OnItemClick(Date date) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			curTime = sDateFormat.format(date);
			String day = curTime.split(" ")[0];
			searchData[0] = day + " 00:00:00";
			searchData[1] = day + " 23:59:59";

			LogUtil.log(TAG, curTime);

			if (!Utils.isNetworkAvailable(mContext)) {
				Toast.makeText(mContext, R.string.network_err,
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				showProgressDialog();
				String jsonString = JsonUtils.getTraceString(mContext,
						searchData[0], searchData[1]);
				JsonUtils.sendAsyncJsonHttp(mContext, jsonString, Map2Activity.this);
				popupWindow.dismiss();
			}
		}

	}

	private void BMapMyLocationSetup() {
	}

	/**
	 * In guide state, back asks to log out, or in demo mode saves the map centre and leaves. In
	 * record state, it clears the trace and returns to the guide bar. Other keys go on to the
	 * default handling (the menu key opens the options menu).
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flag_state == GUIDE_STATE) {
				if (!BabyMainApplication.getInstance().isDemo()) {
					showAlertDialog();
				} else {
					BabyMainApplication.getInstance().manager.popActivity(this);
					finish();

					LatLng centerPoint = aMap.getCameraPosition().target;
					Utils.setLatestMapCenterLocation(this,
							centerPoint.latitude, centerPoint.longitude);
					LogUtil.log(TAG, "before exit " + centerPoint.latitude
							+ "  " + centerPoint.longitude);

					overridePendingTransition(R.anim.left_right, R.anim.fade_out);
				}
			} else {
				flag_state = GUIDE_STATE;
				removeTrace();
				recordLayout.setVisibility(View.GONE);
				guideLayout.setVisibility(View.VISIBLE);
				guideLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.setting_status_in));

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Replaces a null point with the default position but only logs.
	 */
	public void addOverlay(LatLng p) {
		if (p == null) {
			p = new LatLng(mDefaultX, mDefaultY);
		}
		LogUtil.log(TAG, "addOverlay2");
		LogUtil.log(TAG, "addOverlay refresh");

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Removes all fences, then adds each one from the login data in list order, so marker and
	 * circle indices match fence indices. Each fence moves the camera, so the last fence ends up
	 * centred.
	 */
	private void showBaiduFences() {

		removeFence();
		LoginRspDto data = getLoginData();
		if (data != null) {
			LoginTerminalConfJson configs = data.getConfigs();
			if (configs != null) {
				List<LoginTerminalFenceJson> fenceList = configs.getFences();
				if (fenceList != null) {
					for (int index = 0; index < fenceList.size(); index++) {
						LoginTerminalFenceJson fenceData = fenceList
								.get(index);
						showSingleBaiduFence(fenceData, false);
					}
				}
			}
		}
	}

	/**
	 * 增加单个围栏，包括画圆，增加一个标点
	 * 
	 * @param fenceData
	 * @param bshowPop
	 */
	private void showSingleBaiduFence(LoginTerminalFenceJson fenceData,
			boolean bshowPop) {
		LatLng point = new LatLng(fenceData.getLat(), fenceData.getLon());
		Circle circle = aMap.addCircle(new CircleOptions()
				.center(point)
				.radius(fenceData.getRatio().floatValue())
				.strokeColor(Color.argb(50, 255, 0, 0))
				.fillColor(Color.argb(50, 255, 0, 0)).strokeWidth(0));

		String name = fenceData.getName();
		String radius = String.valueOf(fenceData.getRatio());
		// The snippet carries the same name and radius text as the fence popup; the marker and
		// circle are appended together so their indices stay aligned.
		Marker marker = aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.efence))
				.position(point).snippet("名称：" + name + "\n半径：" + radius + "米" + "\n")
				.draggable(true));
		fenceMarkerList.add(marker);
		fenceCircleList.add(circle);
		if (marker != null) {
			if (bshowPop) {
				marker.showInfoWindow();
			} else {
				marker.showInfoWindow();
				marker.hideInfoWindow();
			}
		}

		aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));
	}

	/**
	 * Arms a long-press handler that opens SetFenceActivity with the action add and the pressed
	 * latitude and longitude, then removes itself.
	 */
	public void addFence() {
		// A long press opens SetFenceActivity with the point, once.
		aMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng point) {

				Intent intent = new Intent(Map2Activity.this,
						SetFenceActivity.class);
				intent.setAction("add");
				intent.putExtra("lat", point.latitude);
				intent.putExtra("lng", point.longitude);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				aMap.setOnMapLongClickListener(null);
			}
		});

	}

	/**
	 * Checks before letting the user pick a centre: login data must exist, at least one report
	 * entry must be configured, and the fence count must be below getMaxFenceNum(); with a maximum
	 * of 3 and 3 fences, the full hint shows. It then sets fenceAction to 1 and arms the long
	 * press.
	 */
	private void addFence_PopUp() {
		if (getLoginData() == null) {
			return;
		} else {
			if (getLoginData().getConfigs().getReports() == null
					|| getLoginData().getConfigs().getReports().size() == 0) {
				showHintDialog(R.string.fence_add_msg);
				return;
			}
			List<LoginTerminalFenceJson> fenceList = getLoginData()
					.getConfigs().getFences();
			if (fenceList != null
					&& fenceList.size() >= getLoginData().getMaxFenceNum()) {
				showHintDialog(R.string.fence_err_full);
				return;
			}

			Toast.makeText(this, R.string.fence_center, Toast.LENGTH_LONG)
					.show();
			if (fenceData == null) {
				fenceData = new LoginTerminalFenceJson();
			}
			fenceAction = 1;
			addFence();
		}
	}

	/**
	 * Opens FenceActivity in modify mode when fences exist. A negative request code means no
	 * result is delivered back here.
	 */
	private void showFenceList() {
		if (getLoginData() == null && !BabyMainApplication.getInstance().isDemo()) {
			Utils.setPush(false);
			showExitHintDialog(getResources().getString(R.string.relogin_hint));
		} else {
			List<LoginTerminalFenceJson> fenceList = getLoginData()
					.getConfigs().getFences();
			if (fenceList == null || fenceList.size() == 0) {
				showHintDialog(R.string.no_fence_data);
				return;
			} else {
				Intent intent = new Intent(this, FenceActivity.class);
				intent.putExtra(FenceActivity.FENCE_KEY,
						FenceActivity.FENCE_MODIFY);
				startActivityForResult(intent, -1);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}
	}

	private GeocodeSearch geocoderSearch;

	/**
	 * Starts an asynchronous reverse-geocode search within 200 of the point in the AMap coordinate
	 * system; MySearchListener receives the result.
	 */
	private void setFenceDialogData(LatLng point) {
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
				point.latitude, point.longitude), 200, GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	private String getDynamicEmail() {
		StringBuffer email = new StringBuffer();
		email.append(email_fence.getText().toString());
		return email.toString();
	}

	/**
	 * Joins the text of the checked number boxes with ":"; with A checked, B unchecked and C
	 * checked the result is "A:C", and no checked box gives "".
	 */
	private String getDynamicNumber() {
		StringBuffer number = new StringBuffer();
		for (int index = 0; index < mFenceNumerLength; index++) {
			CheckBox numberCheck = (CheckBox) numberLayout
					.findViewWithTag(DIALOG_FENCE_NUMBER_ID + index);
			if (numberCheck.isChecked()) {
				if (!TextUtils.isEmpty(number.toString())) {
					number.append(":");
				}
				number.append(numberCheck.getText().toString());
			}
		}
		return number.toString();
	}

	/**
	 * Checks the numbers and email against the alarm type: 1 needs numbers and no email, 2 needs
	 * an email and no numbers, 3 needs both, and any other type passes. A failure posts message 20
	 * with the fence error text and returns false.
	 */
	private boolean checkData(String number, String email) {
		boolean flag = false;
		// 0-电子电话，1-电话，2-电子邮件，3- 电话+电子邮件
		int flag_type = type.getSelectedPosition();
		if (flag_type == 1 && (TextUtils.isEmpty(number) || !TextUtils.isEmpty(email))) {
			mBaseHandler.obtainMessage(20,
					getString(R.string.fence_err)).sendToTarget();
		} else if (flag_type == 2
				&& (TextUtils.isEmpty(email) || !TextUtils.isEmpty(number))) {
			mBaseHandler.obtainMessage(20,
					getString(R.string.fence_err)).sendToTarget();
		} else if (flag_type == 3
				&& (TextUtils.isEmpty(email) || TextUtils.isEmpty(number))) {
			mBaseHandler.obtainMessage(20,
					getString(R.string.fence_err)).sendToTarget();
		} else {
			flag = true;
		}
		return flag;
	}

	public void drawCircle(LatLng point, float radius) {

	}

	/**
	 * Divides by a million: 31146014 gives 31.146014.
	 */
	private double dataConvert(int data) {
		return (double) data / 1E6;
	}

	/**
	 * Multiplies by a million and truncates toward zero: 31.1460149 gives 31146014.
	 */
	private int dataConvert(double data) {
		return (int) (data * 1E6);
	}

	/**
	 * On confirm, stops polling, closes every tracked activity except SettingMoreActivity,
	 * finishes, and opens ChangeTerminalActivity in a new, cleared task.
	 */
	public void showAlertDialog() {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("提示").setContentText("是否退出该登录账号?")
				.showCancelButton(true).setCancelText("取消")
				.setConfirmText("确定")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						stopPollTimer();
						BabyMainApplication.getInstance().manager
								.popAllActivityExceptOne(SettingMoreActivity.class);
						finish();
						startActivity(new Intent(Map2Activity.this,
								ChangeTerminalActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK));
					}
				}).show();
	}

	public void enlargeTouchRegion() {

	}

	/**
	 * Posted so it runs after layout, when the child's hit rect is known. The bottom and right
	 * coordinates are doubled in the parent's coordinates, so a rect of (10, 20, 60, 70) becomes
	 * (10, 20, 120, 140).
	 */
	@SuppressWarnings("deprecation")
	public void setupTouchArea(final View parent, final View child) {
		parent.post(new Runnable() {

			@Override
			public void run() {
				Rect rc = new Rect();
				child.getHitRect(rc);
				rc.bottom = rc.bottom * 2;
				rc.right = rc.right * 2;
				parent.setTouchDelegate(new TouchDelegate(rc, child));
			}
		});
	}

	public void dbSaveData() {
		LogUtil.log(TAG, "dbSaveData");
	}

	/**
	 * Parses a semicolon-separated reply; segment 0 is ignored. Segment 1 holds terminal fields
	 * after a colon: field 0 equal to "0" posts a reactivation body, "3" posts a stopped-number
	 * hint, and both return false. Otherwise it saves masters from segment 2, ranges from terminal
	 * fields 1 to 5, and terminal numbers from segment 3 to preferences. It then replaces the
	 * single config row from segments 4 to 11 and the fence table from segment 12.
	 */
	private boolean saveReturnData(String result) {
		LogUtil.log("baby", result);
		int cmdIndex = 0;
		List<String> masterList = new ArrayList<String>();
		List<String> emailList = new ArrayList<String>();
		String[] strCmd = result.split(";");
		String[] terminal = strCmd[++cmdIndex].split(":")[1].split(",");
		String[] masterInfo = strCmd[++cmdIndex].split(":");

		if (terminal[0].equals("0")) {
			try {
				String[] masterNum = strCmd[2].split(":")[1].split(",");
				String body;
				body = selectAddr + ":" + masterNum[0];

				LogUtil.log(TAG, body);
				mBaseHandler.obtainMessage(1008, body)
						.sendToTarget();
			} catch (Exception e) {
				LogUtil.logErr(e);
			}
			return false;
		} else if (terminal[0].equals("3")) {
			mBaseHandler.obtainMessage(20, "该号码已经停用，不能切换")
					.sendToTarget();
			return false;
		}
		SharedPreferences sp = getSharedPreferences("pre",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Master entries follow the first colon as number or number,email. The main number is
		// saved only from the first entry, and only when that entry has an email part.
		for (int i = 1; i < masterInfo.length; i++) {
			String[] subMaster = masterInfo[i].split(",");
			if (subMaster.length == 1) {
				Utils.number_email.put(subMaster[0], "");
				masterList.add(subMaster[0]);
			} else {
				if (!TextUtils.isEmpty(subMaster[0])
						&& !"null".equals(subMaster[0])) {
					Utils.number_email.put(subMaster[0], subMaster[1]);
				}
				if (!TextUtils.isEmpty(subMaster[1])
						&& !"null".equals(subMaster[1])) {
					Utils.email_number.put(subMaster[1], subMaster[0]);
					emailList.add(subMaster[1]);
				}
				masterList.add(subMaster[0]);
				if (i == 1) {
					editor.putString("main_mater_number", subMaster[0]);
				}
			}
		}
		Utils.putStringList(editor, "mater_number", masterList);
		Utils.putStringList(editor, "mater_email", emailList);

		editor.putInt("report_range", Integer.valueOf(terminal[1]));
		editor.putInt("rest_range", Integer.valueOf(terminal[2]));
		editor.putInt("allowNumber_range", Integer.valueOf(terminal[3]));
		editor.putInt("alarm_range", Integer.valueOf(terminal[4]));
		editor.putInt("max_fence_num", Integer.valueOf(terminal[5]));

		cmdIndex++;
		String[] userNum = strCmd[cmdIndex].split(":");
		List<String> userList = new ArrayList<String>();

		for (int i = 1; i < userNum.length; i++) {
			userList.add(userNum[i].split(",")[0]);
		}
		Utils.putStringList(editor, "all_baby_number", userList);

		editor.commit();
		String keyNum = strCmd[++cmdIndex].split(":")[1];
		String reportTime = strCmd[++cmdIndex].split(":")[1];
		String sleepTime = strCmd[++cmdIndex].split(":")[1];
		String sosNumber = strCmd[++cmdIndex].split(":")[1];
		String allowNumber = strCmd[++cmdIndex].split(":")[1];
		String alarmTime = strCmd[++cmdIndex].split(":")[1];
		String trigger = strCmd[++cmdIndex].split(":")[1];
		String xm = strCmd[++cmdIndex];
		String fence = strCmd[++cmdIndex];

		ContentValues values = new ContentValues();
		// Values sent as the literal text null are left out of the row.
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
			values.put(
					"sleep_time_temp",
					xm.substring(xm.indexOf(":") + 1));
		}
		values.put("phone_num", selectAddr);
		values.put("key_num", keyNum);
		getContentResolver().delete(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, null, null);
		getContentResolver().insert(LocationDB.ConfigColumns.CONFIG_CONTENT_URI,	values);

		// Each fence entry after the colon is id,name,baby,lon,lat,radius,status,condition,type
		// with an optional tenth number field, giving one row each; a null segment only clears the
		// table.
		if (!fence.split(":")[1].equals("null")) {
			String[] arrayFence = fence.split(":");

			int length = arrayFence.length;
			getContentResolver().delete(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null);
			for (int index = 1; index < length; index++) {

				String[] subFence = arrayFence[index].split(",");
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

				getContentResolver().insert(
						LocationDB.FenceColumns.FENCE_CONTENT_URI, values);
			}

		} else {
			getContentResolver().delete(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null);
		}
		return true;
	}

	/**
	 * Passes each AMap fix to the listener the map gave in activate; once deactivate clears it,
	 * fixes are dropped.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (mListener != null && location != null) {
			mListener.onLocationChanged(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	private LocationManagerProxy mAMapLocationManager;
	private LocationSource.OnLocationChangedListener mListener;

	@Override
	public void onLocationChanged(Location location) {

	}

	/**
	 * Stops updates and destroys the proxy, like deactivate, but keeps the map's listener.
	 */
	private void stopLocation() {
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * Trace markers drawn for the current record list; removeTrace empties it.
	 */
	List<Marker> traceMarkerList = new ArrayList<Marker>();
	List<Marker> fenceMarkerList = new ArrayList<Marker>();
	List<Circle> fenceCircleList = new ArrayList<Circle>();

	private String getHttpHeader() {
		String http = Utils.getHttpUrl(this);
		return http.substring(0, http.lastIndexOf("http") - 1);

	}

	/**
	 * Builds a GetGpsTrajectory JSON request, URL-encodes the whole body, and posts it with
	 * SyncHttpClient, which runs on the calling thread. A non-empty reply goes to
	 * dealWithJsonResponse.
	 */
	private void sendJsonDWRequest() {
		String url = Utils.getJsonUrl(mContext);
		LogUtil.log(TAG, "map url" + url);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("command", "GetGpsTrajectory");
			jsonObject
					.put("protocalversion", Utils.getAppVersionName(mContext));
			jsonObject.put("channelId", babyData.getChannelId());
			jsonObject.put("userId", babyData.getUserId());
			jsonObject.put("loginuser", Utils.getLoginAddr(this));
			jsonObject.put("loginpwd", Utils.getLoginPassword(this));
			jsonObject.put("terminalphonenum", Utils.getCurrentBabyAddr(this,
					Utils.getLoginAddr(this)));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String httpContent = jsonObject.toString();
		StringEntity jsonEntity = null;
		try {
			String encoderJson = URLEncoder.encode(httpContent, "UTF-8");
			jsonEntity = new StringEntity(encoderJson);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// 请求内容含登录密码，不写入日志
		LogUtil.log(TAG, "sendJsonDWRequest");
		SyncHttpClient client = new SyncHttpClient();

		client.post(this, url, jsonEntity, "application/json",
				new AsyncHttpResponseHandler() {


					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						LogUtil.log(TAG, "onHttpFailure ");

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						LogUtil.log(TAG,
								"sendJsonDWRequest " + new String(responseBody));
						String result = new String(responseBody);
						if (!TextUtils.isEmpty(result)) {
							dealWithJsonResponse(result);
						}
					}
				});
	}

	/**
	 * Ignores replies with status FAIL, a result other than "1", a time not after curTime, or a
	 * minute more than 3 past curTime's. Only a reply passing all checks is posted as message 22;
	 * a missing key ends in a printed JSONException.
	 */
	private void dealWithJsonResponse(String result) {
		try {
			JSONObject object = new JSONObject(result);

			String status = object.getString("status");

			String res = object.getString("result");
			if (status.equalsIgnoreCase("FAIL") || !res.equals("1")) {
				return;
			}

			String time = object.getString("time");

			if (time.compareTo(curTime) <= 0) {

				return;
			} else if (Integer.valueOf(time.split(":")[1]).intValue()
					- Integer.valueOf(curTime.split(":")[1]).intValue() > 3) {

			} else {
				// 已获得定位数据，没必要再二次获取。
				mBaseHandler.obtainMessage(22, result)
						.sendToTarget();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the map when its location layer starts. Creates the proxy once and asks the lbs
	 * provider for updates at most every 2000 ms or 10 units of movement.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 2000, 10, this);

		}
	}

	/**
	 * Clears the listener and destroys the proxy so the next activate builds a fresh one; onPause
	 * also calls this.
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * Handles only the position marker: toggles its popup, rebuilding the marker through
	 * createDWPopShow when it is hidden, and consumes the click. Other markers return false and
	 * are left to the map, with flag_popup normally 0 so getInfoWindow returns null for them.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		boolean result = false;
		if (marker.equals(mDWMarker)) {
			if (mDWMarker.isInfoWindowShown()) {
				mDWMarker.hideInfoWindow();
			} else {
				createDWPopShow(mDWMarker.getPosition(), " ");
			}
			result = true;
		}
		return result;
	}


	/**
	 * 广播接收,提示发送信息是否成功
	 */
	private class HttpSendReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles results of the two SMS actions and aborts the broadcast so lower-priority
			// receivers do not get it. Only the listed failure codes close the wait dialog and
			// show the send-failure hint.
			String actionName = intent.getAction();
			int resultCode = getResultCode();
			abortBroadcast();
			if (actionName.equals("lab.sodino.sms.send")) {
				switch (resultCode) {
				case Activity.RESULT_OK:
					LogUtil.log(TAG, "Map2Activity ACTION_SMS_SEND RESULT_OK ");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					LogUtil.log(TAG, "Map2Activity send error");
					closeProgressDailog();
					showHintDialog(R.string.sms_send_fail);
					break;
				}
			} else if (actionName.equals("lab.sodino.sms.delivery")) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					LogUtil.log(TAG, "ACTION_SMS_DELIVERY OK");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					LogUtil.log(TAG, "ACTION_SMS_DELIVERY ERROR ");
					closeProgressDailog();
					showHintDialog(R.string.sms_send_fail);

					break;
				}
			}
		}
	}

	/**
	 * Central reply handler. Empty or "error" replies are ignored, and a non-zero period replaces
	 * JsonUtils.mJsonPeriod for later polls. GpsLocationRsp starts polling with the first-location
	 * request, GetFirstLocationRsp of type 1 to 3 switches polling to the GPS-location request,
	 * and a wait status re-arms the timer; status values other than those listed are ignored.
	 */
	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
			Gson gson = new Gson();
			CommandRspDto commandRspDto = gson.fromJson(result,
					CommandRspDto.class);

			String cause = commandRspDto.getCause();
			String command = commandRspDto.getCommand();

			if (commandRspDto.getPeriod() != 0) {
				JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
			}
			int status = JsonUtils.convertStatus(commandRspDto.getStatus());
			if (command.equals("GetGpsLocationHistoryRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					mBaseHandler.obtainMessage(7,
							result).sendToTarget();
					break;
				case JsonUtils.COMMAND_FAIL:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				}
			} else if (command.equals("GetLastPositionRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					// Set to true before message 22 so dealWithDwCmd does not toast for this
					// automatic fetch; a failure only centres on the default position.
					dWGetResult = true;
					Utils.setLatestBabyDWInfo(mContext, result);
					mBaseHandler.obtainMessage(22,
							result).sendToTarget();
					break;
				case JsonUtils.COMMAND_FAIL:
					LatLng point = new LatLng(mDefaultX, mDefaultY);
					aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));
					break;
				}
			} else if (command.equals("GetUnreadPPTNumsRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					GetUnreadPPTNumRsp rspDto = gson.fromJson(result,
							GetUnreadPPTNumRsp.class);
					unReadVoice = rspDto.getUnread();
					if (tvUnread != null) {
						if (unReadVoice != 0) {
							tvUnread.setText(String.valueOf(unReadVoice));
							tvUnread.setVisibility(View.VISIBLE);
						} else {
							tvUnread.setVisibility(View.GONE);
						}
					}
					break;
				case JsonUtils.COMMAND_FAIL:
					LogUtil.log(cause);
					// Only a failure whose cause contains the relogin text opens the exit dialog;
					// other failures are only logged.
					if (cause.contains(getString(R.string.server_relogin_hint))) {
						
						showExitHintDialog(cause);
					}

					break;
				}
			} else if (command.equals("GpsLocationRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:

					int sendsms = commandRspDto.getSendsms();
					// The next poll content is set before setPollTimer is armed with the current
					// period; when sendsms is 1 the reply's content is also sent by SMS to the
					// terminal through the bound service.
					JsonUtils.mJsonContent = JsonUtils.getPollFirstLocationString();
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}

					if (sendsms == 1) {
						if (msgService.sendSMS(
								Utils.getCurrentBabyAddr(this, ""),
								commandRspDto.getContent(), 0)) {

						}
					}

					break;
				case JsonUtils.COMMAND_FAIL:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				}
			} else if (command.equals("GetFirstLocationRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					GpsLocationDto locationDto = gson.fromJson(result,
							GpsLocationDto.class);
					String type = locationDto.getDwtype();
					String time = locationDto.getTime();
					closeProgressDailog();
					mBaseHandler.obtainMessage(22,
							result).sendToTarget();

					if ("1".equals(type) || "2".equals(type)
							|| "3".equals(type)) {

						JsonUtils.mJsonContent = JsonUtils.getPollGpsLocationString();
						if (JsonUtils.mJsonPeriod != 0) {
							setPollTimer(this, JsonUtils.mJsonPeriod);
						}
					}

					break;
				case JsonUtils.COMMAND_FAIL:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);

					break;
				case JsonUtils.COMMAND_WAIT:
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					break;
				}

			} else if (command.equals("GetGpsLocationRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:

					GpsLocationDto locationDto = gson.fromJson(result,
							GpsLocationDto.class);
					locationDto.getTime();
					mBaseHandler.obtainMessage(22,
							result).sendToTarget();
					break;
				case JsonUtils.COMMAND_WAIT:
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					break;
				}
			}
		}
	}

	/**
	 * 广播接收器
	 * 
	 */
	public class PushMessageReceiver extends BroadcastReceiver {
		
		/**
		 * Registered only between onStart and onStop. Any action stops the current poll; DW_NEW
		 * asks for the first location, DW_NEW_GPS for the GPS location, and RECORD refreshes the
		 * unread count.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				LogUtil.log(TAG, "map PushMessageReceiver ACT_PUSH");
				stopPollTimer();
				if (action.equals("DW_NEW")) {
					String jsonString = JsonUtils.getPollFirstLocationString();
					JsonUtils.sendAsyncJsonHttp(context, jsonString, Map2Activity.this);
				} else if (action.equals("DW_NEW_GPS")) {
					String jsonString = JsonUtils.getPollGpsLocationString();
					JsonUtils.sendAsyncJsonHttp(context, jsonString, Map2Activity.this);
				} else if (action.equals("RECORD")) {
					getUnreadVoice();

				}

			}
		}
	}


	private class DrawerItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
									
		}
	}
}
