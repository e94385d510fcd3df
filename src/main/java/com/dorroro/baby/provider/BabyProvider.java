/*
 * Exposes the seven SQLite tables of locations.db through a ContentProvider under
 * LocationDB.AUTHORITY. Each table has one collection URI and one "/#" URI for a single row.
 * Query, insert, delete and update each open the shared database through getDatabase, turn the URI
 * into a match code with findMatch, and take the table name from that code's upper bits. The code
 * constants and TABLE_NAMES must therefore stay in the same order. Row-id URIs narrow the
 * statement to one _id, and each completed write calls notifyChange so cursors returned by query,
 * which watch their URI, can reload.
 */
package com.dorroro.baby.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public class BabyProvider extends ContentProvider {
	private static final String TAG = "BabyProvider";

	private static final String TABLE_NAME_FENCE = "fence";
	private static final String TABLE_NAME_CONFIG = "config";
	private static final String TABLE_NAME_ACCOUNT = "account";
	private static final String TABLE_NAME_CALLHISTORY = "callhistory";
	private static final String TABLE_NAME_JTHISTORY = "jthistory";
	private static final String TABLE_SMS_LOG = "smslog";
	private static final String TABLE_NAME_CONTACTSHISTORY ="contactshistory";
	private static final String TABLE_NAME_IMAGE ="imageuri";
	/**
	 * Position matters: index i must hold the table whose *_BASE equals i << BASE_SHIFT, e.g.
	 * CALLHISTORY_BASE 0x30 >> 4 = 3 picks callhistory. smslog is not in the array, so no match
	 * code reaches it.
	 */
	private static final String[] TABLE_NAMES = new String[] { TABLE_NAME_FENCE,
		    TABLE_NAME_CONFIG,TABLE_NAME_ACCOUNT,TABLE_NAME_CALLHISTORY,TABLE_NAME_JTHISTORY,TABLE_NAME_CONTACTSHISTORY,TABLE_NAME_IMAGE };

	// Match codes: the upper bits (>> BASE_SHIFT) index TABLE_NAMES
	private static final int FENCE_BASE = 0x00;
	private static final int CONFIGS_BASE = 0x10;
	private static final int ACCOUNT_BASE =0x20;
	private static final int CALLHISTORY_BASE =0x30;
	private static final int JTHISTORY_BASE =0x40;
	private static final int CONTACTSHISTORY_BASE =0x50;
	private static final int IMAGEURI_BASE =0x60;

	/**
	 * Each base is a multiple of 16, leaving the low four bits for the variant: +0 is the whole
	 * table and +1 a single row. Shifting right by 4 drops the variant, so IMAGEURI_ID 0x61 >> 4 =
	 * 6 still indexes imageuri.
	 */
	private static final int BASE_SHIFT = 4; 
	
    private static final int FENCE = FENCE_BASE;
    private static final int FENCE_ID = FENCE_BASE + 1;

    private static final int CONFIGS = CONFIGS_BASE;
    private static final int CONFIG_ID = CONFIGS_BASE + 1;
    
    private static final int ACCOUNT = ACCOUNT_BASE;
    private static final int ACCOUNT_ID = ACCOUNT_BASE + 1;
    
    private static final int CALLHISTORY = CALLHISTORY_BASE;
    private static final int CALLHISTORY_ID = CALLHISTORY_BASE + 1;
    
    private static final int JTHISTORY = JTHISTORY_BASE;
    private static final int JTHISTORY_ID = JTHISTORY_BASE + 1;
    
    private static final int CONTACTSHISTORY = CONTACTSHISTORY_BASE;
    private static final int CONTACTSHISTORY_ID = CONTACTSHISTORY_BASE + 1;
    
    private static final int IMAGEURI = IMAGEURI_BASE;
    private static final int IMAGEURI_ID = IMAGEURI_BASE + 1;
    
    /**
     * Opened lazily by getDatabase on the first call and reused by every later query and write.
     */
    private SQLiteDatabase mDatabase;

    /**
     * URIs not registered below make match return NO_MATCH (-1), which findMatch turns into an
     * exception.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Maps each listed column name to itself; query applies it only to the fence and config
     * single-row URIs.
     */
    private static HashMap<String, String> sProjectionMap;
    static {
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_FENCE, FENCE);
        // The "#" wildcard matches only a numeric segment, so for the *_ID codes path segment 1 is
        // always digits. Query, delete and update keep to the row whose _id is that segment.
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_FENCE + "/#", FENCE_ID);

        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_CONFIG, CONFIGS);
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_CONFIG + "/#", CONFIG_ID);
        
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_ACCOUNT, ACCOUNT);
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_ACCOUNT + "/#", ACCOUNT_ID);
        
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_CALLHISTORY, CALLHISTORY);
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_CALLHISTORY + "/#", CALLHISTORY_ID);
        
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_JTHISTORY, JTHISTORY);
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_JTHISTORY + "/#", JTHISTORY_ID);
        
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_CONTACTSHISTORY, CONTACTSHISTORY);
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_CONTACTSHISTORY + "/#", CONTACTSHISTORY_ID);
        
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_IMAGE, IMAGEURI);
        sUriMatcher.addURI(LocationDB.AUTHORITY, TABLE_NAME_IMAGE + "/#", IMAGEURI_ID);
        
        sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put(LocationDB.LocationColumns._ID, LocationDB.LocationColumns._ID);
        sProjectionMap.put(LocationDB.LocationColumns.TITLE, LocationDB.LocationColumns.TITLE);
        sProjectionMap.put(LocationDB.LocationColumns.CREATED_DATE, LocationDB.LocationColumns.CREATED_DATE);
        sProjectionMap.put(LocationDB.LocationColumns.DATA_X, LocationDB.LocationColumns.DATA_X);
        sProjectionMap.put(LocationDB.LocationColumns.DATA_Y, LocationDB.LocationColumns.DATA_Y);
        sProjectionMap.put(LocationDB.LocationColumns.SEND_TIME, LocationDB.LocationColumns.SEND_TIME);
        sProjectionMap.put(LocationDB.LocationColumns.SMS_CONTENT, LocationDB.LocationColumns.SMS_CONTENT);
        sProjectionMap.put(LocationDB.LocationColumns.RETURN_TIME, LocationDB.LocationColumns.RETURN_TIME);
        sProjectionMap.put(LocationDB.LocationColumns.RETURN_RESULT, LocationDB.LocationColumns.RETURN_RESULT);
    }

    private DBHelper mOpenHelper;
    @Override
    public boolean onCreate() {
        mOpenHelper = new DBHelper();
        return true;
    }

    /**
     * Resolves the table from the URI, adds the row filter for *_ID codes, picks a default sort
     * when the caller gives none, and returns a cursor registered for notifications on the same
     * URI. Unknown URIs throw IllegalArgumentException from findMatch before any SQL runs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
    		String[] selectionArgs, String sortOrder) {
    	Context context = getContext();
    	SQLiteDatabase db = getDatabase(context);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int match = findMatch(uri, "query");
        String tablename =TABLE_NAMES[match >> BASE_SHIFT];
        qb.setTables(tablename);

                
        switch (match) {
            case FENCE:
                break;
            case FENCE_ID:
                // appendWhere adds _id=<segment>, which SQLiteQueryBuilder ANDs with the caller's
                // selection; fence/4 with selection "status=?" reads only row 4, and only if its
                // status matches.
                qb.setProjectionMap(sProjectionMap);
                qb.appendWhere(LocationDB.FenceColumns._ID.concat("=") + uri.getPathSegments().get(1));
                break;
           
            case CONFIGS:
                break;
            case CONFIG_ID:
                qb.setProjectionMap(sProjectionMap);
                qb.appendWhere(LocationDB.ConfigColumns._ID.concat("=") + uri.getPathSegments().get(1));
                break;
            
            case ACCOUNT:
            	break;
            case ACCOUNT_ID:
            	// concatenateWhere wraps both parts in parentheses joined by AND, or returns only
            	// the _id term when selection is empty. The id goes after the caller's args so the
            	// final ? binds it: account/9 with "baby_num=?" and {"x"} becomes "(baby_num=?)
            	// AND (_id=?)" with {"x","9"}.
            	selection = DatabaseUtils.concatenateWhere(selection, LocationDB.AccountColumns._ID + "=?");
            	selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
            	break;
            case CALLHISTORY:
            	break;
            case CALLHISTORY_ID:
            	selection = DatabaseUtils.concatenateWhere(selection, LocationDB.CallHistoryColumns._ID + "=?");
            	selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
            	break;
            case JTHISTORY :
            	break;
            case  JTHISTORY_ID :
            	selection = DatabaseUtils.concatenateWhere(selection, LocationDB.JTHistoryColumns._ID + "=?");
            	selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
            	break;
            case CONTACTSHISTORY:
            	break;
            case  CONTACTSHISTORY_ID :  
            	selection = DatabaseUtils.concatenateWhere(selection, LocationDB.ContactsHistoryColumns._ID + "=?");
            	selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
            	break;
            case IMAGEURI:
            	break;
            case IMAGEURI_ID:	
            	selection = DatabaseUtils.concatenateWhere(selection, LocationDB.ImageUriColumns._ID + "=?");
            	selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
            	break; 
            default:
                // findMatch already rejected unregistered URIs and every registered code has a
                // case, so this is reached only if a code is added to the matcher without a case
                // here.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) 
        {
        	// Only config, account, callhistory and jthistory get their own default order; fence,
        	// contactshistory and imageuri fall through to LocationDB.DEFAULT_SORT_ORDER, "_id
        	// ASC".
        	if((match == CONFIGS) ||(match == CONFIG_ID) )
        	{
        		orderBy = LocationDB.ConfigColumns.DEFAULT_SORT_ORDER;
        	}
        	else if((match == ACCOUNT) ||(match == ACCOUNT_ID) )
        	{
        		orderBy = LocationDB.AccountColumns.DEFAULT_SORT_ORDER;
        	}
        	else if((match == CALLHISTORY) ||(match == CALLHISTORY_ID) )
        	{
        		orderBy = LocationDB.CallHistoryColumns.DEFAULT_SORT_ORDER;
        	}
        	else if((match == JTHISTORY) ||(match == JTHISTORY_ID) )
        	{
        		orderBy = LocationDB.JTHistoryColumns.DEFAULT_SORT_ORDER;
        	}
        	else
        	{
        		orderBy = LocationDB.DEFAULT_SORT_ORDER;
        	}
        	
        } else {

            orderBy = sortOrder;
        }

        // Get the database and run the query
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Synchronized so concurrent first calls from different binder threads open the database only
     * once; later calls return the cached handle. getWritableDatabase runs DatabaseHelper.onCreate
     * or onUpgrade when the file is new or its stored version is below DATABASE_VERSION.
     */
    synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }
        DBHelper.DatabaseHelper dbHelper = new DBHelper.DatabaseHelper(context);
        mDatabase = dbHelper.getWritableDatabase();
        return mDatabase;
    }
    
    @Override
    public String getType(Uri uri) {
        // Collection codes map to CONTENT_TYPE and "/#" codes to CONTENT_ITEM_TYPE, the same pair
        // for each listed table. Any code without a case throws, including -1 for an unmatched
        // URI.
        switch (sUriMatcher.match(uri)) {
            case FENCE:
            case CONFIGS:
            case CALLHISTORY:
            case JTHISTORY:
            case CONTACTSHISTORY:
            case IMAGEURI:
                return LocationDB.LocationColumns.CONTENT_TYPE;
            case FENCE_ID:
            case CONFIG_ID:
            case CALLHISTORY_ID:
            case JTHISTORY_ID:
            case CONTACTSHISTORY_ID:
            case IMAGEURI_ID:
                return LocationDB.LocationColumns.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        long rowId = 0;
        int match = findMatch(uri, "insert");
        String tablename =TABLE_NAMES[match >> BASE_SHIFT];
        qb.setTables(tablename);
        ContentValues values;
        // A null initialValues becomes an empty set; the column passed as db.insert's second
        // argument is then written as NULL so SQLite still accepts a row.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Long now = Long.valueOf(System.currentTimeMillis());

        switch (match) {
            case FENCE:
                rowId = db.insert(tablename, "", values);
                break;
            // fence/# and account/# are matched but insert nothing, leaving rowId 0, so they end
            // in the SQLException below. The other /# codes have no case and throw
            // IllegalArgumentException.
            case FENCE_ID:
                break;
            case CONFIGS:
            	rowId = db.insert(tablename, LocationDB.ConfigColumns.PHONE_NUMBER, values);
                break;
                
            case ACCOUNT:
            	rowId = db.insert(tablename, LocationDB.AccountColumns.PASSWORD, values);
                break;
            case ACCOUNT_ID:
                break;
            
            case CALLHISTORY:
            	rowId = db.insert(tablename, LocationDB.CallHistoryColumns.CURRENTNUM_CALL_HISTORY, values);
                break;
                    
            case JTHISTORY :
            	rowId = db.insert(tablename, LocationDB.JTHistoryColumns.CURRENTNUM_JT_HISTORY, values);
            	break;
            	
            case CONTACTSHISTORY:
            	rowId = db.insert(tablename, LocationDB.ContactsHistoryColumns.CONTACT_NUM, values);
            	break;
            
            case IMAGEURI:
            	rowId = db.insert(tablename, LocationDB.ImageUriColumns.CURRENT_BABY_NUM, values);
            	break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // db.insert returns -1 on failure, and rowId stays 0 for the no-op cases, so any
        // non-positive id throws instead of returning a URI.
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * Returns the number of rows removed and notifies observers of the given URI whether or not
     * any row was deleted.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
    	Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int count;
        int match = findMatch(uri, "delete");
        String tablename =TABLE_NAMES[match >> BASE_SHIFT];
        qb.setTables(tablename);
        // Matches the same URI again, which yields the same code findMatch returned above after
        // rejecting unknown URIs.
        switch (sUriMatcher.match(uri)) {
	        case FENCE:
	            count = db.delete(tablename, where, whereArgs);
	            break;
	
	        case FENCE_ID: {
	            // The id is concatenated into the SQL, and the caller's where, if any, is
	            // parenthesized and ANDed after it. whereArgs pass through unchanged because the
	            // id adds no placeholder: fence/3 with "status=?" deletes with "_id=3 AND
	            // (status=?)".
	            String fenceid = uri.getPathSegments().get(1);
	            count = db.delete(tablename, LocationDB.FenceColumns._ID + "="
	                    + fenceid + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        }case CONFIGS:
	            count = db.delete(tablename, where, whereArgs);
	            break;
	
	        case ACCOUNT:
	            count = db.delete(tablename, where, whereArgs);
	            break;
	
	        case ACCOUNT_ID: {
	            String accountId = uri.getPathSegments().get(1);
	            count = db.delete(tablename, LocationDB.AccountColumns._ID + "="
	                    + accountId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        }
	        case CALLHISTORY:
	            count = db.delete(tablename, where, whereArgs);
	            break;
	        
	        case  JTHISTORY  :  
	        	count = db.delete(tablename, where, whereArgs);
	        	break;
	        	
	        case CONTACTSHISTORY  : 
	        	count = db.delete(tablename, where, whereArgs);
	        	break;
	        	
	        case IMAGEURI:
	        	count = db.delete(tablename, where, whereArgs);
	        	break;    
	        	
	        case CONFIG_ID:
	        case CALLHISTORY_ID:
	        case JTHISTORY_ID:
	        case CONTACTSHISTORY_ID:
	        case IMAGEURI_ID:
	        	// These ids use a bound placeholder instead: "_id=?" is ANDed after the caller's
	        	// where, and the id is appended last among the args so it fills that final ?. An
	        	// empty where leaves only "_id=?".
	        	count = db.delete(tablename, DatabaseUtils.concatenateWhere(where, BaseColumns._ID + "=?"),
	        			DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getPathSegments().get(1) }));
	        	break;
	        	
			default:
	        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies on the request URI itself, so a delete through a collection URI reaches cursors
        // that query registered on that URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    /**
     * Mirrors delete: the same URI dispatch and row narrowing, with values applied to the matched
     * rows, returning the count and notifying observers of the URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    	Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int count;
        int match = findMatch(uri, "query");
        String tablename =TABLE_NAMES[match >> BASE_SHIFT];
        qb.setTables(tablename);
        switch (sUriMatcher.match(uri)) {
	        case FENCE:
	            count = db.update(tablename, values, where, whereArgs);
	            break;
	
	        case FENCE_ID: {
	            // As in delete, fence/# concatenates the numeric id and ANDs the caller's where in
	            // parentheses. The other single-row codes, including account/#, use the bound
	            // "_id=?" form below.
	            String fenceId = uri.getPathSegments().get(1);
	            count = db.update(tablename, values, LocationDB.FenceColumns._ID + "=" + fenceId
	                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        }case CONFIGS:
	            count = db.update(tablename, values, where, whereArgs);
	            break;
	
	        case ACCOUNT:
	            count = db.update(tablename, values, where, whereArgs);
	            break;
	        
	        case CALLHISTORY:
	        case JTHISTORY:
	        case CONTACTSHISTORY  : 
	        	count = db.update(tablename, values, where, whereArgs);
	        	break;
	        
	        case IMAGEURI:
	        	count = db.update(tablename, values, where, whereArgs);
	        	break;
	        	
	        case CONFIG_ID:
	        case ACCOUNT_ID:
	        case CALLHISTORY_ID:
	        case JTHISTORY_ID:
	        case CONTACTSHISTORY_ID:
	        case IMAGEURI_ID:
	        	count = db.update(tablename, values, DatabaseUtils.concatenateWhere(where, BaseColumns._ID + "=?"),
	        			DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getPathSegments().get(1) }));
	        	break;
	        	
	        	default:
	        		throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
	/**
	 * Any URI not registered in the static block yields NO_MATCH (-1) and is rejected with
	 * IllegalArgumentException. Callers can therefore shift the returned code into TABLE_NAMES
	 * without a range check.
	 */
	private static int findMatch(Uri uri, String methodName) {
		int match = sUriMatcher.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException(
					"Unknown uri: " + uri);
		}
		return match;
	}
}
