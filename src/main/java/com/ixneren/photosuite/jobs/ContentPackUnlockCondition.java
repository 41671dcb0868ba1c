package com.ixneren.photosuite.jobs;

import android.content.Context;

import com.ixneren.content.packs.PackPreferences;

/**
 * Shared by both content pack types: the notifications switch of the settings and pack screens.
 */
class ContentPackUnlockCondition implements UnlockCondition {
  private static ContentPackUnlockCondition instance = new ContentPackUnlockCondition();

  static ContentPackUnlockCondition getInstance() {
    return instance;
  }

  @Override
  public boolean isAvailable(Context context) {
    return PackPreferences.getInstance(context).isNotificationsEnabled();
  }
}
