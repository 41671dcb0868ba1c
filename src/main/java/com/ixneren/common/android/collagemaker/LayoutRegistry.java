/*
 * Keeps a process-wide catalogue of layouts in static collections. The static addLayout fills it,
 * and instance methods look layouts up by id. When resolving a collage, a layout attached to the
 * collage wins over the registry.
 */
package com.ixneren.common.android.collagemaker;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.collagemaker.model.Collage;
import com.ixneren.common.android.collagemaker.model.Layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A registry of layouts.
 * 
 */
public abstract class LayoutRegistry {
	private static final String TAG = LayoutRegistry.class.getSimpleName();

	private static Map<String, Layout> layoutsById = new HashMap<String, Layout>();
	private static List<Layout> layouts = new ArrayList<Layout>();

	private static int maxHoleCount = 0;
	private static List<Layout>[] layoutsByHoleCount = new List[10];

	public static void addLayout(Layout layout) {
		String id = layout.getId();
		// Ids are unique: the first layout registered under an id is kept, and later ones are only
		// logged.
		if (layoutsById.containsKey(id)) {
			AppLog.debug(TAG, "Skipping already added layout: " + id);
		} else {
			layoutsById.put(id, layout);
			layouts.add(layout);
			// Holds the largest hole count seen, so adding a 3-hole layout after a 5-hole one
			// leaves it at 5.
			maxHoleCount = Math.max(layout.getHoles().size(), maxHoleCount);

		}
	}

	public Layout getLayoutById(String layoutId) {
		return layoutsById.get(layoutId);
	}

	/**
	 * @return a layout that match the layout for this collage
	 */
	public Layout getLayoutFor(Collage collage) {
		Layout layout = null;

		if (collage.getLayout() != null) {
			layout = collage.getLayout();
		} else {
			layout = layoutsById.get(collage.getLayoutId());
		}

		return layout;
	}

}
