/*
 * Names the parts of the app whose use UsageTracker logs.
 */
package com.ixneren.common.android.usage;

public enum UsageType {
	TYPE_CONTENT
}
