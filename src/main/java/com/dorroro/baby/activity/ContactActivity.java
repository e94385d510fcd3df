/*
 * Lets the user pick a phone number from either the device's contacts or a per-device history of
 * frequent contacts, and returns it to the caller. Contacts are read from the platform contacts
 * provider and the history from the app's own provider, filtered by the current device number,
 * both at creation. Each source is held as an ordered number list plus a map from number to
 * details. The adapter and click handler read only curNumberList and curContactsMap, which the tab
 * buttons and search box point at one of three such pairs before calling notifyDataSetChanged.
 */
package com.dorroro.baby.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.provider.LocationDB;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.widget.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactActivity extends BaseUIActivity implements View.OnClickListener {
	private MyListAdapter adapter;
	private Context mContext;
	private Button btnOftenContact, btnContacts;
	private EditText edSearch;
	/**
	 * Values stored in currentTab; the adapter shows the delete icon only when it equals
	 * TAB_OTFEN_CONTACT.
	 */
	private final int TAB_OTFEN_CONTACT = 0, TAB_CONTACTS = 1;
	private int currentTab;
	private String babyNum;
	// 本地电话号码
	private HashMap<String, NumberInfoJson> contactsMap = new HashMap<String, NumberInfoJson>();// 本地电话

	// 常用联系人
	private HashMap<String, NumberInfoJson> contactsHistoryMap = new HashMap<String, NumberInfoJson>();

	/**
	 * Keeps the provider's row order for display; the map alone has no order.
	 */
	private List<String> contactsNumberList = new ArrayList<String>(); // 按序排列本地电话
	private List<String> historyNumberList = new ArrayList<String>(); // 常用联系人

	/**
	 * Rebuilt on every search keystroke from the contacts pair only, so history entries are never
	 * searched.
	 */
	private HashMap<String, NumberInfoJson> searchContactsMap = new HashMap<String, NumberInfoJson>();// 搜索结果
	private List<String> searchNumberList = new ArrayList<String>(); // 搜索结果

	// 当前状态
	private HashMap<String, NumberInfoJson> curContactsMap;// 页面刷新
	/**
	 * Always set together with curContactsMap; every number in this list is expected to be a key
	 * in that map, since both getView and onItemClick look it up and dereference the result.
	 */
	private List<String> curNumberList;

	/**
	 * Column names in the contacts history provider; current_num ties each history row to one
	 * device number.
	 */
	private final String CONTACTSHISTORY_COLUMNS_BABY = "current_num";
	private final String CONTACTSHISTORY_COLUMNS_NAME = "history_name";
	private final String CONTACTSHISTORY_COLUMNS_NUM = "history_num";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setTitle(R.string.title_contacts);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));
		setContentView(R.layout.contact_list);
		babyNum = Utils.getCurrentBabyAddr(this, "");
		// Both loads must finish before the current pair is assigned and initView sets the
		// adapter, since the adapter reads sizes immediately.
		getPhoneContracts();
		getContactsHistory();
		currentTab = TAB_CONTACTS;
		curContactsMap = contactsMap;
		curNumberList = contactsNumberList;
		initView(getIntent());
	}

	private void initView(Intent intent) {
		btnOftenContact = (Button) findViewById(R.id.btn_often_contact);
		btnContacts = (Button) findViewById(R.id.btn_contacts);
		btnOftenContact.setOnClickListener(this);
		btnContacts.setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.listView);
		edSearch = (ClearEditText) findViewById(R.id.search_name);
		edSearch.setPadding(15, 0, 15, 0);
		// currentTab is already TAB_CONTACTS from onCreate, so the search box always starts
		// visible with the watcher attached.
		if (currentTab == TAB_CONTACTS) {
			edSearch.setVisibility(View.VISIBLE);
			edSearch.addTextChangedListener(watcher);
		} else {
			edSearch.setVisibility(View.GONE);
		}
		listView.setVerticalScrollBarEnabled(false);
		listView.setDividerHeight(1);
		if (adapter == null) {
			adapter = new MyListAdapter(this);
		}
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(R.drawable.baseline));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Applies the same +86, space and dash stripping used when loading, so the result
				// matches the stored map key.
				String number = curNumberList.get(position)
						.replace("+86", "").replace(" ", "").replace("-", "");
				intent.putExtra("number", number);
				intent.putExtra("name",
						curContactsMap.get(number).getName());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String txt = s.toString();
			// Cleared on every change so results never accumulate across keystrokes.
			searchContactsMap.clear();
			searchNumberList.clear();
			if (!TextUtils.isEmpty(s)) {
				for (int i = 0; i < contactsNumberList.size(); i++) {
					NumberInfoJson numberinfo = contactsMap
							.get(contactsNumberList.get(i));
					// Case-sensitive prefix match on number first, then name; typing "138" matches
					// "13812345678" but "812" does not.
					if (numberinfo.getNumber().startsWith(txt)) {
						searchContactsMap.put(numberinfo.getNumber(),
								numberinfo);
						searchNumberList.add(numberinfo.getNumber());
					} else if (numberinfo.getName() != null && numberinfo.getName().startsWith(txt)) {
						searchContactsMap.put(numberinfo.getNumber(),
								numberinfo);
						searchNumberList.add(numberinfo.getNumber());
					}
				}
				curContactsMap = searchContactsMap;
				curNumberList = searchNumberList;
				adapter.notifyDataSetChanged();
			} else {
				// Clearing the box restores the full contacts pair instead of an empty result
				// list.
				currentTab = TAB_CONTACTS;
				curContactsMap = contactsMap;
				curNumberList = contactsNumberList;
				adapter.notifyDataSetChanged();
			}
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			
		}
	};

	/**
	 * Reads every phone row from the contacts provider, normalizes the number and adds it to
	 * contactsMap and contactsNumberList; a null cursor leaves both empty.
	 */
	public void getPhoneContracts() {
		ContentResolver resolver = mContext.getContentResolver();
		Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
				null, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				// 得到手机号码
				int nameIndex = phoneCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				String name = phoneCursor.getString(nameIndex);
				String phoneNumber = phoneCursor
						.getString(phoneCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Rows with an empty number are skipped. Normalization example: "+86
				// 138-1234-5678" becomes "13812345678".
				if (!TextUtils.isEmpty(phoneNumber)) {
					phoneNumber = phoneNumber.replace("+86", "")
							.replace(" ", "").replace("-", "");
					NumberInfoJson contact = new NumberInfoJson();
					contact.setName(name);
					contact.setNumber(phoneNumber);
					// A number stored on two contacts is added to the list twice but the map keeps
					// only the later row, so both entries show the later name.
					contactsMap.put(phoneNumber, contact);
					contactsNumberList.add(phoneNumber);
				}
				}
			phoneCursor.close();
		}
	}

	/**
	 * Clears and refills the same history list and map objects in place, so curNumberList and
	 * curContactsMap keep pointing at valid data when this is called again after a deletion.
	 */
	private void getContactsHistory() {
		Cursor cursor = null;
		final String[] CONTENT_PROJECTION = new String[] {
				CONTACTSHISTORY_COLUMNS_NAME, CONTACTSHISTORY_COLUMNS_NUM };
		String select = CONTACTSHISTORY_COLUMNS_BABY + "=?";
		String[] selectArgs = new String[] { String.valueOf(babyNum) };
		try {
			cursor = getContentResolver().query(
					LocationDB.ContactsHistoryColumns.CONTACTS_HISTORY_URI,
					CONTENT_PROJECTION, select, selectArgs, null);
			if (cursor != null) {
				historyNumberList.clear();
				contactsHistoryMap.clear();
				while (cursor.moveToNext()) {
					String number = cursor.getString(
							cursor.getColumnIndex(CONTACTSHISTORY_COLUMNS_NUM))
							.replace("+86", "").replace(" ", "")
							.replace("-", "");
					String name = cursor.getString(cursor
							.getColumnIndex(CONTACTSHISTORY_COLUMNS_NAME));
					historyNumberList.add(number);
					NumberInfoJson numberInfo = new NumberInfoJson();
					numberInfo.setName(name);
					numberInfo.setNumber(number);
					contactsHistoryMap.put(number, numberInfo);
				}
			}
		} finally {
			// The finally block closes the cursor even if reading a row throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_often_contact) {
			currentTab = TAB_OTFEN_CONTACT;
			// Switching to history hides the search box, since search only filters device
			// contacts.
			curContactsMap = contactsHistoryMap;
			curNumberList = historyNumberList;
			edSearch.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			btnOftenContact.setBackgroundResource(R.color.bright_blue);
			btnContacts.setBackgroundResource(R.color.white);

		} else if (v.getId() == R.id.btn_contacts) {
			currentTab = TAB_CONTACTS;
			curContactsMap = contactsMap;
			curNumberList = contactsNumberList;
			edSearch.setVisibility(View.VISIBLE);
			edSearch.addTextChangedListener(watcher);
			adapter.notifyDataSetChanged();
			btnOftenContact.setBackgroundResource(R.color.white);
			btnContacts.setBackgroundResource(R.color.bright_blue);
		}
	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		/**
		 * Tells ListView that not every row is guaranteed enabled, which affects how it draws
		 * dividers.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		public NumberInfoJson getItem(int position) {
			NumberInfoJson numberItem = curContactsMap
					.get(curNumberList.get(position));
			return numberItem;
		}

		public long getItemId(int position) {
			// Returns the list size rather than a per-row id.
			return curNumberList.size();
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.contact_list_item, parent, false);
			} else {
				view = convertView;
			}
			// Resolves the row through the current pair, so the same adapter serves contacts,
			// history and search results.
			final NumberInfoJson numberItem = curContactsMap
					.get(curNumberList.get(position));
			view.setTag(numberItem);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			TextView tvNumber = (TextView) view.findViewById(R.id.tvNumber);
			ImageView imageDel = (ImageView) view.findViewById(R.id.imageDel);
			if (TextUtils.isEmpty(numberItem.getName())) {
				tvName.setVisibility(View.GONE);
			} else {
				tvName.setText(numberItem.getName());
				tvName.setVisibility(View.VISIBLE);
			}
			tvNumber.setText(numberItem.getNumber());
			// The icon is hidden explicitly in the else branch because recycled rows may come from
			// the history tab.
			if (currentTab == TAB_OTFEN_CONTACT) {
				imageDel.setVisibility(View.VISIBLE);
				imageDel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new SweetAlertDialog(mContext)
								.setTitleText("提示")
								.setContentText(getString(R.string.del_check))
								.setCancelText("取消")
								.setConfirmText("确定")
								.showCancelButton(true)
								.setConfirmClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sDialog) {
												sDialog.dismiss();
												// Deletes the number of the row at the position
												// captured when this view was bound, then reloads
												// the history from the provider before refreshing.
												Utils.deleteContactsHistory(mContext, getItem(position).getNumber());
												getContactsHistory();
												adapter.notifyDataSetChanged();
											}
										}).show();
					}
				});
			} else {
				imageDel.setVisibility(View.GONE);
			}
			return view;
		}

		public int getCount() {
			// Row count follows whichever list is current, so changing the pointers plus
			// notifyDataSetChanged is enough to switch views.
			return curNumberList.size();
		}
	}

}
