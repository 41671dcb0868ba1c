/*
 * Forwards log calls to android.util.Log: the short names (d, log, i, warning, logException)
 * funnel into debug, info, warn and error, and calls without a tag use TAG. The assert and check
 * methods report a failure through ErrorReporter and then return, so the caller carries on. init
 * installs a crash hook once per process, and trace and getCaller read the current stack.
 */
package com.ixneren.common.android;

import android.os.Looper;
import android.util.Log;

/**
 * Static logging to android.util.Log. A failed assertion is logged and reported through the
 * ErrorReporter; it does not throw.
 */
public class AppLog {

	private static final String TAG = "ixneren";

	/**
	 * Guarded by the synchronized init, so two threads racing to init install only one handler.
	 */
	private static boolean initialized = false;

	/**
	 * Once per process: uncaught exceptions are reported before the previous handler runs.
	 */
	public static synchronized void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		// The previous handler is captured before it is replaced and is called after reporting, so
		// whatever handled crashes before still runs.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable t) {
				ErrorReporter.getInstance().report(t);
				if (previous != null) {
					previous.uncaughtException(thread, t);
				}
			}
		});
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String tag, String msg, Throwable t) {
		Log.i(tag, msg, t);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void warn(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void d(String msg) {
		debug(TAG, msg);
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void d(String tag, String msg, Throwable t) {
		debug(tag, msg, t);
	}

	/**
	 * Same as d(msg): logs at debug level under TAG.
	 */
	public static void log(String msg) {
		debug(TAG, msg);
	}

	public static void log(String tag, String msg) {
		debug(tag, msg);
	}

	public static void log(String tag, String msg, Throwable t) {
		debug(tag, msg, t);
	}

	public static void i(String tag, String msg) {
		info(tag, msg);
	}

	public static void i(String tag, String msg, Throwable t) {
		info(tag, msg, t);
	}

	public static void warning(String tag, String msg) {
		warn(tag, msg);
	}

	public static void logException(String tag, String msg, Throwable t) {
		error(tag, msg, t);
	}

	public static void reportError(String msg) {
		ErrorReporter.getInstance().report(msg);
	}

	public static void assertFail(String msg) {
		// Wrapping the message in an AssertionError gives the report a stack trace that points at
		// the failed check.
		ErrorReporter.getInstance().report(new AssertionError(msg));
	}

	public static void assertTrue(boolean condition) {
		assertTrue(condition, "condition is false");
	}

	public static void assertTrue(boolean condition, String msg) {
		if (!condition) {
			assertFail(msg);
		}
	}

	public static void check(boolean condition) {
		assertTrue(condition);
	}

	public static void check(boolean condition, String msg) {
		assertTrue(condition, msg);
	}

	public static void assertNotNull(Object value) {
		assertTrue(value != null, "value is null");
	}

	public static void assertUiThread() {
		assertTrue(isMainThread(), "Must run on the main thread, was on: " + Thread.currentThread().getName());
	}

	public static void assertNotMainThread() {
		assertTrue(!isMainThread(), "Must not run on the main thread");
	}

	/**
	 * Logs the method that called trace().
	 */
	public static void trace() {
		// Index 0 is frame() and 1 is trace(), so 2 is the method that called trace().
		debug(TAG, frame(2));
	}

	/**
	 * The caller of the method that calls getCaller().
	 */
	public static String getCaller() {
		// One level deeper than trace(): 2 is the method calling getCaller(), and 3 is whoever
		// called that method.
		return frame(3);
	}

	private static String frame(int depth) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// A stack too short for the depth yields "unknown" instead of an
		// ArrayIndexOutOfBoundsException.
		if (stack.length <= depth) {
			return "unknown";
		}
		StackTraceElement e = stack[depth];
		return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
	}

	private static boolean isMainThread() {
		// A thread with no Looper gets null here, which never equals the main looper, so it counts
		// as not main.
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
