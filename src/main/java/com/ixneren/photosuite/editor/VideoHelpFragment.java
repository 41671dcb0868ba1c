/*
 * Shows a help page either as an inflated layout resource or as a tap-to-play video. The factory
 * methods store the resource id or the video name in the arguments, onCreate reads them back, and
 * a resource id of 0 selects video mode. In video mode a helper starts the video and pauses it at
 * its start once it plays, taps on the play button or the click layer toggle playback, and the
 * play button reappears on pause or completion; onDestroyView releases the helper.
 */
package com.ixneren.photosuite.editor;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.VideoView;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.FontManager;
import com.ixneren.photosuite.lib.R;

import java.io.File;

public class VideoHelpFragment extends Fragment {
  private static final String TAG = VideoHelpFragment.class.getSimpleName();
  
  private static final String VIDEO_FILE_PARAM = "help_video_file_param";
  private static final String RES_ID_PARAM = "help_res_id_param";
  
  private int helpResId = 0;
  private String videoPath;
  
  private VideoView videoView;
  private VideoPlaybackHelper playbackHelper;
  
  private View rootView;

  public static VideoHelpFragment newInstanceWithResId(int resId) {
    VideoHelpFragment fragment = new VideoHelpFragment();
    Bundle args = new Bundle();
    args.putInt(RES_ID_PARAM, resId);
    fragment.setArguments(args);
    return fragment;
  }
  
  public static VideoHelpFragment newInstanceWithVideo(String videoFile) {
    VideoHelpFragment fragment = new VideoHelpFragment();
    Bundle args = new Bundle();
    args.putString(VIDEO_FILE_PARAM, videoFile);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Without arguments the resource id is 0 and the path null, which takes the video branch.
    helpResId = getArguments() != null ? getArguments().getInt(RES_ID_PARAM) : 0;
    videoPath = getArguments() != null ? getArguments().getString(VIDEO_FILE_PARAM) : null;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    
    if (helpResId==0) {
      // video
      rootView = inflater.inflate(R.layout.photosuite_editor_help_video_view, container, false);
      videoView = (VideoView)rootView.findViewById(R.id.video_layer);
      
      final View playButton = rootView.findViewById(R.id.play_button);

      try {
        // The argument is a name resolved to a document-storage path; any exception in this block
        // is logged and reported, and the view is still returned.
        final String documentVideoPath = DocumentStorage.getVideoPath(getActivity(), videoPath);
        
        // When the file exists the message is hidden and the play and click layers shown;
        // otherwise the reverse, plus an analytics event naming the missing video.
        if (new File(documentVideoPath).exists()) {
          
          rootView.findViewById(R.id.no_video_text_view).setVisibility(View.GONE);
          rootView.findViewById(R.id.click_layer).setVisibility(View.VISIBLE);
          rootView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
          
          videoView.setVideoPath(documentVideoPath);
          // The helper starts the video and then stops it at its start, leaving it paused for the
          // first tap.
          playbackHelper = new VideoPlaybackHelper(videoView);
          
          showControls(playButton);
            
          // On completion the play button is shown again, ready for the next tap.
          videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
              showControls(playButton);
            }
          });
          
          playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              togglePlayback(playButton);
            }
          });
          
          rootView.findViewById(R.id.click_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              togglePlayback(playButton);
            }
          });
          
        } else {
          
          rootView.findViewById(R.id.no_video_text_view).setVisibility(View.VISIBLE);
          rootView.findViewById(R.id.click_layer).setVisibility(View.GONE);
          rootView.findViewById(R.id.play_button).setVisibility(View.GONE);
          
          AnalyticsProvider.getAnalytics().logEvent("missingHelpVideo", new String[] {videoPath});
        }
      } catch (Exception e) {
        AppLog.error(TAG, "Error loading video.", e);
        DebugLog log = ErrorReporter.getLog();
        log.log("Error loading help video: " + videoPath);
        log.reportException(e);
      }
    } else {
      rootView = inflater.inflate(helpResId, container, false);
      FontManager.getInstance().applyToView(rootView, "help");
    }
    
    return rootView;
  }
  
  private void showControls(View playButton) {
    // Shows the play button with a 500 ms animation that shrinks it from 1.5 times to normal size
    // around its centre while fading it in; does nothing if the button is already visible.
    if (playButton.getVisibility() != View.VISIBLE) {
      playButton.setVisibility(View.VISIBLE);
      
      AnimationSet animationSet = new AnimationSet(true);
      
      animationSet.addAnimation(new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
          Animation.RELATIVE_TO_SELF, 0.5f,
          Animation.RELATIVE_TO_SELF, 0.5f));
      
      animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
      
      animationSet.setDuration(500);
      
      playButton.startAnimation(animationSet);
    }
  }
  
  private void hideControls(View playButton) {
    if (playButton.getVisibility() == View.VISIBLE) {
      playButton.setVisibility(View.GONE);
    }
  }

  private void togglePlayback(View playButton) {
    // Pausing shows the play button and starting hides it.
    boolean shouldShowControls = false;
    if (videoView.isPlaying()) {
      videoView.pause();
      shouldShowControls = true;
    } else {
      videoView.start();
    }
    
    if (shouldShowControls) {
      showControls(playButton);
    } else {
      hideControls(playButton);
    }
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    
    // The helper exists only when the video file was found.
    if (playbackHelper != null) {
      playbackHelper.release();
    }
  }
  
  /**
   * Starts the video and, as soon as it is playing, pauses it and
   * rewinds it to the beginning.
   */
  public static class VideoPlaybackHelper implements Runnable {
    /**
     * Bound to the main looper, so run executes on the UI thread; shared by every helper.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideoView videoView;
    
    private VideoPlaybackHelper(VideoView videoView) {
      this.videoView = videoView;
      
      videoView.start();
      videoView.resume();
      // run polls by posting itself again until playback has begun.
      mainHandler.post(this);
    }

    public void release() {
      // Dropping the view and removing the pending callback ends the polling, so no pass runs
      // against a destroyed view.
      videoView = null;
      mainHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
      // Each pass checks whether playback has begun; if so it pauses, seeks to 0 and clears the
      // view so any later pass does nothing, otherwise it posts itself again for the next
      // main-loop pass.
      if (videoView != null) {
        if (videoView.isPlaying()) {
          videoView.pause();
          videoView.seekTo(0);
          videoView = null;
        } else {
          mainHandler.post(this);
        }
      }
    }
  }
}
