package com.ixneren.common.android.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ixneren.common.android.DensityUtils;

/**
 * Plays a script of clips (a {@link ClipSequence}) in a {@link GlVideoView}, with an optional
 * time line to seek on and tap-to-pause. Its listeners hear on the UI thread when playback starts,
 * pauses and ends, when a seek starts and ends, and each frame drawn while playing.
 */
public class MoviePlayerView extends FrameLayout {

	public interface OnPlayStateChangeListener {
		void onPlayStarted(MoviePlayerView moviePlayerView);

		void onPlayEnded(MoviePlayerView moviePlayerView);

		void onPlayPaused(MoviePlayerView moviePlayerView);

		void onSeekStarted(MoviePlayerView moviePlayerView, int frameTimeMs);

		void onSeekEnded(MoviePlayerView moviePlayerView, int frameTimeMs);
	}

	public interface OnDrawFrameListener {
		void onDrawFrame(MoviePlayerView moviePlayerView, int frameTimeMs);
	}

	private GlVideoView videoView;
	private VideoSeekBar timeLine;
	private boolean pauseEnabled = true;
	private OnPlayStateChangeListener playStateListener;
	private OnDrawFrameListener drawFrameListener;

	public MoviePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		videoView = new GlVideoView(context);
		addView(videoView);
		timeLine = new VideoSeekBar(context);
		addView(timeLine, new LayoutParams(LayoutParams.MATCH_PARENT, (int) DensityUtils.dpToPx(context, 48), Gravity.BOTTOM));

		videoView.setFrameListener(new GlVideoView.FrameListener() {
			@Override
			public void onFrame() {
				timeLine.setProgress(videoView.getScale());
				if (drawFrameListener != null) {
					drawFrameListener.onDrawFrame(MoviePlayerView.this, videoView.getFrameCount());
				}
			}
		});
		videoView.setEndListener(new GlVideoView.EndListener() {
			@Override
			public void onEnd() {
				timeLine.setMovieState(VideoSeekBar.PlaybackState.PAUSED);
				if (playStateListener != null) {
					playStateListener.onPlayEnded(MoviePlayerView.this);
				}
			}
		});
		timeLine.setOnSeekBarChangeListener(new VideoSeekBar.SeekListener() {
			@Override
			public void onProgressChanged(float progress) {
				videoView.setScale(progress);
			}

			@Override
			public void onSeekStart() {
				pause();
				if (playStateListener != null) {
					playStateListener.onSeekStarted(MoviePlayerView.this, videoView.getFrameCount());
				}
			}

			@Override
			public void onSeekEnd() {
				if (playStateListener != null) {
					playStateListener.onSeekEnded(MoviePlayerView.this, videoView.getFrameCount());
				}
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pauseEnabled) {
					if (videoView.isRunning()) {
						pause();
					} else {
						play();
					}
				}
			}
		});
	}

	public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
		playStateListener = listener;
	}

	public void setOnDrawFrameListener(OnDrawFrameListener listener) {
		drawFrameListener = listener;
	}

	public void setPauseEnabled(boolean enabled) {
		pauseEnabled = enabled;
	}

	public void setShowTimeLine(boolean show) {
		timeLine.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * The script replaces the one playing and waits at its start for play().
	 */
	public void setScript(ClipSequence script) {
		videoView.setScript(script);
	}

	/**
	 * Plays on from where playback stopped, or from the start once it has ended.
	 */
	public void play() {
		videoView.onResume();
		videoView.play();
		timeLine.setMovieState(VideoSeekBar.PlaybackState.PLAYING);
		if (playStateListener != null) {
			playStateListener.onPlayStarted(this);
		}
	}

	public void pause() {
		videoView.onPause();
		timeLine.setMovieState(VideoSeekBar.PlaybackState.PAUSED);
		if (playStateListener != null) {
			playStateListener.onPlayPaused(this);
		}
	}

	/**
	 * Pauses and goes back to the start.
	 */
	public void stop() {
		pause();
		videoView.setScale(0);
	}
}
