/*
 * Holds process-wide boolean switches in one shared map; each Flag reads and writes its own key
 * through the single instance, and an unset key reads as the caller's default.
 */
package com.ixneren.common.android;

import java.util.HashMap;
import java.util.Map;

public class FeatureFlags {
  private static FeatureFlags instance = new FeatureFlags();

  public static final Flag CLEANUP_NOW = new Flag("cleanup_now");
  public static final Flag SHOW_NOTIFICATIONS_NOW = new Flag("show_notifications_now");
  public static final Flag EXTENDED_HISTORIC_SCAN = new Flag("extended_historic_scan");

  /**
   * Only Flag.setEnabled writes here, so every value is a Boolean and the cast in getBoolean
   * holds.
   */
  private Map<String,Object> values = new HashMap<String,Object>();

  private FeatureFlags() {

  }

  public static FeatureFlags getInstance() {
    return instance;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Boolean value = (Boolean) values.get(key);

    if (value != null) {
      return value.booleanValue();
    } else {
      return defaultValue;
    }
  }

  /**
   * A switch read from the flag values under its key; off unless set.
   */
  public static class Flag {
    private final String key;

    private Flag(String key) {
      this.key = key;
    }

    public boolean isEnabled() {
      return instance.getBoolean(key, false);
    }

    public String getKey() {
      return key;
    }

    /**
     * Overwrites any earlier value; nothing clears a key back to unset.
     */
    public void setEnabled(boolean enabled) {
      instance.values.put(key, enabled);
    }
  }
}
