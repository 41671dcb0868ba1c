/*
 * Describes an animated sticker drawn from a sprite sheet laid out in columns and rows, and maps
 * the clock to the frame to show. The constructor turns the playback mode names into PlaybackMode
 * values. It stores two configurations, a main one and a loop one, each with its own frame count,
 * duration, mode and frame order. getFrameIndex picks one of the two by its alternateLoop flag and
 * reduces the time since startTime to a position within one duration. It then converts that
 * position into a frame number according to the mode.
 */
package com.ixneren.common.android.media.model;

import com.ixneren.common.android.AppLog;

public class AnimatedSticker extends MediaItem {
    private AssetUri sheetUri;
    private int columns;
    private int rows;

	private int frameCount;
    private int startFrame;
    private int endFrame;
    private int durationMs;
    private PlaybackMode playbackMode;
    private int repeatCount = -1;
    private int[] frameOrder;
    private int[] frameDurations;
    private boolean reversed = false;

    /**
     * Second playback configuration, chosen in getFrameIndex when alternateLoop is true.
     */
    private int loopFrameCount;
    private int loopDurationMs;
    private PlaybackMode loopPlaybackMode;
    private int[] loopFrameOrder;

    private int[] unusedFrameOrder;

    public AnimatedSticker(String name, AssetUri assetUri, Float duration, String animationAssetUri, int frameCount, int startFrame,
                           int endFrame, int durationMs, String playbackMode, int repeatCount, int[] frameOrder, int[] frameDurations,
						   AssetUri sheetUri, int loopFrameCount, int columns, int rows,
                           int loopDurationMs, String loopPlaybackMode, int[] loopFrameOrder, int[] unusedFrameOrder,
						   boolean isRtl, boolean reversed) {
        // A null duration falls back to 0.3f before it reaches MediaItem.
        super(name, assetUri, (duration != null) ? duration : 0.3f, 5, isRtl, animationAssetUri);

		this.frameCount = frameCount;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.durationMs = durationMs;
        // valueOf needs the exact constant name, such as "ROUND_TRIP". Any other string throws
        // IllegalArgumentException and null throws NullPointerException, so construction fails on
        // a bad mode name.
        this.playbackMode = PlaybackMode.valueOf(playbackMode);
        this.repeatCount = repeatCount;
        this.frameOrder = frameOrder;
        this.frameDurations = frameDurations;

        this.sheetUri = sheetUri;
        this.loopFrameCount = loopFrameCount;
        this.columns = columns;
        this.rows = rows;

        this.loopDurationMs = loopDurationMs;
        this.loopPlaybackMode = PlaybackMode.valueOf(loopPlaybackMode);
        this.loopFrameOrder = loopFrameOrder;

        this.unusedFrameOrder = unusedFrameOrder;

        this.reversed = reversed;
    }

    public AssetUri getSheetUri() {
        return sheetUri;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getFrameIndex(long startTime, boolean alternateLoop) {
        PlaybackMode currentPlaybackMode = alternateLoop ? loopPlaybackMode : playbackMode;
        int currentFrameCount = alternateLoop ? loopFrameCount : frameCount;
        int currentDuration = alternateLoop ? loopDurationMs : durationMs;

        // The modulo wraps elapsed time into one cycle, so currentDuration must not be zero. For
        // example, 2350 ms elapsed with a 1000 ms duration leaves 350, and entropy is 0.35.
        long ellapsedMs = (System.currentTimeMillis() - startTime) % currentDuration;
        float entropy = (ellapsedMs / (float) currentDuration);

        int currentFrame = 0;

        // Linear mapping: with 10 frames, entropy 0.35 gives frame 3.
        if (currentPlaybackMode == PlaybackMode.LOOP) {
            currentFrame = (int) ((entropy * currentFrameCount));
        } else if (currentPlaybackMode == PlaybackMode.VARYING_DURATION_LOOP) {
            // Walks frameDurations, adding each frame's time until the running total exceeds the
            // elapsed time. With durations 100, 200, 300 and 250 ms elapsed, the totals 100 and
            // then 300 stop at frame 1. This branch reads frameDurations and frameCount whatever
            // alternateLoop is.
            int displayedTotalDuration = 0;
            int i = 0;
            boolean found = false;
            while (i < frameDurations.length && !found) {
                displayedTotalDuration += frameDurations[i];
                if (ellapsedMs < displayedTotalDuration) {
                    currentFrame = i;
                    found = true;
                } else {
                    i++;
                }
            }
            // When the elapsed time is at or past the sum of all durations, the last frame is
            // shown.
            if (!found) {
                currentFrame = frameCount - 1;
            }
        } else if (currentPlaybackMode == PlaybackMode.ROUND_TRIP) {
            // A round trip over n frames takes 2n-2 steps, up to n-1 and back down. With 5 frames
            // and entropy 0.75 the step is 6, folded to 4-(6-5+1)=2, so the cycle reads
            // 0,1,2,3,4,3,2,1.
            currentFrame = (int) (((currentFrameCount * 2) - 2) * entropy);
            if (currentFrame >= currentFrameCount - 1) {
                currentFrame = currentFrameCount - 1 - (currentFrame - currentFrameCount + 1);
            }
        } else if (currentPlaybackMode == PlaybackMode.ROUND_TRIP_ONCE) {
            // Once a full duration has passed, the animation rests on frame 0, where the round
            // trip ends.
            if (System.currentTimeMillis() - startTime >= currentDuration) {
                currentFrame = 0;
            } else {
                currentFrame = (int) (((currentFrameCount * 2) - 2) * entropy);
                if (currentFrame >= currentFrameCount - 1) {
                    currentFrame = currentFrameCount - 1 - (currentFrame - currentFrameCount + 1);
                }
            }
        } else if (currentPlaybackMode == PlaybackMode.RANDOM_ACCESS || currentPlaybackMode == PlaybackMode.RANDOM_ACCESS_LOOP) {
            // Frames come from the order array rather than from the count. Entropy 0.6 over an
            // array of length 4 selects index 2. Both random-access modes behave alike here.
            int[] currentFrameOrder = alternateLoop ? loopFrameOrder : frameOrder;
            currentFrame = currentFrameOrder[(int) (currentFrameOrder.length * entropy)];
        } else if (currentPlaybackMode == PlaybackMode.ONCE) {
            // After one full duration, ONCE holds the last frame instead of wrapping around.
            if (System.currentTimeMillis() - startTime >= currentDuration) {
                currentFrame = currentFrameCount - 1;
            } else {
                currentFrame = (int) (currentFrameCount * entropy);
            }
        } else {
			// An unhandled mode is reported, and frame 0 is returned.
			AppLog.reportError("Unsupported animated sticker animation mode: " + currentPlaybackMode.name());
		}

        return currentFrame;
    }

    /**
     * Constant names must match the mode strings handed to the constructor.
     */
    public enum PlaybackMode {
        LOOP,
        VARYING_DURATION_LOOP,
        ONCE,
        ROUND_TRIP,
        ROUND_TRIP_ONCE,
        RANDOM_ACCESS,
        RANDOM_ACCESS_LOOP
    }

}
