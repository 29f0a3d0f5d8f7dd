package miky.android.common.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.IOException;
import java.security.InvalidParameterException;

import miky.android.common.entity.HttpServiceEntity;
import miky.android.common.interfaces.Debug;
import miky.android.common.util.ContextUtil;
import miky.android.common.util.LogUtil;
import miky.android.common.util.PreferencesUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the Super service that can connect to http protocol,it will check
 * its content per mUpdateDuration(by updateDuration()); no cookie method.
 * 
 * abstract method: isRunning, updateDuration, updateNew, updateOld, updateStatus, getServiceAttr, getXMlKey
 */
public abstract class BaseHttpService extends Service implements Debug {
	private static final String TAG = BaseHttpService.class.getSimpleName();
	/**
	 * Used for both the connect timeout and the socket read timeout, 5 seconds each.
	 */
	private final int HTTP_TIME_OUT = 5000;
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, one hour.
	 */
	private final int UPDATE_DURATION = 1000 * 60 * 60;
	private final int WAIT_TIME = 100;
	private final int TYPE_UPDATE = 1;
	private volatile HandlerTimer mTimer = null;

	private volatile Looper mServiceLooper;
	private int mUpdateDuration = UPDATE_DURATION;

	private boolean mHasData = false;
	private HttpServiceEntity mServiceEntity;
	private String mXmlKey;

	/**
	 * return the status that the service started or stopped.
	 * 
	 * @param isRunning
	 */
	public abstract void isRunning(boolean isRunning);

	/**
	 * update the new content that downloaded from service, Object is returned
	 * with the format of input.
	 * 
	 * @param input
	 */
	public abstract void updateNew(Object input);

	/**
	 * update the old content that in database when service started
	 * 
	 * @param input
	 */
	public abstract void updateOld(Object input);

	/**
	 * if the service connected server successfully or not.
	 * 
	 * @param isOnline
	 */
	public abstract void updateStatus(boolean isOnline);

	/**
	 * 
	 * @return the url of Server and Http Method
	 */
	public abstract HttpServiceEntity getServiceAttr();

	/**
	 * @return the value correspond to the key,which used by update old info of
	 *         Server.
	 */
	public abstract String getXMlKey();

	/**
	 * @return the time duration of per service update, using milliseconds
	 *         as time unit, default 1 hour
	 */
	public abstract int updateDuration();

	/**
	 * ignore the updateDuration method and just update the service call back
	 * methods once.
	 * 
	 * @param delaytime
	 *            the delay duration
	 */
	public void retryUpdate(int delaytime) {
		if (mTimer != null) {
			mTimer.removeMessages(TYPE_UPDATE);
			mTimer.sendEmptyMessageDelayed(TYPE_UPDATE, delaytime);
		}
	}

	/**
	 * change the service entity that using to get data from server
	 * 
	 * @param entity
	 */
	public void changeServiceEntity(HttpServiceEntity entity) {
		boolean hasExcept = false;

		try {
			judgeData(entity);
		} catch (Exception e) {
			hasExcept = true;

			if (isDebug()) {
				LogUtil.log_E(TAG, "Exception");
			}
		}

		if (!hasExcept && mTimer != null) {
			mTimer.removeMessages(TYPE_UPDATE);
			mTimer.sendEmptyMessage(TYPE_UPDATE);
		}
	}

	/**
	 * check the format (not null) of the given values and keep them
	 */
	private void judgeData(HttpServiceEntity entity) {
		// Both the url and the method name must be non-null and non-empty; otherwise the previous
		// entity is kept.
		if (entity == null || entity.getServiceMethod() == null || entity.getServiceUrl() == null || entity.getServiceMethod().length() <= 0
				|| entity.getServiceUrl().length() <= 0) {
			throw new InvalidParameterException("no url, no method! error...");
		} else {
			mServiceEntity = entity;
		}
	}

	/**
	 * check the format (not null) of the given key and keep it
	 */
	private void judgeKey(String key) {
		if (key == null || key.length() <= 0) {
			throw new InvalidParameterException("no Key! error...");
		} else {
			// The key is used unchanged as the preference name for the cached content.
			mXmlKey = key;
		}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		judgeKey(getXMlKey());
		judgeData(getServiceAttr());
		isRunning(true);

		mUpdateDuration = updateDuration();
		// A zero or negative duration falls back to one hour, so the loop never stops by itself.
		mUpdateDuration = mUpdateDuration <= 0 ? UPDATE_DURATION : mUpdateDuration;

		// go update thread to update the data
		updateInfo();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// The update thread is started from onCreate and sets the looper asynchronously, so poll
		// every 100 ms until it exists; quitting it ends that thread.
		while (mServiceLooper == null) {
			synchronized (this) {
				try {
					this.wait(WAIT_TIME);
				} catch (InterruptedException e) {
				}
			}
		}

		mServiceLooper.quit();
		mServiceEntity = null;
		isRunning(false);
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// Blocks the calling thread in 100 ms steps until the update thread has built the handler.
		while (mTimer == null) {
			synchronized (this) {
				try {
					this.wait(WAIT_TIME);
				} catch (InterruptedException e) {
				}
			}
		}

		// A null intent means a system restart with nothing to redeliver; START_NOT_STICKY
		// prevents further restarts.
		if (intent == null) {
			return START_NOT_STICKY;
		}

		// Removing the pending update first keeps only one update queued.
		mTimer.removeMessages(TYPE_UPDATE);
		mTimer.sendEmptyMessage(TYPE_UPDATE);

		return START_REDELIVER_INTENT;
	}

	private void updateInfo() {
		new UpdateThread().start();
	}

	private class UpdateThread extends Thread {

		public UpdateThread() {
			super();
		}

		@Override
		public void run() {
			super.run();

			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE);

			Looper.prepare();

			mServiceLooper = Looper.myLooper();
			mTimer = new HandlerTimer();

			Looper.loop();
		}
	}

	@SuppressLint("HandlerLeak")
	private class HandlerTimer extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// onDestroy clears the entity, so messages still queued after that are dropped.
			if (mServiceEntity == null) {
				return;
			}

			if (msg.what == TYPE_UPDATE) {
				if (updateServiceInfo(mServiceEntity.getServiceUrl(), mServiceEntity.getServiceMethod())) {
					// Reschedules only after success; after a failure, polling resumes only
					// through retryUpdate, changeServiceEntity or a new start.
					mTimer.sendEmptyMessageDelayed(TYPE_UPDATE, mUpdateDuration);
				}
			}
		}

		private boolean updateServiceInfo(String requestUrl, String methodStr) {
			String webStr;
			JSONObject jsonObject = null;

			if ((webStr = getWebContent(requestUrl)) == null) {

				if (updateOldInfo() && !mHasData) {
					mHasData = true;
				}

				updateStatus(false);
				return false;
			} else {
				updateStatus(true);
				try {
					// The body must be a JSON object whose member named by methodStr is itself an
					// object; e.g. method "data" and body {"data":{"a":1}} cache and deliver
					// {"a":1}.
					jsonObject = new JSONObject(webStr).getJSONObject(methodStr);
				} catch (JSONException e) {
					jsonObject = null;

					if (isDebug()) {
						LogUtil.log_E(TAG, "JSONException");
					}
				} finally {
					// Runs after a parse error too: updateStatus(true) has already been called, so
					// a body without the member is followed by updateStatus(false) and no
					// reschedule.
					mHasData = true;

					if (jsonObject != null) {
						updateData(jsonObject.toString());
					} else {
						updateStatus(false);
						return false;
					}
				}
			}

			return true;
		}

		private boolean updateOldInfo() {
			String webInfo = null;

			if ((webInfo = PreferencesUtils.getString(ContextUtil.getInstance().getApplicationContext(), mXmlKey)) != null) {
				updateOld(webInfo);
				return true;
			} else {
				return false;
			}
		}

		private String getWebContent(String url) {
			String responseStr = null;
			// Every exception below leaves the result null, which callers read as offline.
			HttpClient httpClient = new DefaultHttpClient();

			httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, HTTP_TIME_OUT);
			httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, HTTP_TIME_OUT);
			try {
				HttpResponse response = httpClient.execute(new HttpGet(url));
				// Any status other than 200 yields null and is treated like a network failure.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					responseStr = EntityUtils.toString(response.getEntity());
				}
			} catch (ConnectTimeoutException e) {
				responseStr = null;

				if (isDebug()) {
					LogUtil.log_E(TAG, "Time out");
				}
			} catch (ClientProtocolException e) {
				responseStr = null;

				if (isDebug()) {
					LogUtil.log_E(TAG, "Protocol Exception");
				}
			} catch (IOException e) {
				responseStr = null;

				if (isDebug()) {
					LogUtil.log_E(TAG, "IOException");
				}
			} catch (Exception e) {
				responseStr = null;

				if (isDebug()) {
					LogUtil.log_E(TAG, "Other Exception");
				}
			} finally {
				// A new client is built per request, so its connection manager is shut down each
				// time, on success or failure.
				httpClient.getConnectionManager().shutdown();
			}

			return responseStr;
		}

		private void updateData(String json) {
			if (json != null) {
				PreferencesUtils.putString(ContextUtil.getInstance().getApplicationContext(), mXmlKey, json);
				updateNew(json);
			}
		}
	}
}
