/*
 * Base receiver that, on a connectivity-change broadcast, looks up NetworkInfo for each registered
 * network type and hands the results to a subclass. Types added through addNetType persist across
 * broadcasts. Types added inside createNetListener are dropped again after each broadcast. Both
 * delivery paths from BaseReceiver end in one synchronized handler, which shares the type list
 * with addNetType.
 */
package miky.android.common.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import miky.android.common.util.LogUtil;

public abstract class BaseNetStatusReceiver extends BaseReceiver {

	private final String TAG = BaseNetStatusReceiver.class.getSimpleName();

	/**
	 * ConnectivityManager network type ids, looked up in insertion order; duplicates are kept and
	 * looked up twice.
	 */
	private ArrayList<Integer> mListenerList = new ArrayList<Integer>();

	/**
	 * Negative types are ignored.
	 */
	public synchronized void addNetType(int type) {

		if (type < 0)
			return;

		mListenerList.add(type);
	}

	@Override
	public final void exceOper(Context context, Intent intent) {
		execOper(context, intent);
	}

	@Override
	public final void exceOperInBG(Context context, Intent intent) {
		execOper(context, intent);
	}

	/**
	 * Any other action is ignored.
	 */
	private synchronized void execOper(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			// Runs before the list check, so subclasses can add their types here through
			// addNetType; those count for this broadcast only.
			int kept = mListenerList.size();
			createNetListener();

			if (mListenerList == null || mListenerList.size() <= 0)
				return;

			// Stays null if getting the service fails; if a lookup throws midway, it holds only
			// the entries fetched before it.
			ArrayList<NetworkInfo> netList = null;
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				netList = new ArrayList<NetworkInfo>();

				for (Integer type : mListenerList) {
					// getNetworkInfo can return null for an unsupported type, so entries may be
					// null.
					netList.add(connectivityManager.getNetworkInfo(type));
				}
			} catch (Exception e) {
				if (isDebug()) {
					LogUtil.log_W(TAG, "===============Exception===============");
				}
			}

			// Trims back to the saved size: for example, kept 2 and createNetListener added 1, so
			// entries 2 to 3 are cleared, leaving 2.
			mListenerList.subList(kept, mListenerList.size()).clear();
			onNetChange(netList, context);
		}
	}

	public abstract void createNetListener();

	public abstract void onNetChange(List<NetworkInfo> netList, Context context);
}
