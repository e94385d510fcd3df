/*
 * Shows the rows of a TableData as item widgets whose class depends on the name of the activity at
 * the top of the current task: alarm, report location, rest time or white list. Each row gets a
 * 1-based serial, a background and divider chosen by its place in the list, and its column
 * strings. The delete button opens a confirmation dialog. On confirm, the row's column contents
 * are joined with ";" and passed with the row position to the callback, so setCallback must be
 * called before any delete is confirmed.
 */
package com.dorroro.baby.adapter;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.dorroro.baby.R;
import com.dorroro.baby.model.Row;
import com.dorroro.baby.model.TableData;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.widget.AlarmListItemWidget;
import com.dorroro.baby.widget.AllowListItemWidget;
import com.dorroro.baby.widget.BaseListItemWidget;
import com.dorroro.baby.widget.ReportListItemWidget;
import com.dorroro.baby.widget.RestListItemWidget;

import java.util.List;

public class Table2Adapter extends BaseAdapter {

	/**
	 * Receives the joined column text of the row to delete and that row's position.
	 */
	public interface IdelHttpCallback {
		void sendDelHttpContent(String sendId, int position);
	};

	private Context mContext;
	private TableData mTableData;
	private IdelHttpCallback mCallback;
	BaseListItemWidget itemWidget = null;

	public Table2Adapter(Context context, TableData data) {
		mContext = context;
		mTableData = data;
	}

	/**
	 * Replaces the table that getCount, getItem, getItemId and getView read from.
	 */
	public void notifyDataChanged(TableData tableData) {
		mTableData = tableData;
	}

	@Override
	public int getCount() {
		return mTableData.getRowCount();
	}

	@Override
	public Row getItem(int index) {
		return mTableData.getRowItem(index);
	}

	@Override
	public long getItemId(int itemIndex) {
		// The id comes from the table rather than from the position.
		return mTableData.getItemId(itemIndex);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Context context = mContext;
		final int rowPosition = position;
		BaseListItemWidget itemWidget = null;

		// the item widget type depends on the activity currently on top
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is requested, and the class name of its top activity selects
		// the widget type below.
		List<RunningTaskInfo> list = am.getRunningTasks(1);
		RunningTaskInfo info = list.get(0);
		ComponentName topActivity = info.topActivity;

		String topActivityName = topActivity.getClassName();

		// Matching is by substring of the class name. A recycled view of a different widget class
		// is not reused, and a new widget is built instead.
		if (topActivityName.contains("SettingAlarm")) {
			if (convertView == null || !(convertView instanceof AlarmListItemWidget)) {
				itemWidget = new AlarmListItemWidget(context);
			} else {
				itemWidget = (BaseListItemWidget) convertView;
			}
		} else if (topActivityName.contains("SettingReportLocation")) {
			if (convertView == null || !(convertView instanceof ReportListItemWidget)) {
				itemWidget = new ReportListItemWidget(context);
			} else {
				itemWidget = (BaseListItemWidget) convertView;
			}
		} else if (topActivityName.contains("SettingRestTime")) {
			if (convertView == null || !(convertView instanceof RestListItemWidget)) {
				itemWidget = new RestListItemWidget(context);
			} else {
				itemWidget = (BaseListItemWidget) convertView;
			}
		} else if (topActivityName.contains("SettingWhiteList")) {
			if (convertView == null || !(convertView instanceof AllowListItemWidget)) {
				itemWidget = new AllowListItemWidget(context);
			} else {
				itemWidget = (BaseListItemWidget) convertView;
			}
		}

		// With 3 rows, row 0 gets serial1 with a divider, row 1 gets serial2 with a divider, and
		// row 2 gets serial3 without one. A single row gets serial4 without a divider.
		int rowCount = mTableData.getRowCount();
		// for adjust background of item
		if (rowPosition == 0) {
			if (rowCount == 1) {
				if (itemWidget != null) {
					itemWidget.setSerialBg(R.drawable.serial4);
					itemWidget.setDivideLine(false);
				}
			} else {
				if (itemWidget != null) {
					itemWidget.setSerialBg(R.drawable.serial1);
					itemWidget.setDivideLine(true);
				}
			}
		} else if (rowPosition == rowCount - 1) {
			if (itemWidget != null) {
				itemWidget.setSerialBg(R.drawable.serial3);
				itemWidget.setDivideLine(false);
			}
		} else {

			if (itemWidget != null) {
				itemWidget.setSerialBg(R.drawable.serial2);
				itemWidget.setDivideLine(true);
			}
		}

		// get the data in the table.

		final int columnCount = mTableData.getColumnCount(rowPosition);
		// Held in a final local so the delete dialog builds its text from this row even after the
		// widget is recycled.
		final Row data = getItem(rowPosition);

		itemWidget.setSerial(String.valueOf(rowPosition + 1));// set the serial
																// number.

		// set the onclick listener for the del button
		Button btnDel = (Button) itemWidget.getButtonView();
		// The listener is set again on every call, so a recycled widget's button always refers to
		// the row it now shows.
		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SweetAlertDialog(mContext)
						.setTitleText("提示")
						.setContentText(mContext.getString(R.string.del_check))
						.showCancelButton(true).setCancelText("取消").setConfirmText("确定")
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sDialog) {
								// Every column is followed by ";", so columns "a" and "b" give
								// "a;b;".
								String strContent = "";
								for (int index = 0; index < columnCount; index++) {
									strContent += data.getViewContent(index) + ";";
								}
								mCallback.sendDelHttpContent(strContent, rowPosition);
								sDialog.dismiss();
							}

						}).show();

			}
		});

		// set the data.
		String[] columnContents = new String[columnCount];
		// The column count is read per row, so rows may have different widths.
		for (int i = 0; i < columnCount; i++) {
			columnContents[i] = data.getViewContent(i);
		}
		itemWidget.setItemData(columnContents);
		return itemWidget;
	}

	public void setCallback(IdelHttpCallback callback) {
		mCallback = callback;
	}

}
