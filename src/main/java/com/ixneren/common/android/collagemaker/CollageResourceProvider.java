/*
 * Abstract lookup for collage frames. Subclasses give each frame id a file path or a drawable
 * resource id; renderCollage uses the path when it is non-null.
 */
package com.ixneren.common.android.collagemaker;

import android.content.Context;

import com.ixneren.common.android.collagemaker.model.CollageFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CollageResourceProvider {
    private static final String TAG = CollageResourceProvider.class.getSimpleName();
	private static List<CollageFrame> loadedModels = new ArrayList<CollageFrame>();
    /**
     * Static, so every provider instance shares the same models; unknown ids return null.
     */
    private static Map<String, CollageFrame> modelsById = new HashMap<String, CollageFrame>();

	public CollageFrame getModel(String id) {
			return modelsById.get(id);
	}

	public abstract String getResourcePath(Context context, String id);
    public abstract int getResourceId(Context context, String id);
}
