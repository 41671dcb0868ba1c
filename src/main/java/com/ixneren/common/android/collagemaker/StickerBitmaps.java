/*
 * Loads bitmaps for collage stickers and images. "sticker:" uris are decoded straight from app
 * resources, from sticker storage or through the resolver, without caching. Any other uri is first
 * made absolute when it is "file:" relative to path. It is then decoded with a sample size and
 * kept in a shared memory cache.
 */
package com.ixneren.common.android.collagemaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.ixneren.common.android.AppStorageDirs;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.bitmapfile.MemoryBitmapCache;
import com.ixneren.common.android.collagemaker.model.StickerResolver;
import com.ixneren.common.android.media.ImageLoader;
import com.ixneren.common.android.media.ImageResult;
import com.ixneren.common.android.media.model.AssetUri;

public abstract class StickerBitmaps {
	/**
	 * Only non-sticker bitmaps pass through this cache, and every call shares it.
	 */
	static private MemoryBitmapCache cache = MemoryBitmapCache.create(0.25);

	static public Bitmap loadBitmap(Context context, String uri, int boundingRectSize, float extraScale, String path, StickerResolver stickerResolver) {
		Bitmap bitmap;
		if (uri.startsWith("sticker:")) {
			// For example, "sticker:abc" yields the sticker id "abc".
			String stickerId = uri.substring("sticker:".length());
			AssetUri stickerUri = AssetUri.fromString(stickerId);

			if (stickerUri.isFromResources()) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), stickerUri.getResourceId(context));
			} else if (stickerUri.isExternal()) {
				bitmap = BitmapFactory.decodeFile(AppStorageDirs.getStickerPath(context, stickerUri));
			} else {
				// neither a resource nor an external uri: let the resolver look up the sticker id
				stickerUri = stickerResolver.resolve(context, stickerId);
				if (stickerUri == null) {
					// The failure is reported and null is returned; the caller gets no exception.
					ErrorReporter.getInstance().report(new IllegalStateException(stickerId + " is supposedly a" + " stickerid ," + "but it couldn't be found"));
					bitmap = null;
				} else {
					bitmap = BitmapFactory.decodeResource(context.getResources(), stickerUri.getResourceId(context));
				}
			}
		} else {
			if (uri.startsWith("file:")) {
				// For example, "file:a.jpg" with path "/data/x" becomes "/data/x/a.jpg", the same
				// rule resolvePath applies.
				uri = path + "/" + uri.substring("file:".length());
			}
			int sampleSize = ImageLoader.calculateSampleSize(uri, boundingRectSize, extraScale);
			// The sample size is part of the key, so the same file sampled at 2 and at 4 is cached
			// as two entries.
			String cacheKey = uri + ":" + sampleSize;
			bitmap = cache.get(cacheKey);
			// A cached bitmap that has since been recycled counts as a miss and is decoded again.
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = BitmapHelper.loadBitmapSampled(uri, sampleSize, 4);
				// Failed decodes are not cached, so the next call tries again.
				if (bitmap != null) {
					cache.put(cacheKey, bitmap);
				}
			}
		}
		return bitmap;
	}

	public static String resolvePath(String uri, String path) {
		if (uri.startsWith("file:")) {
			return path + "/" + uri.substring("file:".length());
		} else {
			return uri;
		}
	}

	static public ImageResult getMediaInfo(Context context, String uri, int boundingRectSize) {
		return ImageLoader.load(context, uri, boundingRectSize);
	}

	static public Point getImageSize(String uri, String path) {
		uri = resolvePath(uri, path);
		return ImageLoader.getImageSize(uri);
	}
}
