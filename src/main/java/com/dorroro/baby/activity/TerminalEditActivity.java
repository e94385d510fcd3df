/*
 * Lets the user change one terminal's nickname and picture, taking the terminal at the "position"
 * extra from the login data's terminal list. The picture shown is either a custom image loaded
 * from a stored URL or a built-in icon picked by the terminal's numeric picture string. Saving
 * sends a nickname request whose reply arrives in onHttpSuccess. On success the in-memory list is
 * updated and the user may start a sync, which is polled until a GetSyncRsp success or a "sync"
 * broadcast returns RESULT_OK and closes the screen. The bitmap field always holds the image
 * currently drawn, so it can be recycled before it is replaced and on destroy.
 */
package com.dorroro.baby.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.image.utils.ImageLoader;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.RequestLoginUserInfoJson;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class TerminalEditActivity extends BaseUIActivity implements
		View.OnClickListener {
	private RequestLoginUserInfoJson babyInfo;
	private EditText edName;
	private ImageView imageView;
	private ImageView imageSelect;
	private int itemIndex;
	/**
	 * Request code for the SelectIconActivity call in onClick; onActivityResult does not check it
	 * and acts on any RESULT_OK.
	 */
	private final int INTENT_REQ_SELECT_ICON = 0;
	private String customImageUrl;
	/**
	 * The rounded bitmap behind imageView's background, kept so recycleBitmap can free it.
	 */
	private Bitmap bitmap;
	private PushMessageReceiver mPushMessageReceiver;
	/**
	 * Built-in icons indexed by the terminal's picture string parsed as an int, so "3" selects
	 * tx3_large; the string must parse to a number from 0 to 10.
	 */
	private Integer[] mImageIds = { R.drawable.baby_large, R.drawable.tx1_large,
			R.drawable.tx2_large, R.drawable.tx3_large, R.drawable.tx4_large,
			R.drawable.tx5_large, R.drawable.tx6_large, R.drawable.tx7_large,
			R.drawable.tx8_large, R.drawable.tx9_large, R.drawable.tx10_large };
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.top_back));
		mContext = this;
		setContentView(R.layout.terminal_edit_activity);
		customImageUrl = ImageLoader.getCustomUrl(this, null);
		Intent intent = getIntent();
		// Index into getLoginData().getTerminals(); a missing extra selects the first terminal.
		itemIndex = intent.getIntExtra("position", 0);
		initView();
	}

	private void initView() {
		imageView = (ImageView) findViewById(R.id.imageView);
		edName = (EditText) findViewById(R.id.edName);
		imageSelect = (ImageView) findViewById(R.id.imageSelect);
		// With no login data the view is left empty, babyInfo stays null and imageSelect gets no
		// click listener.
		if (getLoginData() != null) {
			babyInfo = getLoginData().getTerminals().get(itemIndex);
			String url = ImageLoader.getCustomUrl(mContext, null);
			BitmapDrawable bitmapDrawable;
			boolean bSelected = ImageLoader.getIfCustomSelected(mContext, null);
			// The custom image is used only when a URL is stored and its selected flag is set;
			// otherwise the built-in icon for the stored picture number is drawn.
			if (!TextUtils.isEmpty(url) && bSelected) {
				Drawable drawable = ImageLoader.getImageFromUrl(mContext, url);
				if (drawable != null) {
					bitmap = Utils.toRoundCorner(mContext, drawable, 15);
					bitmapDrawable = new BitmapDrawable(bitmap);
					imageView.setBackgroundDrawable(bitmapDrawable);
				} else {
					bitmap = Utils.toRoundCorner(this, mImageIds[Integer.valueOf(babyInfo
							.getPicture())], 15);
					bitmapDrawable = new BitmapDrawable(bitmap);
				}
			} else {
				bitmap = Utils.toRoundCorner(this, mImageIds[Integer.valueOf(babyInfo
						.getPicture())], 15);
				bitmapDrawable = new BitmapDrawable(bitmap);
			}

			imageView.setBackgroundDrawable(bitmapDrawable);
			imageSelect.setOnClickListener(this);
			edName.setText(babyInfo.getNickName());
			// The picture index sent on save starts as the stored picture and changes only when a
			// built-in icon is picked.
			pictureIndex = Integer.valueOf(babyInfo.getPicture());
		}
	}

	private int pictureIndex;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageSelect:
			Intent intent = new Intent(this, SelectIconActivity.class);
			// Passes the stored picture number so the selection screen knows the current icon.
			intent.putExtra("index", Integer.valueOf(babyInfo.getPicture()));
			startActivityForResult(intent, INTENT_REQ_SELECT_ICON);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		// Both the Save item and the Up arrow send the update; without a network the screen closes
		// with no request sent.
		if (item.getItemId() == R.id.menu_save || item.getItemId() == android.R.id.home) {
			if (!Utils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT)
						.show();
				finish();
				return bRet;
			} else {
				String name = edName.getText().toString();
				// Only a non-empty name is checked for emoji or special characters. Returning
				// false leaves the screen open, and an empty name is sent as it is.
				if (!TextUtils.isEmpty(name) && (Utils.containsEmoji(name) || StringUtil.containsSpectial(name))) {
					Toast.makeText(this, R.string.input_name_err, Toast.LENGTH_SHORT).show();
					bRet = false;
				} else {
					showProgressDialog();
					String jsonString = JsonUtils.getNickNameString(this,
							babyInfo.getPhonenum(), edName.getText().toString(),
							String.valueOf(pictureIndex));
					// Passes this activity as the callback, so the reply is handled in
					// onHttpSuccess.
					JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
				}
			}
		} else {
			bRet = super.onOptionsItemSelected(item);
		}

		return bRet;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled selection keeps the current bitmap; only a confirmed one recycles it before
		// a new one is made.
		if (resultCode == RESULT_OK) {
			recycleBitmap();
			String url = data.getStringExtra("url");
			boolean bSelected = data.getBooleanExtra("bSelected", false);
			// A selected custom URL replaces the image but leaves pictureIndex unchanged, so the
			// save still sends the last built-in number.
			if (!TextUtils.isEmpty(url) && bSelected) {
				setBg(url);
			} else {
				// Falls back to icon 0 when no "selected" extra is returned; icon_array_large
				// supplies the drawable for that index.
				pictureIndex = data.getIntExtra("selected", 0);
				TypedArray ar = getResources().obtainTypedArray(R.array.icon_array_large);
				bitmap = Utils.toRoundCorner(this, ar.getResourceId(pictureIndex, 0), 15);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				imageView.setBackgroundDrawable(bitmapDrawable);
				// Updating babyInfo at once lets setBg's fallback and a later icon selection start
				// from the new number.
				babyInfo.setPicture(String.valueOf(pictureIndex));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is registered on each start and unregistered in onStop, so broadcasts are
		// heard only while the screen is visible.
		mPushMessageReceiver = new PushMessageReceiver();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("sync");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		closeProgressDailog();
		// Leaving the screen stops the sync poll and closes the dialog, so a pending sync is no
		// longer followed here.
		stopPollTimer();
		unregisterReceiver(mPushMessageReceiver);
	}

	public class PushMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("sync")) {
					stopPollTimer();
					closeProgressDailog();
					mBaseHandler.obtainMessage(100,
							getString(R.string.data_sync_success)).sendToTarget();
					Intent resultIntent = new Intent(mContext,
							TerminalsListActivity.class);
					TerminalEditActivity.this.setResult(BaseUIActivity.RESULT_OK, resultIntent);
					finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleBitmap();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_btn_menu, menu);
		return true;
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		// An empty or "error" reply is ignored after the base class has handled it.
		if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
			return;
		} else {
			Gson gson = new Gson();
			CommandRspDto commandRspDto = gson.fromJson(result,
					CommandRspDto.class);
			String cause = commandRspDto.getCause();
			String command = commandRspDto.getCommand();
			int status = JsonUtils.convertStatus(commandRspDto.getStatus());
			// Reply to the nickname and picture request sent from onOptionsItemSelected.
			if (command.equals("SetNickNamePreImageRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					closeProgressDailog();
					babyInfo.setNickName(edName.getText().toString());
					babyInfo.setPicture(String.valueOf(pictureIndex));
					// The old entry is removed and the updated object is put back at the same
					// index, so the list order is kept.
					getLoginData().getTerminals().remove(itemIndex);
					getLoginData().getTerminals().add(itemIndex, babyInfo);
					// Cancel returns RESULT_OK without syncing. Confirm sends a sync request, or
					// only shows a toast and keeps the screen open when there is no network.
					SweetAlertDialog dlg = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
					dlg.setTitleText("提示")
							.setContentText(getString(R.string.info_update))
							.setCancelText("取消")
							.setConfirmText("同步")
							.showCancelButton(true)
							.setCancelClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismiss();
											Intent resultIntent = new Intent(
													mContext,
													TerminalsListActivity.class);
											setResult(RESULT_OK, resultIntent);
											finish();
										}
									})
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismiss();
											if (!Utils.isNetworkAvailable(mContext)) {
												Toast.makeText(
														mContext,
														R.string.network_err,
														Toast.LENGTH_SHORT)
														.show();
											} else {
												showProgressDialog(R.string.data_sync_now);
												String jsonString = JsonUtils
														.getSyncString();
												JsonUtils.sendAsyncJsonHttp(
														mContext, jsonString, TerminalEditActivity.this);
											}
										}
									}).show();
					break;
				case JsonUtils.COMMAND_FAIL:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				default:
					break;
				}

			}
			// Reply to the sync request sent from the dialog's confirm button.
			if (command.equals("SyncRsp")) {
				switch (status) {
				case 0:
					int sendsms = commandRspDto.getSendsms();
					// Status 0 switches the polled request to the poll-sync message and starts the
					// timer unless the period is 0; the progress dialog stays open until the poll
					// or broadcast ends it.
					JsonUtils.mJsonContent = JsonUtils.getPollSyncString();
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					// When sendsms is 1, the reply's content is also sent by SMS to the current
					// terminal's address.
					if (sendsms == 1) {
						String content = commandRspDto.getContent();
						msgService
								.sendSMS(
										Utils.getCurrentBabyAddr(this, ""),
										content, 0);
					}
					break;
				case 1:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				default:
					break;
				}
			}else if (command.equals("GetSyncRsp")) {
				switch (status) {
				case 0:
					stopPollTimer();
					closeProgressDailog();
					mBaseHandler.obtainMessage(100,
							getString(R.string.data_sync_success)).sendToTarget();
					Intent resultIntent = new Intent(mContext,
							TerminalsListActivity.class);
					setResult(BaseUIActivity.RESULT_OK, resultIntent);
					finish();
					break;
				case 1:
					stopPollTimer();
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				case 2:
					// still syncing, keep polling
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reads the URL's stream on the calling thread and rounds the decoded image. A malformed URL,
	 * a read error or data that does not decode leaves drawable null and draws the built-in icon
	 * for babyInfo's picture number instead.
	 */
	public void setBg(String urlString) {

		if (imageView != null) {
			URL url = null;
			Drawable drawable = null;
			try {
				url = new URL(urlString);
				InputStream content = url.openStream();
				drawable = Drawable.createFromStream(content, "image.jpg");
				content.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// The bitmap shown so far is already recycled, so the built-in icon below takes
				// its place.
				Toast.makeText(mContext, "图片设置失败~", Toast.LENGTH_LONG).show();
			}

			if (drawable != null) {
				bitmap = Utils.toRoundCorner(mContext, drawable, 15);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				imageView.setBackgroundDrawable(bitmapDrawable);
			} else {
				TypedArray ar = mContext.getResources().obtainTypedArray(R.array.icon_array_large);
				int resourceId = ar.getResourceId(
						Integer.valueOf(babyInfo.getPicture()), 0);
				bitmap = Utils.toRoundCorner(this, resourceId, 15);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				imageView.setBackgroundDrawable(bitmapDrawable);
			}
		}
	}

	/**
	 * Unlike the URL version it has no fallback, and neither version recycles the previous bitmap
	 * itself.
	 */
	public void setBg(int resourceId) {
		if (imageView != null) {
			bitmap = Utils.toRoundCorner(this, resourceId, 15);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
			imageView.setBackgroundDrawable(bitmapDrawable);
		}
	}

	/**
	 * After recycling, the field still points at the recycled bitmap, so a second call does
	 * nothing because of the isRecycled check.
	 */
	public void recycleBitmap() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

}
