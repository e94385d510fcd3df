/*
 * Edits the list of timed location-report entries kept in the application's temporary setting data
 * and syncs that list with the saved login configuration. initTableData turns each
 * TerminalConfReport into a three-column Row that the Table2Adapter list shows. Tapping a row or
 * the add button fills the edit panel; checkData validates the panel, and updateData writes the
 * entry back into the reports list and rebuilds the table. On back, the temporary reports are
 * compared with the login configuration and the user may sync them as JSON; settingSuccess and
 * settingFailure then make the two lists match and post message 29 to redraw. Receivers and the
 * SmsService binding are set up in onStart and released in onStop.
 */
package com.dorroro.baby.activity.setting;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseListUIActivity;
import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.adapter.Table2Adapter;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.http.SmsService;
import com.dorroro.baby.model.Column;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.Row;
import com.dorroro.baby.model.TableData;
import com.dorroro.baby.model.TerminalConfInfoJson;
import com.dorroro.baby.model.TerminalConfReport;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingReportLocation extends BaseListUIActivity implements
        View.OnClickListener, Table2Adapter.IdelHttpCallback, AdapterView.OnItemClickListener {
    public static final String[] CONTENT_PROJECTION = {"report_time", "reportTimeStatus"};
    private Table2Adapter adapter;
    /**
     * Holds the row position last passed to sendDelHttpContent.
     */
    private int mDelPosition = 0;

    private TableData tableData;
    final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private Button btnStart, btnStop;
    private ImageView startSelect, endSelect, weekSelect;
    private EditText edStartTime, edStopTime, edInterval;

    /**
     * One flag per day view: index 0 stands for day digit 7, and indexes 1 to 6 stand for digits 1
     * to 6. It is null until btn_add or onItemClick creates it, so toggle and checkData need one
     * of those to run first.
     */
    private boolean[] bCheckedArray;
    /**
     * Day digits built by checkData from bCheckedArray, e.g. "137"; updateData and
     * packAddDataForDB read it afterwards.
     */
    private String strWeek;
    HttpSendReceiver httpReceiver = null;
    private Context mContext;
    private LinearLayout mPartInfo;
    /**
     * True when the entry reports at an interval, false when the interval is 0, which means
     * reporting is stopped.
     */
    private boolean bReport;
    /**
     * Start times of the loaded reports as HHMM integers, e.g. "08:30" gives 830; rebuilt at the
     * length of reports by each initTableData call.
     */
    private int[] startTimeArray;
    private int[] stopTimeArray;

    private ListView mListView;
    /**
     * The report entries shown in the table. initTableData reloads it from the temporary setting
     * data, and updateData and sendDelHttpContent change it in place before rebuilding the table.
     */
    private List<TerminalConfReport> reports = null;

    /**
     * The seven day views tv_0 to tv_6; index i lines up with bCheckedArray[i].
     */
    private TextView[] tvArray = new TextView[7];

    private PushMessageReceiver mPushMessageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The edit panel views must be found before the day views and the list, because later
        // steps set listeners on them and initTableData changes the list's visibility.
        super.onCreate(savedInstanceState);
        mContext = SettingReportLocation.this;
        Utils.setBabyData(this);

        this.addToMainContainer(R.layout.setting_list_ui);
        this.addToEditContainer(R.layout.settting2_report_location_edit);
        this.setHelpInfo(getResources().getString(R.string.report_hint_start)
                + Utils.getMaxReportNum(this) + getResources().getString(R.string.report_hint_end));
        setupEditPanel();

        // Looks up each day view by its resource name "tv_" + i in the app package, so the layout
        // must define all seven ids or the setOnClickListener call fails.
        for (int i = 0; i < tvArray.length; i++) {
            String buttonID = "tv_" + i;
            int resID = getResources().getIdentifier(buttonID, "id",
                    "com.dorroro.baby");
            tvArray[i] = (TextView) findViewById(resID);
            tvArray[i].setOnClickListener(this);
        }
        initList();
    }

    @Override
    protected void onStart() {
        // Binds SmsService, with conn keeping the binder's service, and registers both receivers;
        // onStop undoes all of this, so the pairs stay balanced across start and stop.
        super.onStart();
        Intent intent = new Intent(this, SmsService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
        httpReceiver = new HttpSendReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lab.sodino.sms.send");
        filter.addAction("lab.sodino.sms.delivery");
        // Priority 1000 puts this receiver ahead of lower-priority receivers when the send or
        // delivery broadcast is delivered in order.
        filter.setPriority(1000);
        registerAppReceiver(httpReceiver, filter);

        // Register PushMessage Receiver
        mPushMessageReceiver = new PushMessageReceiver();
        IntentFilter pushfilter = new IntentFilter();
        pushfilter.addAction("setting");
        pushfilter.addAction("report");
        registerAppReceiver(mPushMessageReceiver, pushfilter);
    }

    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
     * from other apps do not reach it; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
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
                showHintDialog(server_error);
                break;
            case 18: {
                String result = msg.obj.toString();
                // For code 18 a result still containing "WAITING" is treated as a timeout; any
                // other result goes to dealWithResult.
                if (result.contains("WAITING")) {
                    showHintDialog(R.string.setting_timeout);
                } else {
                    dealWithResult(result);
                }
                break;
            }
            case 19: {
                String result = msg.obj.toString();
                // For code 19 the wait dialog is shown again only while bUpdateProgressBar()
                // allows it; otherwise the result goes to dealWithResult, which matches no branch
                // for a WAITING string and leaves the dialog as it is.
                if (result.contains("WAITING") && bUpdateProgressBar()) {
                    showProgressDialog(R.string.setting_wait_again);
                } else {
                    dealWithResult(result);
                }
                break;
            }
            case 29: {
                // report list changed: refresh unless the edit panel is shown
                if (!isEditView()) {
                    tableData = initTableData();
                    adapter.notifyDataChanged(tableData);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case 20: {
                String strMsg = msg.obj.toString();
                showHintDialog(strMsg);
                break;
            }
        }
        return true;
    }

    /**
     * Checks the result in order: any text containing "SUCCESS" refreshes the baby data, posts the
     * success text as message 100 and closes the screen; exactly "ERROR" shows the data-error
     * hint; text containing "FAIL" shows the segment after its first colon, e.g. "FAIL:busy" shows
     * "busy". Any other result changes nothing.
     */
    private void dealWithResult(String result) {
        if (result.contains("SUCCESS")) {
            closeProgressDailog();
            Utils.setBabyData(this);
            mBaseHandler.obtainMessage(100,
                    getString(R.string.set_cmd_success)).sendToTarget();
            finish();
        } else if ("ERROR".equals(result)) {
            closeProgressDailog();
            showHintDialog(R.string.setting_success_data_error);
        } else if (result.contains("FAIL")) {
            closeProgressDailog();
            showHintDialog(result.split(":")[1]);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every exception from these calls is swallowed; a throw skips the calls after it in the
        // block.
        try {
            closeProgressDailog();
            unbindService(conn);
            unregisterReceiver(httpReceiver);
            unregisterReceiver(mPushMessageReceiver);
        } catch (Exception e) {
        }
    }

    private void initList() {

        mListView = (ListView) findViewById(R.id.listview);
        // mListView must be assigned before this call, because initTableData sets its visibility.
        tableData = initTableData();

        adapter = new Table2Adapter(this, tableData);
        adapter.setCallback(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
    }

    private void setupEditPanel() {
        mPartInfo = (LinearLayout) findViewById(R.id.part_info);
        btnStart = (Button) findViewById(R.id.btn_start);
        btnStop = (Button) findViewById(R.id.btn_stop);
        startSelect = (ImageView) findViewById(R.id.start_select);
        endSelect = (ImageView) findViewById(R.id.end_select);
        weekSelect = (ImageView) findViewById(R.id.week_select);

        startSelect.setOnClickListener(this);
        endSelect.setOnClickListener(this);
        weekSelect.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        edStartTime = (EditText) findViewById(R.id.time_start);
        edStopTime = (EditText) findViewById(R.id.time_end);
        edInterval = (EditText) findViewById(R.id.edit_interval);

    }

    /**
     * Joins each row's column texts with ";" and passes the row to parseRowData, e.g.
     * "08:00-09:30;15;1/3/5;" for one row; the encoded rows are concatenated in table order.
     */
    private String getTableContent() {
        String strContent = "";
        String rowData = "";
        for (int rowIndex = 0; rowIndex < tableData.getRowCount(); rowIndex++) {
            rowData = "";
            Row row = tableData.getRowItem(rowIndex);
            for (int columnIndex = 0; columnIndex < row.getColumnCount(); columnIndex++) {
                Column column = row.getColumn(columnIndex);
                rowData += column.getContent() + ";";
            }
            strContent += parseRowData(rowData);
        }
        return strContent;
    }

    /**
     * Turns one ";"-joined row back into the entry code "days/HHMMHHMMinterval,". Example:
     * "08:00-09:30;15;1/3/5;" gives time "08000930", interval "15" and days "1/3/5", so the result
     * is "1/3/5/0800093015,". The row must have at least three segments.
     */
    String parseRowData(String rawData) {
        String[] splitData;
        // The everyday label is turned back into "*" first so the day part of that row encodes as
        // "*".
        if (rawData.contains(getResources().getString(R.string.everyday))) {
            rawData = rawData.replace(
                    getResources().getString(R.string.everyday), "*");
        }

        splitData = rawData.split(";");

        String time = splitData[0].replace("-", "").replace(":", "");

        String interval = splitData[1].replace(",", "");

        String week = splitData[2].replace(getString(R.string.week), "")
                .replace(",", "");
        String retData = week + "/" + time + interval + ",";
        return retData;
    }

    /**
     * Reuses the existing tableData and refills it from the reports list. When the temporary
     * setting data is null the previous reports are kept, and a null list becomes empty. An empty
     * list hides the ListView and shows the no-data status.
     */
    private TableData initTableData() {

        String[] strColumns = new String[3];
        if (tableData == null) {
            tableData = new TableData();
        }
        TerminalConfInfoJson tempSettingData = BabyMainApplication.getInstance()
                .getTempSettingData();
        if (getTempSettingData() != null) {
            reports = tempSettingData.getReports();
        }
        if (reports == null) {
            reports = new ArrayList<>();
        }
        int length = reports.size();
        if (length == 0) {
            mListView.setVisibility(View.GONE);
            setNormalStatus(getResources().getText(R.string.no_report_data)
                    .toString());
        } else {
            mListView.setVisibility(View.VISIBLE);
            setNormalStatus(null);
        }

        ArrayList<Row> datas = new ArrayList<Row>();
        startTimeArray = new int[length];
        stopTimeArray = new int[length];

        int startTimeIndex = 0;
        int stopTimeIndex = 0;
        // Each report becomes a row of time range, interval (or the stop label when the period is
        // 0) and day text. A report whose times do not parse as numbers is logged and left out, so
        // row ids follow list positions and may skip a number.
        for (int rowIndex = 0; rowIndex < length; rowIndex++) {
            try {
                TerminalConfReport report = reports.get(rowIndex);
                startTimeArray[startTimeIndex++] = Integer.valueOf(report
                        .getStarttime().replace(":", ""));

                stopTimeArray[stopTimeIndex++] = Integer.valueOf(report
                        .getEndtime().replace(":", ""));
                strColumns[0] = report.getStarttime() + "-"
                        + report.getEndtime();
                if (report.getPeriod() == 0) {
                    strColumns[1] = "停止上报";
                } else {
                    strColumns[1] = String.valueOf(report.getPeriod());
                }

                strColumns[2] = concatWeek(report.getDate());
                Column[] columns = {
                        new Column(0, Row.DataType.TEXT_VIEW, strColumns[0], 0.10f),
                        new Column(1, Row.DataType.TEXT_VIEW, strColumns[1], 0.28f),
                        new Column(2, Row.DataType.TEXT_VIEW, strColumns[2], 0.18f) };
                Row row = new Row(rowIndex, columns);
                datas.add(row);
            } catch (Exception e) {
                LogUtil.logErr(e);
            }
        }

        tableData.setDatas(datas);

        return tableData;
         }
		
		/**
		 * "*" and "1234567" both give the everyday label; any other text gets "/" between its
		 * characters, e.g. "135" gives "1/3/5" and "" gives "".
		 */
		public String concatWeek(String str) {
			int index = 0;	
			int length=str.length();
			String s;
			if(str.equals("*")||str.equals("1234567"))
			{
				s = getString(R.string.everyday);
			}
			else{
					StringBuffer sbRet = new StringBuffer();
					for(;index<length;index++){
							sbRet.append(str.substring(index,index + 1));
							if(index != length - 1)
							sbRet.append("/");
						}
						s = sbRet.toString();
					}
					return s;
				}
			
			/**
			 * Needs at least eight characters, in HHMMHHMM form: "08000930" gives "08:00-09:30".
			 */
			public String concatTime(String str) {
			StringBuffer sbRet = new StringBuffer();
			sbRet.append(str.substring(0,2)).append(":").append(str.substring(2,4))
				 .append("-").append(str.substring(4, 6)).append(":").append(str.substring(6, 8));
			return sbRet.toString();
		}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The dialog decides whether the screen closes, so the key is consumed.
            case KeyEvent.KEYCODE_BACK: {
                showAlertDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In demo mode it goes straight to the map screen. Otherwise it compares the temporary reports
     * with the login configuration's reports; with no difference it just closes, and with a
     * difference it asks whether to sync before leaving.
     */
    public void showAlertDialog() {
        if (BabyMainApplication.getInstance().isDemo()) {
            finish();
            startActivity(new Intent(mContext, Map2Activity.class));
        } else {
            LoginTerminalConfJson configs = getLoginData().getConfigs();
            List<TerminalConfReport> reports = configs.getReports();
            StringBuilder sb = new StringBuilder();
            StringBuilder msgBuilder = new StringBuilder();
            // msgBuilder collects the names of changed sections; an empty builder means nothing
            // needs saving.
            if (!StringUtil.equals(getTempSettingData().getReports(), reports)) {
                msgBuilder.append("\"定时定位间隔设置\",");
            }

            if (TextUtils.isEmpty(msgBuilder.toString())) {
                finish();
            } else {
                sb.append(getString(R.string.save_before_exit));
                sb.append(msgBuilder.toString());
                sb.append(getString(R.string.save_before_exit_end));
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("提示")
                        .setContentText(sb.toString())
                        .setCancelText("取消")
                        .setConfirmText("同步!")
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Cancelling clears the two babyData change flags and closes
                                // without sending, leaving the temporary reports unsynced.
                                if (babyData.isbChangeShengdian()) {
                                    babyData.setbChangeShengdian(false);
                                }
                                if (babyData.isbChangeAlarmSms()) {
                                    babyData.setbChangeAlarmSms(false);
                                }
                                finish();
                                sDialog.dismiss();
                            }
                        })
                        .setConfirmClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        // Without a network only a toast is shown and the screen
                                        // stays open; otherwise the whole setting is sent as JSON
                                        // with this activity as the callback.
                                        if (!Utils.isNetworkAvailable(mContext)) {
                                            Toast.makeText(mContext, R.string.network_err,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            showProgressDialog();
                                            startCommand();
                                            String jsonString = JsonUtils.getSettingString(mContext);
                                            JsonUtils
                                                    .sendAsyncJsonHttp(mContext, jsonString,
                                                            SettingReportLocation.this);
                                        }
                                    }
                                }).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // In demo mode the base handler still runs but none of the cases below do.
        if (!BabyMainApplication.getInstance().isDemo()) {
        switch (id) {
            // Resets the edit panel for a new entry: empty times, interval 10, reporting on and
            // all seven days unchecked.
            case R.id.btn_add:
                edStartTime.getText().clear();
                edStopTime.getText().clear();
                edInterval.getText().clear();
                edInterval.setText("10");
                setStartReport(true);
                bCheckedArray = new boolean[]{false, false, false, false, false, false, false};
                for (int i = 0; i < tvArray.length; i++) {
                    tvArray[i].setBackgroundResource(R.color.white);
                }
                setWeekHeight();
                break;
            case R.id.btn_sync:
                // The sync and OK buttons act only while they carry no tag.
                if (v.getTag() == null) {
                    sendSettingData();
                }
                break;

            case R.id.btn_ok:
                if (v.getTag() == null) {
                    // updateData runs only after checkData passes, so it can parse the interval
                    // and rely on strWeek.
                    if (checkData()) {
                        updateData();
                    }
                }
                break;
            case R.id.tv_0:
                toggle(v, 0);
                break;
            case R.id.tv_1:
                toggle(v, 1);
                break;
            case R.id.tv_2:
                toggle(v, 2);
                break;
            case R.id.tv_3:
                toggle(v, 3);
                break;
            case R.id.tv_4:
                toggle(v, 4);
                break;
            case R.id.tv_5:
                toggle(v, 5);
                break;
            case R.id.tv_6:
                toggle(v, 6);
                break;

            case R.id.btn_start:
                setStartReport(true);
                break;

            case R.id.btn_stop:
                setStartReport(false);

                break;

            case R.id.start_select:
            case R.id.end_select: {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);
                // The clicked id is copied into a final local so the listener knows which field to
                // fill.
                final long viewId = v.getId();
                TimePickerDialog timePickDialog = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view,
                                                  int hourOfDay, int minute) {
                                StringBuffer strBuffer = new StringBuffer();
                                String strHourOfDay;
                                // Hours and minutes are zero-padded so the text keeps HH:MM form,
                                // e.g. 9 and 5 give "09:05", which the ":" stripping in checkData
                                // turns into 905.
                                if (hourOfDay < 10) {
                                    strHourOfDay = "0"
                                            + String.valueOf(hourOfDay);
                                } else {
                                    strHourOfDay = String.valueOf(hourOfDay);
                                }
                                String strMinute;
                                if (minute < 10) {
                                    strMinute = "0" + String.valueOf(minute);
                                } else {
                                    strMinute = String.valueOf(minute);
                                }

                                strBuffer.append(strHourOfDay).append(":")
                                        .append(strMinute);
                                if (viewId == R.id.start_select) {
                                    edStartTime.setText(strBuffer.toString());
                                } else {
                                    edStopTime.setText(strBuffer.toString());
                                }
                            }
                        }, mHour, mMinute, true);
                timePickDialog.show();
                break;
            }
        }
        }
    }

    /**
     * Makes each day view square by setting its height to its current width; before the first
     * layout pass getWidth() returns 0.
     */
    public void setWeekHeight() {
        for (int i = 0; i < tvArray.length; i++) {
            String buttonID = "tv_" + i;
            int resID = getResources().getIdentifier(buttonID, "id",
                    "com.dorroro.baby");
            TextView tvView = (TextView) findViewById(resID);
            tvView.setHeight(tvView.getWidth());
        }
    }

    /**
     * Flips the day flag at index and shows the circle background when checked or white when
     * unchecked.
     */
    public void toggle(View view, int index) {
        if (bCheckedArray[index]) {
            view.setBackgroundResource(R.color.white);
            bCheckedArray[index] = false;
        } else {
            view.setBackgroundResource(R.drawable.circle_bg);
            bCheckedArray[index] = true;
        }
    }

    /**
     * Switching also resets the interval field, to "10" when starting and to "0" with the field
     * disabled when stopping, so a typed interval is lost.
     */
    private void setStartReport(boolean bReport) {
        if (bReport) {
            btnStart.setBackgroundResource(R.color.bright_blue);
            btnStop.setBackgroundResource(R.color.light_grey);
            edInterval.setText("10");
            edInterval.setEnabled(true);
            this.bReport = true;
        } else {
            btnStop.setBackgroundResource(R.color.bright_blue);
            btnStart.setBackgroundResource(R.color.light_grey);
            edInterval.setText("0");
            edInterval.setEnabled(false);
            this.bReport = false;

        }
    }

    /**
     * Builds an entry from the panel; the date comes from strWeek with any "/" removed. In add
     * mode the entry is appended, otherwise it replaces the one at curPosition and keeps the old
     * date if strWeek is empty. It then closes the panel and rebuilds the table.
     */
    private void updateData() {
        TerminalConfReport reportItem = new TerminalConfReport();
        reportItem.setStarttime(edStartTime.getText().toString());
        reportItem.setEndtime(edStopTime.getText().toString());
        reportItem.setPeriod(Integer.valueOf(edInterval.getText().toString()));

        if (!TextUtils.isEmpty(strWeek)) {
            reportItem.setDate(strWeek.replace("/", ""));
        }
        // action 0: add a new report, otherwise modify the one at curPosition
        if (action == ACTION_ADD) {
            reports.add(reportItem);

        } else {
            if (TextUtils.isEmpty(strWeek)) {
                TerminalConfReport oldreportItem = reports.get(curPosition);
                reportItem.setDate(oldreportItem.getDate());
            }
            reports.remove(curPosition);
            reports.add(curPosition, reportItem);
        }
        showEditPanle(false);
        tableData = initTableData();
        adapter.notifyDataChanged(tableData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks run in order and the first failure posts its message and returns false: entry count
     * limit (add mode only), empty start or stop, time format, interval present and from 10 to 250
     * while reporting, interval within the window, at least one day, start before stop, and no
     * clash with other entries.
     */
    private boolean checkData() {
        if (action == ACTION_ADD
                && tableData.getRowCount() >= Utils.getMaxReportNum(this)) {
            getBaseHandler().obtainMessage(100,
                    getString(R.string.data_max_error)).sendToTarget();
            return false;
        }
        if (TextUtils.isEmpty(edStartTime.getText().toString())) {
            getBaseHandler().obtainMessage(100,
                    getString(R.string.input_start_time)).sendToTarget();
            return false;
        }

        if (TextUtils.isEmpty(edStopTime.getText().toString())) {
            getBaseHandler().obtainMessage(100,
                    getString(R.string.input_end_time)).sendToTarget();
            return false;
        }
        if (!StringUtil.isTimeFormat(edStartTime.getText().toString())
                || !StringUtil.isTimeFormat(edStopTime.getText().toString())) {
            Toast.makeText(this, R.string.time_format_err, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        String startTime = edStartTime.getText().toString().replace(":", "");
        String stopTime = edStopTime.getText().toString().replace(":", "");

        String edIntervalTime = edInterval.getText().toString();
        if (TextUtils.isEmpty(edIntervalTime)) {
            getBaseHandler().obtainMessage(100,
                    getString(R.string.input_gap_time)).sendToTarget();
            edInterval.requestFocus();
            return false;
        } else if (Integer.parseInt(edIntervalTime) < 10 && bReport) {
            getBaseHandler().obtainMessage(100,
                    getString(R.string.input_gap_time_small)).sendToTarget();
            edInterval.requestFocus();
            return false;
        } else if (Integer.parseInt(edIntervalTime) > 250 && bReport) {
            getBaseHandler().obtainMessage(100,
                    getString(R.string.input_gap_time_big)).sendToTarget();
            edInterval.requestFocus();
            return false;
        }

        String start = edStartTime.getText().toString();
        String stop = edStopTime.getText().toString();
        String[] startArry = start.split(":");
        String[] stopArry = stop.split(":");
        int startHour = Integer.valueOf(startArry[0]);
        int stopHour = Integer.valueOf(stopArry[0]);
        int startMinute = Integer.valueOf(startArry[1]);
        int stopMinute = Integer.valueOf(stopArry[1]);

        // The window is counted in minutes, e.g. 08:00 to 08:30 is 30, so an interval of 45 fails.
        // When stop is earlier than start the window is negative, so any non-negative interval
        // fails here before the start/stop check below.
        if (Integer.parseInt(edIntervalTime) > (stopHour * 60 + stopMinute)
                - (startHour * 60 + startMinute)) {
            getBaseHandler().obtainMessage(100,
                    getString(R.string.input_gap_time_err)).sendToTarget();
            edInterval.requestFocus();
            return false;
        }

        strWeek = "";

        // days 1..6 first, Sunday (index 0) is encoded as 7 at the end
        for (int i = 0; i < bCheckedArray.length; i++) {
            if (i != 0 && bCheckedArray[i])
                strWeek += i;
        }
        if (bCheckedArray[0])
            strWeek += "7";

        if (TextUtils.isEmpty(strWeek)) {
            getBaseHandler().obtainMessage(100,
                    getString(R.string.input_week_please)).sendToTarget();
            return false;
        }

        // HHMM integers keep time order, e.g. "08:00" gives 800 and "09:30" gives 930.
        int newStart = Integer.valueOf(startTime);
        int newStop = Integer.valueOf(stopTime);

        if (newStart >= newStop) {
            getBaseHandler().obtainMessage(100,
                    getString(R.string.time_error)).sendToTarget();
            return false;
        }

        // In modify mode the entry being edited is skipped so it cannot clash with itself.
        for (int index = 0; index < reports.size(); index++) {
            if (action == ACTION_MODIFY && index == curPosition) {
                continue;
            } else {
                TerminalConfReport reportItem = reports.get(index);
                if (isTimeOverlay(
                        newStart,
                        newStop,
                        Integer.valueOf(reportItem.getStarttime().replace(":",
                                "")),
                        Integer.valueOf(reportItem.getEndtime().replace(":", "")))) {

                    //设置在已有的范围内
                    String week = reportItem.getDate().replace(",", "");
                    // An entry with an empty date never clashes; "*" clashes with any day;
                    // otherwise any shared day digit clashes.
                    if (!TextUtils.isEmpty(week)) {
                        if (week.contains("*")) {
                            getBaseHandler().obtainMessage(
                                    100,
                                    getString(R.string.time_add_again))
                                    .sendToTarget();
                            return false;
                        } else {
                            char[] chWeek = strWeek.toCharArray();
                            for (int i = 0; i < chWeek.length; i++) {
                                if (week.indexOf(chWeek[i]) != -1) {
                                    getBaseHandler().obtainMessage(
                                            100,
                                            getString(R.string.time_add_again))
                                            .sendToTarget();
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Overlap is strict, so ranges that only touch do not overlap: 0800–0900 and 0900–1000 give
     * false.
     */
    private boolean isTimeOverlay(int newStart, int newStop, int oldStart,
                                  int oldStop) {
        return newStart < oldStop && newStop > oldStart;
    }

    private String packAddDataForDB() {
        StringBuffer sbContent = new StringBuffer();

        String flag;
        if (bReport) {
            flag = "1";
        } else {
            flag = "0";
        }
        if (flag.equals("0")) {
            return "*/*0";
        }
        sbContent.append(getTableContent());
        String week = strWeek.replace("/", "");
        if (week.equals("1234567")) {
            week = "*";
        }
        sbContent.append(week);

        sbContent.append("/");

        sbContent.append(edStartTime.getText().toString().replace(":", ""));
        sbContent.append(edStopTime.getText().toString().replace(":", ""));
        sbContent.append(edInterval.getText().toString().replaceFirst("^0*",
                ""));

        return sbContent.toString();
    }

    @Override
    public void sendDelHttpContent(String tableContent, int position) {
        mDelPosition = position;
        reports.remove(position);
        tableData = initTableData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Besides returning the status text, it makes the info part visible when reporting is on.
     */
    public String getFunctionStatus() {
        String result;
        if (bReport) {
            mPartInfo.setVisibility(View.VISIBLE);
            result = "定时定位功能开启";
        } else {
            result = "定时定位功能已经关闭";
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long id) {
        action = ACTION_MODIFY;
        curPosition = position;
        showEditPanle(true);
        TerminalConfReport report = reports.get(position);
        if (report.getPeriod() == 0) {
            bReport = false;
        } else {
            bReport = true;
        }
        setStartReport(bReport);
        edStartTime.setText(report.getStarttime());
        edStopTime.setText(report.getEndtime());
        edInterval.setText(String.valueOf(report.getPeriod()));

        // This local strWeek is only used to mark the day views; checkData rebuilds the field
        // strWeek from bCheckedArray before any save.
        String strWeek = concatWeek(report.getDate());
        if (getString(R.string.everyday).equals(strWeek)) {
            strWeek = "1/2/3/4/5/6/7";
        }

        String[] arrayWeek = strWeek.split("/");
        bCheckedArray = new boolean[]{false, false, false, false, false,
                false, false};
        setWeekHeight();
        for (int i = 0; i < arrayWeek.length; i++) {
            // Each date character must be a digit 1..7. An empty date splits to one empty string,
            // which marks no day.
            if (TextUtils.isEmpty(arrayWeek[i])) {
                continue;
            }
            int intWeek = Integer.valueOf(arrayWeek[i]);

            // Day digit 7 is stored at index 0, e.g. date "17" gives "1/7" and checks indexes 1
            // and 0.
            if (intWeek == 7) {
                intWeek = 0;
            }
            bCheckedArray[intWeek] = true;

            tvArray[intWeek].setBackgroundResource(R.drawable.circle_bg);
        }

    }

    @Override
    public boolean settingCheck() {
        LoginTerminalConfJson configs = getLoginData().getConfigs();
        List<TerminalConfReport> reports = configs.getReports();
        if (StringUtil.equals(getTempSettingData().getReports(), reports)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void settingSuccess() {
        super.settingSuccess();
        getLoginData().getConfigs().setReports(getTempSettingData().getReports());
        mBaseHandler.obtainMessage(29)
                .sendToTarget();
    }

    @Override
    public void settingFailure(String cause) {
        super.settingFailure(cause);
        getTempSettingData().setReports(getLoginData().getConfigs().getReports());
        mBaseHandler.obtainMessage(29).sendToTarget();
    }

    /**
     * 透传消息的广播接收者
     */
    public class PushMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("setting")) {
                    settingSuccess();
                } else if (action.equals("report")) {
                    showHintDialog(R.string.data_update);
                    if (!isEditView()) {
                        tableData = initTableData();
                        adapter.notifyDataChanged(tableData);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

    }

    /**
     * Keeps the bound SmsService in msgService once connected; a disconnect leaves the field
     * unchanged.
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

    /**
     * Reacts to SMS send and delivery results. A send error closes the progress dialog and shows
     * the failure hint, a delivery error only closes the dialog, and success and other codes are
     * only logged or ignored.
     */
    private class HttpSendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            int resultCode = getResultCode();
            if (actionName.equals("lab.sodino.sms.send")) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.d("Baby",
                                "BaseListUIActivity ACTION_SMS_SEND RESULT_OK ");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.d("Baby", "onReceive ACTION_SMS_SEND ERROR");
                        closeProgressDailog();
                        showHintDialog(R.string.sms_send_fail);
                        break;
                }
            } else if (actionName.equals("lab.sodino.sms.delivery")) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.d("Baby",
                                "ACTION_SMS_DELIVERY RESULT_OK ");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.d("Baby", "ACTION_SMS_DELIVERY ERROR ");
                        closeProgressDailog();
                        break;
                }
            }
        }
    }

}
