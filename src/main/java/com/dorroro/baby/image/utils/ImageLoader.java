package com.dorroro.baby.image.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.provider.LocationDB;

import java.io.IOException;
import java.io.InputStream;

/**
 * A watch's custom avatar: the image uri and the "custom selected" flag stored per watch number in
 * the imageuri table (written by SelectIconActivity). A null number means the current watch.
 */
public class ImageLoader {

	public static String getCustomUrl(Context context, String number) {
		String url = null;
		Cursor cursor = query(context, number, LocationDB.ImageUriColumns.CUSTOM_IMAGE_URI);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				url = cursor.getString(0);
			}
			cursor.close();
		}
		return url;
	}

	public static boolean getIfCustomSelected(Context context, String number) {
		boolean selected = false;
		Cursor cursor = query(context, number, LocationDB.ImageUriColumns.CUSTOM_IMAGE_SELECTED);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				selected = cursor.getInt(0) == 1;
			}
			cursor.close();
		}
		return selected;
	}

	/**
	 * Loads the image at a file or content uri; null when it cannot be read.
	 */
	public static Drawable getImageFromUrl(Context context, String url) {
		Bitmap bitmap = null;
		try {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(url));
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	public static void deleteImageUrl(Context context, String number) {
		context.getContentResolver().delete(LocationDB.ImageUriColumns.BABY_IMAGE_URI,
				LocationDB.ImageUriColumns.CURRENT_BABY_NUM + "=?",
				new String[] { currentNumber(context, number) });
	}

	private static Cursor query(Context context, String number, String column) {
		return context.getContentResolver().query(LocationDB.ImageUriColumns.BABY_IMAGE_URI,
				new String[] { column }, LocationDB.ImageUriColumns.CURRENT_BABY_NUM + "=?",
				new String[] { currentNumber(context, number) }, null);
	}

	private static String currentNumber(Context context, String number) {
		return number == null ? Utils.getCurrentBabyAddr(context, "") : number;
	}
}
