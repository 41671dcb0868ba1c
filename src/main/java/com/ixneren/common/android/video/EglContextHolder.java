/*
 * Bundles one EGL context with its display and config, in both the android.opengl form and the
 * javax.microedition.khronos EGL10 form. The constructor sets only the EGL10 fields, so the
 * android.opengl fields start null.
 */
package com.ixneren.common.android.video;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import javax.microedition.khronos.egl.EGL10;

/**
 * Holder for an EGL context, keeping both the android.opengl and the EGL10 objects.
 */
public class EglContextHolder {

  // android.opengl EGL objects
  EGLDisplay glDisplay;
  EGLConfig glConfig;
  EGLContext glContext;

  // EGL10
  EGL10 egl = null;
  javax.microedition.khronos.egl.EGLDisplay eglDisplay;
  javax.microedition.khronos.egl.EGLConfig eglConfig;
  javax.microedition.khronos.egl.EGLContext eglContext;

  /**
   * Package-private, so holders can only be created from within this package.
   */
  EglContextHolder(javax.microedition.khronos.egl.EGLContext eglContext,
                   javax.microedition.khronos.egl.EGLDisplay eglDisplay,
                   javax.microedition.khronos.egl.EGLConfig eglConfig,
                   EGL10 egl) {
    this.eglDisplay = eglDisplay;
    this.eglConfig = eglConfig;
    this.eglContext = eglContext;
    this.egl = egl;
  }
}
