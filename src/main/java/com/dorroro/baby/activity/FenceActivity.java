/*
 * Lists the fence names from the login configuration and, when a row is tapped, highlights it and
 * slides up a menu to view, edit or delete that fence. The tapped row index is stored in
 * mCurPosition. That index becomes the "fence" extra for Map2Activity or SetFenceActivity, and it
 * is also the index removed after a delete. A delete asks for confirmation and sends a request
 * built from the fence id; the server reply in onHttpSuccess then removes the same index from the
 * login fence list and from nameList and opens Map2Activity. The list is only built when the
 * intent carries FENCE_MODIFY.
 */
package com.dorroro.baby.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.LoginTerminalFenceJson;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class FenceActivity extends BaseActivity {

    public static int FENCE_ADD = 0;
    public static int FENCE_MODIFY = 1;
    public static String FENCE_KEY = "fence";
    public static String FENCE_LONG = "long";
    public static String FENCE_LATI = "lati";
    private MyListAdapter mAdapter;
    private ArrayList<String> nameList;
    private List<LoginTerminalFenceJson> fenceDataList;
    private ListView listView;
    private Context mContext;
    /**
     * Index of the row the popup menu acts on. It is set on each row tap and kept after the menu
     * closes, so the later delete reply still finds the same fence.
     */
    private int mCurPosition = 10000;
    /**
     * Row that MyListAdapter.getView draws highlighted. It is kept apart from mCurPosition because
     * it is cleared when the menu closes, while mCurPosition is not.
     */
    private int mCurIndex = 10000;
    /**
     * The three option views are replaced each time a menu view is inflated, so these fields refer
     * to the latest popup only.
     */
    private TextView tvChakan = null;
    private TextView tvXiugai = null;
    private TextView tvShanchu = null;
    private PopupWindow popupWindow = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other value, including a missing extra that reads as FENCE_ADD, skips setContentView
        // and leaves the list and mContext unset.
        int fenceType = getIntent().getIntExtra(FENCE_KEY, FENCE_ADD);
        if (fenceType == FENCE_MODIFY) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_back));
            setContentView(R.layout.fence_list);
            initModifyView();
            // mContext is assigned after initModifyView, which does not read it; the click
            // listeners that use it only run once the list is on screen.
            mContext = this;
        }
    }

    /**
     * Inflates the fence menu, titles it with the given fence name and wires all three options to
     * mOnclickListener; the row click handler builds the same menu inline.
     */
    private View getFence_edit_dialogView(String name) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fence_menu, null);
        TextView tv = (TextView) view.findViewById(R.id.neirong);
        tv.setText(getString(R.string.fence) + ":" + name);
        tvChakan = (TextView) view.findViewById(R.id.chakan);
        tvXiugai = (TextView) view.findViewById(R.id.xiugai);
        tvShanchu = (TextView) view.findViewById(R.id.shanchu);
        tvChakan.setOnClickListener(mOnclickListener);
        tvXiugai.setOnClickListener(mOnclickListener);
        tvShanchu.setOnClickListener(mOnclickListener);
        return view;
    }

    /**
     * 在点击选择项后重置背景
     */
    private void initFence_edit_dialogView() {
        tvChakan.setBackgroundResource(0);
        tvShanchu.setBackgroundResource(0);
        tvXiugai.setBackgroundResource(0);
    }

    /**
     * Copies each fence name into nameList in the order of the login fence list, so row i and
     * fence i in the configuration are the same fence. Nothing is set up when there is no login
     * data. Names are appended, so a second call would list each name twice.
     */
    private void initModifyView() {
        if (nameList == null) {
            nameList = new ArrayList<String>();
        }
        if (getLoginData() != null) {
            List<LoginTerminalFenceJson> fenceList = getLoginData()
                    .getConfigs().getFences();
            for (int i = 0; i < fenceList.size(); i++) {
                LoginTerminalFenceJson fenceData = fenceList.get(i);
                nameList.add(fenceData.getName());
            }
            listView = (ListView) findViewById(R.id.listView);
            listView.setSelector(getResources().getDrawable(
                    R.drawable.fence_item_drawable));
            if (mAdapter == null) {
                mAdapter = new MyListAdapter(this);
            }
            listView.setAdapter(mAdapter);

            listView.setDivider(getResources().getDrawable(R.drawable.baseline));
            listView.setOnItemClickListener(mOnItemClickListener);

        }
    }

    /**
     * Builds the option menu for the tapped row: the row text becomes the title, the position is
     * stored for the option handlers, and the adapter is refreshed so getView highlights that row
     * while the popup is open.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.fence_menu, null);
            TextView tv = (TextView) view.findViewById(R.id.neirong);
            tvChakan = (TextView) view.findViewById(R.id.chakan);
            tvXiugai = (TextView) view.findViewById(R.id.xiugai);
            tvShanchu = (TextView) view.findViewById(R.id.shanchu);

            TextView textView = (TextView) arg1;
            String name = textView.getText().toString();
            tv.setText(mContext.getString(R.string.fence) + ":" + name);

            tvChakan.setOnClickListener(mOnclickListener);
            tvXiugai.setOnClickListener(mOnclickListener);
            tvShanchu.setOnClickListener(mOnclickListener);
            FenceActivity.this.mCurPosition = position;
            FenceActivity.this.mCurIndex = position;
            mAdapter.notifyDataSetChanged();
            // A focusable popup that accepts outside touches closes when the user touches outside
            // it, and that close runs the dismiss listener below.
            popupWindow = new PopupWindow(mContext);
            popupWindow.setContentView(view);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // 获得PopupWindow的焦点
            popupWindow.setFocusable(true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.up_style);
            // 在哪个父级区域的什么位置显示布局 x,y就是偏移出来的
            popupWindow.showAtLocation(listView, Gravity.BOTTOM, 0, popupWindow.getHeight());
            //解决点击菜单后，选项一直处于选中状态的问题
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // With fewer than 1001 fences no position equals 1000, so after the refresh
                    // every row is drawn white again; mCurPosition is left as it was.
                    mCurIndex = 1000;
                    mAdapter.notifyDataSetChanged();  //解决点击菜单后的选项一直处于选中状态

                }
            });
        }
    };
    /**
     * Handles the three menu options. The popup is dismissed first, which clears the highlight,
     * and then the chosen action runs with mCurPosition as the fence index.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            initFence_edit_dialogView(); //解决点击选项后的背景色
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            switch (v.getId()) {
                case R.id.chakan:
                    intent.setClass(FenceActivity.this, Map2Activity.class);
                    // The row position goes out as the "fence" extra, and the action is "chakan"
                    // on both sides of the branch below.
                    intent.putExtra("fence", mCurPosition);
                    if (v.getId() == R.id.xiugai) {
                        intent.setAction("chakan");
                    } else {
                        intent.setAction("chakan");
                    }
                    startActivity(intent);
                    break;

                case R.id.xiugai:
                    // Edit opens SetFenceActivity with the same "fence" extra and the action
                    // "xiugai".
                    intent.setClass(FenceActivity.this, SetFenceActivity.class);
                    intent.putExtra("fence", mCurPosition);
                    intent.setAction("xiugai");
                    startActivity(intent);
                    break;

                case R.id.shanchu:
                    try {
                        // Pauses the calling thread for 250 ms before the confirmation dialog is
                        // built.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    SweetAlertDialog delFenceDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("提示")
                            .setContentText(mContext.getString(R.string.del_check))
                            .showCancelButton(true)
                            .setCancelText("取消")
                            .setConfirmText("确定")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // Without a network the confirmation dialog stays open and
                                    // only a toast is shown.
                                    if (!Utils.isNetworkAvailable(mContext)) {
                                        Toast.makeText(mContext,
                                                R.string.network_err,
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    showProgressDialog();
                                    // The fence list is re-read from the login data, so the id
                                    // comes from the same list that onHttpSuccess later removes
                                    // from.
                                    fenceDataList = getLoginData().getConfigs().getFences();
                                    String jsonStr = JsonUtils
                                            .getDelFenceString((fenceDataList.get(mCurPosition).getFenceid()));
                                    // The request is sent asynchronously with this activity as the
                                    // callback, so the outcome arrives later in onHttpSuccess.
                                    JsonUtils.sendAsyncJsonHttp(mContext,
                                            jsonStr, FenceActivity.this);
                                    sDialog.dismiss();

                                }
                            });
                    delFenceDialog.show();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onHttpSuccess(int tag, String result) {
        super.onHttpSuccess(tag, result);
        // Empty bodies and the text "error" are skipped without parsing.
        if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
            Gson gson = new Gson();
            CommandRspDto commandRspDto = gson.fromJson(result,
                    CommandRspDto.class);
            String cause = commandRspDto.getCause();
            String command = commandRspDto.getCommand();
            int status = JsonUtils.convertStatus(commandRspDto.getStatus());
            // Only DeleteFenceRsp replies are acted on; other commands fall through.
            if (command.equals("DeleteFenceRsp")) {
                switch (status) {
                    case JsonUtils.COMMAND_SUCCESS:
                        closeProgressDailog();
                        mBaseHandler.obtainMessage(100,
                                getString(R.string.fence_del_success))
                                .sendToTarget();
                        List<LoginTerminalFenceJson> fenceList = getLoginData().getConfigs().getFences();
                        // The same index is removed from the login fence list and from nameList
                        // so both match the deletion.
                        fenceList.remove(mCurPosition);
                        nameList.remove(mCurPosition);
                        mAdapter.notifyDataSetChanged();

                        // After both lists are trimmed, Map2Activity is opened with the action
                        // "shanchu".
                        Intent intent = new Intent(FenceActivity.this, Map2Activity.class);
                        intent.setAction("shanchu");
                        startActivity(intent);
                        break;
                    case JsonUtils.COMMAND_FAIL:
                        closeProgressDailog();
                        // On failure the server's cause is shown in a hint dialog, and both lists
                        // stay unchanged.
                        showHintDialog(getString(R.string.set_fail), cause);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws one row per entry of nameList and reads the activity's nameList and mCurIndex
     * directly, so notifyDataSetChanged after changing either one redraws the rows.
     */
    private class MyListAdapter extends BaseAdapter {
        private Context mContext;

        public MyListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.fence_list_item, parent, false);
            } else {
                view = convertView;
            }
            // The background is set on every call, not only for new views, because a recycled
            // convertView still carries the background of the row it showed before.
            if (position == mCurIndex) {
                view.setBackgroundResource(R.color.light_grey);
            } else {
                view.setBackgroundResource(R.color.white);
            }
            TextView tvView = (TextView) view
                    .findViewById(android.R.id.text1);
            tvView.setText(nameList.get(position));
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            // A null nameList gives zero rows.
            return nameList != null ? nameList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return nameList != null ? nameList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids shift down by one for every row after a deleted
            // fence.
            return position;
        }
    }
}
