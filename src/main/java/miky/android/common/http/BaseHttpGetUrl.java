/*
 * Fetches the URL a subclass supplies on a background thread, converts the response text into the
 * subclass's class through JsonConvertService, and hands the result to a callback through a
 * Handler. requestServer checks the URL, class type and callback and keeps them as the latest
 * request in mResultClass. Each UpdateThread copies that request when it is created.
 * requestServerAgain posts a delayed message that starts a new thread for the latest request, and
 * updateStatus reports from the worker thread whether the fetch returned anything.
 */
package miky.android.common.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.security.InvalidParameterException;

import miky.android.common.interfaces.Debug;
import miky.android.common.jsonconvert.JsonConvertService;
import miky.android.common.util.HttpRequestUtil;

public abstract class BaseHttpGetUrl implements Debug {

	private static final String TAG = BaseHttpGetUrl.class.getSimpleName();

	public interface HttpCallBack {
		public void doInUI(Object entity, int requestType);
	}

	/**
	 * Made with no Looper argument, so it runs on the Looper of the thread that constructs this
	 * object; TYPE_UI delivers a result to the callback, and TYPE_DELAY starts a retry thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == TYPE_UI) {
				if (msg.obj != null) {
					ResultClass result = (ResultClass) msg.obj;
					result.mHttpCallBack.doInUI(result.mObject,
							result.mRequestType);
				}
			} else if (msg.what == TYPE_DELAY) {
				UpdateThread updateThread = new UpdateThread();
				updateThread.start();
			}
		}
	};

	private class UpdateThread extends Thread {
		// The request current when this thread is made; a later requestServer does not touch it.
		private final ResultClass mResult = mResultClass;

		@Override
		public void run() {
			super.run();
			// Adding LESS_FAVORABLE gives a value one step below the plain background priority.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND
					+ Process.THREAD_PRIORITY_LESS_FAVORABLE);
			String webStr = HttpRequestUtil.getInstance().requestHttp(true,
					TAG, mResult.mUrl);
			// A null response reports failure and sends no callback, so the subclass decides
			// whether to call requestServerAgain.
			if (webStr == null) {
				updateStatus(false);
				return;
			}
			// Success is reported on the worker thread, before conversion and before the callback
			// runs.
			updateStatus(true);
			Message msg = mHandler.obtainMessage(TYPE_UI);
			// A retry of the same request reuses this object, so each run overwrites mObject.
			mResult.mObject = JsonConvertService.getInstance()
					.convertObject(webStr, mResult.mClassType);
			msg.obj = mResult;
			msg.sendToTarget();
		}
	}

	/**
	 * Message codes, so the handler can tell a finished result from a retry.
	 */
	private final int TYPE_UI = 0X11;

	private final int TYPE_DELAY = 0X12;

	private class ResultClass {
		private String mUrl;

		private Class<?> mClassType = null;

		private int mRequestType;

		private Object mObject;

		private HttpCallBack mHttpCallBack;
	}

	/**
	 * Null until the first requestServer; each call replaces it with a new object.
	 */
	private ResultClass mResultClass;

	/**
	 * 基础请求模型，url为任意路径
	 */
	public final void requestServer(int requestType, HttpCallBack httpCallBack) {
		// Throws InvalidParameterException for an empty URL, a null class type or a null callback,
		// so no thread is started then.
		initResultClass(requestType, httpCallBack);
		if (mResultClass != null) {
			UpdateThread updateThread = new UpdateThread();
			updateThread.start();
		}
	}

	private void initResultClass(int requestType, HttpCallBack httpCallBack) {

		mResultClass = new ResultClass();

		mResultClass.mRequestType = requestType;

		mResultClass.mUrl = judgeData(getServiceUrl());

		mResultClass.mClassType = judgeType(getClassType());

		mResultClass.mHttpCallBack = judgeCall(httpCallBack);

	}

	/**
	 * 当网络超时后，是否需要重新尝试请求
	 * 
	 * @param delayTime
	 *            以毫秒为单位,如果不为>0，则马上启动重新请求网络
	 */
	public final void requestServerAgain(int delayTime) {
		if (mResultClass != null) {
			// A zero or negative delay posts the retry at once; before any requestServer, nothing
			// is posted.
			mHandler.sendEmptyMessageDelayed(TYPE_DELAY, delayTime > 0 ? delayTime
					: 0);
		}
	}

	private HttpCallBack judgeCall(HttpCallBack httpCallBack) {
		if (httpCallBack == null) {
			throw new InvalidParameterException("the callback is null...");
		} else {
			return httpCallBack;
		}
	}

	/**
	 * 获取服务请求地址
	 */
	public abstract String getServiceUrl();

	/**
	 * 获取服务结果绑定实体对象
	 */
	public abstract Class<?> getClassType();

	private Class<?> judgeType(Class<?> classType) {
		if (classType == null) {
			throw new InvalidParameterException(
					"you should update classType...");
		} else {
			return classType;
		}
	}

	/**
	 * 请求是否成功，true代表已连接，false代表重连。在requestServerAgain的情况下有效
	 */
	public abstract void updateStatus(boolean isSuccess);

	/**
	 * A null or empty URL is rejected.
	 */
	private String judgeData(String url) {
		if (url != null && url.length() > 0) {
			return url;
		} else {
			throw new InvalidParameterException(
					"no url, no method! error...");
		}
	}

}
