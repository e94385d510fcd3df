/*
 * Shows a dialog-sized screen with where the watch was when a call was missed or answered.
 * onCreate parses the "call_reminder" extra into a call type and time, fills the avatar and
 * nickname from the cached login data, sets up the map and then sends a call location request. The
 * CallReminderRsp reply reaches onHttpSuccess and is forwarded through mBaseHandler as message 29.
 * dealWithResult then sets the location type, battery icon, texts and a map marker. Progress and
 * hint dialogs are handled inside this class, and the map view receives each lifecycle callback.
 */
package com.dorroro.baby.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.OnInfoWindowClickListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.asyncHttp.AsyncHttpHelperInterface;
import com.dorroro.baby.image.utils.ImageLoader;
import com.dorroro.baby.model.CallReminderRspDto;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.RequestLoginUserInfoJson;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.sweetalert.SweetAlertDialog.OnSweetClickListener;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;

import java.io.File;
import java.util.List;

/**
 * The location and marker listener methods have empty bodies; the work is done in the Handler
 * callback and the HTTP callbacks.
 */
public class CallReminderActivity extends Activity implements Callback, OnClickListener,
		OnMarkerClickListener,AMapLocationListener,AsyncHttpHelperInterface{

	/**
	 * Created in onCreate; it carries the parsed reply back to handleMessage.
	 */
	protected Handler mBaseHandler;
	private String time;
	/**
	 * type is 0 for a missed call and 1 otherwise; if parsing fails, it stays 0 and time stays
	 * null.
	 */
	private int type;
	private Object mDWMarker;
	private ImageView imageDW,imageBattery;
	private String nickName;
	/**
	 * These views are assigned only when login data with a terminal list exists; a null tvInfo
	 * tells onCreate that the screen was not set up.
	 */
	private TextView tvInfo,tvTime,tvLocation,tvDWtype;
	

	/****************Map*****************/
	private MapView mMapView;
	private AMap aMap;
	/********** 进度Dialog **********/
	private ProgressDialog mBaseProgressDialog = null;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_reminder_activity);
		setDisplayWindow();
		initView();
		mBaseHandler = new Handler(this);
		BMapInit(savedInstanceState);
		String msg = getIntent().getStringExtra("call_reminder");
		try {
			// For example, "未接来电 时间:12:30" gives hintString "未接来电", type 0 and time "12:30". A
			// null extra throws inside the try, which leaves the defaults in place.
			String hintString = msg.split(" ")[0];
			if (hintString.startsWith("未接来电")) {
				type = 0;
			} else {
				type = 1;
			}
			time = msg.replace(hintString, "").trim().replace("时间:", "");

		} catch (Exception e) {
		}
		// 没有登录数据或手表列表时界面未初始化，不请求位置
		if (tvInfo == null) {
			return;
		}
		showProgressDialog();
		getCallLocation();
	}

	private void setDisplayWindow() {
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		LayoutParams p = getWindow().getAttributes();
		// The window takes 70% of the display height and 80% of its width; on a 1080x1920 portrait
		// display that is 1344 by 864 pixels.
		p.height = (int) (d.getHeight() * 0.7);
		p.width = (int) (d.getWidth() * 0.8);
		getWindow().setAttributes(p);
	}

	public void initView() {
		// 自定义头像
		ImageView imageBaby = (ImageView) findViewById(R.id.baby_image);
		LoginRspDto loginData = BabyMainApplication.getInstance()
				.getLoginData();
		// Without login data, the user is offered a relogin, and the detail views stay null, so no
		// location request is sent.
		if (loginData == null) {
			if (!isFinishing()) {
				try {
					new SweetAlertDialog(this)
							.setTitleText("提示")
							.setContentText(getString(R.string.relogin_hint))
							.setConfirmText("确定")
							.setConfirmClickListener(
									new OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismiss();
											Utils.setPush(false);
											// ChangeTerminalActivity is started as a new task that
											// clears the current back stack.
											Intent intent = new Intent(
													CallReminderActivity.this,
													ChangeTerminalActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
										}
									}).show();
				} catch (Exception e) {
				}
			}
		} else {
			List<RequestLoginUserInfoJson> terminalList = loginData
					.getTerminals();
			// A null terminal list also returns before the views are looked up, with the same
			// effect as missing login data.
			if (terminalList == null) {
				LogUtil.log("Map setTitle terminalList null");
				return;
			}
			for (RequestLoginUserInfoJson requestLoginUserInfoJson : terminalList) {
				// Only entries described as "terminal" supply the avatar and nickname, and the
				// last match wins. The view lookups after the loop run even when nothing matches,
				// which leaves nickName null.
				if ("terminal".equals(requestLoginUserInfoJson.getDescription())) {
					
					String url = ImageLoader.getCustomUrl(this, null);
					boolean bSelected = ImageLoader.getIfCustomSelected(this, null);
                    // The custom avatar is used only when its URL is non-empty and the
                    // custom-selected flag is set; otherwise the avatar comes from icon_array.
                    if (!TextUtils.isEmpty(url) && bSelected) {
                        Log.v("Baby", "url "+url);
                        // 通过url获取头像
						Drawable drawable = ImageLoader.getImageFromUrl(this, url);
						if(drawable!=null){
						    BitmapDrawable roundBmp = new BitmapDrawable(Utils.toRoundBitmap(((BitmapDrawable)drawable).getBitmap()));
                            imageBaby.setBackgroundDrawable(roundBmp);
						}else{
						    // 若url获取不到头像,则获取默认的头像
	                        TypedArray iconArray = getResources().obtainTypedArray(R.array.icon_array);
	                        // The picture field is parsed as an index into icon_array, and a slot
	                        // without a resource yields 0.
	                        int resId = iconArray.getResourceId(Integer.valueOf(requestLoginUserInfoJson.getPicture()), 0);
	                        drawable = getResources().getDrawable(resId);
	                        BitmapDrawable roundBmp = new BitmapDrawable(Utils.toRoundBitmap(((BitmapDrawable)drawable).getBitmap()));
	                        imageBaby.setBackgroundDrawable(roundBmp);
						}

					} else {
					    // 获取默认的头像
                        TypedArray iconArray = getResources().obtainTypedArray(R.array.icon_array);
                        int resId = iconArray.getResourceId(Integer.valueOf(requestLoginUserInfoJson.getPicture()), 0);
                        Drawable drawable = getResources().getDrawable(resId);
                        BitmapDrawable roundBmp = new BitmapDrawable(Utils.toRoundBitmap(((BitmapDrawable)drawable).getBitmap()));
                        imageBaby.setBackgroundDrawable(roundBmp);
					}
					nickName = requestLoginUserInfoJson.getNickName();
				}
			}
			imageDW = (ImageView) findViewById(R.id.image_dwtype);
			imageBattery = (ImageView) findViewById(R.id.image_battery);
			tvInfo = (TextView) findViewById(R.id.tv_info);
			tvTime = (TextView) findViewById(R.id.tv_time);
			tvLocation = (TextView) findViewById(R.id.tv_location);
			tvDWtype = (TextView) findViewById(R.id.tv_dw);
		}
	}

	
	private void BMapInit(Bundle savedInstanceState) {
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapView.onCreate(savedInstanceState);
		if (aMap == null) {
			aMap = mMapView.getMap();
		}
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker arg0) {
			}
		});
		// The zoom level is set before any position is known; dealWithResult later only moves the
		// camera centre.
		aMap.animateCamera(CameraUpdateFactory.zoomTo(15));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map view must receive the activity lifecycle callbacks to manage its rendering and
		// resources.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	public void getCallLocation() {
		// The request is built from the parsed type and time, so a failed parse sends type 0 and a
		// null time.
		String jsonStr = JsonUtils.getCallLocationString(this,type,time);
		JsonUtils.sendAsyncJsonHttp(this, jsonStr, this);
	}

	@Override
	public void onLocationChanged(Location arg0) {

	}

	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}

	@Override
	public void onLocationChanged(AMapLocation arg0) {

	}

	@Override
	public boolean onMarkerClick(Marker arg0) {

		return false;
	}

	@Override
	public void onClick(View arg0) {

	}
	  @Override
      public void onHttpSuccess(int resultCode, String result) {
          // An empty body or "error" returns without closing the progress dialog.
          if (TextUtils.isEmpty(result)
                  || result.equalsIgnoreCase("error")) {
              return;
          }
          LogUtil.log("result " + result);
          Gson gson = new Gson();
          CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
          String cause = commandRspDto.getCause();
          String command = commandRspDto.getCommand();
  
          // 更新mJsonPeriod
          if (commandRspDto.getPeriod() != 0) {
              JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
          }
  
          int status = JsonUtils.convertStatus(commandRspDto.getStatus());
          commandRspDto.getSendsms();
          // Only CallReminderRsp is acted on. On success, the raw JSON is passed on through the
          // handler, and dealWithResult parses it again as a CallReminderRspDto.
          if (command.equalsIgnoreCase("CallReminderRsp")) {
              switch (status) {
              case JsonUtils.COMMAND_SUCCESS:
                  closeProgressDailog();
                  mBaseHandler
                          .obtainMessage(29,result)
                          .sendToTarget();
                  break;
              case JsonUtils.COMMAND_FAIL:
                  closeProgressDailog();
                  showHintDialog(getString(R.string.set_fail), cause);
                  break;
              default:
                  break;
              }
          }
      }
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 29) {
			String result = msg.obj.toString();
			dealWithResult(result);
		}
		return true;
	}

	public void dealWithResult(String result) {
		Gson gson = new Gson();
		CallReminderRspDto rspDto = gson.fromJson(result, CallReminderRspDto.class);
		// The location-type string is parsed as an int: 0 is GPS, 1 is base station, 2 is mixed, 3
		// is wifi and 4 is GPSOne. Any other value leaves the icon and label unchanged.
		int dwType = Integer.valueOf(rspDto.getDwtype());
		switch (dwType) {
		case 0:
			imageDW.setBackgroundResource(R.drawable.info_gps);
			tvDWtype.setText("GPS");
			break;
		case 1:
			imageDW.setBackgroundResource(R.drawable.info_jz);
			tvDWtype.setText("基站");
			break;
		case 2:
			imageDW.setBackgroundResource(R.drawable.info_hh);
			tvDWtype.setText("混合");
			break;
		case 3:
			imageDW.setBackgroundResource(R.drawable.info_wifi);
			tvDWtype.setText("wifi");
			break;
		case 4:
			imageDW.setBackgroundResource(R.drawable.info_1);
			tvDWtype.setText("GPSOne");
			break;

		default:
			break;
		}
		// The battery string is treated as a percentage and divided by 10. For example, "57" gives
		// 5 and the battery3 icon, and "100" gives 10 and battery5. A missing value uses level 3
		// and shows battery2. Level 11 or higher matches no case.
		int level;
		String battery = rspDto.getBattery();
		if (!TextUtils.isEmpty(battery)) {
			level = Integer.valueOf(battery) / 10;
		} else {
			level = 3;
		}
		switch (level) {
		case 0:
		case 1:
			imageBattery.setBackgroundResource(R.drawable.ic_marker_battery0);
			break;
		case 2:
		case 3:
			imageBattery.setBackgroundResource(R.drawable.ic_marker_battery2);
			break;
		case 4:
		case 5:
		case 6:
			imageBattery.setBackgroundResource(R.drawable.ic_marker_battery3);
			break;
		case 7:
		case 8:
			imageBattery.setBackgroundResource(R.drawable.ic_marker_battery4);
			break;
		case 9:
		case 10:
			imageBattery.setBackgroundResource(R.drawable.ic_marker_battery5);
			break;

		default:
			break;
		}
		// The heading joins the nickname with the missed or answered wording chosen by type.
		if (type == 0) {// 未接来电
			tvInfo.setText(nickName + "的" + "未接来电");
		} else {
			tvInfo.setText(nickName + "的" + "已接来电");
		}
		tvTime.setText(rspDto.getTime());
		tvLocation.setText(rspDto.getLocation());
		
		// The camera is centred on the reported coordinates, a draggable marker is added there,
		// and invalidate redraws the map.
		LatLng point = new LatLng(rspDto.getLat(), rspDto.getLon());
		if (point != null)
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(point));
		mDWMarker = aMap.addMarker(new MarkerOptions()
				.position(point)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding))
				.draggable(true));

		aMap.invalidate();

	}
	@Override
    public void onHttpStart() {
        
    }

    @Override
    public void onHttpFinish() {
        
    }

    @Override
    public void onHttpFailure(String reason, String throwableStr) {
        // Any transport failure closes the progress dialog and shows a generic failure hint with
        // no detail text.
        closeProgressDailog();
        showHintDialog(getString(R.string.set_fail), null);
    }

    @Override
    public void onHttpSuccess(int resultCode, File file) {
        
    }

    public void showProgressDialog() {
        // The dialog is not shown while the activity is finishing.
        if (!isFinishing()) {
            showProgressDialog(getString(R.string.wait_pls));
        }
    }

    public void showProgressDialog(String text) {
        // The previous dialog is closed before a new one replaces it, so only one is ever tracked.
        closeProgressDailog();
        mBaseProgressDialog = null;
        mBaseProgressDialog = new ProgressDialog(this);
        mBaseProgressDialog.setMessage(text);
        mBaseProgressDialog.setIndeterminate(true);
        mBaseProgressDialog.setCancelable(true);
        mBaseProgressDialog.setCanceledOnTouchOutside(false);
        mBaseProgressDialog.show();
        // The first press of the back key closes the dialog. Returning false lets the default
        // handling run as well.
        mBaseProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    closeProgressDailog();
                }
                return false;
            }
        });
    }

    public void closeProgressDailog() {
        // Dismissal happens only while the dialog is showing and the activity is not finishing.
        if (mBaseProgressDialog != null && mBaseProgressDialog.isShowing() && (!isFinishing())) {
            mBaseProgressDialog.dismiss();
        }
    }

    public void showHintDialog(String title, String content) {
        // The hint is skipped while finishing, so results that arrive after the screen closes show
        // nothing.
        if (!isFinishing()) {
            new SweetAlertDialog(this).setTitleText(title).setConfirmText(getString(R.string.ok))
                    .setContentText(content).show();
        }
    }
}
