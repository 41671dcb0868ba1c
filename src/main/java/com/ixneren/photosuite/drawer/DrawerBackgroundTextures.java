/*
 * A static initializer registers two drawable-backed textures, keyed "denim" and "hearts2", with
 * the inherited registry when the class first loads.
 */
package com.ixneren.photosuite.drawer;

import com.ixneren.common.android.collagemaker.TextureRegistry;
import com.ixneren.common.android.collagemaker.model.Texture;
import com.ixneren.photosuite.resources.R;

class DrawerBackgroundTextures extends TextureRegistry {
	static {
		addTexture(new Texture("denim", R.drawable.cm_texture_denim, 0));
		addTexture(new Texture("hearts2", R.drawable.cm_texture_hearts2, 0.25f));
	}
}
