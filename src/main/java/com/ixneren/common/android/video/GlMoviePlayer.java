/*
 * Plays a timed sequence of image clips and video sources as a GLSurfaceView renderer using OpenGL
 * ES 2.0. Callers install a timeline with setScript and drive it with play, stop and
 * seekToFraction; these change only a synchronized start/end clock and a few flags. onDrawFrame
 * runs on the GL thread and reads that clock, seeks and loads video players, and evicts and
 * prefetches textures for each 1000 ms segment. It then draws either the active items or an
 * intro/spinner ring while media is not ready. Textures and players are freed once the position
 * leaves a window around their use, and replaced timelines are queued and released at the start of
 * the next frame. A failure in a frame is stored and reported, and every later frame then does
 * nothing.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.opengl.GLSurfaceView;

import com.ixneren.opengl.util.GlErrorCheck;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.media.ImageLoadError;
import com.ixneren.common.math.Interpolation;
import com.ixneren.common.time.Clock;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class GlMoviePlayer implements GLSurfaceView.Renderer {
    /**
     * Time base for the intro and spinner animation, reset by setScript, play and seekToFraction;
     * separate from the clock range.
     */
    private long startTime;
    private EglContextHolder glContext;
    private ErrorListener errorListener;
    private ReadyListener readyListener;
    private FinishListener finishListener;
    private ProgressListener progressListener;
    /**
     * Position of the last drawn frame; getCurrentTime returns it while the clock is running, and
     * the end-of-movie test uses it.
     */
    private int lastTimeMs;
    /**
     * Segment seen on the previous frame; starting at 0 means the next-segment prefetch first
     * fires on entering segment 1, since segments 0 and 1 are covered by needsPrefetch.
     */
    private int lastSegment;
    private VideoSegment introImage;
    private VideoSegment spinnerImage;
    /**
     * Error of the first item drawn in the current frame, cleared at the start of every frame and
     * set by renderItem.
     */
    private ImageLoadError firstMedia;
    private MediaType firstMediaType;
    private boolean allReady;
    /**
     * Once set, every later onDrawFrame returns without drawing.
     */
    private Exception error = null;
    private String logTag = "GlMoviePlayer";
    private Context appContext;
    private Clock timeSource;
    private boolean prefetchEnabled;
    private LayerGlRenderer glRenderer;
    /**
     * Per provider key, the largest size multiplier from computeScale, so the timeline scan runs
     * once per key.
     */
    private Map<String, Float> scaleCache = new HashMap<String, Float>();
    private PlaybackClock clock = new PlaybackClock();
    /**
     * Scratch copy of the clock read by the GL thread; scratchRange below is used by play and
     * getCurrentTime, so the two paths never share an array.
     */
    private long[] currentRange = new long[2];
    private long[] scratchRange = new long[2];
    private Timeline timeline = null;
    /**
     * Replaced timelines wait here until the next frame releases them on the GL thread; the list
     * is synchronized so setScript can add while onDrawFrame drains it.
     */
    private List<Timeline> pendingTimelines = Collections.synchronizedList(new ArrayList<Timeline>());
    /**
     * Bitmap prefetchers keyed by provider key; while it is not empty, frames count as not ready.
     */
    private Map<String, GlThreadBitmapPrefetcher> prefetchers = Collections.synchronizedMap(new HashMap<String, GlThreadBitmapPrefetcher>());
    private int viewWidth;
    private int viewHeight;
    private TextureSlot placeholderSlot = new TextureSlot();
    private DrawState placeholderState = new DrawState();
    /**
     * -1 means no angle has been set, in which case updateSpinnerOffset uses the view height and
     * the spinner stays centred.
     */
    private int spinnerAngle = -1;
    private Map<Integer, Integer> textureIds = new HashMap<Integer, Integer>();
    /**
     * Set by play and seekToFraction, and consumed by the next frame, which reseeks the video
     * players.
     */
    private boolean seekPending = false;

    public GlMoviePlayer(Context context,
                         Clock timeSource,
                         boolean prefetchEnabled) {
        // Only the application context is kept, so the player does not hold on to the caller's
        // context.
        appContext = context.getApplicationContext();
        this.timeSource = timeSource;
        this.prefetchEnabled = prefetchEnabled;

        long currentTime = timeSource.now();
        // Equal start and end fix the clock at position 0 with a nonzero end, which is the state
        // play() resumes from.
        clock.setRange(currentTime, currentTime);

        glRenderer = new LayerGlRenderer(context);
        // Records as an error-report key whether the device reports the OpenGL ES Android
        // Extension Pack feature.
        ErrorReporter.getInstance().setKeyValue("OpenGLSupportsAEP", String.valueOf(context.getPackageManager().hasSystemFeature("android.hardware.opengles.aep")));
    }

    public void setGlContext(EglContextHolder glContext) {
        this.glContext = glContext;
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public enum MediaType {
        PHOTO,
        VIDEO
    }

    public interface ReadyListener {
        public void onReady();
    }

    public interface FinishListener {
        public void onFinished();
    }

    public interface ErrorListener {
        public void onError(Exception exception);
    }

    public interface ProgressListener {
        public void onProgress();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // No depth test or dithering is needed for flat 2D layers; blending is on so layers with
        // alpha composite over each other.
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_DITHER);
        glEnable(GL_BLEND);
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GlErrorCheck.checkGlError("glClearColor");

        // Shader programs need a current GL context, so they are built here and not in the
        // constructor.
        glRenderer.createPrograms();

        // Draws a 400 px ring with a stroke of 28 px and a radius of 180 px, shaded by a sweep
        // gradient from white to black; this is the intro and spinner image.
        int circleSize = 400;
        Bitmap bitmap = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(circleSize * 0.07f);
        p.setStyle(Paint.Style.STROKE);
        int startColor = 0xFFFFFFFF;
        int endColor = 0xFF000000;
        p.setShader(new SweepGradient(circleSize / 2, circleSize / 2, new int[] {startColor, endColor}, null));
        c.drawCircle(circleSize / 2, circleSize / 2, circleSize * 0.45f, p);

        BitmapSource bp = new BitmapSource(bitmap);
        // The spinner is a one-second segment that rotates from 360 to 0 at a quarter scale;
        // onDrawFrame replays it by taking the elapsed time modulo 1000.
        spinnerImage = VideoSegment.of(bp, 0, 1000);
        spinnerImage.setScale(0.25f);
        spinnerImage.setRotation(360, 0);
 
        // The intro uses the same bitmap and motion as the spinner and adds an alpha change; it is
        // drawn only during the first second after startTime.
        introImage = VideoSegment.of(bp, 0, 1000);
        introImage.setScale(0.25f);
        introImage.setRotation(360, 0);
        introImage.setAlpha(0.0f, 1.0f);
        introImage.fadeTo(600, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // The spinner's vertical offset depends on the view size, so it is recomputed whenever the
        // surface size changes.
        updateSpinnerOffset();
        glViewport(0, 0, width, height);
        glRenderer.setViewport(width, height);
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        if (error == null) {
            // Frees any timelines replaced since the last frame before anything else touches GL,
            // so their textures are deleted on this GL thread.
            releaseMovie(true, true);
            firstMedia = null;
            firstMediaType = null;

            GlErrorCheck.clearGlErrors();

            // A zero end means the clock is running and the position is now minus start; a nonzero
            // end means the position is fixed at end minus start.
            clock.copyRange(currentRange);
            long startTime = currentRange[0];
            long first = currentRange[1];
            int timePositionMs;
            if (first != 0) {
                timePositionMs = (int) (first - startTime);
            } else {
                timePositionMs = (int) (timeSource.now() - startTime);
            }
            Timeline t = this.timeline;
            if (t != null) {
                // Reseeking happens here rather than in play or seekToFraction because players
                // must be driven from the GL thread.
                if (seekPending)  {
                    seekPending = false;
                    updateVideoPositions(timePositionMs);
                }
                // Load video players active at this time
                for (TimelineVideo video : t.videoItems) {
                    if (video.isActiveAt(timePositionMs)) {
                        loadVideo(t, video, false);
                    }
                }

                boolean didUpdateFrame = false;
                Iterator iter = t.sourceSlots.values().iterator();
                while (iter.hasNext()) {
                    SourceSlot source = (SourceSlot) iter.next();
                    VideoTextureRenderer player = source.getPlayer();
                    if (player != null) {
                        // Every player is asked to update so its texture is current; any new frame
                        // requests another redraw.
                        didUpdateFrame |= player.updateFrame();
                    }
                }

                if (didUpdateFrame) {
                    notifyProgress();
                }
                boolean restartVideos = false;
                // The first active looping video is used as the master time: the position becomes
                // its rendered frame time minus getHeight() plus the item's start, for example
                // 5200 - 200 + 1000 = 6000. The loop stops at that video.
                for (TimelineVideo video : t.videoItems) {
                    if (video.isActiveAt(timePositionMs)) {
                        if (video.getVideo().isLooping()) {
                            VideoTextureRenderer player = t.sourceSlots.get(video.getVideo()).getPlayer();
                            if (player != null) {
                                int adjustedTimePositionMs = (player.getRenderedFrameTimeMs() - video.getVideo().getHeight() + video.getStartTime());
                                if (adjustedTimePositionMs != timePositionMs) {
                                    timePositionMs = adjustedTimePositionMs;
                                    restartVideos = true;
                                }
                            }
                            break;
                        }
                    }
                }
                // After the position moves, videos active at the new time may not have players
                // yet.
                if (restartVideos) {
                    // Reload the videos that are active at the adjusted time
                    for (TimelineVideo video : t.videoItems) {
                        if (video.isActiveAt(timePositionMs)) {
                            loadVideo(t, video, false);
                        }
                    }
                }
            }
            // Scissoring to the view bounds only when the timeline asks for it; otherwise the test
            // is turned off so an earlier ScissorRegion does not clip this frame.
            if (t != null && t.clipToView) {
                glEnable(GL_SCISSOR_TEST);
                glScissor(0, 0, viewWidth, viewHeight);
            } else {
                glDisable(GL_SCISSOR_TEST);
            }

            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            GlErrorCheck.checkGlError("glClear");
            int totalTime = 0;
            if (t != null) {
                try {
                    //Pre-fetch if requested
                    if (t.needsPrefetch) {
                        // The first frame after setScript prefetches segments 0 and 1;
                        // prefetchRange clears the flag only once the view size is known.
                        prefetchRange(0, 1);
                    }
                    // segmentCount holds the largest clip end time in milliseconds, so the last
                    // drawable position is one millisecond before it.
                    totalTime = t.segmentCount - 1;
                    timePositionMs = Interpolation.clamp(timePositionMs, 0, totalTime);
                    // Each segment covers 1000 ms, so 2500 ms is segment 2.
                    int segmentIndex = timePositionMs / 1000;

                    //Evict textures from previous photos
                    t.textureCache.evictOutsideSegment(t, appContext, segmentIndex);

                    //Pre-fetch the next segments
                    if (lastSegment != segmentIndex) {
                        // Entering a new segment starts loading the following two segments in the
                        // background.
                        prefetchRange(segmentIndex + 1, segmentIndex + 2);
                        lastSegment = segmentIndex;
                    }

                    boolean isPlaying = isPlaying();
                    boolean allReady = true;

                    // Gives each pending prefetcher its turn on the GL thread; waiting over 10 s
                    // on one throws, and the catch below turns that into the frame error.
                    if (!prefetchers.isEmpty()) {
                        allReady = false;
                        List<String> keys = new ArrayList<String>(prefetchers.keySet());
                        for (String key : keys) {
                            GlThreadBitmapPrefetcher prefetcher = prefetchers.get(key);
                            if (prefetcher != null) {
                                Long prefetchStart = prefetcher.runEglSetup();
                                if (prefetchStart != null) {
                                    long elapsed = System.currentTimeMillis() - prefetchStart;
                                    if (elapsed > 10000) {
                                        throw new RuntimeException("Waiting over 10 seconds for ["+prefetcher + "], user is probably seeing an infinite progress bar");
                                    }
                                }
                            }
                        }
                        // The frame counts as ready only if the pass above left no prefetcher in
                        // the map.
                        if (prefetchers.isEmpty()) {
                            allReady = true;
                        }
                    }

                    // Each source's first item active at this time needs a player that reports
                    // ready; one missing or unready player makes the frame not ready.
                    Iterator iter = t.sources.iterator();
                    while (iter.hasNext() && allReady) {
                        VideoItem source = (VideoItem) iter.next();
                        Iterator innerIter = t.sourceTimelines.get(source).iterator();
                        while (innerIter.hasNext() && allReady) {
                            TimelineVideo video = (TimelineVideo) (VideoEffects) innerIter.next();
                            if (video.isActiveAt(timePositionMs)) {
                                VideoTextureRenderer player = t.sourceSlots.get(source).getPlayer();
                                allReady = player != null && player.isReady();
                                break;
                            }
                        }
                    }
                    this.allReady = allReady;

                    List<VideoEffects> items = null;
                    // With no segments nothing can be drawn, so the frame is forced into the
                    // spinner branch instead of indexing an empty array.
                    if (t.segments != null && t.segments.length > 0) {
                        items = t.segments[segmentIndex];
                    } else {
                        ErrorReporter.getInstance().report(new IllegalStateException("No objects to play, probably empty movie"));
                        allReady = false;
                        isPlaying = true;
                    }
                    // isPlaying() is true when the clock end is nonzero, so the intro or spinner
                    // is drawn in that state while media is not ready, and a redraw is requested
                    // to keep it animating.
                    if (!allReady && isPlaying) {
                        int introAndSpinnerTime = (int) (timeSource.now() - this.startTime);
                        int spinnerSegmentTime = introAndSpinnerTime % 1000;

                        if (introAndSpinnerTime < 1000) {
                            glRenderer.drawLayer(introImage, placeholderSlot, null, placeholderState, spinnerSegmentTime, 1);
                        } else {
                            glRenderer.drawLayer(spinnerImage, placeholderSlot, null, placeholderState, spinnerSegmentTime, 1);
                        }
                        notifyProgress();
                    } else {
                        for (VideoEffects media : items) {
                            if (media.isActiveAt(timePositionMs)) {
                                renderItem(timePositionMs, t, isPlaying, media);
                            }
                        }
                    }
                } catch (Exception exception) {
                    error = exception;
                }

                // Runs even after a failure, so players whose items are no longer active are
                // paused.
                releaseInactiveSources(timePositionMs, t);
            }

            //Ensure stuff is drawn on the glContext properly
            glFinish();
            if (error == null) {
                if (t != null) {
                    // The end counts as reached only while the clock runs (end is 0) and the
                    // clamped position has reached the last millisecond.
                    boolean isLooped = first == 0 && timePositionMs >= totalTime && lastTimeMs <= totalTime;
                    lastTimeMs = timePositionMs;
                    // Called after every successful frame that has a timeline, not only the first
                    // one.
                    if (readyListener != null) {
                        readyListener.onReady();
                    }
                    if (isLooped) {
                        // stop() fixes the clock at now; the range is then reset so the fixed
                        // position equals totalTime, and play() later restarts from 0.
                        stop();
                        long currentTime = timeSource.now();
                        clock.setRange(currentTime - totalTime, currentTime);
                        if (finishListener != null) {
                            finishListener.onFinished();
                        }
                    }
                }
                // isPlaying() is false when the clock end is 0, i.e. the clock is running, so
                // another frame is requested to keep time moving.
                if (!isPlaying()) {
                    // Request another frame
                    notifyProgress();
                }
                if (t != null) {
                    // Frees players and textures whose time windows no longer contain this
                    // position.
                    releaseExpiredSlots(t, timePositionMs);
                }
            } else {
                ErrorReporter.getInstance().report(error);
                if (errorListener != null) {
                    errorListener.onError(error);
                }
            }
        }
    }

    /**
     * Draws one active item. An image clip uses its provider's slot, draw state, scale and mask,
     * and is recorded in the texture cache; a video is drawn only once its slot has a player; a
     * ScissorRegion sets the scissor box.
     */
    private void renderItem(int effectiveTime, Timeline t, boolean isPlaying, VideoEffects media) {
        if (media instanceof VideoSegment) {
            VideoSegment imageMedia = (VideoSegment) media;
            TextureSlot slot = t.textureSlots.get(imageMedia.getProvider());
            DrawState state = t.drawStates.get(imageMedia);
            float maxSizeMultiplier = computeScale(t, imageMedia.getProvider());
            TextureSlot mask = prepareTexture(effectiveTime, t, imageMedia, state);

            glRenderer.drawLayer(imageMedia, slot, mask, state, effectiveTime, maxSizeMultiplier);
            // firstMedia keeps the first item drawn this frame, together with whether it is a
            // photo or a video.
            if (firstMedia == null) {
                firstMedia = imageMedia.getProvider().getError();
                firstMediaType = MediaType.PHOTO;
            }
            t.textureCache.addItemTexture(appContext, imageMedia);
        } else if (media instanceof TimelineVideo) {
            TimelineVideo video = (TimelineVideo) media;
            DrawState state = t.drawStates.get(video);
            VideoTextureRenderer player = t.sourceSlots.get(video.getVideo()).getPlayer();
            if (player != null) {
                TextureSlot mask = prepareTexture(effectiveTime, t, video, state);
                // A video is paused whenever isPlaying() reports a fixed clock, or when it is not
                // active at this time.
                boolean paused = isPlaying || !video.isActiveAt(effectiveTime);
                player.updateProjection(viewWidth, viewHeight);
                player.setPaused(paused);
                player.draw(video, state, effectiveTime);

                if (firstMedia == null) {
                    firstMedia = player.getError();
                    firstMediaType = MediaType.VIDEO;
                }
            }
        } else if (media instanceof ScissorRegion) {
            ScissorRegion region = (ScissorRegion) media;
            region.applyScissor(viewWidth, viewHeight, effectiveTime);
        }
    }

    /**
     * Pauses the player of every source none of whose items is active at the given time, so hidden
     * videos stop decoding without being released.
     */
    private void releaseInactiveSources(int effectiveTime, Timeline t) {
        Iterator iter = t.sources.iterator();
        while (iter.hasNext()) {
            VideoItem source = (VideoItem) iter.next();

            boolean sourceIsActive = false;
            Iterator innerIter = t.sourceTimelines.get(source).iterator();
            while (innerIter.hasNext()) {
                VideoEffects item = (VideoEffects) innerIter.next();
                if (item.isActiveAt(effectiveTime)) {
                    sourceIsActive = true;
                    break;
                }
            }
            if (!sourceIsActive) {
                VideoTextureRenderer player = t.sourceSlots.get(source).getPlayer();
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }

    /**
     * Finds the mask layer active at the given time, loads its texture on first use, and selects
     * the tile for the offset into that layer. The mask texture id goes into state.alpha, which
     * stays 0 when no layer is active or the texture failed to load. The result is null when there
     * is no layer.
     */
    private TextureSlot prepareTexture(int timePositionMs, Timeline t, VideoEffects layer, DrawState state) {
        TextureSlot mask = null;

        state.setAlpha(0);
        VideoEffects.ItemRange item = layer.getItemAt(timePositionMs);
        if (item != null) {
            TileMask.TileHandle handle = item.getLayer().createHandle();

            BitmapProvider bppMask = handle.getProvider();
            mask = t.textureSlots.get(bppMask);
            if (!mask.isLoaded()) {
                LayerGlRenderer.loadTexture(appContext, mask, layer.getItemAt(timePositionMs).getLayer().getProvider(), viewWidth, viewHeight);
            }
            // The tile is chosen by the time relative to the layer's start frame, not the absolute
            // timeline position.
            item.getLayer().loadTileAt(handle, timePositionMs - item.getStartFrame());
            state.setTexCoords(handle.getTexCoords());
            if (mask.isLoaded()) {
                state.setAlpha(mask.getTextureId());
            }
        }
        return mask;
    }

    /**
     * Walks all video slots and texture slots with the same window test. An expired player is
     * released and its slot cleared so it can load again, and an expired texture has its provider
     * released and its GL texture deleted.
     */
    private void releaseExpiredSlots(Timeline t, long currentFrameTime) {
        Iterator<Map.Entry<VideoItem, SourceSlot>> videoIter = t.sourceSlots.entrySet().iterator();
        while (videoIter.hasNext()) {
            Map.Entry<VideoItem, SourceSlot> entry = videoIter.next();
            SourceSlot slot = entry.getValue();
            VideoTextureRenderer player = slot.getPlayer();
            if (player != null) {
                if (isExpired(slot, currentFrameTime)) {
                    // clearPlayer also resets the slot's loading flag, so a later loadVideo can
                    // start a new load.
                    player.release(true, false);
                    slot.clearPlayer();
                    AppLog.debug(logTag, currentFrameTime + ": released " + entry.getKey().getName() + " (times: " + slot.getStartMs() + " - " + slot.getEndMs() + "/" + currentFrameTime + ")");
                }
            }
        }

        Iterator<Map.Entry<BitmapProvider, TextureSlot>> imageIter = t.textureSlots.entrySet().iterator();
        while (imageIter.hasNext()) {
            Map.Entry<BitmapProvider, TextureSlot> entry = imageIter.next();
            TextureSlot slot = entry.getValue();
            if (slot.isLoaded()) {
                if (isExpired(slot, currentFrameTime)) {
                    BitmapProvider provider = entry.getKey();
                    provider.release(appContext);
                    glRenderer.releaseTexture(slot);
                    AppLog.debug(logTag, currentFrameTime + ": released " + provider.getKey()+ " (times: " + slot.getStartMs() + " - " + slot.getEndMs() + "/" +currentFrameTime+ ")");
                }
            }
        }
    }

    /**
     * Keeps an item alive from 3100 ms before its start to 100 ms after its end; a slot spanning
     * 5000–8000 is expired before 1900 or after 8100.
     */
    private boolean isExpired(TimedItem item, long currentFrameTime) {
        // Expired when more than 3.1 seconds before the start or more than 0.1 seconds after the end
        if (currentFrameTime < (item.getStartMs().intValue() - 3000 - 100)) {
            return true;
        } else if (currentFrameTime > (item.getEndMs().intValue() + 100)) {
            return true;
        }
        return false;
    }

    private void notifyProgress() {
        if (progressListener != null) {
            progressListener.onProgress();
        }
    }

    /**
     * Returns the largest scale the provider is drawn at, scanned once and cached by key. As a
     * clip image it is the clip's getMaxScale() divided by its bounds width, e.g. 2 / 0.5 = 4. As
     * a mask it is at least 1, and if nothing references it the result is 0.
     */
    private float computeScale(Timeline t, BitmapProvider bitmapProvider) {
        float maxSizeMultiplier = 0f;
        String key = bitmapProvider.getKey();
        Float cachedScale = scaleCache.get(key);
        if (cachedScale == null) {
            Iterator iter = t.imageItems.iterator();
            while (iter.hasNext()) {
                VideoSegment item = (VideoSegment) iter.next();
                if (item.getProvider() == bitmapProvider) {
                    RectF bounds = item.getBounds();
                    float boundsScale = 1f;
                    if (bounds != null) {
                        boundsScale = 1f / bounds.width();
                    }
                    maxSizeMultiplier = Math.max(maxSizeMultiplier, item.getMaxScale() * boundsScale);
                } else {
                    Iterator innerIter = item.getItems().iterator();
                    while (innerIter.hasNext()) {
                        VideoEffects.ItemRange range = (VideoEffects.ItemRange) innerIter.next();
                        if (range.getLayer().getProvider() == bitmapProvider) {
                            maxSizeMultiplier = Math.max(maxSizeMultiplier, 1f);
                        }
                    }
                }
            }
            // Fall back to the masks used by video items
            if (maxSizeMultiplier == 0f) {
                List<TimelineVideo> videos = t.videoItems;
                for (int i = 0; i < videos.size() && maxSizeMultiplier == 0f; i++) {
                    TimelineVideo video = videos.get(i);
                    List<VideoEffects.ItemRange> items = video.getItems();
                    for (int j = 0; j < items.size() && maxSizeMultiplier == 0f; j++) {
                        VideoEffects.ItemRange item = items.get(j);
                        if (item.getLayer().getProvider() == bitmapProvider) {
                            maxSizeMultiplier = 1f;
                        }
                    }
                }
            }
            // A result of 0 is cached too, so a provider nothing references is not scanned again.
            scaleCache.put(key, maxSizeMultiplier);
        } else {
            maxSizeMultiplier = scaleCache.get(key).floatValue();
        }
        return maxSizeMultiplier;
    }

    /**
     * Attaches a player to the source's slot unless it already has one or a load has started.
     * async hands creation to a VideoPrefetcher thread that shares the EGL context; otherwise the
     * renderer is built here on the GL thread.
     */
    private void loadVideo(Timeline t, TimelineVideo video, boolean async) {
        VideoItem source = video.getVideo();
        if (source != null) {
            SourceSlot slot = t.sourceSlots.get(source);
            if (slot.getPlayer() == null) {
                // The compare-and-set lets only one caller start a load; the flag stays set until
                // clearPlayer, so a pending async load is not duplicated.
                if (slot.tryStartLoad()) {
                    if (async) {
                        VideoPrefetcher task = new VideoPrefetcher(glContext,
                            source,
                            viewWidth,
                            viewHeight,
                            timeSource,
                            textureIds,
                            slot);
                        new Thread(task).start();
                    } else {
                        try {
                            slot.setPlayer(new VideoTextureRenderer(timeSource,
                                source,
                                textureIds,
                                viewWidth,
                                viewHeight));
                            AppLog.debug(logTag, "Had to initialize video renderer in runtime as it wasn't prefetched for: " + source.getName() + ":" + source.getHeight());
                        } catch (IOException ioException) {
                            ErrorReporter.getInstance().report(
                                new IllegalStateException(
                                    "Couldn't load user video. Assuming the user deleted it. " + ioException.getMessage() + " " + source.getName()));
                            // A failed load still installs a player that carries the error, so
                            // frames keep drawing and the slot is not retried every frame.
                            slot.setPlayer(new NoOpVideoSource(ImageLoadError.FILE_NOT_FOUND));
                        } catch (OutOfMemoryError oom) {
                            ErrorReporter.getInstance().report(oom);
                            slot.setPlayer(new NoOpVideoSource(ImageLoadError.OUT_OF_MEMORY));
                        }
                    }
                }
            }
        }
    }

    public void setSpinnerAngle(int angle) {
        spinnerAngle = angle;
        updateSpinnerOffset();
    }

    /**
     * Moves the spinner so its centre sits spinnerAngle/2 pixels from the top, in GL units where
     * the view width spans 2. For a 1080x1920 view with angle 1000 the offset is (960 - 500) /
     * 1080 * 2 ≈ 0.85.
     */
    private void updateSpinnerOffset() {
        // Vertically position the spinner
        if (viewHeight != 0) {
            int angle = spinnerAngle;
            if (angle == -1) {
                angle = viewHeight;
            }
            float offsetY = (((float) (viewHeight / 2)) - (angle / 2)) / viewWidth * 2;
            if (spinnerImage != null) {
                spinnerImage.setPosition(0, offsetY);
            }
        }
    }

    /**
     * Drains pendingTimelines. Every provider is released, GL textures are deleted only when
     * includingTextures is set, and each player is released with both flags. The maps are then
     * cleared so nothing still refers to the old timeline.
     */
    private void releaseMovie(boolean includingTextures, boolean includingPlayers) {
        //Recycle textures from any pending timelines
        while (pendingTimelines.size() > 0) {
            Timeline timeline = pendingTimelines.remove(0);

            Iterator iter = timeline.textureSlots.keySet().iterator();
            while (iter.hasNext()) {
                BitmapProvider provider = (BitmapProvider) iter.next();
                provider.release(appContext);
                if (includingTextures) {
                    TextureSlot texture = timeline.textureSlots.get(provider);
                    if (texture != null) {
                        glRenderer.releaseTexture(texture);
                    }
                }
            }
            timeline.textureSlots.clear();

            iter = timeline.sources.iterator();
            while (iter.hasNext()) {
                VideoTextureRenderer player = timeline.sourceSlots.get((VideoItem) iter.next()).getPlayer();
                if (player != null) {
                    player.release(includingTextures, includingPlayers);
                }
            }
            timeline.sources.clear();
            timeline.sourceSlots.clear();
        }
    }

    /**
     * Makes the script the timeline played from the next frame on. Each clip is listed in every
     * 1000 ms segment it covers, and each provider gets one texture slot that lives over the span of
     * its clips. The replaced timeline is released on the GL thread. The position goes back to 0,
     * fixed until play().
     */
    @SuppressWarnings("unchecked")
    public void setScript(ClipSequence script) {
        Timeline t = new Timeline();
        t.imageItems = script.getClips();
        for (VideoSegment clip : t.imageItems) {
            // segmentCount first collects the largest clip end time in milliseconds and is left
            // holding that value; it is not converted to a count.
            t.segmentCount = Math.max(t.segmentCount, clip.getEndTime());
        }
        // Rounds up to whole seconds: an end of 2500 ms needs 3 segments.
        int segmentCount = (t.segmentCount + 999) / 1000;
        t.segments = new List[segmentCount];
        t.textureCache = new TextureCache();
        t.textureCache.textures = new HashMap<String, BitmapProvider>();
        t.textureCache.segmentSets = new Set[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            t.segments[i] = new ArrayList<VideoEffects>();
            t.textureCache.segmentSets[i] = new HashSet<String>();
        }
        t.drawStates = new HashMap<VideoEffects, DrawState>();
        t.textureSlots = new HashMap<BitmapProvider, TextureSlot>();
        for (VideoSegment clip : t.imageItems) {
            // A clip from 1500 to 3000 goes into segments 1 and 2; segment 3 is excluded because
            // 3000 < 3000 fails.
            for (int i = clip.getStartTime() / 1000; i < segmentCount && i * 1000 < clip.getEndTime(); i++) {
                t.segments[i].add(clip);
                t.textureCache.segmentSets[i].add(clip.getProvider().getKey());
            }
            t.drawStates.put(clip, new DrawState());
            addToTextureSlot(t, clip.getProvider(), clip);
            Iterator maskIter = clip.getItems().iterator();
            while (maskIter.hasNext()) {
                addToTextureSlot(t, ((VideoEffects.ItemRange) maskIter.next()).getLayer().getProvider(), clip);
            }
        }
        // One slot per texture slot is the most textures a single eviction pass can delete.
        t.textureCache.evictIds = new int[t.textureSlots.size()];
        // Video collections start empty, so this timeline's video lists hold nothing after
        // setScript.
        t.videoItems = new ArrayList<TimelineVideo>();
        t.sources = new HashSet<VideoItem>();
        t.sourceSlots = new HashMap<VideoItem, SourceSlot>();
        t.sourceTimelines = new HashMap<VideoItem, List<TimelineVideo>>();
        // Makes the first frame prefetch the first two segments.
        t.needsPrefetch = true;

        long now = timeSource.now();
        clock.setRange(now, now);
        startTime = now;
        lastTimeMs = 0;
        // The old timeline is queued rather than freed here, because its textures must be deleted
        // on the GL thread.
        Timeline replaced = timeline;
        timeline = t;
        if (replaced != null) {
            pendingTimelines.add(replaced);
        }
        notifyProgress();
    }

    /** Widens the provider's texture slot to the clip's time span, making the slot on first use. */
    private static void addToTextureSlot(Timeline t, BitmapProvider provider, VideoSegment clip) {
        TextureSlot slot = t.textureSlots.get(provider);
        if (slot == null) {
            slot = new TextureSlot();
            t.textureSlots.put(provider, slot);
        }
        // Private members are not inherited, so the slot is viewed as a TimedItem to reach startMs
        // and endMs.
        TimedItem span = slot;
        span.startMs = span.startMs == null ? clip.getStartTime() : Math.min(span.startMs, clip.getStartTime());
        span.endMs = span.endMs == null ? clip.getEndTime() : Math.max(span.endMs, clip.getEndTime());
    }

    /**
     * Sets the clock going from the fixed position, or from 0 once the end has been reached.
     */
    public void play() {
        Timeline t = timeline;
        // Acts only when isPlaying() reports a fixed clock (nonzero end); a clock that is already
        // running is left alone.
        if (t != null && isPlaying()) {
            clock.copyRange(scratchRange);
            long position = scratchRange[1] - scratchRange[0];
            // A position at or past the last millisecond wraps to 0, so playback restarts from the
            // beginning.
            if (position >= t.segmentCount - 1) {
                position = 0;
            }
            long now = timeSource.now();
            // An end of 0 starts the clock, with start set back by the current position so time
            // continues from there.
            clock.setRange(now - position, 0);
            startTime = now;
            // Makes the GL thread seek the videos to the new position on its next frame.
            seekPending = true;
            notifyProgress();
        }
    }

    /**
     * Acts only while the clock runs (end is 0): pauses every player and fixes the end at now,
     * which holds the position at now minus start.
     */
    void stop() {
        if (!isPlaying()) {
            Timeline t = timeline;
            if (t != null) {
                Iterator iter = t.sourceSlots.values().iterator();
                while (iter.hasNext()) {
                    SourceSlot source = (SourceSlot) iter.next();
                    VideoTextureRenderer player = source.getPlayer();
                    if (player != null) {
                        player.pause();
                    }
                }
            }
            clock.setEnd(timeSource.now());
            notifyProgress();
        }
    }

    /**
     * True whenever the clock end is nonzero, which is the state in which the position is fixed at
     * end minus start.
     */
    public boolean isPlaying() {
        return clock.getEnd() != 0L;
    }

    boolean hasTimeline() {
        return timeline != null;
    }

    /**
     * With a nonzero end the position is read from the clock; otherwise it is the position of the
     * last drawn frame.
     */
    int getCurrentTime() {
        int currentTimeMs = 0;
        Timeline t = timeline;
        if (t != null) {
            clock.copyRange(scratchRange);
            long startTime = scratchRange[0];
            long endTime = scratchRange[1];
            if (isPlaying()) {
                currentTimeMs = (int) (endTime - startTime);
            } else {
                currentTimeMs = lastTimeMs;
            }
        }
        return currentTimeMs;
    }

    /**
     * Divides by the largest end time in milliseconds, so 4500 ms of a 9000 ms script gives 0.5.
     */
    float getProgress() {
        Timeline t = timeline;
        if (t == null) {
            return 0f;
        }
        return (float) getCurrentTime() / t.segmentCount;
    }

    /**
     * Acts only when isPlaying() reports a fixed clock. Maps the fraction onto milliseconds and
     * clamps it to the last millisecond, e.g. 0.25 of 10000 gives 2500, then moves the clock start
     * so end minus start equals that value.
     */
    public void seekToFraction(float fraction) {
        Timeline t = timeline;
        if (t != null && isPlaying()) {
            int intFraction = (int) (t.segmentCount * fraction);
            int pos = Interpolation.clamp(intFraction, 0, t.segmentCount - 1);
            clock.setStartOffset(pos);
            lastTimeMs = 0;
            startTime = timeSource.now();
            // Video positions are updated on the GL thread in the next frame
            seekPending = true;
            notifyProgress();
        }
    }

    /**
     * For each source, works out how much of the source has already played by the given time and
     * seeks its player there. A source not yet reached is seeked to getHeight(), and one whose
     * items have all ended is left untouched.
     */
    private void updateVideoPositions(int timePositionMs) {
        Timeline t = this.timeline;
        if (t != null) {
            Iterator sources = t.sources.iterator();
            while (sources.hasNext()) {
                VideoItem source = (VideoItem) sources.next();
                List<TimelineVideo> videoItems = t.sourceTimelines.get(source);

                // Assumes every source has at least one timeline item.
                int minStartTime = videoItems.get(0).getStartTime();
                int maxEndTime = 0;
                for (TimelineVideo video : videoItems) {
                    maxEndTime = Math.max(maxEndTime, video.getEndTime());
                    minStartTime = Math.min(minStartTime, video.getStartTime());
                }

                if (minStartTime <= timePositionMs && maxEndTime > timePositionMs) {
                    //If the video item is active here, then we know there's at least one item, and a playhead inside it
                    int bestOffset = 0;
                    // Items are walked in list order. For items ending before the time, their
                    // uncut length after the current minStart is added and minStart moves to their
                    // end, so overlaps count once; the first item not ending before the time adds
                    // its part up to that time. Items 0–2000 and 3000–6000 at 4000 give 2000 +
                    // 1000 = 3000.
                    for (TimelineVideo video : videoItems) {
                        if (video.getEndTime() < timePositionMs) {
                            if (video.getEndTime() > minStartTime) {
                                int itemStart = Math.max(minStartTime, video.getStartTime());
                                int itemEnd = video.getEndTime();
                                bestOffset += video.getLengthWithoutCuts(itemStart, itemEnd);
                                minStartTime = video.getEndTime();
                            }
                        } else {
                            if (video.getStartTime() <= timePositionMs) {
                                int itemStart = Math.max(minStartTime, video.getStartTime());
                                bestOffset += video.getLengthWithoutCuts(itemStart, timePositionMs);
                            }
                            break;
                        }
                    }

                    // The player is needed right away to seek, so it is loaded synchronously.
                    loadVideo(t, videoItems.get(0), false);
                    VideoTextureRenderer player = t.sourceSlots.get(source).getPlayer();
                    if (player != null) {
                        // The seek target is getHeight() plus the played length scaled by
                        // getVolume().
                        float offset = bestOffset * source.getVolume();
                        int startMs = (int) (source.getHeight() + offset);
                        player.seekTo(startMs);
                    }
                } else if (minStartTime > timePositionMs) {
                    VideoTextureRenderer player = t.sourceSlots.get(source).getPlayer();
                    if (player != null) {
                        player.seekTo(source.getHeight());
                    }
                }

            }
        }
    }

    /**
     * Starts background loads for the textures, mask textures and video players used in segments
     * min to max inclusive, skipping indexes past the end. With prefetching off or no view size
     * yet, nothing happens and needsPrefetch stays set for a later frame.
     */
    private void prefetchRange(int min, int max) {
        Timeline t = this.timeline;
        if (prefetchEnabled && viewWidth != 0 && viewHeight != 0) {
            if (t != null) {
                t.needsPrefetch = false;
                for (int i = min; i <= max; i++) {
                    boolean validItem = i < t.segments.length;
                    if (validItem) {
                        Iterator iter = t.segments[i].iterator();
                        while (iter.hasNext()) {
                            VideoEffects item = (VideoEffects) iter.next();
                            if (item instanceof VideoSegment) {
                                VideoSegment imageMedia = (VideoSegment) item;
                                prefetchTexture(t, imageMedia.getProvider());

                                Iterator iterator = imageMedia.getItems().iterator();
                                while (iterator.hasNext()) {
                                    VideoEffects.ItemRange range = (VideoEffects.ItemRange) iterator.next();
                                    prefetchTexture(t, range.getLayer().getProvider());
                                }
                            } else if (item instanceof TimelineVideo) {
                                TimelineVideo video = (TimelineVideo) item;
                                // Prefetch the video player and its masks
                                VideoItem source = video.getVideo();
                                SourceSlot slot = t.sourceSlots.get(source);
                                if (slot.getPlayer() == null) {
                                    loadVideo(t, video, true);
                                }

                                Iterator iterator = video.getItems().iterator();
                                while (iterator.hasNext()) {
                                    VideoEffects.ItemRange range = (VideoEffects.ItemRange) iterator.next();
                                    prefetchTexture(t, range.getLayer().getProvider());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts one bitmap prefetch thread per provider key whose slot has no texture yet; a key
     * already in prefetchers is skipped so no second thread is started.
     */
    private void prefetchTexture(Timeline t, BitmapProvider bitmapProvider) {
        TextureSlot slot = t.textureSlots.get(bitmapProvider);
        if (!slot.isLoaded()) {
            String key = bitmapProvider.getKey();
            if (!prefetchers.containsKey(key)) {
                // Prefetch threads upload through a context shared with glContext, so setGlContext
                // must have been called first.
                AppLog.assertTrue(glContext != null, "Can't prefetch bitmaps without ready glContext to share with");
                TextureSlot bitmapSlot = t.textureSlots.get(bitmapProvider);
                GlThreadBitmapPrefetcher task = new GlThreadBitmapPrefetcher(glContext,
                    appContext,
                    bitmapProvider,
                    computeScale(t, bitmapProvider),
                    viewWidth,
                    viewHeight,
                    bitmapSlot,
                    prefetchers);
                try {
                    new Thread(task).start();
                } catch (OutOfMemoryError outOfMemory) {
                    AppLog.error(logTag, "OOM when trying to create a prefetcher thread.");
                }
            }
        }
    }

    /**
     * Holds the start/end pair that defines the playback position. An end of 0 means running, with
     * position now minus start; any other end fixes the position at end minus start. Every method
     * is synchronized so the pair is always read and written together.
     */
    private static class PlaybackClock {
        private long rangeStart;
        private long rangeEnd;

        public synchronized void setRange(long rangeStart, long rangeEnd) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }

        public synchronized long getEnd() {
            return rangeEnd;
        }

        public synchronized void setEnd(long rangeEnd) {
            this.rangeEnd = rangeEnd;
        }

        public synchronized void copyRange(long[] scratchRange) {
            scratchRange[0] = rangeStart;
            scratchRange[1] = rangeEnd;
        }

        /**
         * Moves the start so the fixed position becomes the offset: an end of 50000 with offset
         * 2500 gives a start of 47500.
         */
        public synchronized void setStartOffset(int offset) {
            this.rangeStart = this.rangeEnd - offset;
        }
    }

    /**
     * Per-item drawing state for LayerGlRenderer; prepareTexture fills in the texture coordinates
     * and puts the mask texture id into alpha, where 0 means no mask.
     */
    static class DrawState {
        private FloatBuffer texCoords = null;
        private FloatBuffer vertices = null;
        private int alpha = 0;

        DrawState() {
        }

        FloatBuffer getVertices() {
            return vertices;
        }

        void setVertices(FloatBuffer vertices) {
            this.vertices = vertices;
        }

        FloatBuffer getTexCoords() {
            return texCoords;
        }

        void setTexCoords(FloatBuffer texCoords) {
            this.texCoords = texCoords;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }
    }

    /**
     * Time window in milliseconds, read by isExpired; both ends are null until set, and
     * setScript's addToTextureSlot sets them for texture slots.
     */
    static abstract class TimedItem {
        private Integer startMs = null;
        private Integer endMs = null;

        public Integer getStartMs() {
            return startMs;
        }

        public Integer getEndMs() {
            return endMs;
        }
    }

    /**
     * A GL texture for one bitmap provider; an id of 0 means not loaded, and eviction resets it to
     * 0.
     */
    static class TextureSlot extends TimedItem {
        private int textureId = 0;
        private FloatBuffer buffer = null;

        TextureSlot() {
        }

        public int getTextureId() {
            return textureId;
        }

        public void setTextureId(int textureId) {
            this.textureId = textureId;
        }

        FloatBuffer getBuffer() {
            return buffer;
        }

        void setBuffer(FloatBuffer buffer) {
            this.buffer = buffer;
        }

        boolean isLoaded() {
            return textureId != 0;
        }
    }

    /**
     * Holds the player for one video source and a flag that lets only one load start until
     * clearPlayer resets it.
     */
    static class SourceSlot extends TimedItem {
        private VideoTextureRenderer player;
        private AtomicBoolean loading = new AtomicBoolean(false);

        SourceSlot() {
        }

        VideoTextureRenderer getPlayer() {
            return player;
        }

        boolean tryStartLoad() {
            return loading.compareAndSet(false, true);
        }

        void setPlayer(VideoTextureRenderer player) {
            this.player = player;
        }

        void clearPlayer() {
            this.player = null;
            loading.set(false);
        }
    }

    /**
     * Everything one script needs: per-second segment lists of items, per-provider texture slots,
     * per-source player slots and item lists, and the texture cache. segmentCount holds the
     * largest end time in milliseconds.
     */
    private class Timeline {
        private List<VideoEffects>[] segments;
        private TextureCache textureCache;
        private List<VideoSegment> imageItems;
        private List<TimelineVideo> videoItems;
        private Set<VideoItem> sources;
        private Map<VideoEffects, DrawState> drawStates;
        private Map<VideoItem, SourceSlot> sourceSlots;
        private Map<VideoItem, List<TimelineVideo>> sourceTimelines;
        private Map<BitmapProvider, TextureSlot> textureSlots;
        private boolean needsPrefetch;
        private boolean clipToView;
        private int segmentCount;
    }

    /**
     * Tracks, by provider key, the image textures that have been drawn, and on each segment change
     * drops every key the new segment does not use. currentSegment starts at 0, so nothing is
     * evicted until the position leaves segment 0.
     */
    class TextureCache {
        public Map<String, BitmapProvider> textures;
        public Set<String>[] segmentSets;
        public int currentSegment;
        private int[] evictIds;

        void evictOutsideSegment(Timeline t, Context context, int segmentNumber) {
            if (segmentSets != null && segmentSets.length != 0) {
                if (currentSegment != segmentNumber) {
                    Set<String> segmentSet = segmentSets[segmentNumber];
                    String key;
                    int evictCount = 0;
                    Iterator<String> iterator = textures.keySet().iterator();
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        // A dropped key has its provider released, and any loaded texture id is
                        // zeroed in its slot and collected, so all of them go to one
                        // glDeleteTextures call.
                        if (!segmentSet.contains(key)) {
                            BitmapProvider provider = textures.get(key);
                            provider.release(context);
                            int textureId = t.textureSlots.get(provider).textureId;
                            if (textureId != 0) {
                                t.textureSlots.get(provider).textureId = 0;
                                evictIds[evictCount] = textureId;
                                evictCount++;
                            }
                            // Removing through the iterator avoids a concurrent modification error
                            // while walking the key set.
                            iterator.remove();
                        }
                    }
                    if (evictCount > 0) {
                        glDeleteTextures(evictCount, evictIds, 0);
                        GlErrorCheck.checkGlError("glDeleteTextures evict");
                    }
                    currentSegment = segmentNumber;
                }
            } else {
                ErrorReporter.getInstance().report(new IllegalStateException("Nothing to evict, probably empty movie"));
            }
        }

        public void addItemTexture(Context context, VideoSegment item) {
            BitmapProvider provider = item.getProvider();
            if (provider != null) {
                putTexture(context, provider);
            }
        }

        /**
         * Adds the provider under its key only when none is present, so the first provider stored
         * for a key keeps its entry.
         */
        private void putTexture(Context context, BitmapProvider bitmapProvider) {
            String key = bitmapProvider.getKey();
            BitmapProvider existingProvider = textures.get(key);
            if (existingProvider == null) {
                textures.put(key, bitmapProvider);
            }
        }
    }
}
