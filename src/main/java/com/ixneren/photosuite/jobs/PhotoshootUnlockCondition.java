/*
 * Shared condition for both photoshoot notification types: available only while the remote
 * photoshoot settings report isSpnEnabled, checked by PhotosuiteNotifier at display time.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;

import com.ixneren.common.android.photoshoot.PhotoshootRemoteSettings;

class PhotoshootUnlockCondition implements UnlockCondition {
  private static PhotoshootUnlockCondition instance = new PhotoshootUnlockCondition();

  static PhotoshootUnlockCondition getInstance() {
    return instance;
  }


  @Override
  public boolean isAvailable(Context context) {
    PhotoshootRemoteSettings settings = PhotoshootRemoteSettings.getInstance(context);
    return settings.isSpnEnabled();
  }
}
