/*
 * Hosts a GlMoviePlayer as the renderer of a GLSurfaceView that draws only on request, and
 * forwards the player's callbacks. Progress callbacks call requestRender, while ready, finish and
 * error callbacks are posted to the UI thread as frame or end listener calls. The context factory
 * creates a GLES 2 context and passes it, with its display, config and EGL10 object, to the
 * renderer in an EglContextHolder, so that other threads can create contexts that share with it.
 * The public playback methods forward straight to the renderer.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.ixneren.common.Config;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A GLSurfaceView that wraps a {@link GlMoviePlayer}.
 */
class GlVideoView extends GLSurfaceView {
  public interface FrameListener {
    void onFrame();
  }

  public interface StartListener {
    void onStart();
  }

  public interface EndListener {
    void onEnd();
  }
  private FrameListener frameListener;
  private StartListener startListener;
  private EndListener endListener;
  private GlMoviePlayer renderer;
  /**
   * Listener calls are wrapped in runnables so that post() runs them on the UI thread; each is
   * posted only after its listener was checked as non-null.
   */
  private Runnable frameRunnable = new Runnable() {
    @Override
    public void run() {
      frameListener.onFrame();
    }
  };

  private Runnable startRunnable = new Runnable() {
    @Override
    public void run() {
      startListener.onStart();
    }
  };

  private Runnable endRunnable = new Runnable() {
    @Override
    public void run() {
      endListener.onEnd();
    }
  };


  public GlVideoView(final Context context) {
    super(context);
    init();
  }

  public void setFrameListener(FrameListener listener) {
    frameListener = listener;
  }

  public void setStartListener(StartListener listener) {
    startListener = listener;
  }

  public void setEndListener(EndListener endListener) {
    this.endListener = endListener;
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  private void init() {
    setEGLContextClientVersion(2);
    // Asks GLSurfaceView to keep the EGL context, and so the GL objects in it, across onPause
    // where the device allows it.
    setPreserveEGLContextOnPause(true);

    setEGLContextFactory(new EGLContextFactory() {
      // Hack: we need egl (or glDisplay), and eglConfig to share context, so we save them when we're creating the eglContext and read them in the prefetch threads
      @Override
      public EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        // Attribute list of key/value pairs ending in EGL_NONE; it requests an OpenGL ES 2 context
        // to match setEGLContextClientVersion(2).
        int[] contextAttribs = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };
        // EGL_NO_CONTEXT as the share argument means this main context shares with no other
        // context.
        EGLContext eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        // Runs later on the GL thread, after setRenderer, so renderer is already assigned even
        // though it is created below the factory.
        renderer.setGlContext(new EglContextHolder(eglContext, eglDisplay, eglConfig, egl));
        return eglContext;
      }

      @Override
      public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
      }
    });

    Config.Options options = Config.getOptions();

    renderer = new GlMoviePlayer(getContext(), options, true);
    renderer.setProgressListener(new GlMoviePlayer.ProgressListener() {
      @Override
      public void onProgress() {
        requestRender();
      }
    });
    setRenderer(renderer);

    renderer.setReadyListener(new GlMoviePlayer.ReadyListener() {
      @Override
      public void onReady() {
        // A ready frame is reported to the frame listener only while playback is stopped.
        if (!isRunning() && frameListener != null) {
          post(frameRunnable);
        }
      }
    });

    renderer.setFinishListener(new GlMoviePlayer.FinishListener() {

      @Override
      public void onFinished() {
        if (endListener != null) {
          post(endRunnable);
        }
      }
    });
    // Errors end playback from the listener's view: they post the same end callback as a normal
    // finish.
    renderer.setErrorListener(new GlMoviePlayer.ErrorListener() {

      @Override
      public void onError(Exception e) {
        if (endListener != null) {
          post(endRunnable);
        }
      }
    });
    // In this mode frames are drawn only on requestRender, so the progress listener above drives
    // every redraw.
    setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  @Override public void onPause() {
    // Stops the player before GLSurfaceView pauses its GL thread.
    pauseRendering();
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
  }

  public void setScript(ClipSequence script) {
    renderer.setScript(script);
  }

  public void play() {
    renderer.play();
  }

  public void pauseRendering() {
    renderer.stop();
  }

  public boolean isRunning() {
    return renderer.isPlaying();
  }

  public void setQuality(int percent) {
    renderer.setSpinnerAngle(percent);
  }

  public boolean isCapturing() {
    return renderer.hasTimeline();
  }

  public float getScale() {
    return renderer.getProgress();
  }

  public int getFrameCount() {
    return renderer.getCurrentTime();
  }

  public void setScale(float scale) {
    renderer.seekToFraction(scale);
  }
}
