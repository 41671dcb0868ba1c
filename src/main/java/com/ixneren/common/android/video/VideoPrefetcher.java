/*
 * A PrefetchTask that, in renderPrefetch, builds a VideoTextureRenderer for one VideoItem at the
 * given output size from the clock and frame-index map. It then hands the renderer to the
 * SourceSlot listener.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.time.Clock;

import java.io.IOException;
import java.util.Map;

class VideoPrefetcher extends PrefetchTask {
	
	private static final String TAG = VideoPrefetcher.class.getSimpleName();
	private VideoItem video;
	private int width;
	private int height;
	private Clock loader;
	private Map<Integer, Integer> frameIndexMap;
	private GlMoviePlayer.SourceSlot listener;

	VideoPrefetcher(EglContextHolder contextHolder, VideoItem video, int width, int height, Clock loader,
			Map<Integer, Integer> frameIndexMap, GlMoviePlayer.SourceSlot listener) {
		super(contextHolder);
		this.video = video;
		this.width = width;
		this.height = height;
		this.loader = loader;
		this.frameIndexMap = frameIndexMap;
		this.listener = listener;
	}

	@Override
	protected void renderPrefetch() {
		VideoTextureRenderer renderer;
		try {
			// An IOException while creating the renderer is rethrown as IllegalStateException, so
			// setPlayer and the log line run only after a successful build.
			renderer = new VideoTextureRenderer(loader, video, frameIndexMap, width, height);
			listener.setPlayer(renderer);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
        AppLog.d(TAG, "Allocated texture and initialized renderer for: " + toString());
	}
	
	@Override
	public String toString() {
		// Includes only the video's name and height; it is used in the log message above.
		return "GLThreadVideoPrefetcher for " + video.getName() + ":" + video.getHeight();
	}

}
