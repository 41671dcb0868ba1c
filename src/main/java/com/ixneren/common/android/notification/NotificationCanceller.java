/*
 * Declares how to clear what a notification channel shows, given a context.
 */
package com.ixneren.common.android.notification;

import android.content.Context;

public interface NotificationCanceller {
	void cancel(Context context, NotificationChannel channel);
}
