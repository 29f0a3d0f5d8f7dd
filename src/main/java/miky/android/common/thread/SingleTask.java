/*
 * Runs integer-tagged tasks one at a time on a one-thread executor: each task calls the current
 * callback's doInBG in the background, and a Handler passes the result to doInUI. onInit registers
 * a callback under a key and makes it current. The first onInit creates the Handler on the calling
 * thread's Looper, so doInUI runs on that thread. Later onInit calls clear queued tasks, drop
 * pending results and raise the round number. subbmitTask queues tasks, and each finished task
 * starts the next one in the queue.
 */
package miky.android.common.thread;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import miky.android.common.interfaces.ObjectCommonCallBack1;
import miky.android.common.util.LogUtil;

public class SingleTask implements ObjectCommonCallBack1 {
	private static String TAG = SingleTask.class.getSimpleName();
	
	private static SingleTask mSingleObject;
	/**
	 * Created once by getInstance and kept after onDestory, so a new instance reuses the same
	 * single thread.
	 */
	private static Executor mExecutor = null;
	private static final int THREAD_SIZE = 1;

	public static SingleTask getInstance() {
		if (null == mSingleObject) {
			mSingleObject = new SingleTask();
		}

		if (null == mExecutor) {
			mExecutor = Executors.newFixedThreadPool(THREAD_SIZE);
		}
		return mSingleObject;
	}

	private final int TYPE_UI = 1;
	private SingleHandler mHandler;
	private AtomicBoolean mCancelTask = new AtomicBoolean();
	private ArrayDeque<Runnable> mWorkPoolQueue = new ArrayDeque<Runnable>();
	/**
	 * addKey keeps the first callback stored for a key, so a later onInit with the same key but
	 * another callback still gets the first one.
	 */
	private ConcurrentHashMap<String, TaskCallback> mCBPoolQueue = new ConcurrentHashMap<String, TaskCallback>();
	private volatile TaskCallback mCurCallback;
	// Raised by each re-init; tasks and results of an earlier round are dropped.
	private volatile int mRound;

	private SingleTask() {
	}

	@Override
	public synchronized void onInit(SingleTaskResult result) {
		// A null callback with a new key makes ConcurrentHashMap.put throw NullPointerException
		// inside addKey.
		if(null == result || null == result.mKey || result.mKey.length()<=0){
			throw new InvalidParameterException("Invalid params... ");
		}

		addKey(result);
		// Handler() binds to the calling thread's Looper, so the first onInit must be called on a
		// thread that has one.
		if (null == mHandler) {
			mHandler = new SingleHandler();
			mCancelTask.set(false);
		} else {
			mCancelTask.set(true);
			mWorkPoolQueue.clear();
			mHandler.removeMessages(TYPE_UI);
			// Tasks already given to the executor and messages already sent keep the old round, so
			// the round checks drop them. For example, a task made in round 0 that runs after this
			// raises the round to 1 returns at once.
			mRound++;
		}
		mCancelTask.set(false);
	}

	public synchronized void subbmitTask(int data) {
		LogUtil.log_D(TAG, "before task : " + mWorkPoolQueue.size());
		// Only the head of the queue is handed to the executor. A task added to a non-empty queue
		// waits for the running task to start it.
		if (mWorkPoolQueue.isEmpty()) {
			mWorkPoolQueue.add(new TaskRunnable(data));
			// The task stays at the head of the queue until it has run, so later ones wait.
			mExecutor.execute(mWorkPoolQueue.peek());
			LogUtil.log_D(TAG, "after task : " + mWorkPoolQueue.size());
		}else{
			mWorkPoolQueue.add(new TaskRunnable(data));
			LogUtil.log_D(TAG, "after task : " + mWorkPoolQueue.size());
		}
	}
	
	private void addKey(SingleTaskResult res) {
		if (!mCBPoolQueue.containsKey(res.mKey)) {
			mCBPoolQueue.put(res.mKey, res.mCallBack);
		}
		mCurCallback = mCBPoolQueue.get(res.mKey);
	}

	public static class SingleTaskResult {
		private String mKey;
		private TaskCallback mCallBack;

		public SingleTaskResult(String key, TaskCallback cb) {
			this.mKey = key;
			this.mCallBack = cb;
		}
	}

	public interface TaskCallback {
		public Object doInBG(int data);

		public void doInUI(Object result, int data);
	}

	private class TaskRunnable implements Runnable {
		private int mTaskType;
		/**
		 * Captures the round when the task is created, not when it runs.
		 */
		private final int mTaskRound = mRound;

		public TaskRunnable(int taskType) {
			this.mTaskType = taskType;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
					+ android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
			if (isCancelTask() || mTaskRound != mRound)
				return;
			if (null != mCurCallback && null != mHandler) {
				Message msg = mHandler.obtainMessage(TYPE_UI);
				// doInBG runs on the executor thread. arg1 carries the task's data and arg2 its
				// round, which handleMessage checks.
				msg.obj = mCurCallback.doInBG(mTaskType);
				msg.arg1 = mTaskType;
				msg.arg2 = mTaskRound;
				msg.sendToTarget();
			}
			// Holds the same lock as subbmitTask so that removing the head and starting the next
			// task are not interleaved with an add. With queue [A, B], A polls itself and then
			// executes B.
			synchronized (SingleTask.this) {
				mWorkPoolQueue.poll();
				if (!mWorkPoolQueue.isEmpty()) {
					mExecutor.execute(mWorkPoolQueue.peek());
				}
			}
		}
	}

	private synchronized boolean isCancelTask() {
		boolean isCancel = mCancelTask.get();
		if (isCancel) {
			mWorkPoolQueue.clear();
		}
		LogUtil.log_D(TAG, "isCancelTask : " + isCancel);
		return isCancel;
	}

	@Override
	public synchronized void onDestory() {
		// The callback map is set to null below, so this object cannot be initialised again after
		// onDestory; getInstance makes a new one.
		mSingleObject = null;
		mCurCallback = null;
		// The flag stays true, so any later task or message of this object is dropped by
		// isCancelTask.
		mCancelTask.set(true);

		if (null != mCBPoolQueue) {
			mCBPoolQueue.clear();
			mCBPoolQueue = null;
		}

		if (null != mHandler) {
			mWorkPoolQueue.clear();
			mHandler.removeMessages(TYPE_UI);
		}
	}

	@SuppressLint("HandlerLeak")
	private class SingleHandler extends Handler {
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
	public boolean removeTaskResult(SingleTaskResult result) {
		boolean isSuccess = false;
		if (null != result && mCBPoolQueue.containsKey(result.mKey)) {
			mCBPoolQueue.remove(result.mKey);
			isSuccess = true;
		}
		return isSuccess;
	}
}
