/*
 * Renders a square collage bitmap in layers: a background of texture, image or color, each image
 * clipped into its layout hole, floating images with optional borders, an optional frame, and last
 * the background shape mask over everything. renderCollage drives this order. renderBackground,
 * renderHoleImage and renderFloatingImage each return a standalone bitmap that renderCollage
 * places with a Matrix and then recycles. Positions and sizes are fractions of the canvas width,
 * scaled to pixels and shrunk by the frame weight and the area shrink factor. All methods share
 * one Matrix, Paths and Paints held in fields, so one instance should serve one render at a time.
 */
package com.ixneren.common.android.collagemaker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Path.FillType;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.bitmapfile.MemoryBitmapCache;
import com.ixneren.common.android.collagemaker.model.Background;
import com.ixneren.common.android.collagemaker.model.BackgroundShape;
import com.ixneren.common.android.collagemaker.model.Collage;
import com.ixneren.common.android.collagemaker.model.CollageFrame;
import com.ixneren.common.android.collagemaker.model.Hole;
import com.ixneren.common.android.collagemaker.model.Layout;
import com.ixneren.common.android.collagemaker.model.StickerResolver;
import com.ixneren.common.android.collagemaker.model.Texture;
import com.ixneren.common.android.media.ImageLoader;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.callbacks.Callback;
import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.MathUtils;

public class CollageRenderer {
	private static final String TAG = CollageRenderer.class.getSimpleName();
	/**
	 * Reset and rebuilt by every render step, so its contents never carry over between draws.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Its style, width, color and path effect are set anew before each use, for hole borders and
	 * floating image borders alike.
	 */
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Holds the background shape outline or a floating image's rectangle or crop outline, rebuilt
	 * before each use.
	 */
	private Path clipPath = new Path();
	private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint srcInPaint = new Paint();
	private Paint bitmapPaint = new Paint();
	/**
	 * Scratch outline for the stroke drawn around a floating image.
	 */
	private Path tmpPath = new Path();
	
	/**
	 * FILL_AND_STROKE lets a non-zero stroke width widen masks. SRC_IN keeps source pixels only
	 * where the destination already has alpha, which turns a drawn shape into a clip. Bitmap
	 * filtering smooths scaled draws.
	 */
	public CollageRenderer() {
		maskPaint.setStyle(Style.FILL_AND_STROKE);
		srcInPaint.setXfermode( new PorterDuffXfermode(Mode.SRC_IN));
		bitmapPaint.setFilterBitmap(true);
	}
	/**
	 * Renders the background texture, image or color and then applies the background shape.
	 * @param fillColor color of the area outside the background shape; if 0 that area stays transparent
	 */
	public Bitmap renderBackground(Context context, Background background, Layout layout, int wpx, int hpx, int fillColor, BackgroundShapes shapes, TextureRegistry textures) {
		Bitmap background_bitmap;
		
		// Bitmap.createBitmap rejects zero or negative sizes, so each side is kept at least 1
		// pixel.
		wpx = Math.max(1, wpx);
		hpx = Math.max(1, hpx);

		String backgroundTextureId = background.getTextureId();
		background_bitmap = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888);
		
		Canvas bitmapCanvas = new Canvas(background_bitmap);
		
		
		Paint shaderPaint = new Paint();
		shaderPaint.setAntiAlias(true);
		if (backgroundTextureId != null && textures != null){

            Texture texture = textures.getTexture(context, backgroundTextureId);
            if (texture != null) {
                int backgroundDrawableResource = texture.getDrawableResourceId();
                // A drawable resource id of 0 means the texture is read from a file path instead
                // of app resources.
                if(backgroundDrawableResource == 0) {
                    float sizeScale = texture.getSizeScale();
                    // Zero is treated as 1 only to pick the load size; the raw scale is read again
                    // below to choose between stretching and tiling.
                    if (sizeScale == 0) {
                        sizeScale = 1;
                    }
                    int textureTargetSize = (int) (wpx * sizeScale);

                    String textureImagePath = textures.getTexturePath(context, backgroundTextureId);
                    Bitmap texture_bitmap = StickerBitmaps.getMediaInfo(context, textureImagePath, textureTargetSize).getBitmap();
                    if(texture_bitmap != null) {
                        sizeScale = texture.getSizeScale();
                        if(sizeScale == 1) {

                            // A special case: when sizeScale == 1 stretch
                            // the bitmap to the size of the canvas.
                            matrix.reset();
                            float scaleX = wpx / (float)texture_bitmap.getWidth();
                            float scaleY = hpx / (float)texture_bitmap.getHeight();
                            matrix.postScale(scaleX, scaleY);
                            bitmapCanvas.drawBitmap(texture_bitmap, matrix, null);
                            texture_bitmap.recycle();
                        }
                        else {
                            // Tile width in pixels, at least 8. Example: wpx 1000 and scale 0.25
                            // give 250; a 500 px wide texture then gets factor 0.5, so the tile
                            // bitmap is 250 px wide.
                            float textureSizeScale = (float)Math.max(8, (int)(wpx * texture.getSizeScale()));
                            Bitmap shader_bitmap;
                            // A zero scale tiles the texture at the size it was loaded.
                            if(sizeScale == 0) {
                                shader_bitmap = texture_bitmap;
                            }
                            else {
                                textureSizeScale /= texture_bitmap.getWidth();
                                shader_bitmap = Bitmap.createBitmap((int)(texture_bitmap.getWidth() * textureSizeScale), (int)(texture_bitmap.getHeight() * textureSizeScale), Bitmap.Config.ARGB_8888);
                                Canvas shaderCanvas = new Canvas(shader_bitmap);
                                matrix.reset();
                                matrix.postScale(textureSizeScale, textureSizeScale);
                                shaderCanvas.drawBitmap(texture_bitmap, matrix, bitmapPaint);
                            }

                            // REPEAT on both axes tiles the scaled texture across the whole
                            // canvas.
                            shaderPaint.setShader(new BitmapShader(shader_bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

                            bitmapCanvas.drawRect(0, 0, wpx, hpx, shaderPaint);
                            // The shader is cleared so a later fill with this paint draws plain
                            // color.
                            shaderPaint.setShader(null);

                            texture_bitmap.recycle();
                            // The tile bitmap is a separate copy only when it was rescaled;
                            // recycling it twice would fail.
                            if(texture_bitmap != shader_bitmap) {
                                shader_bitmap.recycle();
                            }
                        }
                    }

                }
                else {
                    // Same stretch or tile rules as the file branch, for a texture packaged as a
                    // drawable resource.
                    Resources resources = context.getResources();
                    Bitmap texture_bitmap = BitmapFactory.decodeResource(resources, backgroundDrawableResource);

                    if(texture_bitmap != null) {
                        float sizeScale = texture.getSizeScale();
                        if (sizeScale == 1) {
                            // A special case : when sizeScale == 1 stretch
                            // the bitmap to the size of the canvas.
                            matrix.reset();
                            float scaleX = wpx / (float)texture_bitmap.getWidth();
                            float scaleY = hpx / (float)texture_bitmap.getHeight();
                            matrix.postScale(scaleX, scaleY);
                            bitmapCanvas.drawBitmap(texture_bitmap, matrix, null);
                            texture_bitmap.recycle();
                        } else {
                            Bitmap shader_bitmap;
                            if (sizeScale == 0) {
                                shader_bitmap = texture_bitmap;
                            }
                            else {
                                sizeScale = (float) Math.max(8, (int) (wpx * texture.getSizeScale()));
                                sizeScale /= texture_bitmap.getWidth();
                                shader_bitmap = Bitmap.createBitmap((int) (texture_bitmap.getWidth() * sizeScale), (int) (texture_bitmap.getHeight() * sizeScale), Bitmap.Config.ARGB_8888);
                                Canvas shaderCanvas = new Canvas(shader_bitmap);
                                matrix.reset();
                                matrix.postScale(sizeScale, sizeScale);
                                shaderCanvas.drawBitmap(texture_bitmap, matrix, bitmapPaint);
                            }

                            shaderPaint.setShader(
                                    new BitmapShader(
                                            shader_bitmap,
                                            Shader.TileMode.REPEAT,
                                            Shader.TileMode.REPEAT));

                            bitmapCanvas.drawRect(0, 0, wpx, hpx, shaderPaint);
                            shaderPaint.setShader(null);

                            texture_bitmap.recycle();
                            if (texture_bitmap != shader_bitmap) {
                                shader_bitmap.recycle();
                            }
                        }
                    }
                }

            }
            else {
                // An unknown texture id leaves the background transparent and reports the problem
                // instead of failing the render.
                String message = String.format("Textureid not found. textureId=%s", backgroundTextureId);
                AppLog.d(TAG, message);
                IllegalStateException e = new IllegalStateException(message);
                ErrorReporter.getInstance().report(e);
            }
		}else if (background.getImage()!=null){
			Image image;
			image = background.getImage();
			// The image is loaded at canvas width, then scaled to cover the canvas.
			int textureSize = wpx;
			Bitmap texture_bitmap = StickerBitmaps.getMediaInfo(context, image.getPath(), textureSize).getBitmap();
			if (texture_bitmap != null) {
				matrix.reset();
				float scaleX = wpx / (float) texture_bitmap.getWidth();
				float scaleY = hpx / (float) texture_bitmap.getHeight();
				// The larger factor covers the whole canvas and crops the overflow. Example: a
				// 2000x1000 image on 1000x1000 gives scaleX 0.5 and scaleY 1, so the scale is 1
				// and 500 px are cut from each side.
				float biggerScale = Math.max(scaleX, scaleY);
				// Translating to the image center first makes the scale and rotation pivot on that
				// center before it is moved to the canvas middle.
				matrix.postTranslate(-texture_bitmap.getWidth()/2, -texture_bitmap.getHeight()/2);
				matrix.postScale(biggerScale, biggerScale);
				matrix.postRotate(image.getRotate());
				matrix.postTranslate(wpx/2, hpx/2);
				bitmapCanvas.drawBitmap(texture_bitmap, matrix, bitmapPaint);
				texture_bitmap.recycle();
			}
		}else {
            // No texture and no image: fills with the background color.
            shaderPaint.setColor(background.getColor());
            shaderPaint.setStyle(Style.FILL);
            bitmapCanvas.drawRect(0, 0, wpx, hpx, shaderPaint);
        }

		drawBackgroundShape(background, wpx, hpx, fillColor, shapes, bitmapCanvas);

		return background_bitmap;
	}
	/**
	 * Fills the area outside the background shape with a solid color, or clears it if the color is 0.
	 * @param fillColor color to fill the area outside the shape
	 */
	public void drawBackgroundShape(Background background, int wpx, int hpx, int fillColor, BackgroundShapes shapes, Canvas canvas) {
		Paint shaderPaint = new Paint();
		shaderPaint.setAntiAlias(true);

		
		String backgroundShapeId = background.getShapeId();
		Path backgroundShapePath = null;
		if (backgroundShapeId != null) {
			BackgroundShape backgroundShape = shapes.find(backgroundShapeId);
			backgroundShapePath = backgroundShape.getPath();
		}
		if (backgroundShapePath != null) {
			matrix.reset();
			matrix.postScale(wpx, hpx);
			clipPath.reset();
			clipPath.addPath(backgroundShapePath, matrix);
			// Inverse fill paints everything outside the shape, leaving the shape's interior
			// untouched.
			clipPath.setFillType(FillType.INVERSE_EVEN_ODD);
			
			shaderPaint.setStyle(Paint.Style.FILL);
			if (fillColor == 0) {
				// CLEAR erases those pixels to fully transparent instead of painting a color.
				shaderPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
			} else {
				shaderPaint.setColor(fillColor); 
			}
			canvas.drawPath(clipPath, shaderPaint);
		}
	}
	/**
	 * Convenience entry that renders at full quality without a shape-free image cache.
	 */
	public Bitmap renderHoleImage(	Context context, String backgroundShapeId, String backgroundFrameId,
			Image image, Hole hole, int size , int maxSize, float borderWidthRatio, int collageBorderColor, 
			float roundCornerCheckedRadio, String basePath,
			BackgroundShapes shapes, CollageResourceProvider collageProvider, StickerResolver resolver){
		return renderHoleImageDetailed(context, backgroundShapeId, backgroundFrameId, image, hole, size, maxSize, borderWidthRatio, collageBorderColor, roundCornerCheckedRadio, basePath, shapes, collageProvider, resolver, null, false, false);
	}
	private Bitmap renderHoleImageDetailed(	Context context, String backgroundShapeId, String frameId, 
			Image image, Hole hole, int size, int maxSize, float borderWidthRatio, int collageBorderColor, 
			float roundCornerCheckedRadio, String basePath,
			BackgroundShapes shapes, CollageResourceProvider collageProvider, StickerResolver resolver, MemoryBitmapCache imageWithNoShapeCache, boolean useCache, boolean fast) {
		
		float holeWidth_half = 0;
		float holeHeight_half = 0;
		float holeShrinkScale;

		BackgroundShape backgroundShape = null;
		CollageFrame frame = null;
		
		if (backgroundShapeId != null){
			backgroundShape = shapes.find(backgroundShapeId);
		}
		
		if (frameId != null){
			frame = collageProvider.getModel(frameId);
		}
		
		// The hole is scaled by the frame weight, so holes shrink to sit inside a frame.
		holeShrinkScale = getShrinkScale(backgroundShape, frame);
		float scale = holeShrinkScale * size;
		float centerX = hole.getAdjustedCenterX(scale);
		float centerY = hole.getAdjustedCenterY(scale);
		float[] points = hole.getAdjustedPoints(scale);

		// the mask should be the size of the hole, not the size of the canvas
		
		if (points.length == 1) {
			holeWidth_half = points[0];
			holeHeight_half = points[0];
		} else if (points.length == 2) {
			holeHeight_half = points[1]; // index 0 is the half width, index 1 the half height
			holeWidth_half = points[0];
		} else {
			// Polygon half extents are the largest distance of any vertex from the center.
			// Example: center (50,50) with vertices (20,30), (80,30) and (50,90) gives half width
			// 30 and half height 40, a 60x80 bitmap.
			for (int i = 0; i < points.length - 1; i += 2) {
				holeWidth_half = Math.max(holeWidth_half, Math.abs(points[i]-centerX));
				holeHeight_half = Math.max(holeHeight_half, Math.abs(points[i+1]-centerY));
			}
		}

		int wpx = (int) Math.ceil(2 * holeWidth_half);
		int hpx = (int) Math.ceil(2 * holeHeight_half);

		// must be at least 1 pixel large
		wpx = Math.max(1, wpx);
		hpx = Math.max(1, hpx);
		
		
		Bitmap holeTempBitmap = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888);
		Canvas holeTempCanvas = new Canvas(holeTempBitmap);

		// A width ratio of 0 means it has not been computed yet; it is derived once and stored on
		// the image.
		float aspectRatio = image.getWidthRatio();
		Bitmap holeImageTmp = null;
		
		if (!fast) {
			String path = image.getEffectivePath();
			if (aspectRatio == 0) {
				Point sizeWH = StickerBitmaps.getImageSize(path, basePath);
				// draw the entire image in the hole
				int srcWidth = sizeWH.x;
				int srcHeight = sizeWH.y;

				// switch height and width if the rotation is corrupting the aspect ratio for in the image size
				if (image.getNaturalRotate() == 90 || image.getNaturalRotate() == 270){
					srcHeight = sizeWH.x;
					srcWidth = sizeWH.y;
				}

				float hratio = hole.getWidth() / (float) srcWidth;
				float vratio = hole.getHeight() / (float) srcHeight;
				// The image is sized to cover the hole. Example: hole 0.5x0.5 and image 1000x500
				// unrotated give ratios 0.0005 and 0.001; 0.001 x 1000 / 0.5 = 2, so the image is
				// twice the hole's width.
				aspectRatio = Math.max(hratio, vratio) * sizeWH.x
						/ hole.getWidth();
				image.setWidthRatio(aspectRatio, false);
			}

			Bitmap holeImage = null;

			if (useCache){
				holeImage = imageWithNoShapeCache.get(path);
			}

			if (holeImage == null){
				// Requested width is the hole width times the cover ratio, so the loaded bitmap is
				// no larger than needed.
				holeImage = StickerBitmaps.loadBitmap(context, path, size,
						hole.getWidth() * aspectRatio, basePath, resolver);

				if (holeImage != null && imageWithNoShapeCache != null){
					// The cache keeps a 256 px wide copy with aspect preserved through integer
					// math. Example: 1024x768 becomes 256x192.
					int optimizeWidth = 256;
					int optimizeHeight = holeImage.getHeight() * optimizeWidth / holeImage.getWidth();

					Bitmap optimizedHoleImage = Bitmap.createScaledBitmap(
							holeImage,
							optimizeWidth,
							optimizeHeight,
							true);

					imageWithNoShapeCache.put(path, optimizedHoleImage);
				}
			}
			
			holeImageTmp = holeImage;
		}
		
		
		float halfTempWidth = wpx * 0.5f;
		float halfTempHeight = hpx * 0.5f;

		Path polyPath = new Path();
		// Corner radius follows the shrunk canvas size so rounding matches the hole's scale.
		float roundCornerRatio = getImageCornerRadius(image, holeShrinkScale * size, roundCornerCheckedRadio);
		CornerPathEffect cornerPathEffect = null;
		if (points.length == 1) {
			polyPath.addCircle(halfTempWidth, halfTempHeight, holeWidth_half,
					Direction.CW);
		} else if (points.length == 2) {
			// The rectangle is centered in the bitmap, filling it exactly apart from the rounding
			// up of the size.
			polyPath.addRect(new RectF(halfTempWidth - holeWidth_half,
					halfTempHeight - holeHeight_half, halfTempWidth
							+ holeWidth_half, halfTempHeight + holeHeight_half),
					Direction.CW);

			cornerPathEffect = new CornerPathEffect(roundCornerRatio);
		} else {
			// Steps through x,y pairs: i advances here and again at the end of the body. Each
			// vertex is shifted so the bounding box's left and top edges land at 0.
			for (int i = 0; i < points.length - 1; ++i) {
				float px = points[i] - (centerX - holeWidth_half);
				float py = points[i+1] - (centerY - holeHeight_half);
				if (i == 0) {
					polyPath.moveTo(px, py);
				}else{
					 polyPath.lineTo(px, py);
				}
				++i;
			}
			polyPath.close();
			cornerPathEffect = new CornerPathEffect(roundCornerRatio);
		}

		// drawing border
		borderPaint.setPathEffect(cornerPathEffect);
		float borderWidth;
		// A per-image border width overrides the collage-wide ratio; both are fractions of size.
		if (image.hasBorderWidthRatio()){
			borderWidth = image.getBorderWidthRatio()* size;
		}else{
			borderWidth = borderWidthRatio * size;
		}
		if (borderWidth > 0) {

			// Filling as well as stroking gives the whole hole the border color, so any area the
			// image leaves uncovered shows that color.
			borderPaint.setStyle(Style.FILL_AND_STROKE);
			borderPaint.setStrokeWidth(borderWidth);

			int borderColor;
			if (image.hasBorderColor()){
				borderColor = image.getBorderColor();
			}else{
				borderColor = collageBorderColor;
			}

			// Forcing full alpha keeps the border opaque whatever alpha the stored color has.
			borderPaint.setColor(0xFF000000 | borderColor);
			holeTempCanvas.drawPath(polyPath, borderPaint);
		}
		
		
		if (holeImageTmp != null){
			matrix.reset();

			
			
			// The center ratios choose which point of the image lands on the hole center.
			matrix.postTranslate(-image.getCenterXRatio() * holeImageTmp.getWidth(), -image.getCenterYRatio() * holeImageTmp.getHeight());

			// Makes the drawn image width equal to the cover ratio times the hole pixel width.
			// Example: ratio 2, hole 300 px and image 1200 px wide give 0.5, a 600 px wide image.
			float ratio = aspectRatio * wpx / holeImageTmp.getWidth();
			scaleImageMatrix(matrix, image, ratio);

			matrix.postRotate(image.getRotate());
			matrix.postTranslate(holeTempBitmap.getWidth()/2, holeTempBitmap.getHeight()/2);

			holeTempCanvas.drawBitmap(holeImageTmp, matrix, bitmapPaint);
		}

		//re-drawing border on top of image
		if (borderWidth > 0) {
			borderPaint.setStyle(Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			holeTempCanvas.drawPath(polyPath, borderPaint);
		}



		Bitmap maskBitmap = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888);
		Canvas maskCanvas = new Canvas(maskBitmap);
		
		// Only the alpha of this color matters; the SRC_IN draw that follows keeps the hole
		// picture only where the mask is opaque.
		maskPaint.setColor(0xFFFF0000);
		// A circle gets a hairline stroke, while polygons and rectangles get a 1 px stroke that
		// widens the mask by about half a pixel on each side.
		if (points.length == 1) {
			maskPaint.setStrokeWidth(0);
		}else{
			maskPaint.setStrokeWidth(1);
		}
		maskPaint.setPathEffect(cornerPathEffect);
		maskCanvas.drawPath(polyPath, maskPaint);
		maskCanvas.drawBitmap(holeTempBitmap, 0, 0, srcInPaint);

		// The temporary composite is freed; the caller owns and recycles the returned mask.
		holeTempBitmap.recycle();
		return maskBitmap;
	}
	/**
	 * Horizontal mirroring becomes a vertical flip when the natural rotation is 90 or 270.
	 */
	public void scaleImageMatrix(Matrix matrix, Image image, float ratio) {
		if (image.isMirrored()){
			if (image.getNaturalRotate() == 90 || image.getNaturalRotate() == 270){
				matrix.postScale(ratio, -ratio);
			}else{
				matrix.postScale(-ratio, ratio);
			}
		}else{
			matrix.postScale(ratio, ratio);
		}
	}
	/**
	 * Renders a free-floating image without placing it. Without a crop the image is fitted to its
	 * own aspect ratio, with rounded corners for type 0. With a crop it is clipped to the crop
	 * outline. A failed load falls back to a blank 30x30 bitmap.
	 */
	public Bitmap renderFloatingImage(Context context, Image image, int size, int maxSize, float roundCornerCheckedRadio, String basePath, StickerResolver resolver) {
		String path = image.getEffectivePath();
		Crop crop = image.getCrop();
		
		Bitmap maskBitmap;
		
		if (crop == null) {
			Bitmap holeImage = StickerBitmaps.loadBitmap(context, path, size, image.getWidthRatio(), basePath, resolver);
			if (holeImage == null){
				holeImage = Bitmap.createBitmap(30, 30, Bitmap.Config.RGB_565);
			}
			float maxScaleWithoutPixallation = image.getWidthRatio();
			
			// Render width is the width ratio capped at 0.5 times size, at least 1 px. Example:
			// size 1000 and ratio 0.3 give 300 px; ratio 0.8 is capped to 500 px.
			maxScaleWithoutPixallation = Math.min(maxScaleWithoutPixallation, 0.5f);
			maxScaleWithoutPixallation = Math.max(1, maxScaleWithoutPixallation * size);
			float ratio = maxScaleWithoutPixallation / holeImage.getWidth();
			
			int wpx = (int)(holeImage.getWidth() * ratio);
			int hpx = (int)(holeImage.getHeight() * ratio);

			wpx = Math.max(1, wpx);
			hpx = Math.max(1, hpx);

			
			maskBitmap = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888);
			Canvas maskCanvas = new Canvas(maskBitmap);
			if (holeImage != null){
				matrix.reset();

				matrix.postTranslate(-holeImage.getWidth()/2, -holeImage.getHeight()/2);
				
				scaleImageMatrix(matrix, image, ratio);

				matrix.postTranslate(wpx/2, hpx/2);
				
				// Type 0 images are clipped to a rounded rectangle; other types are drawn as is.
				if (image.getType() == 0){

					clipPath.reset();
					clipPath.addRect(0, 0, wpx, hpx, Direction.CW);
					clipPath.setFillType(FillType.WINDING);

					maskPaint.setColor(0xFF000000);
					maskPaint.setStrokeWidth(0);
                    float radius = getImageCornerRadius(image, size, roundCornerCheckedRadio);

                    CornerPathEffect cornerPathEffect = new CornerPathEffect(radius);
					maskPaint.setPathEffect(cornerPathEffect);
					maskCanvas.drawPath(clipPath, maskPaint);
					maskCanvas.drawBitmap(holeImage, matrix, srcInPaint);
				}else{
					maskCanvas.drawBitmap(holeImage, matrix, bitmapPaint);
				}
			}
		
		}else{
			
			// The crop outline is in units of the output width and is centered on the origin
			// before being moved to the bitmap center.
			GeneralPath crop_shape_path = crop.getGeneralPath();
		
			float maxScaleWithoutPixallation = image.getWidthRatio() * size;
			
			RectF crop_shape_bounds = crop_shape_path.getBounds();
	
			// Height follows the crop bounds' aspect. Example: ratio 0.4 and size 1000 give 400
			// px; bounds 1.0x0.5 then give a height of 200 px.
			float ratio = (int) maxScaleWithoutPixallation / crop_shape_bounds.width();
			
			int wpx = (int)maxScaleWithoutPixallation;
			int hpx = (int)(crop_shape_bounds.height() * ratio);

			wpx = Math.max(1, wpx);
			hpx = Math.max(1, hpx);
			
			maskBitmap = Bitmap.createBitmap(
					wpx,
					hpx,
					Bitmap.Config.ARGB_8888);

			Canvas maskCanvas = new Canvas(maskBitmap);

			crop_shape_path.toPath(clipPath);

			matrix.reset();
			
			if (image.isMirrored()){
				matrix.postScale(-1, 1);
			}
			
			matrix.postScale(wpx, wpx);
			matrix.postTranslate(wpx*0.5f, hpx*0.5f);

			clipPath.transform(matrix);

			clipPath.setFillType(FillType.WINDING);

			maskPaint.setColor(0xFF000000);
			maskPaint.setStrokeWidth(0);
            float cornerRadius = getImageCornerRadius(image, size, roundCornerCheckedRadio);
			CornerPathEffect cornerPathEffect = new CornerPathEffect(cornerRadius);
			maskPaint.setPathEffect(cornerPathEffect);
			maskCanvas.drawPath(clipPath, maskPaint);

			
			// Loads at the image's crop-scaled pixel width, but never below a third of size.
			Bitmap holeImage = StickerBitmaps.loadBitmap(context, path, Math.max((int)(wpx*crop.getImageScale()), size/3), 1f, basePath, resolver);
			if (holeImage == null){
				holeImage = Bitmap.createBitmap(30, 30, Bitmap.Config.RGB_565);
			}
			
			float maxImageScale = wpx*crop.getImageScale();
			float imageWpRatio = maxImageScale / holeImage.getWidth();
			
			matrix.reset();
			// The crop's image center is moved to the origin before the crop rotation, the
			// mirroring and the scale are applied.
			matrix.postTranslate(
					-crop.getImageCenterX() * holeImage.getWidth(),
					-crop.getImageCenterY() * holeImage.getHeight());
			matrix.postRotate(crop.getImageRotate());
			scaleImageMatrix(matrix, image, imageWpRatio);
			matrix.postTranslate(wpx*0.5f, hpx*0.5f);

			maskCanvas.drawBitmap(holeImage, matrix, srcInPaint);
		}
		
		return maskBitmap;
	}
	
	/**
	 * Shrink factor for a hole's margin. The margin, clamped to 0..1, is mapped to a shrink amount
	 * between 0 and maxShrinkageAtOne. Example: largest side 0.5 with shrink 0.15 gives 0.7. The
	 * 0.001 floor keeps the factor positive.
	 */
	public static float getHoleMarginScale(Hole hole, float margin) {
		float maxShrinkageAtOne = 0.15f;
		float m =  Interpolation.interpolate(0, 1, Interpolation.clamp(margin, 0, 1), 0, maxShrinkageAtOne);
		float size = Math.max(hole.getWidth(), hole.getHeight());
		
		return MathUtils.max(0.001f, (size - m) / size);
	}

    /**
     * An explicit image factor wins, otherwise type 0 images use the collage-wide ratio, otherwise
     * 0. Example: size 1000 and factor 0.5 give a 50 px radius.
     */
    public static float getImageCornerRadius(Image image, float size, float roundCornerCheckedRadio) {
        float roundCornerRatio = 0;
        if (image.hasRoundCornerFactor()) {
            float roundCornerFactor = image.getRoundCornerFactor();
            roundCornerRatio = 0.1f * size * roundCornerFactor;
        }
        else if (image.getType() == 0) {
            roundCornerRatio = 0.1f * size * roundCornerCheckedRadio;
        }
        return roundCornerRatio;
    }
	
	
	 /**
	  * Renders a square collage wpx on a side, in order: background, hole images, floating images
	  * with borders, frame, then the background shape over everything. Reports progress as each
	  * image starts.
	  */
	 public Bitmap renderCollage(Context context, Collage collage, int wpx, int fillColor, String basePath,
			 LayoutRegistry layouts, BackgroundShapes shapes, CollageResourceProvider provider,
			 TextureRegistry textures, StickerResolver resolver, Callback<Integer> progressCallback){
		// must be at least 1 pixel large
		wpx = Math.max(1, wpx);

		Bitmap collageBitmap = Bitmap.createBitmap(wpx, wpx, Bitmap.Config.ARGB_8888);
		
		Canvas collageCanvas = new Canvas(collageBitmap);
		Layout layout = layouts.getLayoutFor(collage); 
		
		float areaSizeRatio = collage.getAreaShrinkFactor();
		float bgCutScale = getBackgroundScale(collage.getBackground(), shapes, provider);
		
		float bgCutSize = wpx * bgCutScale;
		int bgSize = (int) bgCutSize;
		int bgRenderSize = (int) bgCutSize;
		// Above 400 px the background is rendered at display density, but no lower than 0.75, then
		// scaled back down.
		if (wpx > 400) {
			// scale the background render size by the screen density
			float dpScale = Math.max(0.75f, AppEnvironment.getDisplayDensity(context));
			bgRenderSize *= dpScale;
        }

		int effectBorderColor = collage.getBorderColor();
		
		
		Bitmap background_bitmap = renderBackground(context, collage.getBackground(), layout, bgRenderSize, bgRenderSize, fillColor, shapes, textures);
		if (background_bitmap != null) {
			if (bgRenderSize == wpx && bgSize == wpx) {
				//can draw directly
				collageCanvas.drawBitmap(background_bitmap, 0, 0, null);
			} else {
				matrix.reset();
				// Example: wpx 1000 and cut scale 0.8 give bgSize 800; at density 2 the render is
				// 1600, so the scale is 0.5 and the offset is (1-0.8)/2 x 1000 = 100 px on each
				// side.
				float scale = (float)bgSize / bgRenderSize;
				matrix.postScale(scale, scale);
				if (bgSize < wpx) {
					matrix.postTranslate((1 - bgCutScale) / 2 * wpx, (1 - bgCutScale) / 2 * wpx);
				}
				collageCanvas.drawBitmap(background_bitmap, matrix, bitmapPaint);
			}
			background_bitmap.recycle();

		}
		
		// actual pixel size of one unit of scale
		float scale = bgCutScale * (1 - areaSizeRatio);
		float pixels = scale * wpx;
		int imageCount = collage.getImagesInHoles().size() + collage.getFloatingImages().size();
		int imageIndex = 0;
		float borderWidthRatio = collage.getBorderWidthRatio();
		float pixelScale = scale * wpx;
		float pixelScale2 = scale * wpx;
		
		
		float offsetX = (1-scale) * wpx/2;
		float offsetY = (1-scale) * wpx/2;
		float margin = collage.getMarginFactor();
		
		// Only as many images as the layout has holes are placed; images and holes pair by index.
		for (int i = 0; i < Math.min(collage.getImagesInHoles().size(), layout.getHoles().size()); ++i) {
			++imageIndex;
			reportProgress(progressCallback, imageIndex, imageCount);
			Image image = collage.getImagesInHoles().get(i);
			Hole hole = layout.getHoles().get(i);
			float screenScale = 1;
			Bitmap holeMask = null;
			// Up to three attempts: each OutOfMemoryError cuts the render size by 0.75. A third
			// failure rethrows with the last scale.
			for (int j = 2; j >= 0; --j) {
				try {
					holeMask = renderHoleImage(context, collage.getBackground().getShapeId(), collage.getBackground().getFrameId(), image, hole, (int) (wpx * screenScale), (int) (wpx * screenScale), borderWidthRatio, effectBorderColor, collage.getRoundCornerFactor(), basePath, shapes, provider, resolver);
				} catch (OutOfMemoryError err) {
					if (j <= 0) {
						throw new OutOfMemoryError("scale=" + screenScale);
					}
					screenScale *= 0.75f;
				}
				if (holeMask != null) {
					break;
				}
			}
			//pixel coordinates + offset
			float centerX = hole.getAdjustedCenterX(pixelScale2) + offsetX;
			float centerY = hole.getAdjustedCenterY(pixelScale2) + offsetY;
			matrix.reset();
			matrix.postTranslate(-holeMask.getWidth()/2, -holeMask.getHeight()/2);
			// Undoes the reduced render size with 1/screenScale, then applies the margin and area
			// shrink. Example: after one retry screenScale is 0.75, so the mask grows by about
			// 1.33 before the other factors.
			float maskHalf = 1f/screenScale * getHoleMarginScale(hole, margin) * (1 - areaSizeRatio);
			matrix.postScale(maskHalf, maskHalf);
			matrix.postTranslate(centerX, centerY);
				
			collageCanvas.drawBitmap(holeMask, matrix, bitmapPaint);
			holeMask.recycle();
		}
		
		
		
		for (int i = 0; i < collage.getFloatingImages().size(); ++i){
			++imageIndex;
			reportProgress(progressCallback, imageIndex, imageCount);
			Image image = collage.getFloatingImages().get(i);
			
			Bitmap floatingImageMask = renderFloatingImage(context, image, wpx, wpx, collage.getRoundCornerFactor(), basePath, resolver);
			
			float cx = wpx * image.getCenterXRatio();
			float cy = wpx * image.getCenterYRatio();
			// Scales the mask so its width becomes widthRatio x wpx; rotation and scale share one
			// center, so their order does not change the result.
			float floatScale = image.getWidthRatio() * wpx / floatingImageMask.getWidth();
			
			matrix.reset();
			matrix.postTranslate(-floatingImageMask.getWidth()/2, -floatingImageMask.getHeight()/2);
			matrix.postRotate(image.getRotate());
			matrix.postScale(floatScale, floatScale);
			matrix.postTranslate(cx, cy);
			collageCanvas.drawBitmap(floatingImageMask, matrix, bitmapPaint);
		
			
			//draw border
			float additionalFloatingBorderRatio = 0;
			if (image.hasBorderWidthRatio()){
				additionalFloatingBorderRatio = image.getBorderWidthRatio() * wpx * 0.5f;
			}else if (image.getType() == 0){
				additionalFloatingBorderRatio = borderWidthRatio * wpx * 0.5f;
			}
			if (additionalFloatingBorderRatio > 0){
				borderPaint.setStyle(Style.STROKE);
				borderPaint.setStrokeWidth(additionalFloatingBorderRatio);

				int borderColor;
				if (image.hasBorderColor()){
					borderColor = image.getBorderColor();
				}else{
					borderColor = collage.getBorderColor();
				}

				borderPaint.setColor(0xFF000000 | borderColor);
				
				

				Crop crop = image.getCrop();
				if (crop == null){
					// Without a crop the border follows the mask rectangle, moved by the same
					// matrix as the image.
					tmpPath.reset();
					
					tmpPath.moveTo(0, 0);
					tmpPath.lineTo(floatingImageMask.getWidth(), 0);
					tmpPath.lineTo(floatingImageMask.getWidth(), floatingImageMask.getHeight());
					tmpPath.lineTo(0, floatingImageMask.getHeight());
					tmpPath.close();
					
					tmpPath.transform(matrix);
				}else{
					GeneralPath cropRectPath = crop.getGeneralPath();
					cropRectPath.toPath(tmpPath);
					
					// The crop outline is rebuilt in canvas coordinates from the mask width,
					// mirroring, rotation and center.
					matrix.reset();
					matrix.postScale(floatingImageMask.getWidth(), floatingImageMask.getWidth());
					if (image.isMirrored()){
						matrix.postScale(-1, 1);
					}
					matrix.postRotate(image.getRotate());
					matrix.postTranslate(cx, cy);
					tmpPath.transform(matrix);
				}
				
				float radius = getImageCornerRadius(image, pixels, collage.getRoundCornerFactor());
                CornerPathEffect cornerPathEffect = new CornerPathEffect(radius);

				borderPaint.setPathEffect(cornerPathEffect);
				collageCanvas.drawPath(tmpPath, borderPaint);
			}
			
			
			floatingImageMask.recycle();
		}
		
		String frameId = collage.getBackground().getFrameId();
		if (frameId != null){

			Bitmap frameBitmap = null;

			// A null file path means the frame ships as a drawable resource.
			String resourcePath = provider.getResourcePath(context, frameId);
			if (resourcePath == null) {
				Resources res = context.getResources();
                int resourceId = provider.getResourceId(context, frameId);
                frameBitmap = BitmapFactory.decodeResource(res, resourceId);
			}
			else {
				frameBitmap = ImageLoader.load(context, resourcePath, wpx).getBitmap();
			}

			if (frameBitmap != null){
				matrix.reset();
				// The frame is scaled uniformly to the canvas width.
				float frameScale = (float) wpx / frameBitmap.getWidth();
				matrix.postScale(frameScale, frameScale);

				collageCanvas.drawBitmap(frameBitmap, matrix, bitmapPaint);
			}
		}
		// Applied last so the area outside the shape is painted or cleared over images and frame
		// as well.
		drawBackgroundShape(collage.getBackground(), wpx, wpx, fillColor, shapes, collageCanvas);
		
		return collageBitmap;
	}
	/**
	 * Depends only on the frame: its weight capped at 1, or 1 with no frame; the shape argument
	 * does not affect the result.
	 */
	private float getShrinkScale(BackgroundShape backgroundShape, CollageFrame frame) {
		return frame != null ? Math.min(1, frame.getWeight()) : 1;
	}
	/**
	 * Fraction of the canvas the background and holes occupy, given by the background's frame.
	 */
	public float getBackgroundScale(Background background, BackgroundShapes shapes, CollageResourceProvider provider) {
		BackgroundShape backgroundShape = null;
		CollageFrame frame = null;
		
		if (background.getShapeId() != null){
			backgroundShape = shapes.find(background.getShapeId());
		}
		
		if (background.getFrameId() != null){
			frame = provider.getModel(background.getFrameId());
		}
		
		return getShrinkScale(backgroundShape, frame);
	}
	/**
	 * Percent of images started. Example: image 3 of 4 reports 75.
	 */
	private static void reportProgress(Callback<Integer> progressCallback, int imageIndex, int imageCount) {
		if (progressCallback != null) {
			progressCallback.call((int) ((float)imageIndex / (float)imageCount * 100));
		}
	}
}
