/*
 * Shows a slip switch for energy-saving mode, backed by the customsms object in the temp setting
 * data, where an energysaving value of 0 means off and any other value means on. The update button
 * writes the switch state as 1 or 0, sends the settings and posts message 100 with an opened or
 * closed text. settingSuccess copies the temp customsms into the login configs, and settingFailure
 * copies the login one back into temp data. Both post message 29, so handleMessage reapplies the
 * switch state. A receiver active between onStart and onStop refreshes the switch on
 * "saving_power" pushes and runs settingSuccess on "setting" pushes.
 */
package com.dorroro.baby.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.TerminalConfCustomSMS;
import com.dorroro.baby.utils.StringUtil;
import com.dorroro.baby.widget.MySlipSwitch;

/**
 * 省电模式设置界面
 */
public class SettingSavePower extends BaseUIActivity {
    // 数据源查询字段
    public static final String[] CONTENT_PROJECTION = {"alarm_sms"};
    // 省电模式开关
    private MySlipSwitch savePowerSMS;
    /**
     * Object taken from temp data in initTableLayout and changed in place by updateData; it
     * remains null if temp data was null when initTableLayout ran.
     */
    private TerminalConfCustomSMS customsms;
    private MessageReceiver mPushMessageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToMainContainer(R.layout.setting_save_power);
        setTitle(R.string.setting_save_power);
        setHelpInfo(getResources().getString(R.string.hint_save_power));
        // Builds the switch before the receiver exists, so its first state comes from temp data.
        initview();
        mPushMessageReceiver = new MessageReceiver();

    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter pushfilter = new IntentFilter();
        pushfilter.addAction("saving_power");
        pushfilter.addAction("setting");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPushMessageReceiver, pushfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPushMessageReceiver, pushfilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws if the receiver is not registered, so the error is printed
        // instead of crashing the stop.
        try {
            unregisterReceiver(mPushMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化控件布局
     */
    private void initview() {
        savePowerSMS = (MySlipSwitch) this.findViewById(R.id.savepower_sms);
        savePowerSMS.setImageResource(R.drawable.switch_bkg_switch,
                R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
        // This default is immediately replaced by the stored state in initTableLayout.
        savePowerSMS.setSwitchState(true);
        initTableLayout();

        setListener();
    }

    // 根据临时设置数据初始化省电开关状态
    private void initTableLayout() {
        // Shows off when there is no temp data.
        Boolean savepower_bool = false;
        if (null != getTempSettingData()) {
            customsms = getTempSettingData().getCustomsms();
            // For example, an energysaving value of 2 shows on and 0 shows off.
            savepower_bool = customsms.getEnergysaving() != 0 ? true : false;
        }
        savePowerSMS.setSwitchState(savepower_bool);
    }

    /**
     * 对按钮设置监听事件，
     */
    public void setListener() {
        // Keeps the switch state in step with the user's toggle, because updateData reads that
        // state.
        savePowerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
            @Override
            public void onSwitched(boolean isSwitchOn) {
                if (isSwitchOn) {
                    savePowerSMS.setSwitchState(true);
                } else {
                    savePowerSMS.setSwitchState(false);
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 29 follows a success or failure callback, so the switch is redrawn from the current temp
        // data.
        if (msg.what == 29) {
            initTableLayout();
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        super.onClick(v);
        //如果是demo登陆模式，不执行点击事件
        if (!BabyMainApplication.getInstance().isDemo()) {
            switch (id) {
                case R.id.btn_update:
                    // Only an untagged update button sends the setting.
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
        //判断节电状态
        boolean bSavePower = savePowerSMS.getSwitchState();
        // Maps on to 1 and off to 0, the same encoding that initTableLayout reads.
        customsms.setEnergysaving(bSavePower ? 1 : 0);
        // Stores the changed object back in temp data so that settingCheck and the callbacks see
        // it.
        getTempSettingData().setCustomsms(customsms);
        sendSettingData();
        if (bSavePower) {
            // Message 100 carries the opened or closed text to mBaseHandler.
            mBaseHandler.obtainMessage(100, getString(R.string.save_power_open)).sendToTarget();
        } else {
            mBaseHandler.obtainMessage(100, getString(R.string.save_power_close)).sendToTarget();
        }
    }

    /**
     * 功能说明：检查省电设置是否有改动
     */
    @Override
    public boolean settingCheck() {
        LoginTerminalConfJson configs = getLoginData().getConfigs();
        TerminalConfCustomSMS customsms = configs.getCustomsms();
        // Reports a change only when StringUtil.equals finds the objects different and their
        // energysaving values also differ; for example, temp 1 against login 0 gives true.
        return !StringUtil.equals(getTempSettingData().getCustomsms(), customsms) &&
                (getTempSettingData().getCustomsms().getEnergysaving() != customsms.getEnergysaving());
    }


    /**
     * 功能说明：设置成功回调函数
     */
    @Override
    public void settingSuccess() {
        super.settingSuccess();
        // Commits the temp customsms as the current configuration.
        getLoginData().getConfigs().setCustomsms(getTempSettingData().getCustomsms());

        mBaseHandler.obtainMessage(29).sendToTarget();
    }

    /**
     * 功能说明：设置失败回调函数
     */
    @Override
    public void settingFailure(String cause) {
        super.settingFailure(cause);
        // Rolls temp data back to the committed customsms so that the redraw shows the previous
        // state.
        getTempSettingData().setCustomsms(getLoginData().getConfigs().getCustomsms());
        mBaseHandler.obtainMessage(29).sendToTarget();
    }

    /**
     * Desc: 省电模式推送接收类
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A "saving_power" push shows the updated setting from temp data.
            if (null != action && "saving_power".equals(action)) {
                showHintDialog(R.string.data_update);
                initTableLayout();
            } else if (null != action && action.equals("setting")) {
                settingSuccess();
            }
        }
    }
}
