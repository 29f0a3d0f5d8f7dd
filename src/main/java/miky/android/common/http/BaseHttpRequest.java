/*
 * Requests the URL of a subclass-supplied HttpServiceEntity on a background thread. From the JSON
 * response it takes the member named by the entity's service method, converts that member into the
 * subclass's class, and posts the result to a callback through a Handler. Each requestServer
 * builds its own UpdateThread with its own ResultClass, so concurrent requests share no result
 * state. Any failure, such as no response, unparsable JSON or a missing member, is reported
 * through updateStatus(false) on the worker thread.
 */
package miky.android.common.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.security.InvalidParameterException;

import miky.android.common.entity.HttpServiceEntity;
import miky.android.common.interfaces.Debug;
import miky.android.common.jsonconvert.JsonConvertService;
import miky.android.common.util.HttpRequestUtil;
import miky.android.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHttpRequest implements Debug {

	private static final String TAG = BaseHttpRequest.class.getSimpleName();

	public interface HttpCallBack {
		public void doInUI(Object entity, int requestType);
	}

	/**
	 * Bound to the Looper of the thread that constructs this object; the callback runs there.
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
			}
		}
	};

	private class UpdateThread extends Thread {
		/**
		 * Owned by this thread alone, set once in the constructor.
		 */
		private ResultClass mResultClass;

		public UpdateThread(int requestType, HttpCallBack httpCallBack,
				HttpServiceEntity serviceEntity, Class<?> classType) {

			mResultClass = new ResultClass();

			mResultClass.mRequestType = requestType;

			mResultClass.mServiceEntity = serviceEntity;

			mResultClass.mClassType = classType;

			mResultClass.mHttpCallBack = httpCallBack;
		}

		@Override
		public void run() {
			super.run();
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND
					+ Process.THREAD_PRIORITY_LESS_FAVORABLE);
			String webStr = HttpRequestUtil.getInstance().requestHttp(true,
					TAG, mResultClass.mServiceEntity.getServiceUrl());
			// A null response ends the request with updateStatus(false) and no callback.
			if (webStr == null) {
				updateStatus(false);
				return;
			}
			JSONObject body = null;
			try {
				JSONObject json = new JSONObject(webStr);
				// For example, with method "login" and response {"login":{"id":1}}, body becomes
				// {"id":1}; a missing member or invalid JSON throws JSONException.
				body = json.getJSONObject(mResultClass.mServiceEntity
						.getServiceMethod());
			} catch (JSONException e) {
				if (isDebug()) {
					LogUtil.log_E(TAG, "JSONException");
				}
				// The finally block still runs after this return; with body still null it calls
				// updateStatus(false).
				return;
			} finally {
				if (body != null) {
					Message msg = mHandler.obtainMessage(TYPE_UI);
					// Conversion runs on the worker thread; only the callback runs on the
					// handler's thread.
					mResultClass.mObject = JsonConvertService.getInstance()
							.convertObject(body.toString(),
									mResultClass.mClassType);
					msg.obj = mResultClass;
					msg.sendToTarget();
				} else {
					updateStatus(false);
				}
			}
		}
	}

	/**
	 * Message code for a finished result.
	 */
	private final int TYPE_UI = 0X01;

	private class ResultClass {
		private HttpServiceEntity mServiceEntity;

		private Class<?> mClassType = null;

		private int mRequestType;

		private Object mObject;

		private HttpCallBack mHttpCallBack;

	}

	/**
	 * 通过提供的Service类发起网络请求。未提供URL或方法时不通过
	 */
	public final void requestServer(int requestType, HttpCallBack httpCallBack) {

		// Arguments are checked left to right, callback, then service entity, then class type, and
		// any check throws on the caller's thread before a thread starts.
		UpdateThread updateThread = new UpdateThread(requestType,
				judgeCall(httpCallBack), judgeData(getServiceAttr()),
				judgeType(getClassType()));

		updateThread.start();
	}

	private HttpCallBack judgeCall(HttpCallBack httpCallBack) {
		if (httpCallBack == null) {
			throw new InvalidParameterException("the callback is null...");
		} else {
			return httpCallBack;
		}
	}

	/**
	 * 获取服务入参
	 */
	public abstract HttpServiceEntity getServiceAttr();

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
	 * 请求失败时以false调用
	 */
	public abstract void updateStatus(boolean isSuccess);

	private HttpServiceEntity judgeData(HttpServiceEntity serviceEntity) {
		// Rejects a null entity and a null or empty method or URL.
		if (serviceEntity == null || serviceEntity.getServiceMethod() == null
				|| serviceEntity.getServiceUrl() == null
				|| serviceEntity.getServiceMethod().length() <= 0
				|| serviceEntity.getServiceUrl().length() <= 0) {
			throw new InvalidParameterException(
					"no url, no method! error...");
		} else {
			return serviceEntity;
		}
	}

}
