/*
 * Base receiver that ignores null contexts and intents and any intent with a null or empty action.
 * It then runs the subclass work either directly in onReceive or on a new low-priority thread, as
 * isInBG chooses. Debug logging through LogUtil happens only when isDebug is true.
 */
package miky.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import miky.android.common.interfaces.Debug;
import miky.android.common.util.LogUtil;

public abstract class BaseReceiver extends BroadcastReceiver implements Debug {

	private final String TAG = BaseReceiver.class.getSimpleName();

	@Override
	public final void onReceive(Context context, Intent intent) {

		if (context == null || intent == null)
			return;

		if (isDebug()) {
			LogUtil.log_D(TAG, "=============== enter onReceive ==============");
		}

		String action = intent.getAction();

		if (isDebug()) {
			LogUtil.log_D(TAG, "=============== action " + action
					+ " ==============");
		}

		if (action == null || action.length() <= 0) {
			return;
		}

		// In the background case onReceive returns as soon as the thread starts, before
		// exceOperInBG has run.
		if (isInBG()) {
			new BGThread(context, intent).start();
		} else {
			if (isDebug()) {
				LogUtil.log_D(TAG, "=============== enter exceOper ==============");
			}
			exceOper(context, intent);
		}
	}

	public abstract void exceOper(Context context, Intent intent);

	public abstract void exceOperInBG(Context context, Intent intent);

	/**
	 * is run backgroud
	 * 
	 * @return false is at ui thread,true is at bg thread
	 */
	public abstract boolean isInBG();

	/**
	 * Each background broadcast gets its own new thread, so two broadcasts can run exceOperInBG at
	 * once.
	 */
	private class BGThread extends Thread {

		private Intent mIntent = null;
		private Context mContext;

		public BGThread(Context context, Intent intent) {
			mContext = context;
			mIntent = intent;
		}

		@Override
		public void run() {
			super.run();
			
			// Adds the two constants, 10 plus 1, giving 11, to run slightly below normal
			// background priority.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
					+ android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
			
			if (isDebug()) {
				LogUtil.log_D(TAG, "=============== enter exceOperInBG ==============");
			}
			if (mIntent != null && mContext != null) {
				exceOperInBG(mContext, mIntent);
			}
		}
	}
}
