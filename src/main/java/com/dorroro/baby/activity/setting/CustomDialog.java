/*
 * A themed dialog with a title, a message and OK/cancel buttons. The constructors only store
 * values; views are inflated and filled in onCreate. So setButtonString takes effect only if it is
 * called before the dialog is first shown. OK always dismisses the dialog and then calls its
 * listener. Cancel either dismisses the dialog or passes control to the cancel listener.
 */
package com.dorroro.baby.activity.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorroro.baby.R;

/**
 * 系统设置
 * 自定义对话框
 */
public class CustomDialog extends Dialog {

    private Context context;
    private TextView tvTitle = null;          // 标题
    private TextView tvMessage = null;        // 信息
    /**
     * 0 means no title was given; the layout's default title text then stays.
     */
    private int titleId = 0;                  // 标题id
    private String message = null;            // 消息
    private OnOKButtonClickListener monOKButtonClickListener = null;        // 确定按钮单击事件监听器
    private OnCancelButtonClickListener monCancelButtonClickListener = null; // 取消按钮单击事件监听器
    Button btn_ok;
    Button btn_cancel;
    String okString;
    String cancelString;


    /**
     * 自定义单个按钮的对话框
     * @param context                    上下文
     * @param titleId                    标题id
     * @param message                    信息
     * @param onOKButtonClickListener    确定按钮单击事件监听器
     */
    public CustomDialog(Context context, int titleId, String message,
                        OnOKButtonClickListener onOKButtonClickListener) {

        // Both constructors use the cus_dialog style; the only difference is whether a cancel
        // listener is stored.
        super(context, R.style.cus_dialog);

        this.context = context;
        this.titleId = titleId;
        this.message = message;
        this.monOKButtonClickListener = onOKButtonClickListener;
    }


    /**
     * 自定义两个按钮的对话框
     * @param context                      上下文
     * @param titleId                      标题id
     * @param message                      信息
     * @param onOKButtonClickListener      确定按钮单击事件监听器
     * @param onCancelButtonListener       取消按钮单击事件监听器
     */
    public CustomDialog(Context context, int titleId, String message,
                        OnOKButtonClickListener onOKButtonClickListener,
                        OnCancelButtonClickListener onCancelButtonListener) {

        super(context, R.style.cus_dialog);

        this.context = context;
        this.titleId = titleId;
        this.message = message;
        this.monOKButtonClickListener = onOKButtonClickListener;
        this.monCancelButtonClickListener = onCancelButtonListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_dialog);

        tvTitle = (TextView) findViewById(R.id.dialog_title);
        tvMessage = (TextView) findViewById(R.id.message);

        // 0 is never a valid resource id, so it serves as "no title".
        if (titleId != 0) {
            tvTitle.setText(context.getResources().getString(titleId));
        }

        if (!TextUtils.isEmpty(message)) {
            tvMessage.setText(message);
        }

        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        // Custom labels apply only when both are non-empty; if only one is set, both buttons keep
        // their layout text.
        if (!TextUtils.isEmpty(okString)
                && !TextUtils.isEmpty(cancelString)) {

            btn_ok.setText(okString);
            btn_cancel.setText(cancelString);
        }

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed before the listener runs, so the listener can open
                // another dialog. The listener is called without a null check, so callers must
                // always pass one.
                dismiss();
                monOKButtonClickListener.onClick();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a cancel listener the dialog stays open, and closing it is up to the
                // listener.
                if (monCancelButtonClickListener == null) {
                    dismiss();
                } else {
                    monCancelButtonClickListener.onClick();
                }
            }
        });

    }


    /**
     * 设置按钮显示文字
     */
    public void setButtonString(String OKBtnTxt, String cancelBtnTxt) {
        // Only stored here; onCreate reads these values when it builds the buttons.
        this.okString = OKBtnTxt;
        this.cancelString = cancelBtnTxt;
    }


    // 单击事件监听器
    public interface OnOKButtonClickListener {
        void onClick();
    }


    // 单击事件监听器
    public interface OnCancelButtonClickListener {
        void onClick();
    }

}
