/*
 * Checks that ErrorReporter, used as the DebugLog, logs a report at error level with its exception
 * and with the values and messages kept before it.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

	@Test
	public void reportsAreLoggedWithTheKeptValuesAndMessagesAndAFailedAssertOnlyReports() {
		DebugLog debugLog = ErrorReporter.getInstance();
		debugLog.setKeyValue("FilesDir", "/data/files");
		debugLog.log("json: {}");
		Exception e = new IllegalStateException("bad pack");
		debugLog.report(e);
		// A false condition does not throw here: the test runs on and finds its message as the
		// last log entry.
		AppLog.assertTrue(false, "init already called");

		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("ErrorReporter");
		// The report is second to last under the ErrorReporter tag because the failed assert logs
		// after it.
		ShadowLog.LogItem report = items.get(items.size() - 2);
		assertEquals(Log.ERROR, report.type);
		assertSame(e, report.throwable);
		assertTrue(report.msg, report.msg.contains("FilesDir=/data/files") && report.msg.contains("json: {}"));
		assertTrue(items.get(items.size() - 1).msg.contains("init already called"));
	}
}
