/*
 * Defines the SQLiteOpenHelper that creates and upgrades locations.db for BabyProvider. onCreate
 * builds seven tables. onUpgrade drops and rebuilds the config and fence tables, while the others,
 * whose CREATE statements use IF NOT EXISTS, keep their rows. Most column names here are literals
 * that must equal the constants in LocationDB, since the provider and its callers name columns
 * only through those constants.
 */
package com.dorroro.baby.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorroro.baby.utils.LogUtil;

public class DBHelper {
	private DatabaseHelper mOpenHelper;
	private static final String TAG = "LocationProvider";

	private static final String DATABASE_NAME = "locations.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; a higher value here
	 * triggers onUpgrade on the next getWritableDatabase call.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String TABLE_NAME_FENCE = "fence";
	private static final String TABLE_NAME_CONFIG = "config";
	private static final String TABLE_NAME_ACCOUNT = "account";
	private static final String TABLE_NAME_CALLHISTORY = "callhistory";
	private static final String TABLE_NAME_JTHISTORY = "jthistory";
	private static final String TABLE_SMS_LOG = "smslog";
	private static final String TABLE_NAME_CONTACTSHISTORY ="contactshistory";
	private static final String TABLE_NAME_IMAGE ="imageuri";

	private static final String[] TABLE_NAMES = new String[] { TABLE_NAME_FENCE,
		    TABLE_NAME_CONFIG };

	private static final int LOCATIONS = 1;
	private static final int LOCATION_ID = 2;

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// A null CursorFactory makes queries return the default SQLiteCursor.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Runs when the database file does not exist yet, inside the helper's transaction;
			// onUpgrade also calls it after dropping config and fence.
			createAccountTable(db);
			createConfigTable(db);
			createFenceTable(db);
			createCallHistoryTable(db);
			createJTHistoryTable(db);
			createContactsHistoryTable(db);
			createImageUriTable(db);
		}

	
		private void createAccountTable(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE IF NOT EXISTS account (" 
                   + "_id INTEGER PRIMARY KEY," 
                   + "baby_num TEXT,"
				   + "password TEXT," + "platform TEXT" 
                   + ");");
		}
		
		private void createConfigTable(SQLiteDatabase db) {

			// Unlike account and the history tables, this has no IF NOT EXISTS, so it fails if
			// config already exists. onUpgrade drops config before calling onCreate so the
			// statement can succeed.
			db.execSQL("CREATE TABLE config ("
							+ "_id INTEGER PRIMARY KEY ," 
							+ "phone_num TEXT,"
							+ "mater_info TEXT,"  
							+ "sec_mater_info TEXT," 
							+ "key_num TEXT,"
							+ "report_time TEXT,"
							+ "reportTimeStatus TEXT,"
							+ "report_time_temp TEXT,"
							+ "reportTimeTempStatus TEXT,"
							+ "sleep_time TEXT,"
							+ "sleep_time_temp TEXT,"
							+ "sos_number TEXT,"
							+ "allow TEXT,"
							+ "allowNumberStatus TEXT,"
							+ "alarm_sms TEXT,"
							+ "allowSMSNumberStatus TEXT,"
							+ "alarm TEXT,"
							+ "alarm_temp TEXT,"
							+ "jt TEXT,"
							+ "power_num TEXT,"
							+ "open_sync TEXT," 
							+ "reportCfgNow TEXT,"
							+ "status TEXT," + "result TEXT" 
							+ ");");
					
		}

		private void createFenceTable(SQLiteDatabase db) {
			// Column names come from LocationDB.FenceColumns, so renaming a constant there changes
			// this schema for new files. An existing file keeps its old column until an upgrade
			// rebuilds fence.
			String createfencetable = "CREATE TABLE " + TABLE_NAME_FENCE + " ("
					+ LocationDB.FenceColumns._ID + " INTEGER PRIMARY KEY," 
					+ LocationDB.FenceColumns.FENCE_ID+ " int(11),"
					+ LocationDB.FenceColumns.FENCE_NAME + " TEXT," 
					+ LocationDB.FenceColumns.BABY_NUMBER+ " TEXT," 
					+ LocationDB.FenceColumns.LONGITUD + " double," 
					+ LocationDB.FenceColumns.LATITUD + " double," 
					+ LocationDB.FenceColumns.RADIUS + " float,"
					+ LocationDB.FenceColumns.STATUS + " TEXT,"
					+ LocationDB.FenceColumns.CONDITION + " TEXT,"
					+ LocationDB.FenceColumns.TYPE + " TEXT,"
					+ LocationDB.FenceColumns.NUMBER + " TEXT,"
					+ LocationDB.FenceColumns.EMAIL + " TEXT"
					+ ");";

			db.execSQL(createfencetable);
		}
		
		private void createCallHistoryTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS callhistory (" 
                       + "_id INTEGER PRIMARY KEY," 
                       + "current_num TEXT,"
					   + "history_num TEXT" 
                       + ");");

	}
		
        private void createJTHistoryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS jthistory (" 
                    + "_id INTEGER PRIMARY KEY," 
                    + "current_num TEXT,"
				    + "history_num TEXT,"
					+ "history_time TEXT" 
                    + ");");
	}
        
        private void createContactsHistoryTable(SQLiteDatabase db) {
        	db.execSQL("CREATE TABLE IF NOT EXISTS contactshistory (" 
        			+ "_id INTEGER PRIMARY KEY," 
        			+ "current_num TEXT,"
        			+ "history_name TEXT,"
        			+ "history_num TEXT" 
        			+ ");");
        }
        
        private void createImageUriTable(SQLiteDatabase db) {
        	// image_selected is declared INTEGER while the other data columns are TEXT.
        	db.execSQL("CREATE TABLE IF NOT EXISTS imageuri (" 
        			+ "_id INTEGER PRIMARY KEY," 
        			+ "current_num TEXT,"
        			+ "image_uri TEXT,"
        			+ "image_selected INTEGER,"
        			+ "latest_sync_time TEXT" 
        			+ ");");
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtil.log("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// With DATABASE_VERSION 11 every upgrade takes this branch: only config and fence are
			// dropped. onCreate then recreates them and skips the five IF NOT EXISTS tables that
			// already exist, keeping their rows. A table the stored file lacks, such as imageuri,
			// is created here too.
			if(newVersion > 1){
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONFIG);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FENCE);
				onCreate(db);
			}else{
				if(newVersion >=10 ){
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_IMAGE);
					createContactsHistoryTable(db);
					createImageUriTable(db);
				}
			}
		}
	}
}
