/*
 * Writes memory figures as formatted key-value entries on the error reporter's debug log.
 * logBitmapMemory records the given bitmap size and the available memory beside the process
 * maximum; logMemory records only the maximum and available memory.
 */
package com.ixneren.photosuite.editor;

import com.ixneren.common.Sizes;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.ErrorReporter;

public class MemoryStats {

	public static void logBitmapMemory(int bitmapMemoryBytes) {
		DebugLog bugLog = ErrorReporter.getInstance();
		
		bugLog.setKeyValue("maxProcMemory", Sizes.format(Runtime.getRuntime().maxMemory()));
		bugLog.setKeyValue("bitmapMemorySizeInBytes",  Sizes.format(bitmapMemoryBytes));
		// Same available-memory figure that logMemory stores, here under a different key.
		bugLog.setKeyValue("freeMemoryInBytes",  Sizes.format(AppEnvironment.getAvailableMemory()));
	}
	
	public static void logMemory() {
		DebugLog bugLog = ErrorReporter.getInstance();
		
		bugLog.setKeyValue("maxProcMemory", Sizes.format(Runtime.getRuntime().maxMemory()));
		bugLog.setKeyValue("availableMemory", Sizes.format(AppEnvironment.getAvailableMemory()));
	}
}
