/*
 * Lets the user write and send feedback and fetch earlier feedback with its replies. The commit
 * button checks the trimmed text with checkData and sends it through JsonUtils, while the menu
 * item sends a feedback query instead. Both replies arrive in onHttpSuccess, which dispatches on
 * the command field: a FeedbackRsp success reports and finishes the screen, and a non-empty
 * GetFeedbackRsp list opens UserFeedListActivity. In demo mode neither request is sent.
 */
package com.dorroro.baby.activity.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.GetFeedbackRsp;
import com.dorroro.baby.model.ReplyFeedbackDto;
import com.dorroro.baby.utils.JsonUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedback extends BaseUIActivity {
	private EditText content;
	private String endUrl = "/jsonhttp";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.user_feedback);
		setTitle(R.string.user_feedback);
		initview();
	}

	private void initview() {
		content = (EditText) findViewById(R.id.content);
		// Re-applies the current text while keeping its cursor and selection state.
		content.setTextKeepState(content.getText());
		setupFunctionButton(getString(R.string.commit), null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback_btn_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // 重写此方法，指定菜单项事件操作
		if(item.getItemId() == R.id.menu_feeback){
			// In demo mode the tap is consumed with no request and no dialog.
			if (BabyMainApplication.getInstance().isDemo()) {
				return true;
			}
			if (Utils.isNetworkAvailable(this)) {
				showProgressDialog();
				String jsonString = JsonUtils.getQueryFeedbackString(this);
				JsonUtils.sendAsyncJsonHttp(this,jsonString,this);
			} else {
				// Without a network the tap is consumed after a short toast, so no progress dialog
				// is opened.
				Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// The id is read before super.onClick, and super still runs in demo mode; only this
		// class's request is skipped.
		int id = view.getId();
		super.onClick(view);
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		switch (id) {
			case R.id.btn_update:{
				// Nothing is sent unless checkData passes, and the text sent is trimmed, so "  hi
				// " goes out as "hi".
				if(checkData()){
					showProgressDialog(R.string.handler_waiting);
					String jsonString = JsonUtils.getUserFeedbackString(this,content.getText().toString().trim());
					JsonUtils.sendAsyncJsonHttp(this,jsonString,this);
				}
			}
				break;
				
			default:
				break;

		}
	}
	
	private String getHttpHeader() {
        String http = Utils.getHttpUrl(this);
        return http.substring(0, http.lastIndexOf("http") - 1);
    }
	
	private void dealWithResult(String result) throws JSONException{
		if (TextUtils.isEmpty(result)) {
			showHintDialog("暂时无反馈信息");
		}else{
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			String cause = jsonObject.getString("cause");
			if (status.equals("Fail")) {
				if (cause.equals("Command Invalid")) {
					showHintDialog("指令不合法");
				} else if (cause.equals("TerminalPhoneNum Invalid")) {
					showHintDialog("儿童机号码不合法");
				} else if (cause.equals("Time Invalid")) {
					showHintDialog(R.string.time_invalid);
				} else if (cause.equals("User UnReg")) {
					showHintDialog(R.string.error3);
				} else {
					showHintDialog(getString(R.string.set_fail), cause);
				}
			} else {
				String data = jsonObject.getString("content");
				if (TextUtils.isEmpty(data)) {
					showHintDialog("暂时无反馈信息");
				} else {
					Intent intent = new Intent(this, UserFeedListActivity.class);
					intent.putExtra("data",data);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		// The progress dialog is closed for every message before the switch; codes other than the
		// two below do nothing more, and the method always reports the message as handled.
		closeProgressDailog();
		switch (msg.what) {

		case 1006: {
			Toast.makeText(this, R.string.user_feedback_success,Toast.LENGTH_SHORT).show();
		}
			break;

		case 1007: {
			showHintDialog(R.string.user_feedback_error);
		}
			break;
		}
		return true;
	}

	private boolean checkData(){
		boolean result = false;
		// Empty input, including input made only of spaces, gets a toast; text containing emoji
		// gets a dialog; only text that passes both checks returns true.
		if (TextUtils.isEmpty(content.getText().toString().trim())) {
			Toast.makeText(this, R.string.content_empty,Toast.LENGTH_SHORT).show();
		} else {
			String str = content.getText().toString().trim();
			if (Utils.containsEmoji(str)) {
				showHintDialog(R.string.content_err);
			} else {
				result = true;
			}
		}
		return result;
	}
	
	private String packAddHttpContent(){
		String httpContent = new String();
		try {
			String versionName = Utils.getAppVersionName(this);
			String appName = getString(R.string.app_name);
			String phoneType = Build.MODEL;
			int selectType = 0;
			String sysVersion = "3.7";
			String format = "HFWAPK--USERFEEDBACK,%s,%s,%s,%s,%s,%s;%s";
			httpContent = String.format(format, babyAddr, phoneType, appName,versionName,sysVersion,selectType, content.getText().toString());
		} catch (Exception e) {

		}
		return httpContent;
	}
	
	@Override
	public void onHttpSuccess(int taskId, String result) {
		super.onHttpSuccess(taskId, result);
		// An empty body or the literal "error" returns before Gson parsing.
		if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
			return;
		}
		Gson gson = new Gson();
        CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
        String cause = commandRspDto.getCause();
        String command = commandRspDto.getCommand();
        int status = JsonUtils.convertStatus(commandRspDto.getStatus());
        // FeedbackRsp answers the commit and GetFeedbackRsp answers the history query; replies
        // with any other command are ignored.
        if (command.equals("FeedbackRsp")) {
            switch (status) {
                case JsonUtils.COMMAND_SUCCESS:
                	// On success the text goes to the base handler with what set to 100, and the
                	// screen finishes right after, which returns the user to the previous
                	// activity.
                	mBaseHandler.obtainMessage(100,getString(R.string.user_feedback_success)).sendToTarget();
                	finish();
                    break;

                case JsonUtils.COMMAND_FAIL:
                    closeProgressDailog();
                    showHintDialog(getString(R.string.set_fail), cause);
                    break;
            }
        } else if (command.equals("GetFeedbackRsp")) {
        	// The body is parsed again as GetFeedbackRsp to read its feedback list.
        	GetFeedbackRsp rspDto = gson.fromJson(result, GetFeedbackRsp.class);
            switch (status) {
                case JsonUtils.COMMAND_SUCCESS:
                    closeProgressDailog();
                    List<ReplyFeedbackDto> feedbackList = rspDto.getFeedbacks();
                    // A null or empty list gives a hint dialog and opens nothing.
                    if (feedbackList == null || feedbackList.size() == 0) {
                       showHintDialog("暂时无反馈信息");
                    } else {
                    	Intent intent = new Intent(this, UserFeedListActivity.class);
                    	// The list travels as a Serializable extra under "data", and
                    	// UserFeedListActivity reads it back by casting to ArrayList, so the list
                    	// object must be an ArrayList.
                    	intent.putExtra("data", (Serializable)feedbackList);
                    	startActivity(intent);
                    }
                    break;

                case JsonUtils.COMMAND_FAIL:
                    closeProgressDailog();
                    showHintDialog(getString(R.string.set_fail), cause);
                    break;
            }
        }
	}

}
