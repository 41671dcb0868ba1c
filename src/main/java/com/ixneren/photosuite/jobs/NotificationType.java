/*
 * Registry mapping a name to a single NotificationType that pairs a notification channel with the
 * condition checked before display. The static block registers four types, and byName returns null
 * for any other name. Because each name maps to one instance, other code compares types with ==.
 * The names also serve as the persisted form in the notification history and in the alarm bundle.
 */
package com.ixneren.photosuite.jobs;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.notification.NotificationChannel;

import java.util.HashMap;
import java.util.Map;

public class NotificationType {
  private static Map<String, NotificationType> types = new HashMap<>();

  static {
    register("DATE_CONTENT_PACK", NotificationChannel.TYPE_CONTENT, ContentPackUnlockCondition.getInstance());
    register("NEW_PHOTOSHOOT", NotificationChannel.TYPE_PHOTOSHOOT, PhotoshootUnlockCondition.getInstance());
    register("HISTORIC_PHOTOSHOOT", NotificationChannel.TYPE_PHOTOSHOOT, PhotoshootUnlockCondition.getInstance());
    register("NON_DATE_CONTENT_PACK", NotificationChannel.TYPE_CONTENT, ContentPackUnlockCondition.getInstance());
  }

  private String name;
  private NotificationChannel channel;
  private UnlockCondition condition;

  public static NotificationType byName(String name) {
    return types.get(name);
  }

  /**
   * A duplicate name keeps and returns the first instance; the new channel and condition are
   * dropped after the assertion.
   */
  public static NotificationType register(String name, NotificationChannel channel, UnlockCondition condition) {
    NotificationType type = byName(name);
    if (type == null) {
      type = new NotificationType(name, channel, condition);
      types.put(name, type);
    } else {
      AppLog.assertFail( "Already initilized " + name);
    }
    return type;
  }

  private NotificationType(String name, NotificationChannel channel, UnlockCondition condition) {
    this.name = name;
    this.channel = channel;
    this.condition = condition;
  }

  public String getName() {
    return name;
  }

  NotificationChannel getChannel() {
    return channel;
  }

  UnlockCondition getCondition() {
    return condition;
  }
}
