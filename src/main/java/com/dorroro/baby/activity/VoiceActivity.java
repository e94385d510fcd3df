/*
 * Shows the voice message list for the current baby number and lets the user record a new message
 * by holding a button, then uploads it. A press calls startRecorder, which starts the 100 ms poll
 * task, and then plays a beep on a worker thread. The end of the beep arrives in onCompletion,
 * which starts the real recorder; on release, the saved AMR file is measured again and passed to
 * sendFileToServer. List fetches, uploads and downloads all answer through onHttpSuccess or
 * onHttpFailure, which branch on the reply's command name and on the shared operateMode field,
 * then post message 29 so that handleMessage redraws the list and restores its position. The state
 * field is shared by the touch handler, the beep thread, the poll task and onCompletion, which
 * serves both the beep and message playback by checking it.
 */
package com.dorroro.baby.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.asyncHttp.AsyncHttpHelper;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.PPTDetails;
import com.dorroro.baby.model.PPTListRspDto;
import com.dorroro.baby.model.RequestLoginUserInfoJson;
import com.dorroro.baby.refresh.widget.PullToRefreshBase;
import com.dorroro.baby.refresh.widget.PullToRefreshListView;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.AudioFileFunc;
import com.dorroro.baby.utils.ErrorCode;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.utils.SoundUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceActivity extends BaseUIActivity implements View.OnTouchListener,
		MediaPlayer.OnCompletionListener {
	/**
	 * Recording and playback state, shared by onTouch, the beep thread, mPollTask and
	 * onCompletion. onCompletion reads it to tell the end of the beep (STATE_RECORDING) from the
	 * end of a message playback (STATE_PLAY).
	 */
	private final int STATE_STOP = 0;
	private final int STATE_BEEP = STATE_STOP + 1;
	private final int STATE_RECORDING = STATE_BEEP + 1;
	private final int STATE_PLAY = STATE_RECORDING + 1;
	private int state = STATE_STOP;
	/**
	 * Times in milliseconds, compared against recordTime: the countdown starts once it reaches
	 * COUNT_RECORD_TIME, mPollTask stops recording at MAX_RECORD_TIME, and a release under
	 * MIN_RECORD_TIME is rejected. LAST_RECORD_TIME is the countdown's starting count, and it
	 * drops by one on each 1000 ms tick.
	 */
	private final int POLL_INTERVAL = 100;
	private final int MIN_RECORD_TIME = 1000;
	private final int COUNT_RECORD_TIME = 19000;
	private final int MAX_RECORD_TIME = 30100; // 語音最長時間
	private final int LAST_RECORD_TIME = 10;// 剩余时间

	/**
	 * Panel choices for showRecordHintView: the recording hint, the slide-up cancel panel, and a
	 * warn panel that hides itself after 800 ms through message 32.
	 */
	private final int DIALOG_TYPE_RECORDING = 0;
	private final int DIALOG_TYPE_CANCEL = DIALOG_TYPE_RECORDING + 1;
	private final int DIALOG_TYPE_WARN = DIALOG_TYPE_CANCEL + 1;

	private Button btnRecord;
	private View rcChat_popup;

	private SoundUtils soundUtils;
	private RelativeLayout cancelLayout, warnLayout;
	private LinearLayout recordLayout;
	private TextView tvHintRecord;
	private ImageView volume;
	/**
	 * In milliseconds. It is first computed from the clock minus intervalTime, then replaced by
	 * the saved file's duration before upload, and sendFileToServer rounds it to whole seconds.
	 */
	private float recordTime = 0.0f;
	/**
	 * topTime is the time of the first record in the latest non-empty list reply and is sent on
	 * pull-down. getListTime is the time of the request in flight (null for a full load).
	 * currentTopTime copies getListTime when a non-empty reply arrives and is reused to refetch
	 * after an unread message is played.
	 */
	private String topTime = null, currentTopTime = null, getListTime = null;
	/**
	 * Y position of the press; ACTION_MOVE compares against it to detect an upward slide.
	 */
	private float downY;
	private PullToRefreshListView mPullRefreshListView;
	private ListView voice_list;
	private List<AnimationDrawable> animationList;
	/**
	 * Rows shown by VoiceAdapter. The adapter reads this field on every call, so the reassignment
	 * in onHttpSuccess takes effect at the next notify.
	 */
	public List<PPTDetails> datas = new ArrayList<PPTDetails>();
	/** 語音項Adapter */
	private VoiceAdapter voiceAdapter;
	/** 上次播放動畫 **/
	private AnimationDrawable currentAnimation;
	private MediaPlayer mp;
	/**
	 * startTime is the clock time of the press and is reset to zero by stopRecorder. intervalTime
	 * is the gap between the press and the recorder actually starting after the beep, and it is
	 * subtracted so the beep is not counted as recorded time.
	 */
	private long startTime, intervalTime;
	private PushMessageReceiver mPushMessageReceiver;
	private IntentFilter pushfilter;
	private String nickName = null, retryCause = null;
	/**
	 * First visible position and the top pixel offset of the first child, saved when scrolling
	 * goes idle; case 29 in handleMessage uses them to restore the view after playback triggers a
	 * refetch.
	 */
	private int listFirstPosition, scrolledY;
	/**
	 * File names in the same order as datas, so handleMessage can map a visible row back to its
	 * list index with indexOf.
	 */
	public List<String> nameDatas = new ArrayList<>();
	/** 返回请求时的动作 **/
	private int operateMode = 0;
	/**
	 * timer is created once and schedules the 800 ms hide of the warn panel. countDownTimer is
	 * created by mPollTask when the countdown starts and is set back to null when cancelled;
	 * mPollTask checks for null to know that no countdown is running.
	 */
	private Timer timer, countDownTimer;

	/**
	 * Seconds left on the countdown. The countdown TimerTask writes it on the Timer's thread, and
	 * message 31 reads it on the handler.
	 */
	private int countDownNumber;
	/**
	 * Lowercase hex digits, indexed by a nibble value from 0 to 15 in toHexString.
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Values for operateMode. Each is set just before a request and read by the reply handlers,
	 * and those handlers set it back to MODE_TYPE_OTHER once the reply has been handled.
	 */
	private final int MODE_TYPE_PLAY = 1;
	private final int MODE_TYPE_DOWNLOAD = 2;
	private final int MODE_TYPE_UPLOAD = 3;
	private final int MODE_TYPE_REFRESH_DOWN = 4;
	private final int MODE_TYPE_REFRESH_UP = 5;

	private final int MODE_TYPE_OTHER = 0;
	/**
	 * Index of the current baby in the login terminal list, used as the id of the notification to
	 * cancel.
	 */
	private int notifyNum = 0;
	/**
	 * The record last clicked for playback; onCompletion or a failed download clears its playing
	 * flag.
	 */
	private PPTDetails currentRecord = null;

	/**
	 * Runs setTitle before setContentView, then shows a wait dialog that the first list reply
	 * closes, since onResume starts that fetch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.top_back));
		setTitle();
		setContentView(R.layout.custom_sound);
		initView();
		showProgressDialog(getString(R.string.wait_pls));
		// SoundUtils reports the end of playback to onCompletion, which handles it in the
		// STATE_PLAY branch.
		soundUtils.setCompleteListener(this);

		// Filter for the "RECORD" broadcast; onStart registers PushMessageReceiver with it.
		pushfilter = new IntentFilter();
		pushfilter.addAction("RECORD");

		Intent intent = getIntent();
		String currentBaby = Utils.getCurrentBabyAddr(this, "");
		// When opened by a "RECORD" intent for a different baby number, only a hint is shown. Any
		// other launch cancels the notification whose id is the current baby's index in the
		// terminal list; for example, a match at index 2 cancels notification 2.
		if (intent != null && "RECORD".equals(intent.getAction())) {
			String babyNum = intent.getStringExtra("baby");
			if (!currentBaby.equals(babyNum)) {
				String hint = "您的另一个手表(" + babyNum
						+ ")收到一条新留言，请先切换再查看。";
				showHintDialog(hint);
			}
		} else {
			LoginRspDto loginData = BabyMainApplication.getInstance()
					.getLoginData();
			if (loginData != null) {
				List<RequestLoginUserInfoJson> terminalList = loginData
						.getTerminals();
				// If several terminals match, the last one wins; if none matches, notifyNum stays
				// 0.
				for (RequestLoginUserInfoJson requestLoginUserInfoJson : terminalList) {
					if (currentBaby.equals(requestLoginUserInfoJson
							.getPhonenum())) {
						notifyNum = terminalList
								.indexOf(requestLoginUserInfoJson);
					}
				}
			}
			NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notifyManager.cancel(notifyNum);
		}
		FunctionMask.setbNeedToGetUnreadVoice(true);
	}

	/**
	 * Uses the nickname of the last terminal whose description is "terminal" and sets a title such
	 * as "nick(number)". With no login data it sets no title and shows the re-login exit dialog
	 * instead.
	 */
	private void setTitle() {
		if (getLoginData() == null) {
			Utils.setPush(false);
			showExitHintDialog(getString(R.string.relogin_hint));
		} else {
			List<RequestLoginUserInfoJson> terminalList = getLoginData()
					.getTerminals();
			for (RequestLoginUserInfoJson requestLoginUserInfoJson : terminalList) {
				if ("terminal".equals(requestLoginUserInfoJson.getDescription())) {
					nickName = requestLoginUserInfoJson.getNickName();
				}
			}
			String babyNumber = Utils.getCurrentBabyAddr(this, "");
			setTitle(nickName+"("+ babyNumber+")");
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.v("Baby", "registerReceiver");
		// The receiver object is created once and reused on later starts; onDestroy unregisters
		// it.
		if (mPushMessageReceiver == null) {
			mPushMessageReceiver = new PushMessageReceiver();
		}

		// 注册自定义动态广播消息。
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	/**
	 * Stores the request time so the reply handler knows which time was answered. Whether a reply
	 * replaces datas or is added before it depends on operateMode, not on the time passed here:
	 * only MODE_TYPE_REFRESH_DOWN adds the new rows in front.
	 */
	private void getVoiceList(String time) {
		getListTime = time;
		// No reply will come when there is no network, so the refresh header is closed and the
		// mode is reset here instead.
		if (!Utils.isNetworkAvailable(this)) {
			closeProgressDailog();
			mPullRefreshListView.onRefreshComplete();
			operateMode = MODE_TYPE_OTHER;
			showHintDialog(R.string.network_err);
		} else {
			// The reply comes back through onHttpSuccess with the command "GetPPTListsRsp", or
			// through onHttpFailure.
			String jsonStr = JsonUtils.getPPTListsString(time);
			JsonUtils.sendAsyncJsonHttp(this, jsonStr, this);
		}

	}

	private void initView() {
		btnRecord = (Button) findViewById(R.id.btn_record);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.voice_list);
		recordLayout = (LinearLayout) findViewById(R.id.layout_record);
		cancelLayout = (RelativeLayout) findViewById(R.id.layout_cancel);
		warnLayout = (RelativeLayout) findViewById(R.id.layout_warn);
		tvHintRecord = (TextView) findViewById(R.id.tv_hint_recording);
		// The same singleton that onCompletion fetches to start recording.
		soundUtils = SoundUtils.getInstance();

		btnRecord.setOnTouchListener(this);

		rcChat_popup = findViewById(R.id.rcChat_popup);
		volume = (ImageView) findViewById(R.id.volume);
		// 刷新监听
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh(int currentMode) {
						// 1: 下拉刷新, 2: 上拉刷新
						if (currentMode == PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH) {
							operateMode = MODE_TYPE_REFRESH_DOWN;
							getVoiceList(topTime);
						} else if (currentMode == PullToRefreshBase.MODE_PULL_UP_TO_REFRESH) {
							// Pull-up requests with a null time, and the reply replaces the whole
							// list.
							operateMode = MODE_TYPE_REFRESH_UP;
							getVoiceList(null);
						}
					}
				});
		voice_list = mPullRefreshListView.getRefreshableView();
		voice_list.setSelector(getResources().getDrawable(R.color.white));
		voiceAdapter = new VoiceAdapter(this);
		voice_list.setAdapter(voiceAdapter);
		// Starting value for the scroll restore; it is 0 for a freshly bound list.
		listFirstPosition = voice_list.getFirstVisiblePosition();
		voice_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saved only when scrolling goes idle. The top of child 0 is zero or negative when
				// that row is partly scrolled off, and it is taken as 0 when there is no child.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					listFirstPosition = voice_list.getFirstVisiblePosition();
					View v = voice_list.getChildAt(0);
					scrolledY = (v == null) ? 0 : v.getTop();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Writes the hint only while the recording panel is shown, so the cancel or warn panel is not
	 * overwritten by late ticks.
	 */
	private void updateCountDown(int countDownNumber) {
		if (recordLayout.isShown()) {
			tvHintRecord.setText("还可以说" + String.valueOf(countDownNumber) + "秒");
		}
	}

	/**
	 * Runs on a worker thread started from ACTION_DOWN. An ongoing playback and its row animation
	 * are stopped first so the beep and the later recording don't overlap it. It shares its lock
	 * with stopBeep, and a press already released (stopRecorder ran first) plays no beep.
	 */
	private synchronized void playBeep() {
		if (state == STATE_PLAY) {
			if (currentAnimation != null) {
				currentAnimation.selectDrawable(0);
				currentAnimation.stop();
			}
			soundUtils.stopPlay();
		}
		if (state != STATE_RECORDING) {
			return;
		}

		// MediaPlayer.create returns a player that is already prepared. Because stopBeep releases
		// mp and sets it to null after each beep, the usual path is create; an existing player is
		// prepared again before it restarts.
		if (mp == null) {
			mp = MediaPlayer.create(this, R.raw.a0);
		} else {
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Sends the end of the beep to onCompletion, where STATE_RECORDING starts the real
		// recorder and sets intervalTime.
		mp.setOnCompletionListener(this);
		mp.start();
		Log.v("Baby", "playBeep");
	}

	private void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Truncates the amplitude to an int and maps it to seven images: 0→amp1, 1→amp2, 2→amp3, 3 to
	 * 5→amp4, 6 to 7→amp5, 8→amp6, and anything else, including negative values, →amp7. For
	 * example, 2.9 truncates to 2 and shows amp3.
	 */
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 1:
			volume.setImageResource(R.drawable.amp2);
			break;
		case 2:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 3:
		case 4:
		case 5:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 8:
			volume.setImageResource(R.drawable.amp6);
			break;
		case 9:
		case 10:
		case 11:
			volume.setImageResource(R.drawable.amp7);
			break;
		default:
			volume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	/**
	 * Two characters per byte, high nibble first. For byte 0xA7 (−89 as a Java byte), (0xA7 &
	 * 0xf0) >>> 4 gives 10 → 'a' and 0xA7 & 0x0f gives 7 → '7', so the result is "a7". The mask is
	 * applied after int promotion, so the sign does not spread into the index.
	 */
	public static String toHexString(byte[] array) {
		StringBuilder sb = new StringBuilder(array.length * 2);
		for (int i = 0; i < array.length; i++) {
			sb.append(HEX_DIGITS[(array[i] & 0xf0) >>> 4]); // fill high
			sb.append(HEX_DIGITS[(array[i] & 0x0f)]); // fill low
		}
		return sb.toString();
	}

	/**
	 * Reads in 1024-byte chunks until read returns 0 or less and returns the 32-character
	 * lowercase hex MD5. Any exception returns null. The stream is not closed here;
	 * sendFileToServer closes it.
	 */
	public String getMd5sum(InputStream fis) {
		byte[] buffer = new byte[1024];
		int numRead = 0;
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			while ((numRead = fis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			return toHexString(md5.digest());
		} catch (Exception e) {
			System.out.println("error");
			return null;
		}
	}

	/**
	 * Shows a non-cancellable progress dialog, measures the size and MD5 of the upload file, and
	 * posts it as multipart to the configured ppt URL plus "ngxupload". The reply arrives as
	 * "UploadRsp" in onHttpSuccess or through onHttpFailure. The retry dialog and the max-time
	 * dialog also call this method.
	 */
	private void sendFileToServer() {
		String monitorNum = Utils.getLoginAddr(this);
		String termenalNum = Utils.getCurrentBabyAddr(this, "");
		String uuid = JsonUtils.getSavedUuid(this);
		if (!Utils.isNetworkAvailable(this)) {
			closeProgressDailog();
			showHintDialog(R.string.network_err);
		} else {
			if (!isFinishing()) {
				showProgressDialog(R.string.upload_wait);
				setProgressDialogCancel(false);
			}
			File file = new File(AudioFileFunc.getUploadAMRFilePath());
			String fileLength = "0";
			String md5String = "";
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// available() is read before hashing consumes the stream, so it is the full byte
				// count, sent as a string in msg_size.
				fileLength = String.valueOf(fis.available());
				md5String = getMd5sum(fis);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				closeProgressDailog();
				showHintDialog("录音数据出错，请重新录制哦~");
				return;
			} catch (Exception e) {
				e.printStackTrace();
				closeProgressDailog();
				showHintDialog("录音数据出错，请重新录制哦~");
				return;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
						closeProgressDailog();
						showHintDialog("录音数据出错，请重新录制哦~");
						return;
					}
				}
			}
			// A reported size of exactly "6" is rejected with the same re-record hint as a read
			// error.
			if ("6".equals(fileLength)) {
				closeProgressDailog();
				showHintDialog("录音数据出错，请重新录制哦~");
				return;
			}

			LoginRspDto loginData = BabyMainApplication.getInstance()
					.getLoginData();
			if (loginData != null) {
				String url = loginData.getConfigs().getPpt().getUrl()
						+ "ngxupload";
				RequestParams params = new RequestParams();
				params.put("filename", "record.amr");
				params.put("terminal_num", termenalNum);
				params.put("type", "app");
				params.put("master_num", monitorNum);
				params.put("app_uuid", uuid);
				// Rounds to whole seconds: 4600 ms becomes Math.round(4.6f) = 5, and 30049 ms
				// becomes 30.
				params.put("msg_len", String.valueOf(Math.round(recordTime / 1000)));
				params.put("msg_size", fileLength);
				params.put("msg_md5", md5String);
				try {
					params.put("file1", file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					closeProgressDailog();
					showHintDialog("录音数据出错，请重新录制哦~");
					return;
				}
				// Set before posting so that onHttpFailure knows to offer the retry dialog.
				operateMode = MODE_TYPE_UPLOAD;
				boolean result;
				try {
					result = new AsyncHttpHelper().postFile(this, url, params,
							this);
					// A false result or an exception opens the retry dialog, whose confirm button
					// calls sendFileToServer again with the same file.
					if (!result) {
						showRetryDialog(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					closeProgressDailog();
					showRetryDialog(null);
				}
			} else {
				Utils.setPush(false);
				showExitHintDialog(getString(R.string.relogin_hint));
			}
		}
	}

	/**
	 * Reloads the full list each time the activity returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getVoiceList(null);
		voiceAdapter.notifyDataSetChanged();
	}

	/**
	 * Stops any recording and playback and releases the beep player, so a later playBeep creates a
	 * new one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (soundUtils != null) {
			soundUtils.stopRecord();
			soundUtils.stopPlay();
		}

		// 当录音时停止
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPushMessageReceiver != null) {
			Log.v("Baby", "INTENT_ACT_RECORD unregisterReceiver");
			unregisterReceiver(mPushMessageReceiver);
			mPushMessageReceiver = null;
		}
	}

	/**
	 * Always returns false, so the button's own touch handling still runs after this code.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == R.id.btn_record) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Log.v("Baby", "ACTION_DOWN state:" + state);
				// Storage is checked only when starting from STATE_STOP; returning early skips
				// startRecorder and the beep.
				if (state == STATE_STOP) {
					File destDir = Environment.getExternalStorageDirectory();
					if (!destDir.exists()) {
						showHintDialog("无sd卡，不能录音");
						return false;
					}
				}
				downY = event.getY();
				// startRecorder must run before the beep thread starts, because playBeep returns
				// at once unless state is already STATE_RECORDING.
				startRecorder();

				new Thread(new Runnable() {

					@Override
					public void run() {
						playBeep();
					}
				}).start();
				break;
			case MotionEvent.ACTION_UP:
				// A release does work only while still recording. A slide-up cancel or the
				// max-time stop has already set STATE_STOP and goes to the branch below.
				if (state == STATE_RECORDING) {
					// 倒计时
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					Log.v("Baby", "ACTION_UP");
					// A zero startTime with STATE_RECORDING gets the warn panel, and nothing is
					// uploaded.
					if (startTime == 0) {
						stopRecorder();
						showRecordHintView(DIALOG_TYPE_WARN);
						break;
					}
					stopRecorder();
					recordTime = System.currentTimeMillis() - startTime
							- intervalTime;
					LogUtil.log("recordTime "+ recordTime+ " System.currentTimeMillis() :"
									+ System.currentTimeMillis()+" intervalTime"+intervalTime);
					// This local player hides the field mp. It reads the saved file's real
					// duration, which replaces the clock-based value; any exception shows the warn
					// panel and skips the upload, and the player is always released.
					MediaPlayer mp = new MediaPlayer();
					try {
						mp.setDataSource(AudioFileFunc.getAMRDirectoryPath()
								+ "record.amr");
						mp.prepare();
						recordTime = mp.getDuration();
					} catch (Exception e) {
						if (e != null) {
							e.printStackTrace();
							LogUtil.log("mp get length  " + e.getMessage());
						}
						showRecordHintView(DIALOG_TYPE_WARN);
						break;
					} finally {
						mp.release();
					}
					LogUtil.log("recordTime " + recordTime);

					// For example, 800 ms shows the warn panel, and 4600 ms resets startTime,
					// hides the popup and uploads. A duration of MAX_RECORD_TIME or more matches
					// neither branch, so nothing is uploaded here.
					if (recordTime < MIN_RECORD_TIME) {
						showRecordHintView(DIALOG_TYPE_WARN);
					
						startTime = 0;
						break;
					} else if (recordTime < MAX_RECORD_TIME) {
						startTime = 0;
						showMicDialog(false);
						sendFileToServer();
					}

				} else if (state == STATE_STOP) {
					btnRecord.setText(R.string.voice_pressed);
					showMicDialog(false);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float moveY = event.getY();
				// Y shrinks as the finger moves up. A press at y=300 that moves to y=240 gives 60,
				// which is over 50, so recording is cancelled and the cancel panel is shown.
				if (downY - moveY > 50 && state == STATE_RECORDING) {
					Log.v("Baby", "ACTION_MOVE " + state);
					showRecordHintView(DIALOG_TYPE_CANCEL);
					stopRecorder();
				}

				if (downY - moveY < 20 && state == STATE_STOP) {
				}
				break;
			}
			// The switch above has no cases for CANCEL or OUTSIDE, so they are handled here:
			// recording stops and the popup is hidden.
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				stopRecorder();
				state = STATE_STOP;
				showMicDialog(false);
			}
		}
		return false;

	}

	/**
	 * Resets the timing, sets STATE_RECORDING, deletes the old sound file and starts polling. The
	 * recorder itself is not started here; onCompletion starts it once the beep ends.
	 */
	private void startRecorder() {
		recordTime = 0;
		startTime = System.currentTimeMillis();
		Log.v("Baby", "startTime :" + startTime);
		state = STATE_RECORDING;
		btnRecord.setText(getString(R.string.voice_release));
		showRecordHintView(DIALOG_TYPE_RECORDING);
		AudioFileFunc.deleteSoundFile();
		mBaseHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * state is set to STATE_STOP first so that a beep thread that has not yet run returns early.
	 * Removing mPollTask ends the countdown start and the max-time check, and stopBeep releases
	 * any beep still playing.
	 */
	private void stopRecorder() {

		Log.v("Baby", "stopRecorder");
		state = STATE_STOP;

		btnRecord.setText(R.string.voice_pressed);
		mBaseHandler.removeCallbacks(mPollTask);
		startTime = 0;
		soundUtils.stopRecord();
		stopBeep();
	}

	/**
	 * Runs every 100 ms on mBaseHandler while recording. It updates the volume image, recomputes
	 * recordTime, starts the countdown and stops recording at the limit. Example: press at t=0,
	 * beep ends at t=600 (intervalTime 600); at t=19700 recordTime is 19100, so the countdown
	 * starts.
	 */
	private Runnable mPollTask = new Runnable() {

		@Override
		public void run() {
			double amp = soundUtils.getAmplitude();
			updateDisplay(amp);
			recordTime = System.currentTimeMillis() - startTime - intervalTime;
			// The 21000 upper bound keeps a new countdown from starting after the first has
			// cancelled itself and reset countDownTimer to null, which happens roughly ten seconds
			// later, well past 21000.
			if (recordTime >= COUNT_RECORD_TIME
					&& recordTime < 21000
					&& countDownTimer == null) {
				Log.v("Baby", "START recordTime " + recordTime);
				countDownTimer = new Timer();
				countDownNumber = LAST_RECORD_TIME;
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						// Runs on the Timer thread every 1000 ms after a 1000 ms delay. Starting
						// from 10, ticks post 9 down to 0 through message 31, and the eleventh
						// tick finds 0 and cancels the timer.
						if (countDownNumber <= 0) {
							Log.v("Baby", "stop recordTime " + recordTime);
							if (countDownTimer != null) {
								countDownTimer.cancel();
								countDownTimer = null;
							}
						} else {
							countDownNumber--;
							Log.v("Baby", "countDownNumber "
									+ countDownNumber);
							mBaseHandler.obtainMessage(31)
									.sendToTarget();
						}

					}
				};
				countDownTimer.schedule(task, 1000, 1000);
			}
			// At the limit, recording stops and message 30 opens the upload-or-cancel dialog. The
			// task is not posted again, so polling ends.
			if (recordTime >= MAX_RECORD_TIME) {
				Log.v("Baby", "comp recordTime " + recordTime);
				stopRecorder();

				mBaseHandler.obtainMessage(30)
						.sendToTarget();
			} else {
				mBaseHandler.postDelayed(mPollTask, POLL_INTERVAL);
			}
		}
	};

	/**
	 * Row views for one list item, created fresh in each getView call and stored under the
	 * tag_view key.
	 */
	public class ViewHolder {
		public ImageView imageViewBaby;
		public ImageView imageViewApp;
		public TextView tvTime;
		public LinearLayout babyLayout;
		public LinearLayout appLayout;
		public ImageView imageReadApp;
		public ImageView imageReadBaby;
		public TextView tvAppLen;
		public TextView tvBabyLen;
	}

	/**
	 * Binds datas to rows. Rows are disabled, so taps reach only the inner app or baby layouts,
	 * whose tags hold the row position.
	 */
	public class VoiceAdapter extends BaseAdapter {
		private Context context;

		public VoiceAdapter(Context context) {
			this.context = context;
			// The list is created only if it does not exist yet, so a second adapter keeps the
			// same list.
			if (animationList == null) {
				animationList = new ArrayList<AnimationDrawable>();
			}
		}

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused, so every bind inflates a new row and builds a new
			// holder.
			View view = View.inflate(context, R.layout.voice_item, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.babyLayout = (LinearLayout) view
					.findViewById(R.id.record_baby);
			viewHolder.appLayout = (LinearLayout) view
					.findViewById(R.id.record_app);
			viewHolder.imageViewBaby = (ImageView) view.findViewById(R.id.iv_baby);
			viewHolder.imageViewApp = (ImageView) view.findViewById(R.id.iv_app);
			viewHolder.tvTime = (TextView) view.findViewById(R.id.tv_time);
			viewHolder.imageReadApp = (ImageView) view
					.findViewById(R.id.iv_app_read);
			viewHolder.imageReadBaby = (ImageView) view
					.findViewById(R.id.iv_baby_read);
			viewHolder.tvBabyLen = (TextView) view.findViewById(R.id.tv_baby_len);
			viewHolder.tvAppLen = (TextView) view.findViewById(R.id.tv_app_len);
			view.setTag(R.id.tag_view, viewHolder);
			view.setEnabled(false);

			PPTDetails record = (PPTDetails) getItem(position);

			// The download URL is rebuilt from type and file name on every bind and stored on the
			// record, where the click handlers read it for playAmr.
			record.setUrl(Utils.spellDownloadUrl(context, record.getType(),
					record.getFilename()));

			viewHolder.tvTime.setText(record.getTime());

			// "app" records use the app layout. Every other type uses the baby layout, which also
			// shows the unread marker when readflag is 0.
			if ("app".equals(record.getType())) {
				viewHolder.appLayout.setVisibility(View.VISIBLE);
				viewHolder.babyLayout.setVisibility(View.GONE);
				viewHolder.imageReadBaby.setVisibility(View.GONE);
				viewHolder.tvBabyLen.setVisibility(View.GONE);
				// A length of 0 hides the label; otherwise the seconds are shown with a trailing
				// '"'.
				if (record.getMsglen() != 0) {
					viewHolder.tvAppLen.setVisibility(View.VISIBLE);
					viewHolder.tvAppLen.setText(record.getMsglen() + "\"");
				} else {
					viewHolder.tvAppLen.setVisibility(View.GONE);
				}

				ViewGroup.LayoutParams linearParams = viewHolder.appLayout
						.getLayoutParams();
				// Row width is the base dimension plus getWidth; for example, a length of 5 adds 3
				// times the MAX interval.
				linearParams.width = (int) getResources().getDimension(
						R.dimen.voice_base_width)
						+ getWidth(record.getMsglen());

				viewHolder.appLayout.setLayoutParams(linearParams);

				AnimationDrawable animateApp = (AnimationDrawable) viewHolder.imageViewApp
						.getBackground();
				// A redraw during playback restarts the animation and makes it currentAnimation
				// again, so the playing row keeps animating after notify.
				if (record.isbPlaying() == true) {
					currentAnimation = animateApp;
					currentAnimation.start();
				} else {
					if (animateApp != null && animateApp.isRunning()) {
						animateApp.stop();
						animateApp.selectDrawable(0);
					}
				}
				viewHolder.appLayout.setTag(position);
			} else {
				viewHolder.appLayout.setVisibility(View.GONE);
				viewHolder.tvAppLen.setVisibility(View.GONE);
				viewHolder.babyLayout.setVisibility(View.VISIBLE);
				if (record.getMsglen() != 0) {
					viewHolder.tvBabyLen.setVisibility(View.VISIBLE);
					viewHolder.tvBabyLen.setText(record.getMsglen() + "\"");
				} else {
					viewHolder.tvBabyLen.setVisibility(View.GONE);
				}
				if (record.getReadflag() == 0) {
					viewHolder.imageReadBaby.setVisibility(View.VISIBLE);
				} else {
					viewHolder.imageReadBaby.setVisibility(View.GONE);
				}
				viewHolder.imageReadApp.setVisibility(View.GONE);

				ViewGroup.LayoutParams linearParams = viewHolder.babyLayout
						.getLayoutParams();
				linearParams.width = (int) getResources().getDimension(
						R.dimen.voice_base_width)
						+ getWidth(record.getMsglen());

				viewHolder.babyLayout.setLayoutParams(linearParams);

				AnimationDrawable animateBaby = (AnimationDrawable) viewHolder.imageViewBaby
						.getBackground();
				if (record.isbPlaying() == true) {
					currentAnimation = animateBaby;
					currentAnimation.start();
				} else {
					if (animateBaby != null && animateBaby.isRunning()) {
						animateBaby.stop();
						animateBaby.selectDrawable(0);
					}
				}
				viewHolder.babyLayout.setTag(position);

			}
			// Both layouts get a listener, but only the visible one can be tapped. The handler
			// stops any earlier animation and playback, marks this record as playing, makes its
			// animation current and hands the file to playAmr.
			viewHolder.babyLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final int position = (int) v.getTag();
					LogUtil.log("position baby" + position);

					// STATE_PLAY makes onCompletion treat the next completion as the end of a
					// playback.
					state = STATE_PLAY;
					PPTDetails record = (PPTDetails) getItem(position);
					record.setbPlaying(true);

					if (currentAnimation != null) {
						currentAnimation.stop();
						currentAnimation.selectDrawable(0);
						soundUtils.stopPlay();
					}
					AnimationDrawable animateBaby = (AnimationDrawable) viewHolder.imageViewBaby
							.getBackground();
					currentAnimation = animateBaby;
					currentRecord = record;
					playAmr(record.getUrl(), record.getFilename());
					Log.v("Baby", "Baby time " + record.getTime());
				}
			});

			viewHolder.appLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final int position = (int) v.getTag();

					state = STATE_PLAY;
					PPTDetails record = (PPTDetails) getItem(position);
					record.setbPlaying(true);

					if (currentAnimation != null) {
						currentAnimation.stop();
						currentAnimation.selectDrawable(0);
						soundUtils.stopPlay();
					}
					AnimationDrawable animateApp = (AnimationDrawable) viewHolder.imageViewApp
							.getBackground();
					LogUtil.log("before currentAnimation = animateApp");
					currentAnimation = animateApp;
					currentRecord = record;
					playAmr(record.getUrl(), record.getFilename());
				}

			});

			view.setTag(R.id.tag_data, record);

			return view;
		}

		public List<PPTDetails> getData() {
			return datas;
		}

	}

	/**
	 * Ignores an empty reply or "error", then branches on the command name and the converted
	 * status. Each list reply ends in message 29 or in a failure dialog.
	 */
	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		Gson gson = new Gson();
		if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
			return;
		}
		final CommandRspDto commandRspDto = gson.fromJson(result,
				CommandRspDto.class);
		String cause = commandRspDto.getCause();
		String command = commandRspDto.getCommand();
		// A nonzero period is kept in JsonUtils for the COMMAND_WAIT polling below.
		if (commandRspDto.getPeriod() != 0) {
			JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
		}
		int status = JsonUtils.convertStatus(commandRspDto.getStatus());
		int sendsms = commandRspDto.getSendsms();
		if (command.equalsIgnoreCase("GetPPTListsRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				closeProgressDailog();

				PPTListRspDto rspDto = gson
						.fromJson(result, PPTListRspDto.class);
				// For an empty list, message 100 with the no-more-voice text goes to the base
				// handler, and message 29 with 0 resets the refresh state and the mode.
				if (rspDto.getLists().size() == 0) {
					mBaseHandler.obtainMessage(100, getString(R.string.no_more_voice))
							.sendToTarget();
					mBaseHandler.obtainMessage(29, Integer.valueOf(0)).sendToTarget();
				} else {

					// Playback is stopped because the rows are about to be rebuilt.
					if (soundUtils != null) {
						soundUtils.stopPlay();
					}
					currentTopTime = getListTime;
					Log.v("Baby", "currentTopTime " + currentTopTime);

					List<PPTDetails> newDatas = rspDto.getLists();
					List<PPTDetails> tempDatas = new ArrayList<>();
					List<String> tempName = new ArrayList<>();
					// A normal load or a pull-up replaces the whole list and rebuilds nameDatas to match.
					if (operateMode != MODE_TYPE_REFRESH_DOWN) {
						datas = newDatas;
						nameDatas.clear();
						for (PPTDetails pptDetails : newDatas) {
							nameDatas.add(pptDetails.getFilename());
						}
					} else if (operateMode == MODE_TYPE_REFRESH_DOWN) {
						// Pull-down adds the new rows in front: if datas is [C, D] and the reply
						// is [A, B], the result is [A, B, C, D], and nameDatas is rebuilt in the
						// same order.
						tempDatas.addAll(datas);
						tempName.addAll(nameDatas);
						datas.clear();
						datas.addAll(newDatas);
						datas.addAll(tempDatas);
						nameDatas.clear();
						for (PPTDetails pptDetails : newDatas) {
							nameDatas.add(pptDetails.getFilename());
						}
						nameDatas.addAll(tempName);
					}

					// The first record of this reply becomes the time sent on the next pull-down.
					topTime = newDatas.get(0).getTime();
					LogUtil.log("topTime " + topTime);

					// Carries the reply's row count, which case 29 uses for the pull-down jump and
					// its toast.
					mBaseHandler.obtainMessage(29, Integer.valueOf(rspDto.getLists().size())).sendToTarget();

				}

				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				mPullRefreshListView.onRefreshComplete();
				operateMode = MODE_TYPE_OTHER;
				showHintDialog(getString(R.string.set_fail), cause);
				break;

			default:
				break;
			}
		} else if (command.equalsIgnoreCase("UploadRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				// With sendsms equal to 1, a dialog offers to send the reply's content by SMS to
				// the current baby number. Both buttons reload the list.
				if (sendsms == 1) {
					state = STATE_STOP;
					new SweetAlertDialog(VoiceActivity.this, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("提示")
							.setContentText(
									getString(R.string.voice_upload_success_sms))
							.setConfirmText("发短信")
							.setCancelText(getString(R.string.cancel))
							.showCancelButton(true)
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismiss();
											getVoiceList(null);
											showProgressDialog();
											mMessageType = 50;
											msgService.sendSMS(Utils
													.getCurrentBabyAddr(
															VoiceActivity.this,
															""), commandRspDto
													.getContent(), 0);
										}

									})

							.setCancelClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismiss();
											getVoiceList(null);
										}
									}).show();
				} else {
					state = STATE_STOP;
					uploadSuccess(result);
				}
				break;
			case JsonUtils.COMMAND_FAIL:
				state = STATE_STOP;
				closeProgressDailog();
				// A cause containing the push_err text is treated as a successful upload and
				// reloads the list; any other cause opens the retry dialog.
				if (cause != null && cause.contains(getString(R.string.push_err))) {
					showHintDialog(R.string.voice_upload_success);
					getVoiceList(null);
				} else {
					showRetryDialog(cause);
				}
				break;
			// COMMAND_WAIT starts the poll timer only when a nonzero period was received.
			case JsonUtils.COMMAND_WAIT:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			default:
				break;
			}
		} else if (command.equalsIgnoreCase("RetryPPTPushRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				state = STATE_STOP;
				uploadSuccess(result);
				break;
			case JsonUtils.COMMAND_FAIL:
				state = STATE_STOP;
				closeProgressDailog();
				Log.v("Baby", "RetryPPTPushRsp " + cause);
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			case JsonUtils.COMMAND_WAIT:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A finished download starts the clicked row's animation and plays the file. currentAnimation
	 * was set by the click that led to downLoadAmr.
	 */
	@Override
	public void onHttpSuccess(int resultCode, File file) {
		super.onHttpSuccess(resultCode, file);
		if (file != null && soundUtils != null) {
			currentAnimation.start();
			soundUtils.playSound(file.getPath());
			closeProgressDailog();
		}
	}

	/**
	 * Shows the cause field of a JSON reply, or the generic upload error if the reply does not
	 * parse. The progress dialog is closed either way.
	 */
	private void uploadFailure(String result) {
		try {
			JSONObject object = new JSONObject(result);
			showHintDialog(object.getString("cause"));
		} catch (JSONException e) {
			e.printStackTrace();
			showHintDialog(R.string.upload_err);
		} finally {
			closeProgressDailog();
		}
	}

	/**
	 * The result argument is not read; the list is redrawn and then fetched again.
	 */
	private void uploadSuccess(String result) {
		voiceAdapter.notifyDataSetChanged();
		showToast("上传成功");
		getVoiceList(null);
	}

	/**
	 * Closes the progress dialog and the refresh header. A failed download clears the playing
	 * flag; a failed upload shows the retry dialog with the reply's cause when the reason is an
	 * UploadRsp JSON.
	 */
	@Override
	public void onHttpFailure(String reason, String throwString) {
		LogUtil.log("onHttpFailure " + throwString);
		closeProgressDailog();
		mPullRefreshListView.onRefreshComplete();
		if (operateMode == MODE_TYPE_DOWNLOAD) {
			currentRecord.setbPlaying(false);
			state = STATE_STOP;
			showHintDialog(R.string.download_err);

		} else if (operateMode == MODE_TYPE_UPLOAD) {
			if (!TextUtils.isEmpty(reason) && reason.contains("UploadRsp")) {
				Gson gson = new Gson();
				CommandRspDto commandRspDto = gson.fromJson(reason,
						CommandRspDto.class);
				reason = commandRspDto.getCause();
			}
			showRetryDialog(reason);
		}
		// A failed pull must not leave its mode for the next list reply.
		operateMode = MODE_TYPE_OTHER;
		// The redraw stops the animation of any row whose playing flag was just cleared.
		voiceAdapter.notifyDataSetChanged();
	}

	/**
	 * Has three outcomes: a file name that resolves outside the AMR directory is refused, a cached
	 * non-empty file is played at once, and anything else is downloaded. With no directory, a hint
	 * is shown instead.
	 */
	private void playAmr(String url, String fileName) {
		String amrDirectory = AudioFileFunc.getAMRDirectoryPath();
		// A name such as "../x.amr" fails isInDirectory. Playback is then reset just as for a
		// failed download.
		if (amrDirectory != null && !isInDirectory(amrDirectory, fileName)) {
			closeProgressDailog();
			if (currentAnimation != null) {
				currentAnimation.stop();
				currentAnimation.selectDrawable(0);
				currentAnimation = null;
			}
			if (currentRecord != null) {
				currentRecord.setbPlaying(false);
			}
			state = STATE_STOP;
			showHintDialog(R.string.download_err);
			return;
		}
		boolean fileExists = AudioFileFunc.isFileExistAndNotEmpty(fileName);
		Log.v("Baby", "bool " + fileExists + "fileName" + fileName);
		if (fileExists) {
			closeProgressDailog();
			currentAnimation.start();
			soundUtils.playSound(AudioFileFunc.getAMRDirectoryPath()
					+ fileName);
		} else {
			// A null directory path means there is nowhere to store the file, so only the
			// no-storage hint is shown.
			if (AudioFileFunc.getAMRDirectoryPath() == null) {
				if (currentAnimation != null) {
					currentAnimation = null;
				}
				state = STATE_STOP;
				showHintDialog("很抱歉没有存储卡，播放不了~");
			} else {
				if (!isFinishing()) {
					showProgressDialog("请稍候...");
				}
				// The reply arrives in onHttpSuccess(int, File) or in onHttpFailure with
				// MODE_TYPE_DOWNLOAD.
				downLoadAmr(url, fileName);
			}
		}
	}

	/**
	 * When the activity is finishing, it returns true without handling the message or passing it
	 * to the base handler. Otherwise it handles its own codes and then always passes the message
	 * on.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (!isFinishing()) {
			switch (msg.what) {

			case 0:
				String path = msg.obj.toString();
				closeProgressDailog();
				soundUtils.playSound(path);
				break;
			case 1005:
				closeProgressDailog();
				Toast.makeText(this, "短信发送成功", Toast.LENGTH_SHORT).show();
				break;
			case 29:
				int index = 0;
				mPullRefreshListView.onRefreshComplete();

				// Finds the list index of the second-to-last visible row by its file name. The
				// index stays 0 with fewer than two rows and becomes −1 when the name is not in
				// nameDatas.
				if (voice_list.getChildCount() >= 2 && nameDatas.size() != 0) {
					View refreshItem = voice_list.getChildAt(voice_list
							.getChildCount() - 2);
					if (refreshItem != null) {
						PPTDetails refreshData = (PPTDetails) refreshItem
								.getTag(R.id.tag_data);
						if (refreshData != null) {
							index = nameDatas.indexOf(refreshData.getFilename());
						}
					}
				}
				// After a playback refetch, the saved scroll offset is restored unless that row is
				// the last record, in which case a plain notify is enough.
				if (operateMode == MODE_TYPE_PLAY
						&& index != datas.size() - 1) {

					voiceAdapter.notifyDataSetInvalidated();
					voice_list.setSelectionFromTop(listFirstPosition,
							scrolledY);

				} else if (operateMode == MODE_TYPE_REFRESH_DOWN) {
					// Jumps past the rows added in front: 5 new rows give setSelection(7). The
					// toast reports the count, and a count of 0 returns to the top.
					int newSize = Integer.valueOf(msg.obj.toString());
					if (newSize != 0) {
						voiceAdapter.notifyDataSetInvalidated();
						voice_list.setSelection(newSize + 2);
						Toast toast = Toast.makeText(this, "还有更早" + newSize
								+ "条留言", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 100);
						toast.show();
					} else {
						voiceAdapter.notifyDataSetInvalidated();
						voice_list.setSelection(0);
					}

				} else {
					voiceAdapter.notifyDataSetChanged();
				}
				// Reset here so that the next list reply does not reuse this mode.
				operateMode = MODE_TYPE_OTHER;

				Log.v("Baby", "listFirstPosition " + listFirstPosition
						+ " scrolledY" + scrolledY);
				break;
			// Shown when mPollTask hits the time limit. Upload reads the file's real duration and
			// calls sendFileToServer, a read error shows the warn panel instead, and cancel just
			// hides the popup.
			case 30:
				if (!isFinishing()) {
					new SweetAlertDialog(this)
							.setTitleText("提示")
							.setContentText(
									getString(R.string.voice_max_time))
							.setConfirmText(getString(R.string.upload))
							.setCancelText(getString(R.string.cancel))
							.showCancelButton(true)
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismiss();
											showMicDialog(false);
											MediaPlayer mp = new MediaPlayer();
											try {
												mp.setDataSource(AudioFileFunc.getAMRDirectoryPath()
																+ "record.amr");
												mp.prepare();
												recordTime = mp.getDuration();
											} catch (Exception e) {
												e.printStackTrace();
												LogUtil.log("mp get length  "
														+ e.getMessage());
												showRecordHintView(DIALOG_TYPE_WARN);
												return;
											} finally {
												mp.release();
											}

											LogUtil.log("recordTime"
													+ recordTime);
											sendFileToServer();
										}

									})

							.setCancelClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismiss();
											showMicDialog(false);
										}
									}).show();
				}
				break;
			case 31:
				Log.v("Baby", "HANDLER_UPDATE_COUNTDOWN");
				updateCountDown(countDownNumber);
				break;
			case 32:
				showMicDialog(false);
				break;
			default:
				break;

			}
			return super.handleMessage(msg);
		}
		return true;
	}

	/**
	 * Canonicalizes both paths and checks the prefix. With dirPath "/sdcard/amr/", "a.amr" gives
	 * "/sdcard/amr/a.amr" (true) and "../b.amr" gives "/sdcard/b.amr" (false). The added separator
	 * keeps "/sdcard/amr2/x" from matching base "/sdcard/amr". A null name or an IOException
	 * returns false.
	 */
	private boolean isInDirectory(String dirPath, String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			String base = new File(dirPath).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			// The name is appended directly, so a dirPath without a trailing separator yields a
			// sibling path such as "/sdcard/amrx", which fails the prefix test.
			String target = new File(dirPath + fileName).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Saves to the same path that playAmr checks for a cached file. The mode lets onHttpFailure
	 * clear the row's playing flag.
	 */
	private void downLoadAmr(String url, String fileName) {
		Log.v("Baby", "downLoadAmr url" + url + " file " + fileName);
		operateMode = MODE_TYPE_DOWNLOAD;
		try {
			new AsyncHttpHelper().AsyncHttpGetFileJson(this, url,
					AudioFileFunc.getAMRDirectoryPath() + fileName, this);
		} catch (Exception e) {
			e.printStackTrace();
			closeProgressDailog();
			showHintDialog(R.string.download_err);
		}
	}

	/**
	 * In STATE_RECORDING, this marks the end of the beep and starts the real recorder. In
	 * STATE_PLAY, it marks the end of a message playback, stops its animation and may refetch the
	 * list.
	 */
	@Override
	public void onCompletion(MediaPlayer mplayer) {
		switch (state) {
		case STATE_RECORDING:
			Log.v("Baby", "before mplayer.isPlaying():" + mplayer.isPlaying());
			try {

				stopBeep();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			SoundUtils recorder = SoundUtils.getInstance();
			int ret = recorder.startRecord();
			// Example: a press at t=1000 whose beep ends at t=1600 gives intervalTime 600, which
			// mPollTask subtracts from the elapsed time.
			intervalTime = System.currentTimeMillis() - startTime;
			// Only 1000 continues recording. 1003 resets the button and polling with its own hint,
			// and any other code goes through stopRecorder and shows the ErrorCode text.
			if (ret == 1003) {
				state = STATE_STOP;
				btnRecord.setText("按住 说话");
				mBaseHandler.removeCallbacks(mPollTask);
				showHintDialog("录音权限没有打开，请检查下哦");
		
			} else if (ret != 1000) {
				stopRecorder();
				showMicDialog(false);
				showHintDialog(ErrorCode.getErrorInfo(this, ret));

			}
			break;
		case STATE_PLAY:
			if (currentAnimation != null) {
				currentAnimation.stop();
				currentAnimation.selectDrawable(0);
			}
			state = STATE_STOP;
			currentRecord.setbPlaying(false);

			// Playing a baby message sets MODE_TYPE_PLAY, so the next list redraw restores the
			// scroll position.
			if (currentRecord != null && "baby".equals(currentRecord.getType())) {
				operateMode = MODE_TYPE_PLAY;
			}
			// An unread baby message triggers a refetch from currentTopTime, so the list shows the
			// read flag from the server.
			if (currentRecord != null && currentRecord.getReadflag() == 0) {
				if ("baby".equals(currentRecord.getType())) {
					getVoiceList(currentTopTime);
				}
			}

			break;
		}

	}

	/**
	 * Shares its lock with playBeep. It stops and releases the beep player and sets mp to null so
	 * the next beep creates a new one; an IllegalStateException from stop is caught and only
	 * printed.
	 */
	private synchronized void stopBeep() {
		Log.v("Baby", "stopBeep");
		try {
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void showMicDialog(boolean bShow) {

		if (bShow) {
			rcChat_popup.setVisibility(View.VISIBLE);
		} else {
			rcChat_popup.setVisibility(View.GONE);
		}
	}

	/**
	 * Always shows the popup first, then exactly one of its three panels.
	 */
	public void showRecordHintView(int type) {
		showMicDialog(true);
		switch (type) {
		case DIALOG_TYPE_RECORDING:
			recordLayout.setVisibility(View.VISIBLE);
			cancelLayout.setVisibility(View.GONE);
			warnLayout.setVisibility(View.GONE);
			tvHintRecord.setText("手指上滑，取消发送");
			break;
		case DIALOG_TYPE_CANCEL:
		
			cancelLayout.setVisibility(View.VISIBLE);
			recordLayout.setVisibility(View.GONE);
			warnLayout.setVisibility(View.GONE);
			break;

		case DIALOG_TYPE_WARN:
			warnLayout.setVisibility(View.VISIBLE);
			cancelLayout.setVisibility(View.GONE);
			recordLayout.setVisibility(View.GONE);
			// One Timer serves every warn panel, and each call schedules a new 800 ms task that
			// posts message 32 to hide the popup.
			if (timer == null) {
				timer = new Timer();
			}
			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					mBaseHandler.obtainMessage(32).sendToTarget();
				}
			};
			timer.schedule(timerTask, 800);
			break;
		}

	}

	// 錯誤確定並重拉
	public void showRetryDialog(String cause) {
		// The cause is kept in retryCause for the confirm handler; an empty cause uses the generic
		// retry text.
		if (!isFinishing()) {
			if (TextUtils.isEmpty(cause)) {
				retryCause = getString(R.string.upload_err_try);
			} else {
				retryCause = cause + ",\n是否重试?";
			}
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("提示")
					.showCancelButton(true)
					.setContentText(retryCause)
					.setCancelText(getString(R.string.cancel))
					.setConfirmText(getString(R.string.ok))
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(
										final SweetAlertDialog sweetAlertDialog) {
									// A cause containing "已注销" opens ChangeTerminalActivity in a
									// new, cleared task instead of retrying.
									if (retryCause.contains("已注销")) {
										Intent intent = new Intent(
												VoiceActivity.this,
												ChangeTerminalActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
									} else {
										sweetAlertDialog.dismiss();
										// Retries with the same upload file, going through the
										// network, size and MD5 checks again.
										sendFileToServer();
									}
								}
							})

					.setCancelClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(
										SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismiss();
									closeProgressDailog();
								}
							}).show();
		}
	}

	/**
	 * While started, it handles "RECORD" broadcasts: it reloads the list for the current baby,
	 * shows a hint for another one, and plays the beep in both cases.
	 */
	private class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("RECORD")) {
				Log.v("Baby", "voicelist INTENT_ACT_RECORD");
				// Stops an ordered broadcast from reaching lower-priority receivers while this
				// screen is registered.
				abortBroadcast();

				// This broadcast carries the number under "baby_number", while the launch intent
				// in onCreate uses "baby".
				String babyNum = intent.getStringExtra("baby_number");
				if (!Utils.getCurrentBabyAddr(context, "").equals(babyNum)) {
					String hint = "您的另一个手表(" + babyNum
							+ ")收到一条新留言，请先切换再查看。";
					showHintDialog(hint);
				} else {
					getVoiceList(null);
				}
				// Each broadcast creates its own MediaPlayer on a new thread, separate from the
				// recording beep in mp.
				new Thread(new Runnable() {

					@Override
					public void run() {
						MediaPlayer beep = MediaPlayer.create(context,
								R.raw.a0);
						try {
							beep.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						beep.start();
						LogUtil.log("beep.start");
					}
				}).start();
			}
		}
	}

	/**
	 * Extra row width in pixels for a message length in seconds. Lengths 1 and 2 add nothing; 3 to
	 * 10 add (t−2)×MAX, so 5 gives 3×MAX; 11 to 20 add 8×MAX + (t−10)×MIN, so 15 gives 8×MAX +
	 * 5×MIN; 21 to 30 add 8×MAX + (t−10)×MIN + (t−20)×MIN, so 25 gives 8×MAX + 20×MIN. Zero,
	 * negative values and lengths of 31 or more return 0.
	 */
	public int getWidth(int voiceTime) {
		int dimensionBASE_INTERVAL_MAX = (int) getResources().getDimension(
				R.dimen.voice_base_interval_MAX);
		int dimensionBASE_INTERVAL_MIN = (int) getResources().getDimension(
				R.dimen.voice_base_interval_MIN);
		int dimension = 0;

		// 1秒、2秒使用基础宽度
		if (voiceTime == 1) {
		} else if (voiceTime == 2) {
		} else if (2 < voiceTime && voiceTime < 11) {
			dimension = (voiceTime - 2) * dimensionBASE_INTERVAL_MAX;
		} else if (10 < voiceTime && voiceTime < 21) {
			dimension = 8 * dimensionBASE_INTERVAL_MAX
					+ dimensionBASE_INTERVAL_MIN * (voiceTime - 10);
		} else if (20 < voiceTime && voiceTime < 31) {
			dimension = 8 * dimensionBASE_INTERVAL_MAX
					+ dimensionBASE_INTERVAL_MIN * (voiceTime - 10)
					+ dimensionBASE_INTERVAL_MIN * (voiceTime - 20);
		}

		return dimension;
	}

}
