/*
 * Wraps AsyncHttpUtil requests for GET, JSON POST, file upload and file download. Each public
 * method passes a loopj response handler whose callbacks log status, headers, errors and bodies
 * through the SHOW_LOG-gated debug helpers and then forward start, finish, success or failure to
 * an AsyncHttpHelperInterface. Text bodies are decoded into Strings with the platform default
 * charset. Downloads use FileResponseHandler, which writes to the given path and, unless onSuccess
 * is overridden, plays the saved file with SoundUtils. The methods that take a Context call
 * AsyncHttpUtil.getInstance(context) before issuing the request.
 */
package com.dorroro.baby.asyncHttp;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.utils.SoundUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class AsyncHttpHelper {
	static final String LOG_TAG = "HttpHelper";
	/**
	 * Compile-time switch checked by every debug helper; setting it to false silences all request
	 * logging here.
	 */
	final static Boolean SHOW_LOG = true;

	// 用get方式通过http请求数据
	public void AsyncHttpGet(String url,
			final AsyncHttpHelperInterface helperInterface) {
		AsyncHttpUtil.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				helperInterface.onHttpStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				helperInterface.onHttpFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				debugStatusCode(AsyncHttpHelper.LOG_TAG, statusCode);
				// The body is decoded twice with the default charset, once for the log and once
				// for the callback.
				debugResponse(AsyncHttpHelper.LOG_TAG, new String(responseBody));
				helperInterface.onHttpSuccess(statusCode, new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Stays null when the server sent no body, so onHttpFailure receivers must accept
				// a null result; the error text is Throwable.toString(), the class name plus the
				// message.
				String response = null;
				debugHeaders(AsyncHttpHelper.LOG_TAG, headers);
				debugStatusCode(AsyncHttpHelper.LOG_TAG, statusCode);
				debugThrowable(AsyncHttpHelper.LOG_TAG, error);
				if (null != responseBody) {
					response = new String(responseBody);
					debugResponse(AsyncHttpHelper.LOG_TAG, "Received response is "
							+ responseBody.length + " bytes");
				}
				helperInterface.onHttpFailure(response, error.toString());
			}
		});
	}

	// 用post方式通过http上传数据
	public void AsyncHttpPostJson(Context context, String url,
			StringEntity entity, final AsyncHttpHelperInterface helperInterface) {
		// Only the side effect of getInstance is used; its return value is discarded.
		AsyncHttpUtil.getInstance(context);
		AsyncHttpUtil.postJson(context, url, entity,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						helperInterface.onHttpStart();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						helperInterface.onHttpFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						debugStatusCode(AsyncHttpHelper.LOG_TAG, statusCode);
						debugResponse(AsyncHttpHelper.LOG_TAG, new String(responseBody));
						helperInterface.onHttpSuccess(statusCode, new String(
								responseBody));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						String response = null;
						debugHeaders(AsyncHttpHelper.LOG_TAG, headers);
						debugStatusCode(AsyncHttpHelper.LOG_TAG, statusCode);
						debugThrowable(AsyncHttpHelper.LOG_TAG, error);
						if (null != responseBody) {
							response = new String(responseBody);
							debugResponse(AsyncHttpHelper.LOG_TAG, "Received response is "
									+ responseBody.length + " bytes");
						}
						helperInterface.onHttpFailure(response, error.toString());
					}
				});
	}

	protected final void debugStatusCode(String TAG, int statusCode) {
		if (SHOW_LOG) {
			// Locale.US keeps the digits ASCII whatever the device locale.
			final String _status = String.format(Locale.US,
					"Return Status Code: %d", statusCode);
			Log.d(TAG, _status);
		}
	}

	/**
	 * Logs each header as "name : value" on its own line; a null header array logs nothing.
	 */
	protected final void debugHeaders(final String TAG, final Header[] headers) {
		if (SHOW_LOG) {
			if (headers != null) {
				Log.d(TAG, "Return Headers:");

				final StringBuilder _sb = new StringBuilder();

				// 逐条输出返回的头信息，并拼接到_sb中
				for (final Header h : headers) {
					final String _h = String.format(Locale.US, "%s : %s",
							h.getName(), h.getValue());
					Log.d(TAG, _h);
					_sb.append(_h).append("\n"); // 添加换行符
				}
			}

		}
	}

	protected final void debugResponse(String TAG, String response) {
		if (SHOW_LOG && response != null) {

			Log.d(TAG, "Response data:");
			Log.d(TAG, response);

		}
	}

	/**
	 * Prints the stack trace into a StringWriter and returns that text; a null throwable gives
	 * null.
	 */
	protected static String throwableToString(Throwable t) {
		if (t == null) {
			return null;
		} else {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			return sw.toString();
		}
	}

	protected final void debugThrowable(String TAG, Throwable t) {
		if (SHOW_LOG && t != null) {
			// Passing the throwable to Log.e logs its stack trace along with the message.
			Log.e(TAG, "AsyncHttpClient returned error", t);
		}
	}

	// 通过http上传文件。
	public boolean postFile(Context context, String url,
			RequestParams params,
			final AsyncHttpHelperInterface responseHandler) {
		// Returns false only when building or sending the request throws at once; then
		// onHttpFailure gets a null body and the exception message, and no start or finish
		// callback runs. True means only that the request was handed to AsyncHttpUtil, and the
		// outcome arrives through the callbacks.
		boolean result = true;
		AsyncHttpUtil.getInstance(context);
		try {
			// Logs the RequestParams text, which lists the parameters being uploaded.
			LogUtil.log(" upload " + params.toString());

			AsyncHttpUtil.postFile(url, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							responseHandler.onHttpStart();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							responseHandler.onHttpFinish();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							debugStatusCode(AsyncHttpHelper.LOG_TAG, statusCode);
							debugResponse(AsyncHttpHelper.LOG_TAG, new String(responseBody));
							responseHandler.onHttpSuccess(statusCode,
									new String(responseBody));
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody, Throwable error) {
							String response = null;
							debugHeaders(AsyncHttpHelper.LOG_TAG, headers);
							debugStatusCode(AsyncHttpHelper.LOG_TAG, statusCode);
							debugThrowable(AsyncHttpHelper.LOG_TAG, error);
							if (null != responseBody) {
								response = new String(responseBody);
								// Unlike the other failure handlers, this one appends the body
								// text to the logged message.
								debugResponse(AsyncHttpHelper.LOG_TAG, "Received response is "
										+ responseBody.length + " bytes:" + response);
							}
							responseHandler.onHttpFailure(response,
									error.toString());
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			responseHandler.onHttpFailure(null, e.getMessage());
			result = false;
		}
		return result;
	}

	// 采用get方式获取多媒体文件。
	public void AsyncHttpGetAmr(String urlString, String savePath) {
		// Takes no callback: the file is saved to savePath and played by
		// FileResponseHandler.onSuccess, and failures are only logged.
		AsyncHttpUtil.get(urlString, new FileResponseHandler(savePath));
	}

	/**
	 * Saves the image at savePath. onSuccess is overridden, so the image is not handed to
	 * SoundUtils.
	 */
	public void AsyncHttpGetImage(String urlString, String savePath) {
		AsyncHttpUtil.get(urlString, new FileResponseHandler(savePath) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
			}
		});
	}

	/**
	 * Downloads to savePath and reports through the File overload of onHttpSuccess; overriding
	 * onSuccess stops the sound playback. onStart and onFinish do not notify helperInterface,
	 * unlike the String-based methods.
	 */
	public void AsyncHttpGetFileJson(Context context, String urlString,
			String savePath, final AsyncHttpHelperInterface helperInterface) {
		AsyncHttpUtil.getInstance(context);
		AsyncHttpUtil.get(urlString, new FileResponseHandler(savePath) {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				debugHeaders(AsyncHttpHelper.LOG_TAG, headers);
				debugStatusCode(AsyncHttpHelper.LOG_TAG, statusCode);
				debugThrowable(AsyncHttpHelper.LOG_TAG, throwable);
				// The result is always null here because the download is file-based and has no
				// String body.
				helperInterface.onHttpFailure(null, throwable.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				helperInterface.onHttpSuccess(statusCode, file);
			}

		});
	}

	// 继承BinaryHttpResponseHandler，回调均为空实现。
	public class ImageResponseHandler extends BinaryHttpResponseHandler {
		/**
		 * Both callbacks are empty, so received bytes are discarded and mSavePath is never read.
		 */
		private String mSavePath;

		public ImageResponseHandler(String savePath) {
			super();
			this.mSavePath = savePath;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {

		}
	}

	// 继承FileAsyncHttpResponseHandler，下载完成后播放该文件。
	class FileResponseHandler extends FileAsyncHttpResponseHandler {
		private String mSavePath;

		public FileResponseHandler(String savePath) {
			// The target File is fixed when the handler is built, so each download needs its own
			// handler.
			super(new File(savePath));
			this.mSavePath = savePath;
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, File file) {
			debugHeaders(AsyncHttpHelper.LOG_TAG, headers);
			debugStatusCode(AsyncHttpHelper.LOG_TAG, statusCode);
			debugThrowable(AsyncHttpHelper.LOG_TAG, throwable);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, final File file) {
			// Plays the file that the superclass wrote to the path given in the constructor.
			SoundUtils.getInstance().playSound(file.getPath());
		}
	}

}
