package miky.android.common.thread;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import miky.android.common.interfaces.ObjectCommonCallBack2;
import miky.android.common.util.LogUtil;

/**
 * Runs callback work on one shared HandlerThread. Each result is sent back through a Handler on the
 * main Looper.
 */
public class SingleThread implements ObjectCommonCallBack2 {
	private static final String TAG = SingleThread.class.getSimpleName();
	private static SingleThread mSingleThread;

	/**
	 * On the first call this also starts the worker HandlerThread and binds the Handler to its
	 * Looper, and binds the result Handler to the main Looper. All are static.
	 */
	public static SingleThread getInstance() {
		if (null == mSingleThread) {
			mSingleThread = new SingleThread();
			mWorkerThread = new HandlerThread("single-data-loader",
					android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
			mWorkerThread.start();
			mWorker = mSingleThread.new UserHandler(mWorkerThread.getLooper());
			mUI = mSingleThread.new UserHandler(Looper.getMainLooper());
		}
		return mSingleThread;
	}

	private static HandlerThread mWorkerThread = null;
	private static UserHandler mWorker = null;
	private static UserHandler mUI = null;
	private AtomicBoolean mCancelTask = new AtomicBoolean();
	private final int TYPE_UI = 1;
	private volatile ThreadCallback mCurCallback;
	// Raised by each onInit; tasks and results of an earlier round are dropped.
	private volatile int mRound;
	private ArrayDeque<TasksRunnable> mWorkPoolQueue = new ArrayDeque<TasksRunnable>();
	private ConcurrentHashMap<String, ThreadCallback> mCBPoolQueue = new ConcurrentHashMap<String, ThreadCallback>();

	private SingleThread() {
	}

	@Override
	public void onInit(SingleThreadResult result) {
		addKey(result);

		// Tasks are posted to the worker straight away, so an empty queue does not mean that
		// none is pending. Earlier tasks and their undelivered results are dropped before
		// switching callback.
		if (mWorkPoolQueue.isEmpty()) {
			mCancelTask.set(false);
		} else {
			mCancelTask.set(true);
			mWorkPoolQueue.clear();
		}
		mWorker.removeCallbacksAndMessages(null);
		mUI.removeMessages(TYPE_UI);
		mRound++;
		// The flag is cleared before returning so that tasks submitted after onInit run.
		mCancelTask.set(false);
	}

	@Override
	public void onDestory() {
		mCancelTask.set(true);
		mWorkPoolQueue.clear();
		mCBPoolQueue.clear();
		mUI.removeMessages(TYPE_UI);
		// The worker thread stops here, and the next getInstance starts a new one.
		mSingleThread = null;
		if (null != mWorkerThread.getLooper()) {
			mWorkerThread.getLooper().quit();
		}
	}

	@SuppressLint("HandlerLeak")
	private class UserHandler extends Handler {

		public UserHandler(Looper l) {
			super(l);
		}

		/**
		 * Results come through the Handler on the main Looper, so doInUI is called on the main
		 * thread.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isCancelTask() || msg.arg2 != mRound)
				return;
			switch (msg.what) {
			case TYPE_UI:
				if (null != mCurCallback) {
					mCurCallback.doInUI(msg.obj, msg.arg1);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean removeTaskResult(SingleThreadResult result) {
		boolean isSuccess = false;
		if (null != result && mCBPoolQueue.containsKey(result.mKey)) {
			mCBPoolQueue.remove(result.mKey);
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * A null result, an empty key or a null callback throws InvalidParameterException. The first
	 * callback registered for a key is kept.
	 */
	private void addKey(SingleThreadResult res) {
		if (null == res || null == res.mKey || res.mKey.length() <= 0
				|| null == res.mCallBack) {
			throw new InvalidParameterException("Invalid params... ");
		}
		if (!mCBPoolQueue.containsKey(res.mKey)) {
			mCBPoolQueue.put(res.mKey, res.mCallBack);
		}
		mCurCallback = mCBPoolQueue.get(res.mKey);
	}

	public void submitTask(int data) {
		LogUtil.log_D(TAG, "before task : " + mWorkPoolQueue.size());
		TasksRunnable task = null;
		// Each call posts exactly one task. When older tasks are queued, the new one is appended
		// and the oldest is posted instead, keeping submit order.
		if (mWorkPoolQueue.isEmpty()) {
			task = new TasksRunnable(data);
		} else {
			mWorkPoolQueue.add(new TasksRunnable(data));
			task = mWorkPoolQueue.poll();
		}
		mWorker.post(task);
		LogUtil.log_D(TAG, "after task : " + mWorkPoolQueue.size());
	}

	public static interface ThreadCallback {
		public Object doInBG(int data);

		public void doInUI(Object result, int data);
	}

	public class SingleThreadResult {
		private String mKey;
		private ThreadCallback mCallBack;

		public SingleThreadResult(String key, ThreadCallback cb) {
			this.mKey = key;
			this.mCallBack = cb;
		}
	}

	private class TasksRunnable implements Runnable {
		private int mTaskType;
		private final int mTaskRound = mRound;

		public TasksRunnable(int taskType) {
			this.mTaskType = taskType;
		}

		@Override
		public void run() {
			if (isCancelTask())
				return;
			if (null != mCurCallback) {
				Object result = mCurCallback.doInBG(mTaskType);
				if (null != mWorker) {
					// obtainMessage(TYPE_UI) already sets what, and arg1 returns the task value to
					// doInUI.
					Message msg = mUI.obtainMessage(TYPE_UI);
					msg.obj = result;
					msg.arg1 = mTaskType;
					msg.arg2 = mTaskRound;
					msg.sendToTarget();
					if (!mWorkPoolQueue.isEmpty()) {
						mWorker.post(mWorkPoolQueue.poll());
					}
				}
			}
		}
	}

	/**
	 * Reading a set cancel flag also empties the queue.
	 */
	private boolean isCancelTask() {
		boolean isCancel = mCancelTask.get();
		if (isCancel) {
			mWorkPoolQueue.clear();
		}
		return isCancel;
	}
}
