package com.ixneren.opengl.util;

import android.opengl.GLES20;

import com.ixneren.common.android.AppLog;

/**
 * Checks for OpenGL errors on the current GL thread and builds shader programs.
 */
public class GlErrorCheck {
	private static final String TAG = GlErrorCheck.class.getSimpleName();

	public static void checkGlError() {
		checkGlError("GL");
	}

	/**
	 * Throws on a pending GL error, naming the operation that caused it.
	 */
	public static void checkGlError(String op) {
		checkGlError(op, false);
	}

	/**
	 * With logOnly the error is only logged, for calls that some devices are allowed to refuse.
	 */
	public static void checkGlError(String op, boolean logOnly) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			String msg = op + ": glError 0x" + Integer.toHexString(error);
			if (!logOnly) {
				throw new RuntimeException(msg);
			}
			AppLog.warn(TAG, msg);
		}
	}

	/**
	 * Drops errors left by earlier calls, so the next check reports only new ones.
	 */
	public static void clearGlErrors() {
		while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
		}
	}

	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader;
		try {
			fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		} catch (RuntimeException e) {
			GLES20.glDeleteShader(vertexShader);
			throw e;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("Could not link program: " + log);
		}
		return program;
	}

	private static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Could not compile shader " + type + ": " + log);
		}
		return shader;
	}
}
