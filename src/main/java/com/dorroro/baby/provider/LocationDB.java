/*
 * Holds the contract shared by BabyProvider and its callers: the provider authority, a content URI
 * per table, and the column-name and default-sort constants for each table. Each URI's last path
 * segment equals a table path registered in BabyProvider's UriMatcher. The column values equal the
 * names in DBHelper's CREATE TABLE statements, so a change in one place needs the matching change
 * in the others. Only static constants are declared: the outer class and LocationColumns have
 * private constructors, and the rest are constant interfaces.
 */
package com.dorroro.baby.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class LocationDB {
	private LocationDB() {
	}
	
	   /**
	    * Supplies BabyProvider's projection map entries and its MIME types; getType returns
	    * CONTENT_TYPE and CONTENT_ITEM_TYPE for each table it lists, not only this one.
	    */
	   public static final class LocationColumns implements BaseColumns {
	        // This class cannot be instantiated
	        private LocationColumns() {}

	        /**
	         * The content:// style URL for this table
	         */
	        public static final Uri CONTENT_URI =
	            Uri.parse("content://com.hi2.baby.provider.location/dataz");

	        /**
	         * The MIME type of {@link #CONTENT_URI} providing a directory of notes.
	         */
	        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";

	        /**
	         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single note.
	         */
	        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

	        /**
	         * The default sort order for this table
	         */
	        public static final String DEFAULT_SORT_ORDER = "created DESC";

	        /**
	         * The title of the note
	         */
	        public static final String TITLE = "title";
	        /**
	         * The note itself
	         */
	        public static final String NOTE = "note";
	        /**
	         * The timestamp for when the note was created
	         */
	        public static final String CREATED_DATE = "created";
	        /**
	         * The timestamp for when the note was last modified
	         */
	        public static final String MODIFIED_DATE = "modified";
	        
	        /**
	         * Mapped to themselves in BabyProvider's projection map along with the other
	         * LocationColumns names.
	         */
	        public static final String DATA_X = "x";
	        public static final String DATA_Y = "y";
	        
	        /**
	         * The time the sms was sent
	         */
	        public static final String SEND_TIME = "time";
	        
	        /**
	         * The sms content
	         */
	        public static final String SMS_CONTENT = "content";
	        
	        /**
	         * The time the reply was received
	         */
	        public static final String RETURN_TIME = "return_time";
	        
	        public static final String RETURN_RESULT = "return_result";
	    }

    /**
     * Each value must match the literal column in DBHelper.createConfigTable; MASTER_INFO, for
     * example, resolves to "mater_info", the name actually stored.
     */
    public interface ConfigColumns {
		public static final String _ID = "_id";
		public static final String PHONE_NUMBER = "phone_num";
		public static final String MASTER_INFO = "mater_info";
		public static final String SEC_MASTER_INFO = "sec_mater_info";
		public static final String KEY_NUMBER = "key_num";
		public static final String REPORT_TIME = "report_time";
		public static final String REPORT_TIME_STATUS = "reportTimeStatus";
		public static final String REPORT_TIME_TEMP = "report_time_temp";
		public static final String REPORT_TIME_TEMP_STATUS = "reportTimeTempStatus";
		public static final String SLEEP_TIME = "sleep_time";
		public static final String SLEEP_TIME_TEMP = "sleep_time_temp";
		public static final String SOS_NUMBER = "sos_number";
		public static final String ALLOW = "allow";
		public static final String ALLOW_NUMBER_STATUS="allowNumberStatus";
		
		public static final String Alarm_SMS = "alarm_sms";
		public static final String ALLOW_SMS_STATUS="allowSMSNumberStatus";
		public static final String ALARM = "alarm";
		public static final String ALARM_TEMP = "alarm_temp";
		public static final String JT = "jt";
		public static final String POWER_NUMBER = "power_num";
		public static final String OPEN_SYNC = "open_sync";
		public static final String REPORT_CFG_NOW = "reportCfgNow";
		public static final String STATUS = "status";
		public static final String RESULT = "result";
		
		/**
		 * Uses the same authority as AUTHORITY plus the "config" path, so it matches
		 * BabyProvider's CONFIGS code; appending a row id gives the CONFIG_ID form.
		 */
		public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://com.hi2.baby.provider."
						+ "location/config");

		/**
		 * Used by BabyProvider when a config query gives no sort order.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}

	/**
	 * Unlike the other tables, the fence schema in DBHelper is built from these constants
	 * directly.
	 */
	public interface FenceColumns {
		public static final String _ID = "_id";
		public static final Uri FENCE_CONTENT_URI = Uri.parse("content://com.hi2.baby.provider.location/fence");
		public static final String FENCE_ID = "fence_id";
		public static final String BABY_NUMBER = "baby_num";
		public static final String FENCE_NAME = "fence_name";
		public static final String LONGITUD = "longitud";
		public static final String LATITUD = "latitud";
		public static final String RADIUS = "radius";	
		public static final String STATUS = "status";
		public static final String CONDITION = "condition";
		public static final String TYPE = "type";
		public static final String NUMBER = "number";
		public static final String EMAIL = "email";
		/**
		 * Has no _ID and lists LATITUD before LONGITUD, the reverse of the table order. Cursor
		 * column indexes follow this array, so FENCE_ID is 0, LATITUD 2, LONGITUD 3 and EMAIL 9.
		 */
		public static final String[] CONTENT_PROJECTION = { FENCE_ID, FENCE_NAME,
			LATITUD,LONGITUD,RADIUS,STATUS,CONDITION,TYPE,NUMBER,EMAIL };
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}
	
	public interface AccountColumns {
		public static final Uri ACCOUNT_CONTENT_URI = Uri.parse("content://com.hi2.baby.provider.location/account");
		public static final String _ID = "_id";
		public static final String USRENUM = "baby_num";
		public static final String PASSWORD = "password";	
		public static final String PLATFORM = "platform";
		/**
		 * Applied by BabyProvider to account queries without a sort order, giving the highest _id
		 * first.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
	}
	
	public interface CallHistoryColumns {
		public static final Uri CallHistory_URI = Uri.parse("content://com.hi2.baby.provider.location/callhistory");
		public static final String _ID = "_id";
		public static final String CURRENTNUM = "current_num";
		/**
		 * Holds "history_num" despite the CURRENTNUM prefix; BabyProvider passes it as the
		 * null-column hint when inserting into callhistory.
		 */
		public static final String CURRENTNUM_CALL_HISTORY = "history_num";
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
	}

	public interface JTHistoryColumns {
		public static final Uri JTHistory_URI = Uri.parse("content://com.hi2.baby.provider.location/jthistory");
		public static final String _ID = "_id";
		public static final String CURRENTNUM = "current_num";
		/**
		 * Also "history_num"; BabyProvider names it as the null-column hint for jthistory inserts.
		 */
		public static final String CURRENTNUM_JT_HISTORY = "history_num";
		public static final String CURRENTNUM_JT_TIME_HISTORY = "history_time";
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
	}
	
	public interface ContactsHistoryColumns {
		public static final Uri CONTACTS_HISTORY_URI= Uri.parse("content://com.hi2.baby.provider.location/contactshistory");
		public static final String _ID = "_id";
		public static final String CURRENT_BABY_NUM = "current_num";
		public static final String CONTACT_NAME = "history_name";
		/**
		 * BabyProvider names this column as the null-column hint for contactshistory inserts.
		 */
		public static final String CONTACT_NUM = "history_num";
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
	}
	
	public interface ImageUriColumns {
		public static final Uri BABY_IMAGE_URI = Uri.parse("content://com.hi2.baby.provider.location/imageuri");
		public static final String _ID = "_id";
		/**
		 * BabyProvider names this column as the null-column hint for imageuri inserts.
		 */
		public static final String CURRENT_BABY_NUM = "current_num";
		public static final String CUSTOM_IMAGE_URI = "image_uri";
		public static final String CUSTOM_IMAGE_SELECTED = "image_selected";
		public static final String LATEST_SYNC_TIME = "latest_sync_time";
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
	}
	
	/**
	 * BabyProvider's UriMatcher registers all its table paths under this value, so it must equal
	 * the authority in each content URI above.
	 */
	public static final String AUTHORITY = "com.hi2.baby.provider.location";
	/**
	 * Fallback order for provider queries on fence, contactshistory and imageuri when the caller
	 * gives none.
	 */
	public static final String DEFAULT_SORT_ORDER = "_id ASC";
}
