/*
 * Base activity for screens that need shared app state, one progress dialog, one hint dialog and
 * HTTP callbacks. onCreate creates a Handler that routes messages back to handleMessage and caches
 * the baby data held by the application object. The progress and hint helpers each keep a single
 * instance and close the old one before showing a new one. onResume reports to the analytics agent
 * and checks the login state. If the in-memory login data is gone while the saved "login" flag is
 * still true, it tears down the MQTT client and restarts at the terminal-selection screen in a
 * cleared task. The class is also the callback for async JSON requests, including the one fired by
 * the poll timer.
 */
package com.dorroro.baby.activity.Base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.activity.VoiceActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.asyncHttp.AsyncHttpHelperInterface;
import com.dorroro.baby.model.BabyData;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.TerminalConfInfoJson;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MapBaseActivity extends Activity implements Handler.Callback, AsyncHttpHelperInterface{

    /**
     * Only one progress dialog is tracked at a time; showProgressDialog replaces this instance
     * each time, so other methods always act on the latest dialog.
     */
    private ProgressDialog mBaseProgressDialog = null;
    /**
     * Because it is built with this as its Callback, every message sent to it reaches
     * handleMessage below.
     */
    protected Handler mBaseHandler;
    private Context mContext;

    public BabyData babyData = null;
    private Dialog hintDialog = null;
    private int lockBTime = 0;
    /**
     * Static, so the flag is shared by every instance of this class and its subclasses.
     */
    public static boolean dWGetResult = false;  //是否获取数据标识
    private Timer mPollTimer = null;
    public boolean bGetPush = false;  // 是否收到推送

    /**
     * Override this to do any work that must be completed prior to initializing
     * with the main view and all its components.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so the Handler uses the main looper; setPollTimer depends on
        // this to run its request on the UI thread.
        mBaseHandler = new Handler(this);
        // The cached reference is taken once per onCreate, not refreshed on resume.
        babyData = BabyMainApplication.getInstance().getBabyData();
        mBaseProgressDialog = new ProgressDialog(this);
        mContext = this;
    }


    /**
     * Activity获得焦点时调用
     */
    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);  // 友盟分析

        // The flag defaults to false when it is absent, so a fresh install never triggers the
        // redirect below.
        Boolean bLogin = getSharedPreferences("pre", MODE_PRIVATE).getBoolean("login", false);

        if (getLoginData() == null)
            LogUtil.log("MapBase bLogin " + bLogin);

        /* 未登录状态跳转到登录页 */
        if (getLoginData() == null && bLogin) {

            Utils.setPush(false); /* 设置推送状态 */

            // unregisterResources runs before disconnect. The static field is nulled only when
            // neither call throws MqttException; otherwise it keeps its old value.
            if (BabyMainApplication.client != null) {
                try {
                    BabyMainApplication.client.unregisterResources();
                    BabyMainApplication.client.disconnect();
                    BabyMainApplication.client = null;
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }

            // The activity finishes first, then NEW_TASK with CLEAR_TASK empties the back stack,
            // so Back cannot return to screens that depend on login data.
            finish(); // 跳转登录界面前销毁MapBaseActivity

            Intent intent = new Intent(MapBaseActivity.this, ChangeTerminalActivity.class); // 跳转登录界面
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    /**
     * Activity被覆盖到下面或者锁屏时被调用
     */
    @Override
    protected void onPause() {

        super.onPause();
        MobclickAgent.onPause(this);
    }


    private void checkNetwork() {
        boolean bNet = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if (NetworkInfo.State.CONNECTED == wifi) {
            bNet = true;
        }
        NetworkInfo.State mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        if (NetworkInfo.State.CONNECTED == mobile) {
            bNet = true;
        }
        if (!bNet) {
            finish();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Closing the dialog in onStop keeps it from staying attached to a window that is no
        // longer visible.
        closeProgressDailog();
    }


    public void showProgressDialog() {
        if (!isFinishing()) {
            showProgressDialog(getString(R.string.wait_pls));
        }
    }


    private void showProgressDialog(String strContent) {
        // 先关闭之前的窗口
        closeProgressDailog();
        mBaseProgressDialog = null;
        mBaseProgressDialog = new ProgressDialog(this);
        mBaseProgressDialog.setMessage(strContent);
        mBaseProgressDialog.setIndeterminate(true);
        // Back can still cancel the dialog, but a touch outside it cannot.
        mBaseProgressDialog.setCancelable(true);
        mBaseProgressDialog.setCanceledOnTouchOutside(false);
        mBaseProgressDialog.show();

        // The listener is attached after show() and returns false, so the normal Back handling
        // still runs. It reacts only to the first Back event, where repeat count is 0, not to
        // auto-repeats.
        mBaseProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getRepeatCount() == 0)) {
                    closeProgressDailog();
                }

                return false;
            }
        });
    }


    public void showProgressDialog(int nResId) {
        if (!isFinishing()) {
            showProgressDialog(getString(nResId));
        }
    }


    // 设置监听加载框监听键盘事件
    public void setProgressDialogBackListener(DialogInterface.OnKeyListener keylistener) {
        // This replaces the Back listener on the current dialog only; the next showProgressDialog
        // builds a new dialog with the default listener again.
        mBaseProgressDialog.setOnKeyListener(keylistener);
    }


    public boolean isShowingProgressDialog() {
        if (mBaseProgressDialog != null && mBaseProgressDialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }


    public void closeProgressDailog() {
        if (mBaseProgressDialog != null && mBaseProgressDialog.isShowing()) {
            // Dismiss is skipped while the activity is finishing, so the dialog is not touched
            // during teardown.
            if (!isFinishing()) {
                mBaseProgressDialog.dismiss();
            }

        }
    }


    public void showHintDialog(int titleId) {
        if (!isFinishing()) {
            showHintDialog(getString(titleId));
        }
    }


    public void showHintDialog(String strContent) {
        if (!isFinishing()) {
            // 先关闭之前的窗口
            closeHintDailog();
            // Reassigning hintDialog after closeHintDailog means only the newest hint dialog is
            // tracked and closed later.
            hintDialog = new SweetAlertDialog(this).setTitleText("提示").setContentText(strContent)
                    .setConfirmText("确定");
            hintDialog.show();
        }
    }


    public void showHintDialog(String strTitle, String strContent) {
        if (!isFinishing()) {
            // 先关闭之前的窗口
            closeHintDailog();

            hintDialog = new SweetAlertDialog(this).setTitleText(strTitle).setConfirmText(getString(R.string.ok))
                    .setContentText(strContent);
            hintDialog.show();
        }
    }


    public void showExitHintDialog(String strContent) {
        if (!isFinishing()) {
            // 先关闭之前的窗口
            closeHintDailog();

            hintDialog = new SweetAlertDialog(this).setTitleText("提示").setContentText(strContent)

                    .setConfirmText(getString(R.string.ok))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // The dialog is dismissed before navigating, then the
                            // terminal-selection screen opens in a cleared task, the same way
                            // onResume does.
                            if (hintDialog != null && hintDialog.isShowing()) {
                                hintDialog.dismiss();
                            }

                            Intent intent = new Intent(MapBaseActivity.this,
                                    ChangeTerminalActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    });
            hintDialog.show();
        }
    }


    public void showRecordHintDialog(String strContent) {
        if (!isFinishing()) {
            // 先关闭之前的窗口
            closeHintDailog();

            hintDialog = new SweetAlertDialog(this).setTitleText("提示").setContentText(strContent)
                    .setConfirmText("确定").setCancelText("取消").showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // On confirm, the recording screen opens as a new task on top; the
                            // cancel button just closes the dialog.
                            sDialog.dismiss();

                            Intent intent = new Intent(MapBaseActivity.this, VoiceActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
            hintDialog.show();
        }
    }


    public void closeHintDailog() {
        if (hintDialog != null && hintDialog.isShowing()) {
            if (!isFinishing()) {
                hintDialog.dismiss();
            }
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        // 处理消息
        switch (msg.what) {
            case 100:
                String strTxt = msg.obj.toString();
                Toast.makeText(this, strTxt, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * Get reference to the base Handler
     *
     * @return
     */
    public Handler getBaseHandler() {
        return mBaseHandler;
    }


    public boolean bUpdateProgressBar() {
        // Returns true while lockBTime is 0.
        return this.lockBTime == 0;
    }


    public void setPollTimer(final Context context, int interval) {
        // Any earlier timer is cancelled first, so at most one request is pending. schedule(task,
        // delay) fires once, not repeatedly; for example, interval 5 becomes 5000 ms.
        stopPollTimer();

        mPollTimer = new Timer();
        mPollTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The request goes out from the main thread, which also gets its reply, so the
                // timer's thread keeps no message loop and ends when the timer is cancelled.
                mBaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // JsonUtils.mJsonContent is read when the task fires, not when the timer
                        // is set, so its latest value is sent; replies come back to this activity.
                        JsonUtils.sendAsyncJsonHttp(context, JsonUtils.mJsonContent, MapBaseActivity.this);
                    }
                });
            }
        }, interval * 1000); // after interval seconds
    }


    public void stopPollTimer() {
        // Safe to call repeatedly; after the first call the field is null and nothing happens.
        if (mPollTimer != null) {
            mPollTimer.cancel();
            mPollTimer = null;
        }
    }


    @Override
    public void onHttpStart() {

    }


    @Override
    public void onHttpFinish() {

    }


    /**
     * 异步加载返回成功
     *
     * @param result 返回结果
     */
    @Override
    public void onHttpSuccess(int resultCode, String result) {

        LogUtil.log("onHttpSuccess result " + result);
        // The result is logged for every code, but only a non-200 code shows the generic failure
        // hint. Subclasses call this first and then parse the body.
        if (resultCode != HttpStatus.SC_OK) {
            showHintDialog("操作失败");
        }
    }


    /**
     * 异步加载返回失败
     *
     * @param reason      失败原因
     * @param throwString 异常抛出
     */
    @Override
    public void onHttpFailure(String reason, String throwString) {

        LogUtil.log("onHttpFailure reason " + throwString);
        // The progress dialog is always closed on failure, but a hint appears only when the
        // network is unavailable; other failures are only logged.
        closeProgressDailog();
        if (!Utils.isNetworkAvailable(this)) {
            showHintDialog(R.string.network_err);
        }
    }


    public TerminalConfInfoJson getTempSettingData() {
        return BabyMainApplication.getInstance().getTempSettingData();
    }


    public LoginRspDto getLoginData() {
        // Returns whatever the application object holds; onResume treats null as not logged in.
        return BabyMainApplication.getInstance().getLoginData();
    }


    @Override
    public void onHttpSuccess(int resultCode, File file) {
    }




    /**
     * A non-static inner class, so each receiver is tied to the activity instance that created it
     * and finishes only that one.
     */
    public class ExitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The null check comes first, so an intent without an action is ignored rather than
            // throwing.
            if (action != null && action.equals("com.hi2.baby.action.exit")) {
                MapBaseActivity.this.finish();
            }
        }
    }


}
