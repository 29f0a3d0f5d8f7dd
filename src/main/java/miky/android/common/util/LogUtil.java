/*
 * Static one-line wrappers that pass tag and message unchanged to android.util.Log at debug, info,
 * warning or error level; the three-argument error form also logs the throwable.
 */
package miky.android.common.util;

import android.util.Log;

/**
 * Logging through android.util.Log.
 */
public class LogUtil {

	public static void log_D(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void log_I(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void log_W(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void log_E(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void log_E(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
