/*
 * Lists a baby's GPS trace points, taken at first from the shared baby data, with each row showing
 * time and location. The refresh menu asks the server for the history again using the two time
 * values passed in the "time" extra. A successful reply replaces the list and stores it back into
 * the shared data. Tapping a row opens Map2Activity with the index of that point in the stored
 * list.
 */
package com.dorroro.baby.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;
import com.dorroro.baby.model.GetGpsLocationHistoryRsp;
import com.dorroro.baby.model.GpsLocationDto;
import com.dorroro.baby.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class TraceListActivity extends BaseActivity implements android.view.View.OnClickListener{
	private List<GpsLocationDto> traceList; //轨迹列表
	private MyListAdapter adapter;//列表适配器
	private int lastSearchIndex;//最后搜索索引
	private List<String> addrList;//位置列表
	private Timer timer;//定时器
	private String[] searchData = null; //请求数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.guiji_list));/*标题栏设置*/
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_title_bg));
		setContentView(R.layout.vice_list);
		initListView();
		// The refresh request uses entries 0 and 1 of this array; when the extra is absent,
		// refresh does nothing.
		searchData = getIntent().getStringArrayExtra("time");
	}
	
	/**
	 * 初始化列表
	 */
	private void initListView(){
		ListView lv = (ListView) findViewById(R.id.listView);
		// The list comes from the shared baby data; addrList collects each point's location text
		// in the same order.
		traceList = babyData.getRecordList();/*获取轨迹*/
		/*位置列表*/
		addrList = new ArrayList<String>();
		for (int i = 0; i < traceList.size(); i++) {
			GpsLocationDto gpsLocation = traceList.get(i);
			addrList.add(gpsLocation.getLocation());			
		}
		lv.setSelector(getResources().getDrawable(R.drawable.setting_title_bg));
        lv.setVerticalScrollBarEnabled(false);  
		lv.setDividerHeight(1);
		
		/*分隔线*/
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		adapter = new MyListAdapter(this);
		lv.setAdapter(adapter);
        lv.setDivider(getResources().getDrawable(R.drawable.baseline));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int pos,long id) {
				Intent intent = new Intent(TraceListActivity.this, Map2Activity.class);
				intent.setAction("chakan_trace_point");
				// Rows are shown mirrored, so the row position is turned back into the list index.
				// For example, with 5 points, row 0 maps to index 4.
				intent.putExtra("point_index",traceList.size() - pos -1);
				startActivity(intent);
			}
		});
	}
	

	@Override
	public boolean handleMessage(Message msg) {
		// The base class runs first so its code 100 toast still works; here code 20 shows the text
		// in obj as a hint and code 7 redraws the rows.
		super.handleMessage(msg);
		if(msg.what == 20){
			 showHintDialog(msg.obj.toString());//显示提示
		}
		else if (msg.what == 7){
			adapter.notifyDataSetChanged();//界面地址更新
		}
		return false;
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		closeProgressDailog();//关闭进度对话框
		// The timer is cancelled and cleared on stop so it does not keep running while the screen
		// is hidden.
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;
		public MyListAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// Reads the traceList field on each call, so the count follows the list that a refresh
			// puts in place.
			return traceList.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getItem(int pos) {
			return traceList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null)
				v = LayoutInflater.from(mContext).inflate(R.layout.trace_list_item, parent, false);
			TextView index = (TextView) v.findViewById(R.id.index_view);
			// The number shown counts down from the list size. For example, with 5 points, row 0
			// is labelled "5" and shows element 4.
			index.setText(String.valueOf(traceList.size() - position));
			TextView txtView = (TextView)v.findViewById(R.id.txt_view);
			String strTransValue = traceList.get(traceList.size() -  position -1).getTime() + "\n" + traceList.get(traceList.size() - position -1).getLocation(); 
			txtView.setText(strTransValue);
			return v;
		}
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_btn_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 int id = item.getItemId();
	        switch (id) {
	        // Refresh needs a network connection; without one a toast is shown and no request is
	        // sent.
	        case R.id.menu_refesh://刷新
	    		String strNetWork = null;
	    		if (!Utils.isNetworkAvailable(this)) {
	    			strNetWork = getString(R.string.network_err);
	    			Toast.makeText(this, strNetWork, Toast.LENGTH_SHORT).show();
	    			break;
	    			
	    		}
	    		refreshAddr();//刷新地址
	    		break;
	        default:
	        	break;
	        }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 刷新地址
	 */
	private void refreshAddr(){
		if (searchData != null) {
			showProgressDialog();//显示进度对话框
			String jsonString = JsonUtils.getTraceString(this, searchData[0],searchData[1]);
			JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
		}
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		// The base class first handles HTTP status and setting replies; the same body is then
		// parsed here as a location-history reply.
		super.onHttpSuccess(resultCode, result);
		if(TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) 
		     return ;
		Gson gson =new Gson();
		GetGpsLocationHistoryRsp commandRspDto = gson.fromJson(result, GetGpsLocationHistoryRsp.class);

		String cause = commandRspDto.getCause();
		String command = commandRspDto.getCommand();
		int status =JsonUtils.convertStatus(commandRspDto.getStatus());
		if (command.equals("GetGpsLocationHistoryRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				//成功
				closeProgressDailog();//关闭进度对话框	
				// The server's list is reversed before storing, and the adapter mirrors it again.
				// For example, server order [A,B,C] is stored as [C,B,A], and rows show A, B, C
				// labelled 3, 2, 1.
				traceList = commandRspDto.getGpslocations();//获取轨迹
				Collections.reverse(traceList);//数据倒序
				babyData.setRecordList(traceList);
				adapter.notifyDataSetChanged();
				break;				
			case JsonUtils.COMMAND_FAIL:
				//失败
				closeProgressDailog();//关闭进度对话框	
				showHintDialog(getString(R.string.set_fail),cause);//显示对话框
				break;
			default:
				break;
			}	
		}
	}	
}
