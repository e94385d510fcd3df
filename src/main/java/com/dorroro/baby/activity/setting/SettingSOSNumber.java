/*
 * Lets the user pick an SOS emergency number from the family numbers in the temp setting data and
 * sends the choice through the base activity's setting flow. initview fills the drop-down from
 * temp data and, outside demo mode, shows the current SOS number. The update button copies the
 * selection into temp data and calls sendSettingData. settingSuccess commits the number to the
 * login configs and settingFailure restores temp data from them; both post message 29, which
 * rebuilds the view. A receiver registered in onStart and removed in onStop answers "sos" pushes
 * with a refresh and "setting" pushes with settingSuccess.
 */
package com.dorroro.baby.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.utils.StringUtil;
import com.dorroro.baby.widget.CustomDropDownList;

import java.util.ArrayList;
import java.util.List;

/**
 * SOS紧急呼叫号码的设置
 */
public class SettingSOSNumber extends BaseUIActivity {
    // 数据库查询字段
    public static final String[] CONTENT_PROJECTION = {"sos_number"};
    /**
     * Created once in onCreate, then registered in onStart and unregistered in onStop, so it only
     * receives while the screen is visible.
     */
    private PushMessageReceiver mPushMessageReceiver;

    // sos设置的号码
    private CustomDropDownList selectSOS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addToMainContainer(R.layout.setting_sos_number);
        setTitle(getResources().getString(R.string.sos_setting));
        setHelpInfo(getResources().getString(R.string.hint_sos));

        // Must be looked up before initview, which writes the list and text into it.
        selectSOS = (CustomDropDownList) findViewById(R.id.selectSos);

        initview();
        // 创建推送消息接收类，在onStart中注册
        mPushMessageReceiver = new PushMessageReceiver();
    }

    /**
     * 初始化SOS界面控件
     */
    private void initview() {
        // Stays null in demo mode, so no number text is shown there.
        String sosNumber = null;
        if (null != getTempSettingData()) {
            List<NumberInfoJson> familysInfoList = getTempSettingData()
                    .getFamilyInfo();

            List<String> familyList = new ArrayList<String>();
            // Collects the family numbers in their stored order, duplicates included.
            for (NumberInfoJson numberInfo : familysInfoList) {
                familyList.add(numberInfo.getNumber());
            }
            // For example, ["00001234", "13800000000"] becomes ["13800000000"].
            familyList = filterInvalidata(familyList);
            // 紧急呼叫号码
            selectSOS.setData(familyList);
            // 如果是demo登陆的时候，不获取SOS紧急呼叫的号码
            if (!BabyMainApplication.getInstance().isDemo()) {
                if (null != getTempSettingData()) {
                    sosNumber = getTempSettingData().getSosnumber();
                }

                // An empty value or the literal string "null" leaves the drop-down text as it is.
                if (!TextUtils.isEmpty(sosNumber)
                        && !"null".equals(sosNumber)) {
                    selectSOS.setText(sosNumber);
                }
            }
        }
    }

    /**
     * 过滤获取的常用联系人列表，去掉以"0000"开头的无效号码
     */
    private List<String> filterInvalidata(List<String> familysList) {
        List<String> temp = new ArrayList<String>();
        for (String str : familysList) {
            // "0000" itself and "00001" are both dropped, while "10000" is kept.
            if (str.startsWith("0000")) {
                continue;
            }
            temp.add(str);
        }
        return temp;
    }

    @Override
    public void onClick(View v) {
        // The id is read before super.onClick runs, so the switch below uses the clicked view's
        // original id.
        int id = v.getId();
        super.onClick(v);
        // 如果是demo登陆模式，不执行点击事件
        if (!BabyMainApplication.getInstance().isDemo()) {
            switch (id) {
                case R.id.btn_update:
                    // Only an untagged update button triggers a send.
                    if (null == v.getTag()) {
                        updateData();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Desc: 页面按钮更新设置
     */
    private void updateData() {
        // Temp data must hold the new number before sending, because settingCheck and both
        // callbacks compare or copy it against the login configs.
        getTempSettingData().setSosnumber(selectSOS.getText());
        sendSettingData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 注册推送消息接收类
        IntentFilter pushfilter = new IntentFilter();
        pushfilter.addAction("sos");
        pushfilter.addAction("setting");
        // Android 13 and later require an export flag for runtime receivers; RECEIVER_NOT_EXPORTED
        // accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPushMessageReceiver, pushfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPushMessageReceiver, pushfilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mPushMessageReceiver);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 29 is the message that settingSuccess and settingFailure post, so the view is rebuilt
        // from temp data after either outcome.
        if (msg.what == 29) {
            initview();
        }
        return super.handleMessage(msg);
    }

    /**
     * 功能说明：检查SOS号码是否有改动
     */
    @Override
    public boolean settingCheck() {
        LoginTerminalConfJson configs = getLoginData().getConfigs();
        String sosNumber = configs.getSosnumber();
        // Returns true when the temp number differs from the committed one, which means there is a
        // change to send.
        return !StringUtil.equals(getTempSettingData().getSosnumber(), sosNumber);
    }

    /**
     * 功能说明：设置成功回调函数
     */
    @Override
    public void settingSuccess() {
        Log.v("Baby", "alarm settingSuccess");
        super.settingSuccess();
        // Commits the sent number so that a later settingCheck sees no pending change.
        getLoginData().getConfigs().setSosnumber(
                getTempSettingData().getSosnumber());
        mBaseHandler.obtainMessage(29).sendToTarget();
    }

    /**
     * 功能说明：设置失败回调函数
     */
    @Override
    public void settingFailure(String cause) {
        super.settingFailure(cause);
        // Rolls temp data back to the last committed number so that the redraw shows what the
        // device really has.
        getTempSettingData().setSosnumber(
                getLoginData().getConfigs().getSosnumber());
        mBaseHandler.obtainMessage(29).sendToTarget();
    }

    /**
     * Desc: SOS推送接收类
     */
    public class PushMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When the broadcast is ordered, this stops it from reaching lower-priority receivers.
            abortBroadcast();
            if (null != action && "sos".equals(action)) {
                // A "sos" push shows an update hint and reloads the list and number from temp
                // data.
                showHintDialog(R.string.data_update);
                initview();
            } else if (null != action && action.equals("setting")) {
                // 回调设置成功
                settingSuccess();
            }
        }
    }
}
