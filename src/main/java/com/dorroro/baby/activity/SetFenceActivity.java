/*
 * Lets the user place or edit a circular fence on an AMap map, pick its radius with a seek bar,
 * and submit it to the server. onCreate reads the intent action: "add" takes coordinates from
 * extras, and "xiugai" copies a cached fence from the login data at index "fence". Both start an
 * async reverse geocode for the address label and draw the circle. The OK button opens a dialog
 * for name and on/off status, save validates and sends add or modify JSON, and onHttpSuccess
 * updates the cached fence list and opens Map2Activity. fenceAction and modifyPosition carry the
 * mode from onCreate through to save and response handling.
 */
package com.dorroro.baby.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;
import com.dorroro.baby.http.SmsService;
import com.dorroro.baby.model.AddFenceRsp;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.LoginTerminalFenceJson;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.widget.CustomSeekBar;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetFenceActivity extends BaseActivity implements View.OnClickListener{
	private Dialog fenceDialog =null;
	/**
	 * Assigned in onServiceConnected once the bind from onStart completes, and stays null before
	 * that.
	 */
	private SmsService msgService = null;
	private EditText edFenceName;
	private EditText edRadius;
	private RadioButton radioOpen;

	private MapView mMapView;
	private GeocodeSearch geocoderSearch;
	
	private AMap aMap;
	/**
	 * Centre of the fence, and both drawFence and the seek bar listener redraw around it, so it
	 * must be set before any progress change.
	 */
	private LatLng point;
	private Circle fenceCircle;
	private Marker fenceMarker;
	private TextView tvAddr;
	/**
	 * Starts empty for add and is replaced by an edited copy for modify. Save fills in name,
	 * radius and status, and a successful add also sets fenceid.
	 */
	private LoginTerminalFenceJson fenceData = new LoginTerminalFenceJson();
	private TextView tvRadius;
	/**
	 * 0 means add and 1 means modify, and onClick uses it to choose the JSON builder.
	 */
	private int fenceAction = 0;
	/**
	 * Index into the cached fence list, used to replace that entry after a successful modify and
	 * passed on to Map2Activity.
	 */
	private int modifyPosition = 0;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
				R.drawable.top_back));
		setContentView(R.layout.set_fence_activity);
		// The map and views must exist before the branches below draw the circle or set seek bar
		// progress.
		intMap(savedInstanceState);
		initView();
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(new MySearchListener());
		Intent intent = getIntent();
		if(intent == null){
			return;
		}else if(intent.getAction().equals("add")){
			double lat = intent.getDoubleExtra("lat", 0);
			double lng = intent.getDoubleExtra("lng", 0);
			fenceData.setLat(lat);
			fenceData.setLon(lng);
			// The reverse-geocode request uses a 200 search range in AMap coordinates, and its
			// result arrives in MySearchListener to fill tvAddr.
			RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng), 200, GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);	
			point = new LatLng(lat,lng);
			// A new fence starts with a radius of 500, and the label is set to match.
			drawFence(point,500);
			tvRadius.setText("安全半径: 500米");
			fenceAction = 0;
		}else if(intent.getAction().equals("xiugai")){	
			modifyPosition = intent.getIntExtra("fence", 0);
			if(getLoginData()==null){
				return;
			}
			List<LoginTerminalFenceJson> fenceList = getLoginData().getConfigs().getFences();
			// A copy is edited, so a refused modify leaves the cached fence as it was.
			fenceData = new Gson().fromJson(new Gson().toJson(fenceList.get(modifyPosition)), LoginTerminalFenceJson.class);
			point = new LatLng(fenceData.getLat(), fenceData.getLon());
			// point is set first because setProgress can fire onProgressChanged, which draws at
			// point. For example, ratio 800 gives progress 700, which redraws at radius 800.
			seekBar.setProgress(fenceData.getRatio().intValue() - 100);
			RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(fenceData.getLat(), fenceData.getLon()), 200, GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);	
			drawFence(point,fenceData.getRatio().intValue());
			tvRadius.setText("安全半径: "+fenceData.getRatio() + "米");
			fenceAction = 1;
		}
	
	}
private void intMap(Bundle savedInstanceState){
	mMapView=(MapView) findViewById(R.id.fencemapsView);
	mMapView.onCreate(savedInstanceState);
	// The map object is fetched only once, and the camera zooms to level 15.
	if(aMap == null){
		aMap = mMapView.getMap();
		aMap.animateCamera(CameraUpdateFactory.zoomTo(15));
	}
}
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, SmsService.class);
		// BIND_AUTO_CREATE starts the service if needed, and this bind is paired with
		// unbindService in onStop.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(conn);
	}
	 @Override
	protected void onPause() {
			super.onPause();
			// The MapView needs the activity's pause, resume, destroy and save-state calls
			// forwarded to it.
			mMapView.onPause();
	}

	 @Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}
  @Override
  public void onDestroy(){
	  super.onDestroy();
	  mMapView.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mMapView.onSaveInstanceState(outState);
  }
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the service returns a SmsService.MsgBinder.
			msgService = ((SmsService.MsgBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	private CustomSeekBar seekBar;
	
	private void initView() {
		tvAddr = (TextView)findViewById(R.id.tv_addr);
		Button btnOk = (Button) findViewById(R.id.fence_ok);
		btnOk.setOnClickListener(this);
		seekBar = (CustomSeekBar) findViewById(R.id.radiusBar);
		tvRadius = (TextView) findViewById(R.id.tv_radius);
		seekBar.setOnSeekBarChangeListener(seekChangeListener);
		// The touch listener returns false, so the seek bar still handles the touches itself.
		seekBar.setOnTouchListener(seekTouchListener);
	}
    private void clearFenceView(){
         // Removing the old overlays keeps only one circle and one marker on the map.
         if(fenceCircle!=null){
        	 fenceCircle.remove();
         }  	 
         if(fenceMarker!=null){
        	 fenceMarker.remove();
         }
    }
	private void drawFence(LatLng point,int radius) {
		//add point
		clearFenceView();		
		// The radius is in metres, the fill is translucent red, and stroke width 0 hides the
		// outline.
		fenceCircle = aMap.addCircle(new CircleOptions()
				.center(point).radius(radius).strokeColor(Color.argb(50, 255, 0, 0))
				.fillColor(Color.argb(50, 255, 0, 0)).strokeWidth(0));
		fenceMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.point_normal)).position(point));
		// Pans to the centre without changing the zoom.
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));
	}
	public class MySearchListener implements GeocodeSearch.OnGeocodeSearchListener{
		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
		}
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			if (result != null) {
				Log.v("Baby", "result.strAddr " + result.getRegeocodeAddress());			
				// Only rCode 0 counts as success here, and any other code leaves the label
				// unchanged.
				if (rCode == 0) {
					if (result != null && result.getRegeocodeAddress() != null
							&& result.getRegeocodeAddress().getFormatAddress() != null) {
						String addressName = result.getRegeocodeAddress().getFormatAddress()+"附近";			
						tvAddr.setText(addressName);
					}
				}
		}
		}
		
	}
SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {	
		// The radius is progress plus 100, so progress 0 gives 100 and progress 400 gives 500.
		final TextView tvRadius = (TextView) findViewById(R.id.tv_radius);
		tvRadius.setText("安全半径: "+String.valueOf(progress+100)+"米");
		// Redraws on every change, including changes made by setProgress in code.
		drawFence(point,progress+100);
	}
};

View.OnTouchListener seekTouchListener = new View.OnTouchListener() {

	@Override
	public boolean onTouch(View v, MotionEvent event) {		
		return false; 
	}
};
	
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// Message 21 closes the progress dialog, and every message returns true.
		case 21:
			closeProgressDailog();
			break;
		default:
			break;
		}
		return true;
	}

	private void createFenceDialogView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fence_activity2, null);
		builder.setView(view);
		initFenceViews(view);
		fenceDialog = builder.create();
		fenceDialog.show();
	}
	private void initFenceViews(View view) {
		edFenceName = (EditText) view.findViewById(R.id.fence_name);
		edRadius = (EditText)view.findViewById(R.id.edit_radius);
		radioOpen = (RadioButton) view.findViewById(R.id.status_open);
		RadioButton radioClose =(RadioButton) view.findViewById(R.id.status_close);
		TextView title =(TextView) view.findViewById(R.id.title);
		title.setText(R.string.fence);
		// Shows the seek bar value as it is when the dialog opens, and onClick disables this field
		// afterwards.
		edRadius.setText(String.valueOf(seekBar.getProgress() + 100));
		Button btnSave = (Button) view.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
		// A new fence has no name or status yet, so the name and radio fields keep their layout
		// defaults.
		if (!(fenceData == null) && !TextUtils.isEmpty(fenceData.getName())) {
			edFenceName.setText(fenceData.getName());
		}
		if (!(fenceData == null) && !TextUtils.isEmpty(fenceData.getStatus())) {
			if (("1").equals(fenceData.getStatus())) {
				radioOpen.setChecked(true);
			} else {
				radioClose.setChecked(true);
			}
		}
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_save:		
			// The network check comes before validation, so offline saves stop with a toast.
			if(!Utils.isNetworkAvailable(this)){
				Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
				break;
			}
			if(checkFenceData()){			
			 String jsonStr = null;
			 showProgressDialog();
			 fenceData.setName(edFenceName.getText().toString());
			 // The radius is read from the seek bar, not from the radius text field.
			 fenceData.setRatio(seekBar.getProgress() + 100f);
			 if(radioOpen.isChecked()){
				 fenceData.setStatus("1");
			 }else{
				 fenceData.setStatus("0");
			 }
			 // An add also sets alarm flag, alarm type, an empty email and the number from
			 // Utils.getBabyMainMaster. A modify sends the loaded fence plus the edits.
			 if(fenceAction==0){ 
				 fenceData.setAlarmflag("1");
				 fenceData.setAlarmtype("3");
				 fenceData.setNumber(Utils.getBabyMainMaster(this));
				 fenceData.setEmail("");
				 jsonStr = JsonUtils.getAddFenceString(fenceData);
			 }else{
				 jsonStr = JsonUtils.getModifyFenceString(fenceData);
			 }
				// This activity is the callback, so the reply arrives in onHttpSuccess.
				JsonUtils.sendAsyncJsonHttp(SetFenceActivity.this, jsonStr, this);
			}
			break;
		case R.id.fence_ok:
			createFenceDialogView();
			// Must run after createFenceDialogView, because edRadius is assigned in
			// initFenceViews.
			edRadius.setEnabled(false);
			break;
		default:
			break;
		}
	}
	
	private boolean checkFenceData() {
		if(TextUtils.isEmpty(edFenceName.getText().toString().trim())){
			Toast.makeText(this, R.string.input_correct_fenceName, Toast.LENGTH_SHORT).show();
			return false;
		}
		// Rejects a leading zero, such as "0" or "0500".
		if(edRadius.getText().toString().trim().startsWith("0")){
			Toast.makeText(this, R.string.fence_radius_format_err, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The name may use ASCII letters, digits, underscore and CJK ideographs U+4E00 to U+9FA5.
		// Spaces or punctuation inside the trimmed name fail.
		final String reg = "^[a-zA-Z0-9_\u4e00-\u9fa5]+$";
		if(!edFenceName.getText().toString().trim().matches(reg)){
			Toast.makeText(this, R.string.input_fenceName_err, Toast.LENGTH_SHORT).show();
			return false;
		}
		try{		     
		    Integer num = Integer.valueOf(0);
		    // Non-numeric or int-overflowing text throws and is reported as a format error. Values
		    // above 100000 get their own error.
		    num = Integer.valueOf( Integer.parseInt(edRadius.getText().toString().trim()));
		    if(num>100000){
		    	Toast.makeText(this, R.string.fence_radius_max_err, Toast.LENGTH_SHORT).show();
		    	return false;
		    }
		    		
		}catch(Exception e){
			Toast.makeText(this, R.string.fence_radius_format_err, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onHttpSuccess(int responseCode, String response) {
		super.onHttpSuccess(responseCode, response);
		// Empty responses and the literal "error" skip all handling below.
		if (!TextUtils.isEmpty(response) && !response.equalsIgnoreCase("error")) {
			Gson gson = new Gson();
			CommandRspDto commandRspDto = gson.fromJson(response,
					CommandRspDto.class);
			String cause = commandRspDto.getCause();
			String command = commandRspDto.getCommand();
			// Only COMMAND_SUCCESS and COMMAND_FAIL are acted on, and other statuses do nothing.
			int status = JsonUtils.convertStatus(commandRspDto.getStatus());
			if (command.equals("AddFenceRsp")) { 
				AddFenceRsp addRspDto =gson.fromJson(response, AddFenceRsp.class);
				int fenceId = addRspDto.getFenceid();
				// "[0-9]*" matches only digit strings, so a negative id such as -1 ("-1") skips
				// the local add. The success message is still posted.
				Pattern pattern = java.util.regex.Pattern.compile("[0-9]*");
	            Matcher isNum = pattern.matcher(String.valueOf(fenceId));
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					if(isNum.matches()){
						fenceData.setFenceid(fenceId);
						List<LoginTerminalFenceJson> fenceList = getLoginData().getConfigs().getFences();
						fenceList.add(fenceData);
						Intent intent = new Intent(SetFenceActivity.this, Map2Activity.class);
						// The new fence was appended, so its index is size minus 1.
						intent.putExtra("fence", fenceList.size()-1);
						intent.setAction("add");
						startActivity(intent);				
					}
					mBaseHandler.obtainMessage(100, getString(R.string.fence_add_success)).sendToTarget();
					break;
				case JsonUtils.COMMAND_FAIL:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				}

			} else if (command.equals("ModifyFenceRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					List<LoginTerminalFenceJson> fenceList = getLoginData().getConfigs().getFences();
					// Removing and then inserting at the same index replaces the entry and keeps
					// the other fences in order.
					fenceList.remove(modifyPosition);
					fenceList.add(modifyPosition, fenceData);
					Intent intent = new Intent(SetFenceActivity.this, Map2Activity.class);
					intent.putExtra("fence", modifyPosition);
					intent.setAction("xiugai");
					startActivity(intent);
					mBaseHandler.obtainMessage(100, getString(R.string.fence_modify_success)).sendToTarget();
					break;
				case JsonUtils.COMMAND_FAIL:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				}
			}
		}
	}
	
}
