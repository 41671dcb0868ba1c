package com.ixneren.common.android;

import java.util.HashMap;
import java.util.Map;

public class FeatureFlags {
  private static FeatureFlags instance = new FeatureFlags();

  private Map<String,Object> values = new HashMap<String,Object>();

  private FeatureFlags() {

  }

  public static FeatureFlags getInstance() {
    return instance;
  }

  /**
   * A missing key gives defaultValue. A non-Boolean value stored under the key throws
   * ClassCastException.
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    Boolean value = (Boolean) values.get(key);

    if (value != null) {
      return value.booleanValue();
    } else {
      return defaultValue;
    }
  }
}
