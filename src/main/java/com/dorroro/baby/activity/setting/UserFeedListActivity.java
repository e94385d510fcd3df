/*
 * Shows a read-only list of feedback messages and their replies, started with that list in the
 * "data" intent extra. initListView loads the extra into feedbackList and binds MyListAdapter,
 * which reads the field on every getCount and getView call. The refresh menu item sends a feedback
 * query through JsonUtils, and onHttpSuccess either swaps in the returned list and notifies the
 * adapter or shows the failure cause. Rows are grouped by time, and each row shows its text on the
 * client or the server side according to its flag.
 */
package com.dorroro.baby.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.model.GetFeedbackRsp;
import com.dorroro.baby.model.ReplyFeedbackDto;
import com.dorroro.baby.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class UserFeedListActivity extends BaseActivity {

	private List<ReplyFeedbackDto> feedbackList;
	/**
	 * Scratch value for getView: the time of the row above, recomputed at the start of each call
	 * so nothing carries over when rows are drawn out of order.
	 */
	private String lastTime = null;
	private MyListAdapter adapter;
	private String endUrl = "/jsonhttp";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("反馈信息");  
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_title_bg)); 
		setContentView(R.layout.vice_list);
		initListView();
	}
	
	private void initListView(){
		// The extra must be an ArrayList of ReplyFeedbackDto or be absent; when it is absent the
		// field stays null and getCount reports 0, so the list starts empty until a refresh.
		feedbackList = (ArrayList<ReplyFeedbackDto>) getIntent().getSerializableExtra("data");
		ListView listView = (ListView)findViewById(R.id.listView);
		// Pressed rows use the same drawable as the title bar, and the zero divider height lets
		// rows sit directly against each other.
		listView.setSelector(getResources().getDrawable(R.drawable.setting_title_bg));
		listView.setVerticalScrollBarEnabled(false);
		listView.setDividerHeight(0);
		adapter = new MyListAdapter(this);
		listView.setAdapter(adapter);
	}
	
	
	private void dealWithJson(ArrayList<ReplyFeedbackDto> feedbackList){
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_btn_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // 重写此方法，指定菜单项事件操作
		// The query runs asynchronously; its reply arrives in onHttpSuccess, which closes the
		// progress dialog opened here on a success or fail status. The item is still passed on to
		// super.
		if(item.getItemId() == R.id.menu_refesh){
			showProgressDialog();
			String jsonString = JsonUtils.getQueryFeedbackString(this);
			JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
		}
		return super.onOptionsItemSelected(item);
	}
	
	private String getHttpHeader() {
        String http = Utils.getHttpUrl(this);
        return http.substring(0, http.lastIndexOf("http") - 1);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        // Closes any progress dialog still showing when the screen leaves view, such as during a
        // pending refresh.
        closeProgressDailog();
    }
	
	@Override
	public void onHttpSuccess(int taskId, String result) {
		super.onHttpSuccess(taskId, result);
		// An empty body or the literal "error" is dropped before Gson parsing.
		if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
			return;
		}
		Gson gson = new Gson();
        GetFeedbackRsp commandRspDto = gson.fromJson(result, GetFeedbackRsp.class);
        String cause = commandRspDto.getCause();
        String command = commandRspDto.getCommand();
        int status = JsonUtils.convertStatus(commandRspDto.getStatus());
        // Only GetFeedbackRsp replies are handled; any other command, or a status that is neither
        // success nor fail, leaves the list as it was.
        if (command.equals("GetFeedbackRsp")) {
        	GetFeedbackRsp rspDto = gson.fromJson(result, GetFeedbackRsp.class);
            switch (status) {
                case JsonUtils.COMMAND_SUCCESS:
                    closeProgressDailog();
                    // getCount and getView read feedbackList on every call; the list view is told
                    // of the new field whether or not it holds rows.
                    feedbackList = rspDto.getFeedbacks();
                    if (feedbackList == null || feedbackList.size() == 0) {
                       adapter.notifyDataSetChanged();
                       showHintDialog("暂时无反馈信息");
                    } else {
                    	adapter.notifyDataSetChanged();
                    }
                    break;

                // On failure the current list stays on screen and the server's cause is shown.
                case JsonUtils.COMMAND_FAIL:
                    closeProgressDailog();
                    showHintDialog(getString(R.string.set_fail), cause);
                    break;
            }
        }
	}
	
	private class MyListAdapter extends BaseAdapter {
		
		private Context mContext;
		
		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return feedbackList == null ? 0 : feedbackList.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getItem(int pos) {
			return feedbackList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The position doubles as the id, so ids shift whenever a refresh replaces the list.
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row keeps the text and visibility of the item it last showed, so every
			// branch below sets both explicitly.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.feedback_list_item, parent, false);
			}
			TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
			TextView clientView = (TextView) view.findViewById(R.id.tvClient);
			TextView serverView = (TextView) view.findViewById(R.id.tvServer);
			ReplyFeedbackDto itemObject = feedbackList.get(position);
			// The time header appears only when an item's time differs from the row above's.
			// For example, times A, A, B show a header on rows 1 and 3 and hide it on row 2.
			lastTime = position == 0 ? null : feedbackList.get(position - 1).getTime();
			if (!TextUtils.isEmpty(lastTime)) {
				if (itemObject.getTime().equals(lastTime)) {
					tvTime.setVisibility(View.GONE);
				} else {
					lastTime = itemObject.getTime();
					tvTime.setText(lastTime);
					tvTime.setVisibility(View.VISIBLE);
				}
			} else {
				lastTime = itemObject.getTime();
				tvTime.setText(lastTime);
				tvTime.setVisibility(View.VISIBLE);
			}

			// Flag 0 puts the content in the client view; any other flag puts it in the server
			// view, and the other view is hidden.
			if (itemObject.getFlag() == 0) {
				clientView.setText(itemObject.getContent());
				serverView.setVisibility(View.GONE);
				clientView.setVisibility(View.VISIBLE);
			} else {
				serverView.setText(itemObject.getContent());
				serverView.setVisibility(View.VISIBLE);
				clientView.setVisibility(View.GONE);
			}
			return view;
		}
	}

}
