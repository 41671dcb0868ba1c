package com.ixneren.photosuite.jobs;

import android.content.Context;

/**
 * Whether the user allows a notification type, checked when the notification is about to show.
 */
public interface UnlockCondition {
  boolean isAvailable(Context context);
}
