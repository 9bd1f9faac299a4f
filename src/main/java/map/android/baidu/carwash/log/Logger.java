/*
 * Static wrappers over android.util.Log, one per level: d and debug write DEBUG, log writes
 * VERBOSE, print and info write INFO, warn writes WARN, and both error overloads write ERROR.
 */
package map.android.baidu.carwash.log;

import android.util.Log;

/**
 * Log helper of the component. Every call hands the message on to android.util.Log; a null message
 * is logged as "null". debug, which callers give request parameters and replies with the user's
 * mobile, address and plate, writes only while the tag "carwash" is loggable at DEBUG.
 */
public final class Logger {

	/**
	 * Private, so the class is only used through its static methods.
	 */
	private Logger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		// The check uses the fixed tag "carwash", not the tag passed in, so one log setting gates
		// every caller of debug.
		if (Log.isLoggable("carwash", Log.DEBUG)) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void log(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void print(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
