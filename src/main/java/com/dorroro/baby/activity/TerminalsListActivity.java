/*
 * Shows the logged-in account's terminals as a list, each row with a nickname, a number, a rounded
 * avatar and a mark on the row whose number equals the current baby address. Tapping a row
 * highlights it and opens a bottom popup with deregister plus either edit (current terminal) or
 * switch (any other). Switch and deregister send JSON through JsonUtils.sendAsyncJsonHttp with
 * this activity as callback. onHttpSuccess then branches on the reply's command, saving
 * preferences and opening reactivation, the map or the terminal chooser. mCurrentPosition carries
 * the tapped row from the click to those replies, and bitmapList collects avatar bitmaps for
 * recycling on destroy.
 */
package com.dorroro.baby.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.image.utils.ImageLoader;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.LoginTerminalInfoJson;
import com.dorroro.baby.model.RequestLoginUserInfoJson;
import com.dorroro.baby.provider.LocationDB;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class TerminalsListActivity extends BaseActivity {
    private MyListAdapter adapter;
    /**
     * Holds the last rounded avatar made by getView; each one is also added to bitmapList.
     */
    private Bitmap bitmap;
    private Context mContext;

    /**
     * Read and rewritten only by handleMessage on a SUCCESS result, where tempNumberList becomes
     * numberList without its first entry.
     */
    List<String> numberList;
    List<String> tempNumberList; 
    /**
     * Rows shown by the adapter; taken from the stored login data in onCreate and again in
     * onActivityResult, and left null when there is no login data.
     */
    List<RequestLoginUserInfoJson> terminalList;
    private Dialog dialog = null; 
    /**
     * Index of the row whose popup action runs; the deregister reply in onHttpSuccess also reads
     * it to find the terminal number to clean up.
     */
    private int mCurrentPosition = 1000;
    /**
     * Row drawn highlighted by getView; any value outside the row range, such as the 1000 set when
     * the popup closes, leaves every row unhighlighted.
     */
    private int mCurIndex = 10000;
    ListView listView = null;
    PopupWindow popupWindow = null;
    /**
     * Every avatar bitmap the adapter creates, so that only these are recycled, on rebind or in
     * onDestroy.
     */
    private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    @Override 
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mContext = this;
    	setTitle(R.string.termernal_list);
    	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_title_bg));
        setContentView(R.layout.vice_list);

        // This local, not the listView field, is the view the click listener anchors the popup to.
        ListView listView = (ListView) findViewById(R.id.listView);
        // With no login data terminalList stays null and getCount reports zero rows.
        if (getLoginData() != null) {
        	terminalList = getLoginData().getTerminals();
        }
        listView.setVerticalScrollBarEnabled(false);  
        listView.setDividerHeight(1);
       
    	if (adapter == null) {
    		adapter = new MyListAdapter(this);
    	} 
        listView.setAdapter(adapter); 
        listView.setDivider(getResources().getDrawable(R.drawable.baseline));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					final int position, long id) {
				// A fresh popup view is inflated per tap, so each popup gets its own listeners
				// bound to this position.
				View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
						inflate(R.layout.vice_monitor_popup_list_item, null);
				TextView tvZhuxiao = (TextView)view.findViewById(R.id.tv_zhuxiao);
				TextView tvEdit = (TextView)view.findViewById(R.id.tv_edit);
				TextView tvSwitch = (TextView)view.findViewById(R.id.tv_switch);
				// The tapped row counts as current when its number equals
				// Utils.getCurrentBabyAddr; current shows only edit, others only switch, and
				// deregister is visible in both cases.
				String curBabyNum = terminalList.get(position).getPhonenum();
				if (!TextUtils.isEmpty(curBabyNum) && curBabyNum.equals(Utils.getCurrentBabyAddr(mContext, ""))) {
					tvSwitch.setVisibility(View.GONE);
					tvEdit.setVisibility(View.VISIBLE);
				} else {
					tvSwitch.setVisibility(View.VISIBLE);
					tvEdit.setVisibility(View.GONE);
				}
				// mCurrentPosition feeds the actions and the deregister reply, mCurIndex the
				// highlight; notifyDataSetChanged redraws the rows so the grey background appears.
				mCurrentPosition = position;
				mCurIndex = position;
				adapter.notifyDataSetChanged();

				popupWindow = new PopupWindow(mContext);
			    popupWindow.setContentView(view);
			    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			    popupWindow.setFocusable(true);
			    popupWindow.setTouchable(true);
			    popupWindow.setOutsideTouchable(true);
			    popupWindow.setAnimationStyle(R.style.up_style);
			    
			    popupWindow.showAtLocation(listView, Gravity.BOTTOM, 0, popupWindow.getHeight());
			    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			    	 @Override
			    	 public void onDismiss() {
			    		 // Closing the popup by any route, including an action click, clears the
			    		 // highlight.
			    		 mCurIndex = 1000;
			    		 adapter.notifyDataSetChanged();
			    	 }
			    });
			    
			    View.OnClickListener onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Every action closes the popup first, which also fires the dismiss
						// listener above.
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						
						switch (v.getId()) {
						case R.id.tv_zhuxiao: {
							String msg = "";
							// The confirmation text depends on whether other terminals would
							// remain after this one is deregistered.
							if (terminalList.size() > 1) {
								msg = mContext.getString(R.string.zx_check1);
							} else {
								msg = mContext.getString(R.string.zx_check);
							}
							
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("提示")
							.setContentText(msg)
							.showCancelButton(true)
							.setCancelText("取消")
							.setConfirmText("确定")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									// Checked after confirmation; without a network nothing is
									// sent and no progress dialog is shown.
									if (!Utils.isNetworkAvailable(mContext)) {
										Toast.makeText(mContext, R.string.network_err,
												Toast.LENGTH_SHORT).show();
										return;
									}
									
									showProgressDialog();
									// The row comes from mCurrentPosition, and the reply arrives
									// in onHttpSuccess as DeleteTerminalRsp.
									String number = terminalList.get(mCurrentPosition).getPhonenum();
									String jsonString = JsonUtils.getZhuxiaoString(number);
									JsonUtils.sendAsyncJsonHttp(mContext, jsonString,
											TerminalsListActivity.this);
								}
							})
							.show();
						}
							break;
						case R.id.tv_edit:
						{
							Intent i = new Intent();
							i.setClass(TerminalsListActivity.this, TerminalEditActivity.class);
							// TerminalEditActivity receives the row index as "position"; a
							// RESULT_OK return reloads the list in onActivityResult.
							i.putExtra("position", mCurrentPosition);
							startActivityForResult(i, 0);
						}
							break;
						case R.id.tv_switch:
						{
							if (!Utils.isNetworkAvailable(mContext)) {
								Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT)
								.show();
								// This return leaves the click listener, so no request or progress
								// dialog follows.
								return;
							}
							showProgressDialog();
							
							String switchNumber = terminalList.get(mCurrentPosition).getPhonenum();
							// Switching logs in again with the stored login address and password
							// plus the chosen terminal's number; the reply is handled as LoginRsp.
							String jsonString = JsonUtils.getLoginString(mContext, 
								Utils.getLoginAddr(mContext), Utils.getLoginPassword(mContext), switchNumber);
							JsonUtils.sendAsyncJsonHttp(mContext, jsonString, TerminalsListActivity.this);
						}
							break;
						}
					}
			    	
			    };
			    tvEdit.setOnClickListener(onClickListener);
			    tvSwitch.setOnClickListener(onClickListener);
			    tvZhuxiao.setOnClickListener(onClickListener);
			}
        	
        }); 
    }

    @Override
    public boolean handleMessage(Message msg) {
		// A result not starting with "SUCCESS" is split on colons and its second piece is shown,
		// so "ERR:42:x" shows "42".
		String result = msg.obj.toString();
		closeProgressDailog();
		// On any SUCCESS result, whatever msg.what is, numberList is saved under "mater_number"
		// and tempNumberList is rebuilt without the first entry, so [A, B, C] becomes [B, C].
		if (result.startsWith("SUCCESS")) {
			SharedPreferences sp = mContext.getSharedPreferences("pre", Context.MODE_PRIVATE);
			SharedPreferences.Editor me = sp.edit();
			Utils.putStringList(me, "mater_number", numberList);
	    	me.commit();   
	    	tempNumberList.clear();
	    	tempNumberList.addAll(numberList);
	    	tempNumberList.remove(0);
	    	adapter.notifyDataSetChanged();
		}
		// Going by the toast strings, 17 reports an add result, 16 a delete result and 1004 a
		// general error.
		switch (msg.what) {
		case 17: {
			if (result.startsWith("SUCCESS")) {
				if (dialog != null && dialog.isShowing() && !this.isFinishing()) {
					dialog.dismiss();
				}

				Toast.makeText(mContext, R.string.add_vice_monitor_success,
						Toast.LENGTH_SHORT).show();
			} else {
				String error[] = result.split(":");
				String errorCode = error[1];
				Toast.makeText(mContext, errorCode, Toast.LENGTH_SHORT).show();
			}

		}
		break;
		case 16: {
			if (result.startsWith("SUCCESS")) {
				if (dialog != null && dialog.isShowing() && !this.isFinishing()) {
					dialog.dismiss();
				}
				Toast.makeText(mContext, R.string.del_vice_monitor_success,
						Toast.LENGTH_SHORT).show();
				
				// A size of one after a delete means only the first entry remains, which
				// tempNumberList drops, so the count toast reports none left.
				if (numberList.size() == 1) {
					Toast.makeText(mContext, "副监护人数量为0", Toast.LENGTH_LONG).show();
				}
			} else {
				String error[] = result.split(":");
				String errorCode = error[1];
				Toast.makeText(mContext, errorCode, Toast.LENGTH_SHORT).show();
			}
		}
		break;
		case 1004: {
			Toast.makeText(mContext, R.string.error1, Toast.LENGTH_LONG).show();
		}
		break;
		}
		// Every message, matched or not, still goes on to the base handler.
		return super.handleMessage(msg);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code with RESULT_OK reloads the terminals, so the edit screen's changes show
		// once it has updated the login data.
		if (resultCode == RESULT_OK) {
			if (getLoginData() != null) {
	        	terminalList = getLoginData().getTerminals();
	        }
			adapter.notifyDataSetChanged();
		}
	}
    
    private class MyListAdapter extends BaseAdapter { 
    	private Context mContext;

    	public MyListAdapter(Context context) {
    		mContext = context;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows, so getView is not called before terminals are loaded.
			return terminalList != null ? terminalList.size() : 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getItem(int position) {
			return terminalList != null ? terminalList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			// Recycled rows are reused, so every branch below must reset the background, texts,
			// avatar and mark.
			if(convertView==null){
				view = LayoutInflater.from(mContext).inflate(R.layout.terminal_list_item, parent,false);
			}else{
				view = convertView;
			}
			if (position == mCurIndex) {
				view.setBackgroundResource(R.color.light_grey);
			} else {
				view.setBackgroundResource(R.color.white);
			}
			
			if (terminalList != null) {
				RequestLoginUserInfoJson loginUerInfo = terminalList.get(position);
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
				TextView tvName = (TextView)view.findViewById(R.id.tvName);
				TextView tvNumber = (TextView)view.findViewById(R.id.tvNumber);
				ImageView imageSelected = (ImageView)view.findViewById(R.id.imageSelected);
				
				tvName.setText("昵称:" + loginUerInfo.getNickName());
				tvNumber.setText("号码:" + loginUerInfo.getPhonenum());
				// Number lookups are trimmed; a custom image is used only when its URL is
				// non-empty and it is marked selected, otherwise getPicture, parsed as an int,
				// indexes icon_array, so picture "2" picks its third entry and a missing entry
				// gives resource id 0.
				String url = ImageLoader.getCustomUrl(mContext, loginUerInfo.getPhonenum().trim());
				boolean bSelected = ImageLoader.getIfCustomSelected(mContext, loginUerInfo.getPhonenum().trim());
				// Kept before replacement so the bitmap previously shown in this reused row can be
				// freed afterwards.
				Drawable old = imageView.getBackground();
				if (!TextUtils.isEmpty(url) && bSelected) {
					Drawable drawable = ImageLoader.getImageFromUrl(mContext, url);
					if (drawable != null) {
						bitmap = Utils.toRoundCorner(mContext, drawable, 15);
						// A new bitmap is added on every bind, including rebinding while
						// scrolling; the one the row showed before is freed below.
						bitmapList.add(bitmap);
						BitmapDrawable roundBmp = new BitmapDrawable(bitmap);
						imageView.setBackgroundDrawable(roundBmp);
					} else {
						TypedArray iconArray = mContext.getResources().obtainTypedArray(
								R.array.icon_array);
						int resId = iconArray.getResourceId(
								Integer.valueOf(loginUerInfo.getPicture()), 0);
						
						bitmap = Utils.toRoundCorner(mContext, resId, 15);
						bitmapList.add(bitmap);
						BitmapDrawable roundBmp = new BitmapDrawable(bitmap);
						imageView.setBackgroundDrawable(roundBmp);
					}
				} else {
					TypedArray iconArray = mContext.getResources().obtainTypedArray(
							R.array.icon_array);
					int resId = iconArray.getResourceId(
							Integer.valueOf(loginUerInfo.getPicture()), 0);
					bitmap = Utils.toRoundCorner(mContext, resId, 15);
					bitmapList.add(bitmap);
					BitmapDrawable roundBmp = new BitmapDrawable(bitmap);
					imageView.setBackgroundDrawable(roundBmp);
				}
				// Removal succeeds only for bitmaps this adapter made, so a background supplied by
				// the layout is never recycled.
				if (old instanceof BitmapDrawable && bitmapList.remove(((BitmapDrawable) old).getBitmap())) {
					((BitmapDrawable) old).getBitmap().recycle();
				}
				
				if (loginUerInfo.getPhonenum().equals(Utils.getCurrentBabyAddr(mContext, ""))) {
					imageSelected.setVisibility(View.VISIBLE);
				} else {
					imageSelected.setVisibility(View.GONE);
				}
			}
			return view;
		}
	    
    }
    
    @Override
    public void onHttpSuccess(int what, final String json) {
		super.onHttpSuccess(what, json);
		// Empty or "error" replies are dropped without further handling.
		if (TextUtils.isEmpty(json) || json.equalsIgnoreCase("error")) {		
			return ;
		}
		
		Gson gson = new Gson();
		// Parsed once generically for command, status and cause, then again below into the
		// specific LoginRspDto.
		CommandRspDto commandRsp = gson.fromJson(json, CommandRspDto.class);

		String command = commandRsp.getCommand();
		int status = JsonUtils.convertStatus(commandRsp.getStatus());
		String cause = commandRsp.getCause();
		
		if (command.equals("LoginRsp")) {
			LoginRspDto rspDto = gson.fromJson(json, LoginRspDto.class);
			command = rspDto.getCommand();
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				// Stores the raw reply so later getLoginData calls return the new account's
				// terminals.
				BabyMainApplication.getInstance().setLoginData(json);
				closeProgressDailog();
				LoginTerminalInfoJson terminalinfo = rspDto.getTerminalinfo(); 
				terminalinfo.getSoftedition();
				SharedPreferences sp = this.getSharedPreferences("pre", Context.MODE_PRIVATE);
				SharedPreferences.Editor me = sp.edit();
				RequestLoginUserInfoJson currentTerminal = new RequestLoginUserInfoJson();
				List<RequestLoginUserInfoJson> terminalList = rspDto.getTerminals();
				// When several terminals have description "terminal", the last one wins both as
				// currentTerminal and as the saved default; with none, currentTerminal stays an
				// empty object.
				for (RequestLoginUserInfoJson requestLoginUserInfoJson : terminalList) {
					if ("terminal".equals(requestLoginUserInfoJson.getDescription())) {
						currentTerminal = requestLoginUserInfoJson;
						me.putString("terminal_number_default", requestLoginUserInfoJson.getPhonenum());
					}
				}
				List<RequestLoginUserInfoJson> masterList = rspDto.getMasters();
				// The same last-match rule applies to the saved main master number.
				for (RequestLoginUserInfoJson requestLoginUserInfoJson : masterList) {
					if ("master".equals(requestLoginUserInfoJson.getDescription())) {
						me.putString("main_mater_number",requestLoginUserInfoJson.getPhonenum());
					}
					
				}

				// commit writes synchronously, so the next screen reads the new numbers.
				me.commit();

				// finish only marks the activity to close; the method keeps running and still
				// starts the next screen.
				finish();
				String terminalstatus = rspDto.getTerminalstatus();
				// Status "0": the terminal has to be reactivated first
				if ("0".equals(terminalstatus)) {
					Intent mi = new Intent();
					mi.setClass(this, com.dorroro.baby.activity.ReActiveActivity.class);
					mi.setAction("switch");
					// Reactivation receives "terminal number:first master number", e.g. terminal T
					// and first master M give "T:M", which needs at least one master in the reply.
					String body = currentTerminal.getPhonenum()+":"+masterList.get(0).getPhonenum();
					mi.putExtra("body", body);
					startActivityForResult(mi, 13);
				} else {
					// Message 100 carries text for the base handler to show.
					mBaseHandler.obtainMessage(100,getString(R.string.switch_success)).sendToTarget();
					FunctionMask.setbNeedToGetUnreadVoice(true);
					
					startActivity(new Intent().setClass(mContext,
							Map2Activity.class).setAction("switch"));
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					finish();
				}
				
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			}
		} else if (command.equals("DeleteTerminalRsp")) {
			switch (status) {
			// Statuses are matched here against the literals 0 and 1 rather than the JsonUtils
			// constants used for LoginRsp.
			case 0:
				closeProgressDailog();
				// The history rows and the custom image removed are the ones keyed by the deleted
				// terminal's number, once the platform has deleted it.
				ImageLoader.deleteImageUrl(mContext, terminalList.get(mCurrentPosition).getPhonenum());
				String select = "current_num=?";
				getContentResolver().delete(LocationDB.JTHistoryColumns.JTHistory_URI, select,
						new String[] { terminalList.get(mCurrentPosition).getPhonenum() });
				mBaseHandler.obtainMessage(100, "儿童机注销成功").sendToTarget();
				Intent intent = new Intent(this,ChangeTerminalActivity.class);
				// NEW_TASK together with CLEAR_TASK drops this activity and everything under it,
				// so the chooser becomes the task's only screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			case 1:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			}
		}
    }
    
    /**
     * Skips entries already recycled, such as those freed when their row was rebound; the list
     * itself is not cleared.
     */
    public void recycleBitmap() {
		for (Bitmap bitmap : bitmapList) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Runs after super.onDestroy, once this screen no longer needs its rows.
    	recycleBitmap();
    }
}
