/*
 * Plays one video clip through a SurfaceVideoPlayer into an OpenGL ES external texture and draws
 * it as a quad, optionally cropped by a mask, chroma-keyed or rippled. The constructor must run
 * with a current GL context: it creates the video texture with its SurfaceTexture/Surface,
 * rasterises the crop mask, and starts preparing the player. Player callbacks move a small state
 * machine that isReady and isPlaying report. onFrameAvailable flags new frames under frameLock,
 * and updateFrame consumes the flag on the GL thread. draw needs updateProjection to have set the
 * view size and view-projection matrix; it picks a cached shader program, binds textures and
 * coordinate buffers, and draws; release stops the player and frees the surfaces.
 */
package com.ixneren.common.android.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import com.ixneren.opengl.util.GlErrorCheck;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.debug.DebugConfig;
import com.ixneren.common.android.media.ImageLoadError;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.time.Clock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own player, seek and frame listener, so every state change comes back through the
 * callbacks below rather than from return values.
 */
class VideoTextureRenderer implements SurfaceTexture.OnFrameAvailableListener, SurfaceVideoPlayer.PlayerListener,
    SurfaceVideoPlayer.SeekCompleteListener {
  /**
   * Gates the per-frame logging in updateFrame and onFrameAvailable.
   */
  public static final boolean DEBUG = DebugConfig.isEnabled();
  private static final String TAG = VideoTextureRenderer.class.getSimpleName();
  /**
   * When u_effect equals RIPPLE, the sample point is pushed along the direction from the centre by
   * a cosine of distance and time. LINEAR_RIPPLE shifts only x by a cosine of y. Any other value
   * samples undistorted. The amplitude grows with the square of the power: power 0.5 gives
   * 0.02*0.25 = 0.005 texture units.
   */
  private static final String RIPPLE_FRAGMENT_SHADER =
    "#extension GL_OES_EGL_image_external : require\n" +
    "precision mediump float;\n" +
    "varying vec2 vTextureCoord;\n" +
    "uniform mat4 u_ColorMatrix;" +
    "uniform vec4 u_ColorOffset;" +
    "uniform float u_seconds; " +
    "uniform int u_effect; " +
    "uniform float u_effectPower; " +
    "uniform samplerExternalOES u_VideoTextureUnit;" +
    "void main() {\n" +
        " vec2 tc = vTextureCoord.xy; " +
        " vec2 uv = tc; " +
        " if (u_effect == " + VideoEffects.RippleType.RIPPLE.getValue() + " ) { " +
        " vec2 p = -1.0 + 2.0 * tc;  " +
        " float len = length(p);  " +
        " uv = tc + (p/len)*cos(len*12.0-u_seconds*3.0)*0.02*u_effectPower*u_effectPower; " +
        " } else if (u_effect == " + VideoEffects.RippleType.LINEAR_RIPPLE.getValue() + " ) { " +
        " uv.x += cos(tc.y*16.0-u_seconds*3.0)*0.02*u_effectPower*u_effectPower; " +
        " } gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit,uv);" +
        "}";

  /**
   * Same distortion as RIPPLE_FRAGMENT_SHADER, but after distortion any sample point outside 0..1
   * becomes fully transparent, and inside points take their alpha from the crop mask at the
   * distorted coordinate.
   */
  private static final String MASK_FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "varying vec2 vTextureCoord;\n" +
      "uniform mat4 u_ColorMatrix;" +
      "uniform vec4 u_ColorOffset;" +
      "uniform float u_seconds; " +
      "uniform int u_effect; " +
      "uniform float u_effectPower; " +
      "uniform samplerExternalOES u_VideoTextureUnit;" +
      "uniform sampler2D u_MaskTextureUnit;" +
      "void main() {\n" +
        " vec2 tc = vTextureCoord.xy; " +
        " vec2 uv = tc; " +
        " if (u_effect == " + VideoEffects.RippleType.RIPPLE.getValue() + " ) { " +
        " vec2 p = -1.0 + 2.0 * tc;  " +
        " float len = length(p);  " +
        " uv = tc + (p/len)*cos(len*12.0-u_seconds*3.0)*0.02*u_effectPower*u_effectPower; " +
        " } else if (u_effect == " + VideoEffects.RippleType.LINEAR_RIPPLE.getValue() + " ) { " +
        " uv.x += cos(tc.y*16.0-u_seconds*3.0)*0.02*u_effectPower*u_effectPower; " +
        " } gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit,uv);" +
        "  if (uv.x < 0.0 || uv.y < 0.0 || uv.x > 1.0 || uv.y > 1.0) {\n" +
        "    gl_FragColor.a = 0.0;\n" +
        "  } else {\n" +
        "    gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, uv);\n" +
        "    gl_FragColor.a *= texture2D(u_MaskTextureUnit, uv).a;\n" +
        "  }\n" +
          "}";

  /**
   * PREPARING also covers a seek in flight; PREPARE_FAILED counts as ready so callers polling
   * isReady stop waiting.
   */
  private enum PlayerState {
    UNINITIALIZED, PREPARING, PREPARE_FAILED, PAUSED, PLAYING
  }
  /**
   * Presentation time in ms of the frame last latched by updateFrame; 0 until the first frame is
   * latched.
   */
  private int renderedFrameTimeMs;
  /**
   * Zero until updateProjection runs; draw divides viewWidth by viewHeight for the aspect passed
   * to applyTransform.
   */
  private float viewWidth;
  private float viewHeight;
  /**
   * Paired with the vertex order (-1,-s),(1,-s),(-1,s),(1,s), so u runs 1→0 as x runs -1→1. The
   * camera in updateProjection looks from negative z, which mirrors x on screen, so the two flips
   * cancel.
   */
  private static final float[] DEFAULT_TEXTURE_COORDS = new float[] {
    1.0f, 0.0f,
    0.0f, 0.0f,
    1.0f, 1.0f,
    0.0f, 1.0f,
  };

  /**
   * Direct, native-order buffers, as glVertexAttribPointer reads them from native memory; each
   * holds 4 vertices of 2 floats.
   */
  private FloatBuffer vertexBuffer;
  private FloatBuffer textureCoordBuffer;

  private float[] projectionMatrix = new float[16];
  private float[] viewMatrix = new float[16];
  private float[] viewProjectionMatrix = new float[16];
  private float[] modelMatrix = new float[16];
  private float[] mvpMatrix = new float[16]; // Model View Projection = MVP matrix
  /**
   * Filled from the SurfaceTexture in updateFrame; all zeros until the first frame is latched,
   * which makes every texture coordinate 0.
   */
  private float[] surfaceTransformMatrix = new float[16];

  /**
   * colorOffset and colorMatrix are rewritten by applyTransform on every draw; colorMatrix[15]
   * decides whether anything is drawn.
   */
  private float[] colorOffset = new float[4];
  private float[] colorMatrix = new float[16];
  /**
   * Filled from the clip's Effect on each draw when the chroma-key shader is in use.
   */
  private float[] chromaKeyColor = new float[4];

  /**
   * Program and location handles are reassigned by initProgram on every draw, because the program
   * can change from frame to frame.
   */
  private int programHandle;
  private int mvpMatrixHandle;
  private int stMatrixHandle;

  private int videoTextureHandle;
  private int colorMatrixHandle;
  private int colorOffsetHandle;

  private int positionHandle;
  private int textureCoordHandle;

  /**
   * True when the clip has a crop; it decides whether a second, 2D mask texture is allocated and
   * whether the masked shaders are chosen.
   */
  private boolean hasMask = false;
  private int maskTextureId;
  private int maskTextureHandle;
  private int dynamicMaskTextureHandle;
  private int videoTextureId;
  private SurfaceTexture surfaceTexture;
  private Surface surface;
  private SurfaceVideoPlayer player = null;
  private VideoItem config;
  /**
   * Corners of the crop bounds, mapped into the mask bitmap and normalised to 0..1 with y measured
   * from the bottom. They are ordered (right,bottom),(left,bottom),(right,top),(left,top) to line
   * up with the quad's vertices.
   */
  private float[] cropPoints;
  private FloatBuffer cropVertexBuffer;
  private FloatBuffer cropTextureCoordBuffer;

  /**
   * Shared map from a fragment shader's hashCode to a linked program handle, so renderers with the
   * same shader reuse one program.
   */
  Map<Integer, Integer> shaderCache;
  private PlayerState state = PlayerState.UNINITIALIZED;
  /**
   * Guarded by frameLock: set by onFrameAvailable, cleared by updateFrame.
   */
  private boolean frameAvailable;

  private ImageLoadError error = null;
  /**
   * -1 until the first onFrameAvailable supplies a presentation time.
   */
  private int pendingFrameTimeMs = -1;
  private Object frameLock = new Object();

  VideoTextureRenderer() {
  }

  /**
   * Throws FileNotFoundException if the data source can't be set and the IOException from prepare
   * otherwise, recording the matching error first. On success the player is preparing, and a
   * non-zero start time has been queued as a seek.
   */
  VideoTextureRenderer(Clock clock, VideoItem config, Map<Integer, Integer> shaderCache,
                       int screenWidth, int screenHeight) throws IOException {
    GlErrorCheck.checkGlError();
    this.config = config;
    this.shaderCache = shaderCache;

    hasMask = config.getCrop() != null;
    
    // The quad is 2 wide and 2*size high, so the value from getSpeed acts as a width/height
    // aspect: 1.778 gives size 0.5625 and a 2 x 1.125 (16:9) quad.
    float speedAdjust = 1f/config.getSpeed();
    
    final float size = speedAdjust;
    final float[] VERTICES =
    { -1f, -size, 
       1f, -size,
      -1f,  size,
       1f,  size };

    // Four bytes per float.
    vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();

    // Rewinds the buffer so GL reads from the first vertex.
    vertexBuffer.put(VERTICES).position(0);

    textureCoordBuffer = ByteBuffer.allocateDirect(DEFAULT_TEXTURE_COORDS.length * 4).order(
        ByteOrder.nativeOrder()).asFloatBuffer();

    textureCoordBuffer.put(DEFAULT_TEXTURE_COORDS).position(0);

    // Index 0 is always the video texture; index 1 is the crop mask when there is one.
    final int texturesCount = hasMask ? 2 : 1;
    int[] textureIds = new int[texturesCount];

    GLES20.glGenTextures(texturesCount, textureIds, 0);
    GlErrorCheck.checkGlError("glGenTextures");

    // A zero id means no texture name was generated, and nothing could receive the decoded frames.
    if (textureIds[0] == 0) {
      throw new RuntimeException("Texture id generation failed");
    }
    videoTextureId = textureIds[0];

    // Frames from a SurfaceTexture can only be sampled through the external OES target, which
    // matches the samplerExternalOES uniform in every shader.
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
    GlErrorCheck.checkGlError("glBindTexture " + videoTextureId);

    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    GlErrorCheck.checkGlError("glTexParameterf");

    // Each frame decoded into the Surface lands in videoTextureId and triggers onFrameAvailable;
    // the Surface is later handed to the player.
    surfaceTexture = new SurfaceTexture(videoTextureId);
    surfaceTexture.setOnFrameAvailableListener(this);
    surface = new Surface(surfaceTexture);

    if (hasMask) {
      maskTextureId = textureIds[1];
      // The mask is rasterised at half the screen width. This call also fills cropVertexBuffer and
      // cropPoints, which draw relies on.
      Bitmap maskBitmap = createCropMaskBitmap(screenWidth / 2);

      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
      GlErrorCheck.checkGlError("glBindTexture");

      // The trilinear minification filter needs mipmaps, which glGenerateMipmap creates after the
      // upload below.
      GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
      GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

      GlErrorCheck.checkGlError("glTexParameteri");

      // Limits the texture to level 0, so sampling uses the base image even with the mipmap
      // filter.
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_BASE_LEVEL, 0);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAX_LEVEL, 0);
      GlErrorCheck.checkGlError("Mip Map Params", true);

      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, maskBitmap, 0);
      GlErrorCheck.checkGlError("texImage2D");

      GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
      GlErrorCheck.checkGlError("glGenerateMipmap");

      // Unbinds the 2D target so later 2D binds can't touch the mask.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
    player = new SurfaceVideoPlayer(clock);
    player.setListener(this);
    player.setSeekCompleteListener(this);
    try {
      // Any failure here is reported and turned into FILE_NOT_FOUND before the constructor gives
      // up.
      player.setDataSource(config.getName());
    } catch (Throwable t) {
      ErrorReporter.getInstance().reportException(t);
      error = ImageLoadError.FILE_NOT_FOUND;
      throw new FileNotFoundException(config.getName());
    }

    // The value from getVolume is used as the playback speed factor; seekTo and onFirstFrame also
    // divide clip times by it.
    player.setSpeedFactor(config.getVolume());
    player.setSurface(surface);
    // Reset before prepare, so state only moves forward from here through startPreparing and the
    // callbacks.
    state = PlayerState.UNINITIALIZED;
    frameAvailable = false;

    try {
      startPreparing();
    } catch (IOException ioe) {
      error = ImageLoadError.INVALID_FILE_CONTENT;
      throw ioe;
    }

    // getHeight is used as a start time in ms. seekTo acts here because startPreparing left the
    // state at PREPARING.
    if (config.getHeight() != 0) {
      seekTo(config.getHeight());
    }
  }

  /**
   * Runs on every draw to choose a fragment shader. Chroma key takes priority; then, with a crop,
   * the dynamic mask, effect or plain masked variant; without a crop, the ripple or plain variant.
   * It then looks up the handles that shader declares. Repeated calls are cheap after the first,
   * since loadShader returns cached programs.
   */
  private void initProgram(final boolean hasDynamicMask, final boolean hasEnabledEffect) {
    String fragmentShader;
    // Converts the video colour and the key colour to luma plus two chroma values, then blends
    // toward transparent black by chroma distance. A distance below u_CKThreshold gives blendValue
    // 1 (fully transparent); above threshold plus smoothing gives 0 (unchanged); in between,
    // smoothstep gives a soft edge.
    if (config.hasDefaultEffect()) {
      fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
              "precision mediump float;\n" +
              "varying vec2 vTextureCoord;\n" +
              "uniform mat4 u_ColorMatrix;" +
              "uniform vec4 u_ColorOffset;" +
              "uniform vec4 u_CKColor;\n" +//chroma key color
              "uniform float u_CKSmoothing;\n" +//chroma key smoothing
              "uniform float u_CKThreshold;\n" +//chroma key threshold
              "uniform samplerExternalOES u_VideoTextureUnit;\n" +
              "void main() {\n" +
              "  vec4 textureColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, vTextureCoord);\n" +

              "  float maskY = 0.2989 * u_CKColor.r + 0.5866 * u_CKColor.g + 0.1145 * u_CKColor.b;\n" +
              "  float maskCr = 0.7132 * (u_CKColor.r - maskY);\n" +
              "  float maskCb = 0.5647 * (u_CKColor.b - maskY);\n" +

              "  float Y = 0.2989 * textureColor.r + 0.5866 * textureColor.g + 0.1145 * textureColor.b;\n" +
              "  float Cr = 0.7132 * (textureColor.r - Y);\n" +
              "  float Cb = 0.5647 * (textureColor.b - Y);\n" +

              "  float blendValue = 1.0 - smoothstep(u_CKThreshold," +
              "u_CKThreshold + u_CKSmoothing, distance(vec2(Cr, Cb), vec2(maskCr, maskCb)));\n" +
              "  vec4 holeColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
              "  gl_FragColor = mix(textureColor, holeColor, blendValue);\n" +
              "}";
    } else if (hasMask) {
      // Alpha is the product of the video alpha, the crop mask and the dynamic mask. The dynamic
      // mask is sampled with its own untransformed coordinates, so it is unaffected by uSTMatrix.
      if (hasDynamicMask) {
        fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vDynamicMaskCoord;\n" +
            "uniform mat4 u_ColorMatrix;" +
            "uniform vec4 u_ColorOffset;" +
            "uniform samplerExternalOES u_VideoTextureUnit;" +
            "uniform sampler2D u_DynamicMaskTextureUnit;" +
            "uniform sampler2D u_MaskTextureUnit;" +
            "void main() {\n" +
            "  if (vTextureCoord.x < 0.0 || vTextureCoord.y < 0.0 || vTextureCoord.x > 1.0 || vTextureCoord.y > 1.0) {\n" +
            "    gl_FragColor.a = 0.0;\n" +
            "  } else {\n" +
            "    gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, vTextureCoord);\n" +
            "    gl_FragColor.a *= texture2D(u_MaskTextureUnit, vTextureCoord).a;\n" +
            "    gl_FragColor.a *= texture2D(u_DynamicMaskTextureUnit, vDynamicMaskCoord).a;\n" +
            "  }\n" +
            "}";
      } else if(hasEnabledEffect){
        // Crop mask combined with the ripple distortion.
        fragmentShader = MASK_FRAGMENT_SHADER;
      } else {
        // Crop mask only: fragments whose transformed coordinate falls outside 0..1 are
        // transparent, and inside ones take the mask's alpha.
        fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform mat4 u_ColorMatrix;" +
                "uniform vec4 u_ColorOffset;" +
                "uniform samplerExternalOES u_VideoTextureUnit;" +
                "uniform sampler2D u_MaskTextureUnit;" +
                "void main() {\n" +
                "  if (vTextureCoord.x < 0.0 || vTextureCoord.y < 0.0 || vTextureCoord.x > 1.0 || vTextureCoord.y > 1.0) {\n" +
                "    gl_FragColor.a = 0.0;\n" +
                "  } else {\n" +
                "    gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, vTextureCoord);\n" +
                "    gl_FragColor.a *= texture2D(u_MaskTextureUnit, vTextureCoord).a;\n" +
                "  }\n" +
                "}";
      }
    } else {
      // No crop and an active effect: the shared ripple shader.
      if(hasEnabledEffect){
        fragmentShader = RIPPLE_FRAGMENT_SHADER;
      } else {
        // Plain path: the video colour through the colour matrix and offset.
        fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform mat4 u_ColorMatrix;" +
                "uniform vec4 u_ColorOffset;" +
                "uniform samplerExternalOES u_VideoTextureUnit;" +
                "void main() {\n" +
                "  gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, vTextureCoord);\n" +
                "}";
      }
    }
    // Returns a cached program when this exact source was built before.
    programHandle = loadShader(shaderCache, fragmentShader);
    if (programHandle == 0) {
      throw new RuntimeException("Could not create shaders program");
    }
    
    // get handles for our uniforms and attributes
    positionHandle = GLES20.glGetAttribLocation(programHandle, "aPosition");
    GlErrorCheck.checkGlError("glGetAttribLocation aPosition");
    // Position and texture coordinates are required by every shader; a missing one means nothing
    // can be drawn, so it throws.
    if (positionHandle == -1) {
      throw new RuntimeException("Could not get attrib location for aPosition");
    }
    textureCoordHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
    GlErrorCheck.checkGlError("glGetAttribLocation aTextureCoord");
    if (textureCoordHandle == -1) {
      throw new RuntimeException("Could not get attrib location for aTextureCoord");
    }
    // Looked up only when the dynamic mask is in use, because only then does the fragment shader
    // read vDynamicMaskCoord.
    if (hasDynamicMask) {
      dynamicMaskCoordHandle = GLES20.glGetAttribLocation(programHandle, "aDynamicMaskTextureCoord");
      GlErrorCheck.checkGlError("glGetAttribLocation aDynamicMaskTextureCoord");
      if (dynamicMaskCoordHandle == -1) {
        throw new RuntimeException("Could not get attrib location for aDynamicMaskTextureCoord");
      }
    }
    
    mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
    GlErrorCheck.checkGlError("glGetUniformLocation uMVPMatrix");
    if (mvpMatrixHandle == -1) {
      throw new RuntimeException("Could not get attrib location for uMVPMatrix");
    }
    stMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uSTMatrix");
    GlErrorCheck.checkGlError("glGetUniformLocation uSTMatrix");
    if (stMatrixHandle == -1) {
      throw new RuntimeException("Could not get attrib location for uSTMatrix");
    }

    colorMatrixHandle = GLES20.glGetUniformLocation(programHandle, "u_ColorMatrix");
    GlErrorCheck.checkGlError("glGetUniformLocation u_ColorMatrix");
    if (colorMatrixHandle == -1) {
      throw new RuntimeException("Could not get attrib location for u_ColorMatrix");
    }
    colorOffsetHandle = GLES20.glGetUniformLocation(programHandle, "u_ColorOffset");
    GlErrorCheck.checkGlError("glGetUniformLocation u_ColorOffset");
    if (colorOffsetHandle == -1) {
      throw new RuntimeException("Could not get attrib location for u_ColorOffset");
    }
    // Not checked for -1, unlike the locations above.
    videoTextureHandle =  GLES20.glGetUniformLocation(programHandle, "u_VideoTextureUnit");
    GlErrorCheck.checkGlError("glGetUniformLocation u_VideoTextureUnit");

    // These uniforms exist only in the chroma-key shader.
    if (config.hasDefaultEffect()) {
      chromaKeyColorHandle = GLES20.glGetUniformLocation(programHandle, "u_CKColor");
      GlErrorCheck.checkGlError("glGetUniformLocation u_CKColor");
      chromaKeyThresholdHandle = GLES20.glGetUniformLocation(programHandle, "u_CKThreshold");
      GlErrorCheck.checkGlError("glGetUniformLocation u_CKThreshold");
      chromaKeySmoothingHandle = GLES20.glGetUniformLocation(programHandle, "u_CKSmoothing");
      GlErrorCheck.checkGlError("glGetUniformLocation u_CKSmoothing");
    }

    // The mask sampler is only declared by the masked shaders.
    if (hasMask) {
      maskTextureHandle = GLES20.glGetUniformLocation(programHandle, "u_MaskTextureUnit");
      GlErrorCheck.checkGlError("glGetUniformLocation u_MaskTextureUnit");
    }
    if (hasDynamicMask) {
      dynamicMaskTextureHandle = GLES20.glGetUniformLocation(programHandle, "u_DynamicMaskTextureUnit");
      GlErrorCheck.checkGlError("glGetUniformLocation u_DynamicMaskTextureUnit");
    }
    // u_seconds, u_effect and u_effectPower exist only in the ripple shaders.
    if(hasEnabledEffect){
      secondsHandle = GLES20.glGetUniformLocation(programHandle, "u_seconds");
      GlErrorCheck.checkGlError("glGetUniformLocation u_seconds");
      effectHandle = GLES20.glGetUniformLocation(programHandle, "u_effect");
      GlErrorCheck.checkGlError("glGetUniformLocation u_effect");
      effectPowerHandle = GLES20.glGetUniformLocation(programHandle, "u_effectPower");
      GlErrorCheck.checkGlError("glGetUniformLocation u_effectPower");
    }
  }
  
  /**
   * All programs share one vertex shader, so the fragment source's hashCode alone serves as the
   * cache key. A program is created at most once per key and stored for every later renderer using
   * the same map.
   */
  private static int loadShader(final Map<Integer, Integer> shaderCache_, final String fragmentShader) {
    final String vertexShader =
        "precision mediump float;" +

        "uniform mat4 uMVPMatrix;\n" +
        "uniform mat4 uSTMatrix;\n" +

        "attribute vec4 aPosition;\n" +
        "attribute vec4 aTextureCoord;\n" +
        "attribute vec4 aDynamicMaskTextureCoord;\n" +

        "varying vec2 vTextureCoord;\n" +
        "varying vec2 vDynamicMaskCoord;\n" +

        "void main() {\n" +
        "  gl_Position = uMVPMatrix * aPosition;\n" +
        "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
        "  vDynamicMaskCoord = aDynamicMaskTextureCoord.xy;\n" +
        "}";
    // Looks the program up by the fragment source's hashCode.
    Integer handle = shaderCache_.get(fragmentShader.hashCode());
    if(handle == null) {
      handle = GlErrorCheck.createProgram(vertexShader, fragmentShader);
      shaderCache_.put(fragmentShader.hashCode(), handle);
    }
    return handle;
  }

  private FloatBuffer dynamicMaskCoordBuffer;
  private int dynamicMaskCoordHandle;
  private float chromaKeyThreshold;
  private float chromaKeySmoothing;
  private int secondsHandle;
  private int effectHandle;
  private int effectPowerHandle;
  private int chromaKeyColorHandle;
  private int chromaKeyThresholdHandle;
  private int chromaKeySmoothingHandle;

  /**
   * Returns an ARGB bitmap whose alpha is 1 inside the crop path and 0 outside. As side effects it
   * builds the quad sized to the crop bounds and computes the normalised crop corners in
   * cropPoints.
   */
  private Bitmap createCropMaskBitmap(int width) {
    Crop crop = config.getCrop();
    
    RectF origRect = crop.getGeneralPath().getBounds();
    
    
    // Quad half-height equals the crop bounds' height/width: 200x100 bounds give size 0.5.
    float origAspectHW = origRect.height() / origRect.width();
    float size = origAspectHW;
    final float[] VERTICES =
    { -1f, -size, 
       1f, -size,
      -1f,  size,
       1f,  size };

    cropVertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    cropVertexBuffer.put(VERTICES).position(0);

    
    // The value from getSpeed serves as the width/height aspect and getWidth as a rotation in
    // degrees. Width 540 with aspect 1.5 gives height 360, and 90 or 270 swaps the bitmap to
    // 360x540.
    float ratio = config.getSpeed();
    int rotation = config.getWidth();
    int height = (int) (width / ratio);
    int bitmapWidth;
    int bitmapHeight;
    if (rotation == 90 || rotation == 270) {
      bitmapWidth = height;
      bitmapHeight = width;
    } else {
      bitmapWidth = width;
      bitmapHeight = height;
    }
    final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    
    Matrix matrix = new Matrix();
    Path path = new Path();
    crop.getGeneralPath().toPath(path);
    
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    
    // Rotates the crop path, scales it by width*imageScale and moves it to the centre given as
    // fractions of width and height, in that order.
    matrix.reset();
    matrix.postRotate(crop.getImageRotate());

    float scale = width * crop.getImageScale();
    matrix.postScale(scale, scale);

    matrix.postTranslate(width * crop.getImageCenterX(), height * crop.getImageCenterY());
    path.transform(matrix);

    // Bounds corners taken in the same order as DEFAULT_TEXTURE_COORDS, then sent through the same
    // matrix as the path.
    cropPoints = new float[]{
      origRect.right, origRect.bottom,
      origRect.left, origRect.bottom,
      origRect.right, origRect.top,
      origRect.left, origRect.top
    };

    // Divides by the unrotated width and height and inverts y: a mapped point (270,90) in a
    // 540x360 bitmap becomes (0.5, 0.75).
    matrix.mapPoints(cropPoints);
    for (int i = 0; i < cropPoints.length; i+=2) {
      cropPoints[i] /= width;
      cropPoints[i + 1] /= height;
      cropPoints[i + 1] = 1f - cropPoints[i + 1];
    }
     cropTextureCoordBuffer = ByteBuffer.allocateDirect(cropPoints.length * 4).order(
       ByteOrder.nativeOrder()).asFloatBuffer();

    cropTextureCoordBuffer.put(cropPoints).position(0);

    
    // Runs after cropPoints is computed. It turns the path about the bitmap centre by -rotation so
    // the drawn mask matches the swapped bitmap dimensions.
    if (rotation > 0) { // rotate the mask path to match the video rotation
      matrix.reset();
      matrix.postTranslate(-width / 2, -height / 2);
      matrix.postRotate(-rotation);
      matrix.postTranslate(bitmapWidth / 2, bitmapHeight / 2);
      path.transform(matrix);
    }
    
    // Only alpha is read by the shaders, so white simply marks the kept area.
    paint.setColor(Color.WHITE);
    canvas.drawPath( path, paint);
    return bitmap;
  }

  /**
   * The state is set before prepare() so that a callback arriving during prepare, such as
   * onFirstFrame setting PAUSED, is not overwritten afterwards.
   */
  private void startPreparing() throws IOException {
    state = PlayerState.PREPARING;
    player.prepare();
  }
  
  /**
   * Rebuilds the matrices only when the size changes. The frustum is 1 wide at near distance 3,
   * and the camera sits at z=-6, so a quad at z=0 with an identity model shows x in -1..1 across
   * the view. The visible y is ±1/ratio; for a 1080x1920 view, ratio 0.5625 gives about ±1.78.
   */
  public void updateProjection(int width, int height) {
    if (viewWidth != width || viewHeight != height) {
      viewWidth = width;
      viewHeight = height;
      final float ratio = viewWidth / viewHeight;
      android.opengl.Matrix.frustumM(projectionMatrix, 0, -0.5f, 0.5f, -1.0f/ratio/2, 1.0f/ratio/2, 3, 9);
      android.opengl.Matrix.setLookAtM(viewMatrix, 0, 0, 0, -6, 0f, 0f, 0f, 0f, 1f, 0f);
      android.opengl.Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }
  }

  public ImageLoadError getError() {
    return error;
  }

  protected void setError(ImageLoadError error) {
    this.error = error;
  }
  
  /**
   * Stops the player and detaches its listeners first, so no callbacks arrive during teardown.
   * Deleting the texture needs the GL thread. With waitForPlayer, the loop polls every 1 ms until
   * the player reports finished, and only then releases the Surface and SurfaceTexture.
   */
  public void release(boolean releaseResources, boolean waitForPlayer) {
    AppLog.debug(TAG, "release started");
    player.stop();
    player.setListener((SurfaceVideoPlayer.PlayerListener) null);
    player.setSeekCompleteListener((SurfaceVideoPlayer.SeekCompleteListener) null);
    
    if (releaseResources) {
      GLES20.glDeleteTextures(1, new int[]{videoTextureId}, 0);
      GlErrorCheck.checkGlError("glDeleteTextures");
    }
    if (waitForPlayer) {

      AppLog.debug(TAG, "waiting for surfaceVideoPlayer release");
      while (!player.isFinished()) {
        try {
          Thread.sleep(1);        
        } catch (InterruptedException e) {
        }
      }
      AppLog.debug(TAG, "surfaceVideoPlayer release complete");
    }
    if (surface != null) {
      surface.release();
      surface = null;
    }
    if (surfaceTexture != null) {
      surfaceTexture.release();
    }
    surfaceTexture = null;
  }

  /**
   * A zero start time makes the clip ready at once. Otherwise the seek is scaled by the speed
   * factor (3000 ms at 1.5 seeks to 2000), and onSeekComplete later sets PAUSED.
   */
  @Override
  public void onFirstFrame(SurfaceVideoPlayer player) {
    int timePoint = config.getHeight();
    if (timePoint == 0) {
      state = PlayerState.PAUSED;
    } else {
      player.seekTo((int)(timePoint / config.getVolume()));
    }
  }

  /**
   * The exception is not passed on; the state becomes PREPARE_FAILED, which isReady treats as
   * ready.
   */
  @Override
  public void onError(Exception exception) {
    ErrorReporter.getInstance().reportException(new IllegalStateException("Couldn't prepare player. A user in such case complained about not seeing the video in the app nor in file (only the background)"));
    state = PlayerState.PREPARE_FAILED;    
  }

  /**
   * Ends both initial and later seeks.
   */
  @Override
  public void onSeekComplete(SurfaceVideoPlayer player) {
    state = PlayerState.PAUSED;
  }

  public boolean isPlaying() {
    return state == PlayerState.PLAYING;
  }
  
  public boolean isReady() {
    return state == PlayerState.PAUSED || state == PlayerState.PLAYING || state == PlayerState.PREPARE_FAILED;
  }

  /**
   * @param timeMs time in the original clip. that is, the speed factor will be implemented for you
   */
  void seekTo(int timeMs) {
    // Ignored while playing, uninitialised or failed. It re-enters PREPARING, so isReady stays
    // false until onSeekComplete.
    if (state == PlayerState.PAUSED || state == PlayerState.PREPARING) {
      state = PlayerState.PREPARING;
      player.seekTo((int)(timeMs / config.getVolume()));
    }
  }

  /**
   * Only a playing clip is paused.
   */
  public void pause() {
    if (state == PlayerState.PLAYING) {
      state = PlayerState.PAUSED;
      player.pause();
    }
  }

  /**
   * Updates the video texture if a new frame is available.
   * @return true if there was a new frame, false otherwise
   */
  public boolean updateFrame() {
    // Needs the GL context, as updateTexImage writes into the external texture. Several callbacks
    // before one call latch only the newest image and time.
    boolean hasNewFrame = false;
    synchronized (frameLock) {
      
    if (frameAvailable) {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(surfaceTransformMatrix);

        // Rotates the transform about the texture centre (0.5,0.5) by the player's rotation, so
        // rotated sources are sampled upright.
        if (player.isNaturallyRotated()) {
          // Compensate for rotation.
          android.opengl.Matrix.translateM(surfaceTransformMatrix, 0, 0.5f, 0.5f, 0);
          android.opengl.Matrix.rotateM(surfaceTransformMatrix, 0, player.getRotationDegrees(), 0f, 0f, 1f);
          android.opengl.Matrix.translateM(surfaceTransformMatrix, 0, -0.5f, -0.5f, 0);
        }

        frameAvailable = false;
        hasNewFrame = true;
        if (DEBUG) {
          Log.d(TAG, "updateFrame has new frame");
        }
        // The time comes from the most recent onFrameAvailable.
        this.renderedFrameTimeMs = pendingFrameTimeMs;
      }
    
    return hasNewFrame;
    }
  }
  
  
  /**
   * Only PLAYING→PAUSED and PAUSED→PLAYING are honoured; while PREPARING or failed the request is
   * dropped.
   */
  void setPaused(boolean pause) {
    if (state == PlayerState.PLAYING && pause) {
      state = PlayerState.PAUSED;
      player.pause();
    } else if (state == PlayerState.PAUSED && !pause) {
      state = PlayerState.PLAYING;
      player.start();
    }
  }

  /**
   * Inside, the parameter config is the timeline, and this.config is the clip's own item. Nothing
   * is drawn once an error is recorded. drawState caches the vertex and texture buffers computed
   * for the visible rect.
   */
  public void draw(TimelineVideo config, GlMoviePlayer.DrawState drawState, int timeMs) {
    if (error != null) {
      return;
    }

    boolean hasDynamicMask = config.getItemAt(timeMs) != null;
    // An effect counts only with a positive power, so a zero-power ripple uses the cheaper shader.
    boolean hasEffect = config.getEffectAt(timeMs) != null && config.volumeAt(timeMs) > 0;

    initProgram(hasDynamicMask, hasEffect);

    // Clears stale errors so the checks below report only this draw's failures.
    GlErrorCheck.clearGlErrors();

    GLES20.glUseProgram(programHandle);
    GlErrorCheck.checkGlError("glUseProgram");

    // Texture units are fixed: 0 video, 1 crop mask, 2 dynamic mask.
    if (hasMask) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
      GlErrorCheck.checkGlError("glActiveTexture");

      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
      GlErrorCheck.checkGlError("glBindTexture");

      GLES20.glUniform1i(maskTextureHandle, 1);
    }

    if(hasEffect){
      // Adds a 0–9.9 s phase from the timeline's hashCode so the ripple doesn't start in step
      // everywhere: a hash of 1234 gives 3.4, so timeMs 2000 yields 5.4.
      float seconds = (timeMs/1000f) + (Math.abs(config.hashCode())%100)/10f;
      GLES20.glUniform1f(secondsHandle, seconds);
      GlErrorCheck.checkGlError("glUniform1f");

      GLES20.glUniform1i(effectHandle, config.getEffectAt(timeMs).getValue());
      GlErrorCheck.checkGlError("glUniform1i");

      GLES20.glUniform1f(effectPowerHandle, config.volumeAt(timeMs));
      GlErrorCheck.checkGlError("glUniform1f");
    }

    if (hasDynamicMask) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
      GlErrorCheck.checkGlError("glActiveTexture");

      // The value from drawState.getAlpha() is bound as the dynamic mask's 2D texture.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, drawState.getAlpha());
      GlErrorCheck.checkGlError("glBindTexture");

      GLES20.glUniform1i(dynamicMaskTextureHandle, 2);
    }

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
    GlErrorCheck.checkGlError("glBindTexture");

    GLES20.glUniform1i(videoTextureHandle, 0);

    // Key colour, threshold and smoothing are read at this time each frame and uploaded only if
    // the quad is drawn.
    if (this.config.hasDefaultEffect()) {
      Effect effect = this.config.getEffectAt(timeMs);
      effect.getColor(chromaKeyColor);
      chromaKeyThreshold = effect.getThreshold();
      chromaKeySmoothing = effect.getSmoothing();
    }

    FloatBuffer vertexBuf = vertexBuffer;
    FloatBuffer texCoordsBuf = textureCoordBuffer;

    // With a crop, the crop-sized quad and crop corner coordinates replace the defaults.
    if (cropVertexBuffer != null) {
      vertexBuf = cropVertexBuffer;
      texCoordsBuf = cropTextureCoordBuffer;
    }
    if (hasDynamicMask) {
      VideoEffects.ItemRange itemRange = config.getItemAt(timeMs);
      TileMask.TileHandle tileMask = itemRange.getLayer().createHandle();
      itemRange.getLayer().loadTileAt(tileMask, timeMs - itemRange.getStartFrame());
      dynamicMaskCoordBuffer = tileMask.getTexCoords();

      // Prepare texture coordinates for 0 to 1 on the screen. VertexShader AND Buffers will
      // crop later if the video is sized to partially fill the screen.
      float[] maskCoords = new float[8];
      dynamicMaskCoordBuffer.position(0);
      dynamicMaskCoordBuffer.get(maskCoords);

      // Indices 1 and 5 are the y of the first and third vertices. When the third lies above the
      // first, both y values are mirrored and copied to the other two vertices: 0.25 and 0.75
      // become 0.75 and 0.25.
      if (maskCoords[5] > maskCoords[1]) {
        // Flip the coordinates vertically
        maskCoords[1] = 1 - maskCoords[1];
        maskCoords[5] = 1 - maskCoords[5];
        maskCoords[3] = maskCoords[1];
        maskCoords[7] = maskCoords[5];

        dynamicMaskCoordBuffer.position(0);
        dynamicMaskCoordBuffer = ByteBuffer
            .allocateDirect(maskCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(maskCoords);
      }
    }
    
    // The visible rect is in 0..1 fractions of the clip. Vertices and texture coordinates computed
    // for it are cached in drawState and rebuilt only when that holds none.
    RectF visibleRect =  config.getBounds();
    if (visibleRect != null) {
      Crop crop = this.config.getCrop();
      
      vertexBuf = drawState.getVertices();
      if (vertexBuf == null) {
          float origAspectToSquareRatio = 1f;
          if (crop == null) {
          // The quad height keeps the visible part's aspect: aspect 1.778 with a 0.5 x 1 rect
          // gives ratio 0.889 and size 1.125.
          origAspectToSquareRatio = this.config.getSpeed() * visibleRect.width()/ visibleRect.height();
          } else {
          RectF origRect = crop.getGeneralPath().getBounds();
          origAspectToSquareRatio = origRect.width() / origRect.height() * visibleRect.width()/ visibleRect.height();
          }

          float size = 1 / origAspectToSquareRatio;
          final float[] VERTICES =
          { -1f, -size, 
             1f, -size,
            -1f,  size,
             1f,  size };
   
        vertexBuf = ByteBuffer.allocateDirect(VERTICES.length * 4)
          .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTICES);
          drawState.setVertices(vertexBuf);
      }
      
      
      texCoordsBuf = drawState.getTexCoords();
        if (texCoordsBuf == null) {
      float[] coords;
      // Without a crop, the visible rect's corners are used directly, with y flipped to measure
      // from the bottom.
      if (crop == null) {
          coords = new float[]{
          visibleRect.right, 1 - visibleRect.bottom,
          visibleRect.left, 1 - visibleRect.bottom,
          visibleRect.right, 1 - visibleRect.top,
          visibleRect.left, 1 - visibleRect.top
            };
          } else {
          // Each output pair is the crop corner quad interpolated at one visible-rect corner. The
          // left/right fraction first mixes the top corners (indices 4–7, the ...AtTop/...AtBottom
          // values) and the bottom corners (0–3, the ...Y values). The top/bottom fraction then
          // mixes the two results. A full rect (0,0,1,1) gives back the crop corners unchanged.
          float leftAtBottom = interpolateCoord(cropPoints, 6, 4, visibleRect.left);
          float leftAtTop = interpolateCoord(cropPoints, 7, 5, visibleRect.left);
          float rightAtBottom = interpolateCoord(cropPoints, 6, 4, visibleRect.right);
          float rightAtTop = interpolateCoord(cropPoints, 7, 5, visibleRect.right);
          float leftAtBottomY = interpolateCoord(cropPoints, 2, 0, visibleRect.left);
          
          float leftAtTopY = interpolateCoord(cropPoints, 3, 1, visibleRect.left);
          float rightAtBottomY = interpolateCoord(cropPoints, 2, 0, visibleRect.right);
          float rightAtTopY = interpolateCoord(cropPoints, 3, 1, visibleRect.right);
          
          
          coords = new float[]{
                  lerp(rightAtBottom, rightAtBottomY, visibleRect.bottom), 
                  lerp(rightAtTop, rightAtTopY, visibleRect.bottom),
                  lerp(leftAtBottom, leftAtBottomY, visibleRect.bottom),
                  lerp(leftAtTop, leftAtTopY, visibleRect.bottom),
                  lerp(rightAtBottom, rightAtBottomY, visibleRect.top),     
                  lerp(rightAtTop, rightAtTopY, visibleRect.top),     
                  lerp(leftAtBottom, leftAtBottomY, visibleRect.top),     
                  lerp(leftAtTop, leftAtTopY, visibleRect.top)      
   };
          
      }
      texCoordsBuf = ByteBuffer.allocateDirect(coords.length* 4)
          .order(ByteOrder.nativeOrder()).asFloatBuffer().put(coords);
        drawState.setTexCoords(texCoordsBuf);
        }
     
      // Narrows the dynamic mask coordinates to the visible rect, keeping them an axis-aligned
      // rectangle. An x span 0..1 with left 0.25 and width 0.5 becomes 0.25..0.75; y is narrowed
      // the same way.
      if (hasDynamicMask) {
        float[] maskCoords = new float[8];
        dynamicMaskCoordBuffer.position(0);
        dynamicMaskCoordBuffer.get(maskCoords);
        
        // Works only for 0 to 1 coordinates. Will have to be decomposed for more complicated transforms

        float diff = maskCoords[0] - maskCoords[2];
        maskCoords[2] += visibleRect.left * diff;
        maskCoords[0] = maskCoords[2] + diff * visibleRect.width();
        AppLog.debug(TAG, "*** x0: " + maskCoords[0]);
        AppLog.debug(TAG, "*** x1: " + maskCoords[0]);
        diff = maskCoords[1] - maskCoords[5];
        maskCoords[5] += visibleRect.top * diff;
        maskCoords[1] = maskCoords[5] + diff * visibleRect.height();
        maskCoords[4] = maskCoords[0];
        maskCoords[3] = maskCoords[1];
        maskCoords[6] = maskCoords[2];
        maskCoords[7] = maskCoords[5];
        

        dynamicMaskCoordBuffer = ByteBuffer
            .allocateDirect(maskCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(maskCoords);
      }
    }

    // Buffers filled by put() are left at their end, so each is rewound before GL reads it.
    vertexBuf.position(0);
    GLES20.glVertexAttribPointer(positionHandle, 2, 
        GLES20.GL_FLOAT, false, 2*4, vertexBuf);
    GlErrorCheck.checkGlError("glVertexAttribPointer maPosition");
    GLES20.glEnableVertexAttribArray(positionHandle);
    GlErrorCheck.checkGlError("glEnableVertexAttribArray aPositionHandle");

    // Prepare the texturecoordinates
    texCoordsBuf.position(0);
    GLES20.glVertexAttribPointer(textureCoordHandle, 2,
        GLES20.GL_FLOAT, false, 2 * 4, texCoordsBuf);
    GlErrorCheck.checkGlError("glVertexAttribPointer aTextureHandle");
    GLES20.glEnableVertexAttribArray(textureCoordHandle);
    GlErrorCheck.checkGlError("glEnableVertexAttribArray aTextureHandle");
    if (hasDynamicMask) {
      dynamicMaskCoordBuffer.position(0);
      GLES20.glVertexAttribPointer(dynamicMaskCoordHandle, 2,
          GLES20.GL_FLOAT, false, 2 * 4, dynamicMaskCoordBuffer);
      GlErrorCheck.checkGlError("glVertexAttribPointer aDynamicMaskTextureHandle");
      GLES20.glEnableVertexAttribArray(dynamicMaskCoordHandle);
      GlErrorCheck.checkGlError("glEnableVertexAttribArray aDynamicMaskTextureHandle");
    }

    // Uses the size from updateProjection; before that call it is 0/0.
    float ratio = viewWidth/viewHeight;
    config.applyTransform(modelMatrix, colorMatrix, colorOffset, ratio, timeMs);

    if (colorMatrix[15] != 0) { // only draw when the color matrix keeps some alpha
      // Combines the view projection with this frame's model transform.
      android.opengl.Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
      GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
      GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, surfaceTransformMatrix, 0);
      GLES20.glUniform4fv(colorOffsetHandle, 1, colorOffset, 0);
      GLES20.glUniformMatrix4fv(colorMatrixHandle, 1, false, colorMatrix, 0);
      GlErrorCheck.checkGlError("glUniformMatrix4fv");
      if (this.config.hasDefaultEffect()) {
          GLES20.glUniform4fv(chromaKeyColorHandle, 1, chromaKeyColor, 0);
          GLES20.glUniform1f(chromaKeyThresholdHandle, chromaKeyThreshold);
          GLES20.glUniform1f(chromaKeySmoothingHandle, chromaKeySmoothing);
          GlErrorCheck.checkGlError("glUniform1f ck");
      }
      
      // Straight-alpha "over" blending, so masked and keyed areas show what is beneath.
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

      // Four vertices in strip order (-1,-s),(1,-s),(-1,s),(1,s) make two triangles covering the
      // quad.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GlErrorCheck.checkGlError("glDrawArrays");
    }
  }

  /**
   * Returns a at x=0 and b at x=1; values outside 0..1 extrapolate.
   */
  private static float lerp(float a, float b, float x) {
    return a + (b - a) * x;
  }

  /**
   * Interpolates between two entries of cropPoints chosen by index.
   */
  private static float interpolateCoord(final float[] cropPoints, final int handle1, final int handle2, final float factor) {
    return lerp(cropPoints[handle1], cropPoints[handle2], factor);
  }

  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    // Only records that a frame is waiting and its time; latching is left to updateFrame on the GL
    // thread. A presentation time of 2,500,000 µs gives 2500 ms.
    synchronized (frameLock) {
      frameAvailable = true;
      pendingFrameTimeMs = (int)(player.getPresentationTimeUs() / 1000);
      if (DEBUG) {
        Log.d(TAG, "onFrameAvailable for " + pendingFrameTimeMs + " ms");
      }
    }
  }

  /**
   * Time of the frame currently in the texture, for callers comparing it against the timeline.
   */
  int getRenderedFrameTimeMs() {
    return renderedFrameTimeMs;
  }
}
