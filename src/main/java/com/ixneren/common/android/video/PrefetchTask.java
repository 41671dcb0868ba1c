/*
 * Gives a worker thread its own EGL context that shares objects with the view's context, binds it
 * to a 1x1 pbuffer, runs the subclass's renderPrefetch with that context current, then destroys
 * both. When the holder has no EGL10 object, the EGL14 fields are used; otherwise the EGL10 path
 * runs. Any Throwable from setup or from renderPrefetch is caught in run, handed to onSetupFailed,
 * then reported, so run itself does not throw.
 */
package com.ixneren.common.android.video;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

import com.ixneren.opengl.util.GlErrorCheck;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

abstract class PrefetchTask implements Runnable {
  private static final String TAG = PrefetchTask.class.getSimpleName();

  private EglContextHolder eglInfo;

  PrefetchTask(EglContextHolder eglInfo) {
    this.eglInfo = eglInfo;
  }

  @Override public void run() {
    // Names the thread after the task so the log lines below identify it.
    Thread.currentThread().setName(toString());
    AppLog.debug(TAG, "Started");

    try {
      runEglSetup();
    } catch (Throwable e) {
      onSetupFailed();
      ErrorReporter.getInstance().report(e);
    }

    AppLog.debug(TAG, "Ended prefetch thread [" + Thread.currentThread().getName() + "]");
  }

  /**
   * Called on the worker thread with the shared context current; the surface is only 1x1, so work
   * here is meant to create GL objects, not to draw visible output.
   */
  abstract void renderPrefetch();

  /**
   * Hook for subclasses. It is called before the error is reported, for failures in setup and in
   * renderPrefetch alike.
   */
  protected void onSetupFailed() {
    // by default do nothing
  }

  private void runEglSetup() {
    EGLSurface pbuffer = null;
    EGLContext eglCtx = null;

    if (eglInfo.egl == null) {
      android.opengl.EGLContext ctx = null;
      try {
        int[] ctxAttribs = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };

        // The third argument is the share context, so textures made in renderPrefetch are visible
        // to the view's context.
        ctx = EGL14.eglCreateContext(eglInfo.glDisplay, eglInfo.glConfig, eglInfo.glContext, ctxAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_TEXTURE_FORMAT,
            EGL14.EGL_TEXTURE_RGBA,
            EGL14.EGL_TEXTURE_TARGET,
            EGL14.EGL_TEXTURE_2D,
            EGL14.EGL_NONE};
        // A context must be bound to a surface to be made current, and this thread has no window,
        // so a 1x1 offscreen pbuffer is used.
        pbuffer = EGL14.eglCreatePbufferSurface(eglInfo.glDisplay, eglInfo.glConfig, surfaceAttribs, 0);
        GlErrorCheck.checkGlError("eglCreatePbufferSurface");
        if (!EGL14.eglMakeCurrent(eglInfo.glDisplay, pbuffer, pbuffer, ctx)) {
          throw new RuntimeException("EGL14.eglMakeCurrent failed");
        }

        renderPrefetch();
      } finally {
        if (pbuffer != null) {
          EGL14.eglDestroySurface(eglInfo.glDisplay, pbuffer);
        }
        if (ctx != null) {
          EGL14.eglDestroyContext(eglInfo.glDisplay, ctx);
        }
      }
    } else {
      javax.microedition.khronos.egl.EGLSurface eglPbuffer = null;
      try {
        EGL10 egl = eglInfo.egl;
        int[] ctxAttribs = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };

        eglCtx = egl.eglCreateContext(eglInfo.eglDisplay, eglInfo.eglConfig, eglInfo.eglContext, ctxAttribs);
        // Unlike the EGL14 branch, this pbuffer is created with no texture binding.
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_TEXTURE_TARGET,
            EGL14.EGL_NO_TEXTURE,
            EGL14.EGL_TEXTURE_FORMAT,
            EGL14.EGL_NO_TEXTURE,
            EGL14.EGL_NONE};
        eglPbuffer = egl.eglCreatePbufferSurface(eglInfo.eglDisplay, eglInfo.eglConfig, surfaceAttribs);
        GlErrorCheck.checkGlError("eglCreatePbufferSurface");
        if (!egl.eglMakeCurrent(eglInfo.eglDisplay, eglPbuffer, eglPbuffer, eglCtx)) {
          throw new RuntimeException("egl10.eglMakeCurrent failed");
        }

        renderPrefetch();
      } finally {
        if (eglPbuffer != null) {
          eglInfo.egl.eglDestroySurface(eglInfo.eglDisplay, eglPbuffer);
        }
        if (eglCtx != null) {
          eglInfo.egl.eglDestroyContext(eglInfo.eglDisplay, eglCtx);
        }
      }
    }
  }
}
