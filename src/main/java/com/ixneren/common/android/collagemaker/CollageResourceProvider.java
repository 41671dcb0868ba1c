package com.ixneren.common.android.collagemaker;

import android.content.Context;

import com.ixneren.common.android.collagemaker.model.Hole2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CollageResourceProvider {
    private static final String TAG = CollageResourceProvider.class.getSimpleName();
	/**
	 * Static, so every provider instance shares the same models.
	 */
	private static List<Hole2> loadedModels = new ArrayList<Hole2>();
    private static Map<String, Hole2> modelsById = new HashMap<String, Hole2>();

	/**
	 * Returns null for an unknown id, which rendering treats as no frame.
	 */
	public Hole2 getModel(String id) {
			return modelsById.get(id);
	}

	public abstract String getResourcePath(Context context, String id);
    public abstract int getResourceId(Context context, String id);
}
