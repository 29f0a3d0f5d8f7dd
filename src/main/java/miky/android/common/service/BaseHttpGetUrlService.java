package miky.android.common.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.security.InvalidParameterException;

import miky.android.common.interfaces.Debug;
import miky.android.common.util.ContextUtil;
import miky.android.common.util.HttpRequestUtil;
import miky.android.common.util.LogUtil;
import miky.android.common.util.MD5Utils;
import miky.android.common.util.PreferencesUtils;

/**
 * the Super service that can Get content from http protocol,it will check
 * its content per updateDuration();
 * 
 * abstract method: isRunning, updateDuration, updateNew, updateOld, updateStatus, getServiceStr, getXMlKey
 */
public abstract class BaseHttpGetUrlService extends Service implements Debug {
	private static final String TAG = BaseHttpGetUrlService.class.getSimpleName();
	private final int WAIT_TIME = 100;
	private final int TYPE_UPDATE = 1;
	private volatile HandlerTimer mTimer = null;

	private volatile Looper mServiceLooper;

	private boolean mHasData = false;
	private String mServiceUrl;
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
	 * !!! "http" prefix is must for service url.
	 * 
	 * @return the url of Server
	 */
	public abstract String getServiceStr();

	/**
	 * @return the value correspond to the key,which used by update old info of
	 *         Server.
	 */
	public abstract String getXMlKey();

	/**
	 * @return the milliseconds to update content, if you do not need to update
	 *         loop, please return a number that is negative or zero.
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
		// Does nothing until the update thread has created the handler; a pending update is
		// replaced, so at most one is queued.
		if (mTimer != null) {
			mTimer.removeMessages(TYPE_UPDATE);
			mTimer.sendEmptyMessageDelayed(TYPE_UPDATE, delaytime);
		}
	}

	/**
	 * change the url string that using to get data from server
	 * 
	 * @param url
	 */
	public void changeServiceUrl(String url) {
		// An empty or null url is ignored and the previous one kept; a valid one triggers an
		// immediate fetch.
		boolean hasExcept = false;

		try {
			judgeData(url);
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
	 * check the format (not null) of the given url and keep it
	 */
	private void judgeData(String url) {
		if (url == null || url.length() <= 0) {
			throw new InvalidParameterException("no url, no method! error...");
		} else {
			mServiceUrl = url;
		}
	}

	/**
	 * check the format (not null) of the given key and keep its MD5
	 */
	private void judgeKey(String key) {
		if (key == null || key.length() <= 0) {
			throw new InvalidParameterException("no Key! error...");
		} else {
			// The MD5 of the key, not the key itself, names the preference entry that caches the
			// last downloaded content.
			mXmlKey = MD5Utils.MD5(key);
		}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		// Validation failures throw from onCreate, before the update thread is started.
		judgeKey(getXMlKey());
		judgeData(getServiceStr());
		isRunning(true);

		updateInfo();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// The update thread is started from onCreate and sets the looper asynchronously, so poll
		// every WAIT_TIME (100 ms) until it exists; quitting it ends that thread.
		while (mServiceLooper == null) {
			synchronized (this) {
				try {
					this.wait(WAIT_TIME);
				} catch (InterruptedException e) {
				}
			}
		}

		mServiceLooper.quit();
		mServiceUrl = null;
		isRunning(false);
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// Blocks the calling thread in 100 ms steps until the update thread has built the handler,
		// so the update message below has somewhere to go.
		while (mTimer == null) {
			synchronized (this) {
				try {
					this.wait(WAIT_TIME);
				} catch (InterruptedException e) {
				}
			}
		}

		// A null intent means a system restart with nothing to redeliver; returning
		// START_NOT_STICKY keeps it from restarting again.
		if (intent == null) {
			return START_NOT_STICKY;
		}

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

			// Adding LESS_FAVORABLE to BACKGROUND gives a priority one step below background.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE);

			Looper.prepare();

			mServiceLooper = Looper.myLooper();
			// Created after Looper.prepare, so handleMessage, the network request and all update
			// callbacks run on this thread.
			mTimer = new HandlerTimer();

			Looper.loop();
		}
	}

	@SuppressLint("HandlerLeak")
	private class HandlerTimer extends Handler {

		@Override
		public void handleMessage(Message msg) {
			int updateDuration;
			
			super.handleMessage(msg);

			// onDestroy clears the url, so messages still queued after that are dropped here.
			if (mServiceUrl == null || mServiceUrl.length() <= 0) {
				return;
			}

			if (msg.what == TYPE_UPDATE) {
				if (updateServiceInfo(mServiceUrl)) {
					// Polling continues only after a successful fetch; a zero or negative duration
					// stops the service after one. A failed fetch schedules nothing, so only
					// retryUpdate, changeServiceUrl or a new start resumes it.
					if ((updateDuration = updateDuration()) > 0) {
						mTimer.sendEmptyMessageDelayed(TYPE_UPDATE, updateDuration);
					} else {
						BaseHttpGetUrlService.this.stopSelf();
					}
				}
			}
		}

		@SuppressWarnings("unused")
		private boolean updateServiceInfo(String requestUrl) {
			String webStr;

			// On a failed request, the cached content, if any, is handed to updateOld before
			// offline status is reported.
			if ((webStr = getWebContent(requestUrl)) == null) {

				if (updateOldInfo() && !mHasData) {
					mHasData = true;
				}

				updateStatus(false);
				return false;
			} else {
				updateStatus(true);
				mHasData = true;
			}

			if (webStr != null) {
				updateData(webStr);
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
			return HttpRequestUtil.getInstance().requestHttp(isDebug(), TAG, url);
		}

		private void updateData(String json) {
			if (json != null) {
				PreferencesUtils.putString(ContextUtil.getInstance().getApplicationContext(), mXmlKey, json);
				updateNew(json);
			}
		}
	}
}
