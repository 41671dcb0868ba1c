/*
 * Looks up a sticker asset uri by sticker id; null means unknown.
 */
package com.ixneren.common.android.collagemaker.model;

import android.content.Context;

import com.ixneren.common.android.media.model.AssetUri;

public interface StickerResolver {
	public AssetUri resolve(Context context, String stickerId);
}
