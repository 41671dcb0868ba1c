package com.ixneren.photosuite.editor.gallery;

import com.ixneren.faceeditor.tools.FilterPresets;
import com.ixneren.imagefilters.FilterFactory.FilterType;

import java.util.Arrays;
import java.util.List;

/**
 * The filter types the editor offers, in order, as supplied by the app's FilterSource.
 */
public class FilterCatalog {
	private static FilterCatalog instance;

	private final FilterSource source;

	private FilterCatalog(FilterSource source) {
		this.source = source;
	}

	public static synchronized FilterCatalog getInstance() {
		if (instance == null) {
			instance = new FilterCatalog(new FilterPresets());
		}
		return instance;
	}

	public List<FilterType> getFilterTypes() {
		return Arrays.asList(source.getFilters());
	}
}
