/*
 * A single process-wide DebugLog that keeps the last 100 log messages and a map of key/values, and
 * writes both to logcat at error level with every report. Each method that reads or changes that
 * state is synchronized, or calls one that is, so a report sees messages and values consistently.
 */
package com.ixneren.common.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps the last messages and the key/values it is given, and logs each report together with
 * them.
 */
public final class ErrorReporter implements DebugLog {

	private static final String TAG = "ErrorReporter";
	private static final int MAX_MESSAGES = 100;

	private static final ErrorReporter instance = new ErrorReporter();

	private final LinkedList<String> messages = new LinkedList<String>();
	/**
	 * LinkedHashMap keeps keys in first-insertion order in reports; setting a key again replaces
	 * its value without moving it.
	 */
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	private ErrorReporter() {
	}

	public static ErrorReporter getInstance() {
		return instance;
	}

	public static ErrorReporter getLog() {
		return instance;
	}

	@Override
	public synchronized void log(String message) {
		// Drops the oldest message once 100 are held, so the list never grows past MAX_MESSAGES.
		if (messages.size() == MAX_MESSAGES) {
			messages.removeFirst();
		}
		messages.add(message);
		Log.i(TAG, message);
	}

	@Override
	public synchronized void setKeyValue(String key, String value) {
		values.put(key, value);
	}

	@Override
	public synchronized void report(Throwable t) {
		Log.e(TAG, "Report: " + t + " values: " + values + " log: " + messages, t);
	}

	@Override
	public synchronized void report(String message) {
		Log.e(TAG, "Report: " + message + " values: " + values + " log: " + messages);
	}

	@Override
	public void reportException(Throwable t) {
		report(t);
	}

	@Override
	public void logException(Throwable t) {
		report(t);
	}
}
