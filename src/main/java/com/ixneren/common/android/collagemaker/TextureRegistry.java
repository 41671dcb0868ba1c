package com.ixneren.common.android.collagemaker;

import android.content.Context;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.collagemaker.model.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A registry of textures.
 * 
 */
public abstract class TextureRegistry {
    private static final String TAG = TextureRegistry.class.getSimpleName();

    private static Map<String, Texture> texturesById = new HashMap<String, Texture>();
    private static List<Texture> textures = new ArrayList<Texture>();

    /**
     * Adds a texture into this registry.
     */
    public static void addTexture(Texture texture) {
        // The first texture registered under an id wins. Unlisted textures can still be found by
        // id but stay out of the list.
        String textureId = texture.getId();
        if (texturesById.containsKey(textureId)) {
            AppLog.debug(TAG, "Texture already defined:" + textureId);
        } else {
            texturesById.put(textureId, texture);
            if (!texture.isUnlisted()) {
                textures.add(texture);
            }
        }
    }

    /**
     * Returns a texture with the specified texture id.
     * 
     * @return the texture, null if not found
     */
    public Texture getTexture(Context context, String textureId) {
        // The context is not used. Unlisted textures are returned too.
        return texturesById.get(textureId);
    }

    /**
     * Texture paths are not resolved here.
     * 
     * @return always <code>null</code>
     */
    public String getTexturePath(Context context, String textureId) {
        return null;
    }

}
