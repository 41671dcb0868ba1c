package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.ixneren.opengl.util.GlErrorCheck;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * Draws the image layers of a movie: each layer's texture as a quad placed by its transform, with
 * its colour matrix, alpha and optional mask.
 *
 * The stage is a square one view width wide, centred vertically in the view: positions run from
 * 0 to 1 across it with y downwards, and a scale of 1 is the full width. VideoEffects negates x, so
 * the projection mirrors it back.
 */
class LayerGlRenderer {
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTextureCoord;\n" +
			"attribute vec2 aMaskCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec2 vMaskCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uMVPMatrix * aPosition;\n" +
			"  vTextureCoord = aTextureCoord;\n" +
			"  vMaskCoord = aMaskCoord;\n" +
			"}";
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec2 vMaskCoord;\n" +
			"uniform mat4 uColorMatrix;\n" +
			"uniform vec4 uColorOffset;\n" +
			"uniform float uUseMask;\n" +
			"uniform sampler2D uTexture;\n" +
			"uniform sampler2D uMask;\n" +
			"void main() {\n" +
			"  vec4 color = uColorOffset + uColorMatrix * texture2D(uTexture, vTextureCoord);\n" +
			"  color.a *= mix(1.0, texture2D(uMask, vMaskCoord).a, uUseMask);\n" +
			"  gl_FragColor = color;\n" +
			"}";
	/**
	 * In the vertex order of the quads loadTexture builds. Texture s runs opposite to vertex x,
	 * because the transform negates x.
	 */
	private static final FloatBuffer TEXTURE_COORDS = floatBuffer(1, 0, 0, 0, 1, 1, 0, 1);

	private Context context;
	private int viewWidth;
	private int viewHeight;
	private int program;
	private int positionHandle;
	private int textureCoordHandle;
	private int maskCoordHandle;
	private int mvpMatrixHandle;
	private int colorMatrixHandle;
	private int colorOffsetHandle;
	private int useMaskHandle;
	private int textureHandle;
	private int maskHandle;
	private float[] projectionMatrix = new float[16];
	private float[] modelMatrix = new float[16];
	private float[] mvpMatrix = new float[16];
	private float[] colorMatrix = new float[16];
	private float[] colorOffset = new float[4];

	LayerGlRenderer(Context context) {
		this.context = context.getApplicationContext();
	}

	void createPrograms() {
		program = GlErrorCheck.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		positionHandle = glGetAttribLocation(program, "aPosition");
		textureCoordHandle = glGetAttribLocation(program, "aTextureCoord");
		maskCoordHandle = glGetAttribLocation(program, "aMaskCoord");
		mvpMatrixHandle = glGetUniformLocation(program, "uMVPMatrix");
		colorMatrixHandle = glGetUniformLocation(program, "uColorMatrix");
		colorOffsetHandle = glGetUniformLocation(program, "uColorOffset");
		useMaskHandle = glGetUniformLocation(program, "uUseMask");
		textureHandle = glGetUniformLocation(program, "uTexture");
		maskHandle = glGetUniformLocation(program, "uMask");
		GlErrorCheck.checkGlError("createPrograms");
	}

	void setViewport(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		float halfHeight = 0.5f * height / width;
		Matrix.orthoM(projectionMatrix, 0, 0, -1, 0.5f + halfHeight, 0.5f - halfHeight, -1, 1);
	}

	/**
	 * A texture that is not loaded yet is loaded here, at the view size times the layer's largest
	 * scale (at most twice the view). Nothing is drawn while the layer is inactive or transparent.
	 */
	void drawLayer(VideoSegment layer, GlMoviePlayer.TextureSlot texture, GlMoviePlayer.TextureSlot mask,
			GlMoviePlayer.DrawState state, int timeMs, float maxSizeMultiplier) {
		if (!texture.isLoaded()) {
			float scale = Math.min(maxSizeMultiplier, 2f);
			loadTexture(context, texture, layer.getProvider(), (int) (viewWidth * scale), (int) (viewHeight * scale));
		}
		if (!texture.isLoaded() || !layer.isActiveAt(timeMs)) {
			return;
		}
		layer.applyTransform(modelMatrix, colorMatrix, colorOffset, 0, timeMs);
		if (colorMatrix[15] == 0) {
			return;
		}
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

		glUseProgram(program);
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, texture.getTextureId());
		glUniform1i(textureHandle, 0);

		FloatBuffer maskCoords = TEXTURE_COORDS;
		boolean masked = mask != null && mask.isLoaded();
		if (masked) {
			glActiveTexture(GL_TEXTURE1);
			glBindTexture(GL_TEXTURE_2D, mask.getTextureId());
			glUniform1i(maskHandle, 1);
			if (state.getTexCoords() != null) {
				maskCoords = state.getTexCoords();
			}
		}
		glUniform1f(useMaskHandle, masked ? 1f : 0f);

		setAttribute(positionHandle, texture.getBuffer());
		setAttribute(textureCoordHandle, TEXTURE_COORDS);
		setAttribute(maskCoordHandle, maskCoords);
		glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
		glUniformMatrix4fv(colorMatrixHandle, 1, false, colorMatrix, 0);
		glUniform4fv(colorOffsetHandle, 1, colorOffset, 0);

		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		GlErrorCheck.checkGlError("drawLayer");
	}

	void releaseTexture(GlMoviePlayer.TextureSlot slot) {
		if (slot.isLoaded()) {
			glDeleteTextures(1, new int[] {slot.getTextureId()}, 0);
			slot.setTextureId(0);
		}
	}

	/**
	 * Uploads the provider's bitmap into a new texture of the slot, with a quad one unit wide that
	 * keeps the bitmap's aspect ratio. A provider that fails to load leaves the slot unloaded.
	 * Runs on the GL thread or on a prefetch thread sharing its context.
	 */
	static void loadTexture(Context context, GlMoviePlayer.TextureSlot slot, BitmapProvider provider, int width, int height) {
		Bitmap bitmap = provider.loadBitmap(context, width, height);
		if (bitmap == null) {
			return;
		}
		int[] ids = new int[1];
		glGenTextures(1, ids, 0);
		glBindTexture(GL_TEXTURE_2D, ids[0]);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
		GlErrorCheck.checkGlError("texImage2D");
		// Another context may draw the texture, so the upload must be complete first.
		glFinish();

		float halfHeight = 0.5f * bitmap.getHeight() / bitmap.getWidth();
		slot.setBuffer(floatBuffer(-0.5f, -halfHeight, 0.5f, -halfHeight, -0.5f, halfHeight, 0.5f, halfHeight));
		slot.setTextureId(ids[0]);
	}

	private static void setAttribute(int handle, FloatBuffer buffer) {
		buffer.position(0);
		glVertexAttribPointer(handle, 2, GL_FLOAT, false, 2 * 4, buffer);
		glEnableVertexAttribArray(handle);
	}

	private static FloatBuffer floatBuffer(float... values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
