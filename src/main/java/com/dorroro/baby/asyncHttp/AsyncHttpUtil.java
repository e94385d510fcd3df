package com.dorroro.baby.asyncHttp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.entity.StringEntity;

/**
 * The one HTTP client of the app. Its cookie store keeps the session cookie the platform sets at
 * login, which later commands rely on.
 */
public class AsyncHttpUtil {
	private static AsyncHttpClient client;

	/**
	 * Creates the shared client on first use.
	 */
	public static AsyncHttpClient getInstance(Context context) {
		if (client == null) {
			client = new AsyncHttpClient();
			client.setCookieStore(new PersistentCookieStore(context.getApplicationContext()));
		}
		return client;
	}

	public static void get(String url, AsyncHttpResponseHandler handler) {
		client.get(url, handler);
	}

	/**
	 * The request is tied to context, so cancelRequests(context) can stop it.
	 */
	public static void postJson(Context context, String url, StringEntity entity,
			AsyncHttpResponseHandler handler) {
		client.post(context, url, entity, "application/json", handler);
	}

	/**
	 * Multipart POST, since the params hold a file.
	 */
	public static void postFile(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(url, params, handler);
	}

	public static void cancelRequests(Context context) {
		getInstance(context).cancelRequests(context, true);
	}
}
