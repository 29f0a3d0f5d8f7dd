/*
 * Tracks open activities in the order they were added, in one shared list created on first use and
 * guarded by synchronizing on the list. Callers can drop an activity, finish one, finish every
 * activity added after a given one, or finish all of them.
 */
package miky.android.common.util;

import android.app.Activity;

import java.util.LinkedList;

public class ActivityStackUtil {
	private static final ActivityStackUtil mStack = new ActivityStackUtil();

	public static ActivityStackUtil getInstance() {
		return mStack;
	}

	/**
	 * Null until the first add or remove call, and again after recycleStack.
	 */
	private LinkedList<Activity> mActivityStack = null;

	public void removeStack(Activity a) {
		if (null != mActivityStack) {
			synchronized (mActivityStack) {
				if (mActivityStack.contains(a)) {
					mActivityStack.remove(a);
				}
			}
		}
	}

	public void addActivityStack(Activity activity) {
		createActivityStack();
		synchronized (mActivityStack) {
			if (!mActivityStack.contains(activity)) {
				mActivityStack.add(activity);
			}
		}
	}

	public void removeActivityFromStack(Activity activity) {
		createActivityStack();
		synchronized (mActivityStack) {
			if (null != activity && !isEmptyActivityStack()
					&& mActivityStack.contains(activity)) {
				mActivityStack.remove(activity);
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		}
	}

	/**
	 * Finishes and removes every activity added after curActivity, and keeps curActivity and the
	 * ones before it. With [A, B, C, D] and B given, C and D are finished and the list becomes [A,
	 * B].
	 */
	public void removeMutiFromStack(Activity curActivity) {
		createActivityStack();
		LinkedList<Activity> temp = new LinkedList<Activity>();
		synchronized (mActivityStack) {
			if (null != curActivity && !isEmptyActivityStack()
					&& mActivityStack.contains(curActivity)) {
				boolean isRemoved = false;
				for (Activity activity : mActivityStack) {
					if (activity == curActivity) {
						isRemoved = true;
					} else if(isRemoved){
						temp.add(activity);
						if (!activity.isFinishing()) {
							activity.finish();
						}
					}
				}
				// Removed after the loop, because removing while iterating a LinkedList throws
				// ConcurrentModificationException.
				mActivityStack.removeAll(temp);
			}
		}
	}

	private void createActivityStack() {
		if (null == mActivityStack) {
			mActivityStack = new LinkedList<Activity>();
		}
	}

	public boolean isEmptyActivityStack() {
		if (null == mActivityStack || mActivityStack.isEmpty()) {
			return true;
		}
		return false;
	}

	public void recycleStack() {
		if (null != mActivityStack) {
			for (Activity activity : mActivityStack) {
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
			mActivityStack.clear();
		} else {
			return;
		}
		// The next add call creates a new list.
		mActivityStack = null;
	}

	public void killApp() {
		System.runFinalization();
		System.gc();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
