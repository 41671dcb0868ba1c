/*
 * Plays short sounds from a SoundPool keyed by resource id. The constructor starts a background
 * thread that loads each non-zero resource and records its pool sound id in a concurrent map, so
 * playSound can read it from another thread; until a sound's id is recorded, playing it does
 * nothing. release frees the pool and turns later plays into no-ops.
 */
package com.ixneren.common.android.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoundEffectPlayer {

  private static final String TAG = SoundEffectPlayer.class.getSimpleName();
  
  private final int[] soundResIds;
  /**
   * Maps resource id to the id returned by SoundPool.load.
   */
  private Map<Integer, Integer> soundIds = new ConcurrentHashMap<Integer, Integer>();
  
  private SoundPool soundPool;
  
  public SoundEffectPlayer(Context context, int[] soundResIds, int maxStreams) {
    this.soundResIds = soundResIds;
    
    //noinspection deprecation
    soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
    
    loadSounds(context);
  }
  
  private void loadSounds(final Context context) {
    Thread loadSoundThread = new Thread("load-sounds") {
      @Override
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
        
        try {
          if (soundPool == null) {
            AppLog.error(TAG, "null sound pool while trying to load");
            return;
          }
          
          for (int i=0; i<soundResIds.length; i++) {
            final int resId = soundResIds[i];
            if (resId != 0) { //a resId of 0 is skipped
              int soundId=soundPool.load(context, resId, 1);
              soundIds.put(resId, soundId);
            }
          }
        } catch (Throwable t) {
          // An error ends the loop, so resources after the failing one stay unmapped and silent.
          ErrorReporter.getInstance().logException(t);
          
          AppLog.debug(TAG, "error ", t);
        }
      }
    };

    loadSoundThread.start();
  }
  
  public void playSound(int soundResId) {
    if (null != soundPool) {
      Integer soundId = soundIds.get(soundResId);
      if (null != soundId) {
        // Half volume on both channels, priority 1, no loop, normal playback rate.
        soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1.0f);
      }
    }
  }
  
  public void release() {
    if (null != soundPool) {
      soundPool.release();
      soundPool = null;
    }
  }
  
}
