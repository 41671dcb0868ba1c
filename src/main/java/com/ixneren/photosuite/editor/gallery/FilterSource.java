/*
 * Supplies an array of filter types through one getter.
 */
package com.ixneren.photosuite.editor.gallery;

import com.ixneren.imagefilters.FilterFactory.FilterType;

public interface FilterSource {

	FilterType[] getFilters();

}
