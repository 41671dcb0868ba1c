package com.ixneren.common.android;

/**
 * A log kept for error reports: messages and key/values are kept and go with every later report.
 */
public interface DebugLog {

	void log(String message);

	void setKeyValue(String key, String value);

	void report(Throwable t);

	void report(String message);

	void reportException(Throwable t);

	void logException(Throwable t);
}
