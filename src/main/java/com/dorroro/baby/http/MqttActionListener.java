/*
 * Receives the outcome of asynchronous MQTT client operations and turns it into log lines and, for
 * connect and subscribe, into Handler messages. One listener is built per operation with a fixed
 * Action, and onSuccess or onFailure dispatches on that Action to a matching private method. Only
 * connect success (25), connect failure (28), subscribe success (27) and subscribe failure (26)
 * post a message to the supplied Handler; other outcomes at most write a log line. The Handler's
 * owner decides what follows, such as subscribing after a connect.
 */
package com.dorroro.baby.http;

import android.content.Context;
import android.os.Handler;

import com.dorroro.baby.utils.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * 成功、失败的监听类,并处理Activity更新UI
 */
public class MqttActionListener implements IMqttActionListener {

	/**
	 * Prefix for every log line, so each entry shows the concrete class name.
	 */
	private String TAG = this.getClass().getSimpleName()+": ";

	/**
	 * Chooses the branch that onSuccess and onFailure take; it is set once in the constructor and
	 * never changed.
	 */
	public enum Action {

		CONNECT, DISCONNECT, SUBSCRIBE, UNSUBSCRIBE, PUBLISH
	};

	private Context context = null;
	private Action action = null;
	private String clientHandle = null;
	private String[] additionalArgs = null;
	/**
	 * Receives the status messages; it must be non-null whenever the action is CONNECT or
	 * SUBSCRIBE, because those branches call obtainMessage on it.
	 */
	private Handler handler;

	public MqttActionListener(Context context,Handler handler, Action action, String clientHandle,
							  String... additionalArgs) {
		this.context = context;
		this.action = action;
		this.clientHandle = clientHandle;
		this.additionalArgs = additionalArgs;
		this.handler = handler;
	}

	@Override
	public void onSuccess(IMqttToken asyncActionToken) {

		// A null action makes this switch throw NullPointerException, so every listener must be
		// built with a non-null Action.
		switch (action) {
		case CONNECT:

			connect();
			break;
		case DISCONNECT:
			disconnect();
			break;
		case SUBSCRIBE:

			subscribe();
			break;
		case PUBLISH:

			publish();
			break;
		case UNSUBSCRIBE:
			unSubscribe();
			break;
		}

	}

	private void publish() {
		LogUtil.log(TAG + "publish");
	}

	private void subscribe()  {

		LogUtil.log(TAG + "subscribe SUCCESS");
		// 27: subscribe success
		handler.obtainMessage(27).sendToTarget();
	}

	private void unSubscribe() {
		LogUtil.log(TAG + "unSubscribe SUCCESS");
	}

	private void disconnect() {
		LogUtil.log(TAG + "disconnect success");
	}

	private void connect() {
		LogUtil.log(TAG + "connet success");
		// 25: connect success
		handler.obtainMessage(25).sendToTarget();
	}

	@Override
	public void onFailure(IMqttToken token, Throwable exception) {
		// UNSUBSCRIBE has no case here, so an unsubscribe failure produces neither a log line nor
		// a message.
		switch (action) {
		case CONNECT:
			connect(exception);
			break;
		case DISCONNECT:
			disconnect(exception);
			break;
		case SUBSCRIBE:
			subscribe(exception);
			break;
		case PUBLISH:
			publish(exception);
			break;
		}
	}

	private void publish(Throwable exception) {
		LogUtil.log(TAG + "publish:"+exception.getMessage());
	}

	private void subscribe(Throwable exception) {
		
		// The log call is wrapped so that any exception while building the log text still lets the
		// failure message below reach the Handler.
		try {
			LogUtil.log(TAG + "subscribe:" + exception.getMessage());
			
		} catch (Exception e) {
		}
		// 26: subscribe failure
		handler.obtainMessage(26).sendToTarget();
	}

	private void disconnect(Throwable exception) {
		LogUtil.log(TAG + "disconnect:" + exception.getMessage());
		
	}

	private void connect(Throwable exception) {
		LogUtil.log(TAG + "connect:" + exception.getMessage());
		// 28: connect failure
		handler.obtainMessage(28).sendToTarget();
	}

	private void unSubscribe(Throwable exception) {
		LogUtil.log(TAG + "unSubscribe:" + exception.getMessage());
	}

}
