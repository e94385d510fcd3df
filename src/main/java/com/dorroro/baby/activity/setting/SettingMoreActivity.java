/*
 * Builds the settings screen with rows for help, data sync, feedback, version check, about, cache
 * cleanup and exit, and shows how long ago the address returned by Utils.getCurrentBabyAddr was
 * last synced. A sync request goes out over HTTP with this activity as the callback. onHttpSuccess
 * then polls through the base class timer until a GetSyncRsp arrives or a "sync" broadcast ends
 * the wait. Both paths store the time in the content provider and post message 29, which makes
 * handleMessage redraw the label. onStart binds SmsService and registers three receivers that
 * onStop releases, so SMS results, sync notices and update answers reach the screen only while it
 * is started.
 */
package com.dorroro.baby.activity.setting;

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
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseSettingUIActivity;
import com.dorroro.baby.activity.HelpActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.http.SmsService;
import com.dorroro.baby.http.UpdateService;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.provider.LocationDB;
import com.dorroro.baby.service.NetworkMonitor;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.AudioFileFunc;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingMoreActivity extends BaseSettingUIActivity {
    private Context mContext;

    /**
     * Gets SMS send and delivery results. A new instance is registered in every onStart and
     * unregistered in onStop.
     */
    HttpSendReceiver httpReceiver = null;
    private PushMessageReceiver mPushMessageReceiver;
    private SoftWareUpdateReceiver softWareUpdateReceiver = null;

    /**
     * Kept as a field, but it is only used inside onStart when the update receiver is registered.
     */
    private IntentFilter softUpdateFilter;


    private Dialog softUpdateDialog = null;

    /**
     * Holds the last intent given to startService for the version check.
     */
    private Intent serverIntent;
    /**
     * Shows the relative sync time plus "更新". It is hidden whenever no time is stored for the
     * current address.
     */
    private TextView tvTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners and inner receivers can pass this activity as a Context.
        mContext = this;
        addToContainer(R.layout.setting_more_activity);
        setupViews();
        setTitleText("设置");

        Utils.setBabyData(this);
    }

    @Override
    protected void onStart() {
        Intent service = new Intent(SettingMoreActivity.this, SmsService.class);
        // Binding is asynchronous, so msgService stays null until onServiceConnected runs.
        // onHttpSuccess relies on it being set before it sends an SMS.
        bindService(service, conn, Context.BIND_AUTO_CREATE);

        httpReceiver = new HttpSendReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lab.sodino.sms.send");
        filter.addAction("lab.sodino.sms.delivery");
        // For ordered broadcasts, a higher priority makes this receiver run before lower-priority
        // ones.
        filter.setPriority(1000);
        registerReceiver(httpReceiver, filter);

        mPushMessageReceiver = new PushMessageReceiver();
        IntentFilter pushfilter = new IntentFilter();
        pushfilter.addAction("sync");
        registerReceiver(mPushMessageReceiver, pushfilter);

        softWareUpdateReceiver = new SoftWareUpdateReceiver();
        softUpdateFilter = new IntentFilter();
        softUpdateFilter.addAction("no_update");
        softUpdateFilter.addAction("update_soft");
        softUpdateFilter.addAction("checkversion_error");
        softUpdateFilter.setPriority(1000);
        registerReceiver(softWareUpdateReceiver, softUpdateFilter);
        // The superclass onStart is called only after all three receivers are registered.
        super.onStart();
    }




    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Posted after a sync completes, from both onHttpSuccess and PushMessageReceiver, so
            // the label matches the newly written time.
            case 29: // refresh the last sync time
                LogUtil.log("HANDLER_UPDATE_UI ss");
                String latestSyncTime = getLatestSyncTime();
                if (!TextUtils.isEmpty(latestSyncTime)) {
                    tvTime.setVisibility(View.VISIBLE);
                    String time = getTimeString(latestSyncTime);
                    tvTime.setText(time + "更新");
                } else {
                    tvTime.setVisibility(View.GONE);
                }
                break;

            // Each of these codes closes the progress dialog and shows msg.obj as text, so the
            // sender must attach a non-null object.
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
                closeProgressDailog();
                String server_error = msg.obj.toString();
                this.showHintDialog(server_error);
                break;
            // Shows the text but leaves any progress dialog open.
            case 20:
                showHintDialog(msg.obj.toString());
                break;
            default:
                break;
        }
        // Returns true for every message, including unknown codes, which marks all of them
        // handled.
        return true;
    }


    private void setupViews() {
        RelativeLayout layout_bangzhu = (RelativeLayout) findViewById(R.id.layout_bangzhu);
        // The help row gets a click listener only when FunctionMask allows it. Otherwise it is
        // hidden and inert.
        if (FunctionMask.bSupportHelpInfo()) {
            layout_bangzhu.setVisibility(View.VISIBLE);
            layout_bangzhu.setOnClickListener(this);
        } else {
            layout_bangzhu.setVisibility(View.GONE);
        }
        RelativeLayout layout_tongbu = (RelativeLayout) findViewById(R.id.layout_tongbu);
        layout_tongbu.setOnClickListener(this);

        RelativeLayout layout_yijian = (RelativeLayout) findViewById(R.id.layout_yijian);
        layout_yijian.setOnClickListener(this);


        RelativeLayout layout_gengxin = (RelativeLayout) findViewById(R.id.layout_gengxin);
        layout_gengxin.setOnClickListener(this);

        RelativeLayout layout_aboutus = (RelativeLayout) findViewById(R.id.layout_about);
        layout_aboutus.setOnClickListener(this);

        RelativeLayout layout_exit = (RelativeLayout) findViewById(R.id.layout_exit);
        layout_exit.setOnClickListener(this);

        RelativeLayout layout_del = (RelativeLayout) findViewById(R.id.layout_del);
        layout_del.setOnClickListener(this);

        tvTime = (TextView) findViewById(R.id.tv_sync_time);
        // Same refresh as message 29, so the label is correct when the screen first opens.
        String latestSyncTime = getLatestSyncTime();
        Log.v("Baby", "latestSyncTime " + latestSyncTime);
        if (!TextUtils.isEmpty(latestSyncTime)) {
            tvTime.setVisibility(View.VISIBLE);
            String time = getTimeString(latestSyncTime);
            tvTime.setText(time + "更新");
        } else {
            tvTime.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.layout_about:
                startActivity(new Intent().setClass(SettingMoreActivity.this, AboutActivity.class));
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
            case R.id.layout_tongbu:
                // In demo mode the sync row does nothing at all.
                if (!BabyMainApplication.getInstance().isDemo()) {
                    if (!Utils.isNetworkAvailable(mContext)) {
                        Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT).show();
                    } else {
                        // A terminal in power-saving mode gets a hint and no request, and the
                        // return skips the progress dialog.
                        if (Utils.isTerminalInSavePower(mContext)) {
                            showHintDialog(R.string.setting_shengdian_hint);
                            return;
                        }
                        showProgressDialog(R.string.data_sync_now);
                        String jsonString = JsonUtils.getSyncString();
                        // The server's reply comes back through onHttpSuccess on this activity.
                        JsonUtils.sendAsyncJsonHttp(mContext, jsonString, this);
                    }

                }
                break;
            case R.id.layout_bangzhu:
                startActivity(new Intent().setClass(SettingMoreActivity.this, HelpActivity.class));
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
            case R.id.layout_yijian:
                startActivity(new Intent().setClass(SettingMoreActivity.this, UserFeedback.class));
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
            case R.id.layout_gengxin:
                if (!Utils.isNetworkAvailable(mContext)) {
                    Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT).show();
                } else {
                    // the update service asks the platform; SoftWareUpdateReceiver shows its answer
                    showProgressDialog();
                    serverIntent = new Intent(mContext, UpdateService.class).setAction("checkversion");
                    startService(serverIntent);
                }
                break;
            case R.id.layout_del:
                // Cache cleanup is unavailable in demo mode.
                if (!BabyMainApplication.getInstance().isDemo()) {
                    showCleanAlertDialog();
                }
                break;
            case R.id.layout_exit:
                // Shutdown happens only after the user confirms in the dialog.
                showAlertDialog();
            default:
                break;
        }

    }

    /**
     * Parses the stored "yyyy-MM-dd HH:mm:ss" text and sorts the elapsed milliseconds into
     * buckets: under 10 minutes, under an hour, hours, yesterday, then days. A text that does not
     * parse gives null.
     */
    private String getTimeString(String latestSyncTime) {
        Date d = new Date();
        DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = sDateFormat.parse(latestSyncTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        long lastTime = date.getTime();
        // A stored time later than now gives a negative value, which falls into the first bucket.
        double elapsed = System.currentTimeMillis() - lastTime;
        String niceTime;
        if (elapsed < 10 * 60 * 1000) {
            niceTime = "几分钟前";
        } else if (elapsed < 60 * 60 * 1000) {
            niceTime = "1小时内";
        } else if (elapsed < 24 * 60 * 60 * 1000) {
            // Truncates to whole hours. For example, 3 h 20 min is 12,000,000 ms, which gives 3
            // and "3小时前".
            int hour = (int) (elapsed / 60.0 / 60 / 1000);
            niceTime = String.format("%d小时前", hour);
        } else if (elapsed < 24 * 60 * 60 * 1000 * 2) {
            niceTime = "昨天";
        } else {
            // Truncates to whole days. For example, 2.5 days is 216,000,000 ms, which gives 2 and
            // "2天前".
            int day = (int) (elapsed / 24.0 / 60 / 60 / 1000);
            niceTime = String.format("%d天前", day);
        }
        return niceTime;
    }

    /**
     * Reads the latest_sync_time column for rows whose current_num equals the current address. It
     * returns null when the cursor is null or no row matches.
     */
    public String getLatestSyncTime() {
        Cursor cursor = null;
        String latestSyncTime = null;
        String babyNum = Utils.getCurrentBabyAddr(this, "");
        String[] CONTENT_PROJECTION = {"latest_sync_time"};
        final String select = "current_num" + "=?";
        final String[] selectArgs = {babyNum};
        try {
            cursor = this.getContentResolver().query(LocationDB.ImageUriColumns.BABY_IMAGE_URI, CONTENT_PROJECTION, select, selectArgs, null);
            if (null != cursor) {
                // With several matching rows, the value from the last row read wins.
                while (cursor.moveToNext()) {
                    latestSyncTime = cursor.getString(cursor.getColumnIndex("latest_sync_time"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latestSyncTime;
    }

    /**
     * Stamps the current time for the current address. It updates the existing rows, or inserts a
     * new row with current_num when none exists.
     */
    private void writeLatestSyncTime() {
        Cursor c = null;
        int count = 0;
        Uri ltnUri = LocationDB.ImageUriColumns.BABY_IMAGE_URI;
        String babyNum = Utils.getCurrentBabyAddr(this, "");
        final String select = "current_num" + "=?";
        final String[] selectArgs = {babyNum};
        Date d = new Date();
        DateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sDateFormat.format(d);
        try {
            c = this.getContentResolver().query(ltnUri, null, select, selectArgs, null);
            if (c != null) {
                count = c.getCount();
            }
        } catch (Exception e) {
            Log.v("Baby", "Exception");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (count != 0) {
            ContentValues values = new ContentValues();
            values.put("latest_sync_time", time);
            this.getContentResolver().update(ltnUri, values, select, selectArgs);
        } else {
            ContentValues values = new ContentValues();
            values.put("latest_sync_time", time);
            values.put("current_num", babyNum);
            this.getContentResolver().insert(ltnUri, values);
        }
    }


    /**
     * Turns off the Umeng library's automatic popup so the listener decides what to show for each
     * status. Results other than an available update are posted to the base handler as message 100
     * with a text.
     */
    private void checkVersion() {
        showProgressDialog();
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                closeProgressDailog();
                switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
                        break;
                    case 1: // has no update
                        getBaseHandler().obtainMessage(100, getString(R.string.version_is_newest)).sendToTarget();
                        break;
                    case 2: // none wifi
                        getBaseHandler().obtainMessage(100, "没有wifi连接， 只在wifi下更新").sendToTarget();
                        break;
                    case 3: // time out
                        getBaseHandler().obtainMessage(100, getString(R.string.version_check_error)).sendToTarget();
                        break;
                }
            }
        });
        // Starts the check. The progress dialog opened above is closed in onUpdateReturned.
        UmengUpdateAgent.forceUpdate(mContext);
    }

    /**
     * Asks for confirmation, then shuts the app down.
     */
    public void showAlertDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("提示")
                .setContentText(getString(R.string.exit_info))
                .showCancelButton(true)
                .setCancelText("取消")
                .setConfirmText("确定")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Stops the monitor service and disables push first, then pops every
                        // tracked activity. The shared client is disconnected and its resources
                        // released before the reference is cleared.
                        stopService(new Intent(mContext, NetworkMonitor.class));
                        Utils.setPush(false);
                        BabyMainApplication.getInstance().manager.popAllActivityExceptOne(null);
                        if (BabyMainApplication.client != null) {
                            try {
                                BabyMainApplication.client.disconnect();
                                BabyMainApplication.client.unregisterResources();
                                BabyMainApplication.client = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Lets the analytics library record the session end before the process is
                        // killed.
                        MobclickAgent.onKillProcess(mContext);
                        finish();
                        // Ends the whole process after finish.
                        System.exit(0);
                    }
                })
                .show();
    }



    public void showCleanAlertDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("提示")
                .setContentText("删除应用缓存文件？")
                .showCancelButton(true)
                .setCancelText("取消")
                .setConfirmText("确定")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        // Clears the directory given by AudioFileFunc.getAMRDirectoryPath. The
                        // success message is posted even when that path was missing.
                        File file = new File(AudioFileFunc.getAMRDirectoryPath());
                        deleteFiles(file);
                        mBaseHandler.obtainMessage(100, "清理成功").sendToTarget();
                    }
                }).show();
    }

    /**
     * Deletes recursively, depth first. Children are removed before their directory, because a
     * directory must be empty to be deleted.
     */
    public void deleteFiles(File file) {
        if (!file.exists()) {
            // Every missing path posts this message, including the starting path.
            mBaseHandler.obtainMessage(100, "缓存文件路径不存在").sendToTarget();
            return;
        }
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            // listFiles returns null when the directory cannot be read. Either that or an empty
            // listing deletes the directory directly.
            if ((files == null) || files.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                deleteFiles(files[i]);
            }
            // The top directory is removed as well, not only its contents.
            file.delete();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            closeProgressDailog();
            unbindService(conn);
            unregisterReceiver(httpReceiver);
            unregisterReceiver(mPushMessageReceiver);
            unregisterReceiver(softWareUpdateReceiver);
        } catch (Exception e) {
        }
    }


    protected SmsService msgService;
    /**
     * Supplies msgService once the bind from onStart completes. Disconnection leaves the old
     * reference in place.
     */
    ServiceConnection conn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            msgService = ((SmsService.MsgBinder) service).getService();
        }
    };

    /**
     * On the first press of back, with no repeat, closes the progress dialog. It returns false so
     * the dialog still handles the key itself.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                closeProgressDailog();
            }
            return false;
        }
    };

    @Override
    public void onHttpSuccess(int resultCode, final String result) {
        super.onHttpSuccess(resultCode, result);
        if (!TextUtils.isEmpty(result)) {
            // An empty reply or the literal text "error" is ignored, and any progress dialog stays
            // open.
            if (result.equalsIgnoreCase("error")) {
                return;
            }
            Gson gson = new Gson();
            CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
            String cause = commandRspDto.getCause();
            final String command = commandRspDto.getCommand();
            // A period of 0 keeps the previously stored poll period.
            if (commandRspDto.getPeriod() != 0) {
                JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
            }
            int status = JsonUtils.convertStatus(commandRspDto.getStatus());
            // Both branches call equals on the command, so the reply must include a command name.
            if (command.equals("SyncRsp")) {
                switch (status) {
                    case JsonUtils.COMMAND_SUCCESS:
                        int sendsms = commandRspDto.getSendsms();
                        // Switches the stored request body to the poll request, so later timer
                        // ticks ask for the sync result instead of starting a new sync.
                        JsonUtils.mJsonContent = JsonUtils.getPollSyncString();
                        if (JsonUtils.mJsonPeriod != 0) {
                            setPollTimer(this, JsonUtils.mJsonPeriod);
                        }
                        // When the server sets sendsms to 1, the returned content is sent by SMS
                        // to the current address through the bound service. Its result arrives in
                        // HttpSendReceiver.
                        if (sendsms == 1) {
                            msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), commandRspDto.getContent(), 0);
                        }
                        break;
                    case JsonUtils.COMMAND_FAIL:
                        closeProgressDailog();
                        showHintDialog(getString(R.string.set_fail), cause);
                        break;
                }
            } else if (command.equals("GetSyncRsp")) {
                switch (status) {
                    case JsonUtils.COMMAND_SUCCESS:
                        // A final GetSyncRsp answer, success or failure, always stops polling and
                        // closes the progress dialog.
                        stopPollTimer();
                        closeProgressDailog();
                        writeLatestSyncTime();
                        showHintDialog(R.string.data_sync_success);
                        mBaseHandler.obtainMessage(29).sendToTarget();
                        break;
                    case JsonUtils.COMMAND_FAIL:
                        stopPollTimer();
                        closeProgressDailog();
                        showHintDialog(getString(R.string.set_fail), cause);
                        break;
                    // The result is still pending, so the timer is re-armed with the stored period
                    // to poll again.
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
     * Finishes a sync when the "sync" broadcast arrives. It takes the same steps as a successful
     * GetSyncRsp, so either path can end the wait.
     */
    public class PushMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("sync")) {
                    closeProgressDailog();
                    stopPollTimer();
                    writeLatestSyncTime();
                    showHintDialog(R.string.data_sync_success);
                    mBaseHandler.obtainMessage(29).sendToTarget();
                }
            }
        }
    }

    /**
     * Reports SMS send and delivery failures by closing the progress dialog and showing a failure
     * hint. Success is only logged.
     */
    private class HttpSendReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // Result code set for this broadcast by its sender.
            int resultCode = getResultCode();
            if (actionName.equals("lab.sodino.sms.send")) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.d("Baby", "BaseListUIActivity ACTION_SMS_SEND RESULT_OK ");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.d("Baby", "onReceive ACTION_SMS_SEND ERROR");
                        closeProgressDailog();
                        showHintDialog(R.string.sms_send_fail);
                        break;
                }

            } else if (actionName.equals("lab.sodino.sms.delivery")) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.d("Baby", "ACTION_SMS_DELIVERY RESULT_OK ");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.d("Baby", "ACTION_SMS_DELIVERY ERROR ");
                        closeProgressDailog();
                        showHintDialog(R.string.sms_send_fail);
                        break;
                }
            }
        }

    }

    /**
     * Shows the answer from UpdateService for the check started by the update row.
     */
    private class SoftWareUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // Closes the progress dialog for every registered action, including "update_soft",
            // which shows nothing here.
            closeProgressDailog();
            if ("no_update".equals(actionName)) {
                getBaseHandler().obtainMessage(100, getString(R.string.version_is_newest)).sendToTarget();
            } else if ("checkversion_error".equalsIgnoreCase(actionName)) {
                getBaseHandler().obtainMessage(100, getString(R.string.version_check_error)).sendToTarget();
            }
        }

    }

}
