/*
 * Supplies the editor's filter picker with a fixed, ordered list of sixteen filter types through
 * FilterSource, with NONE first.
 */
package com.ixneren.faceeditor.tools;

import com.ixneren.imagefilters.FilterFactory;
import com.ixneren.photosuite.editor.gallery.FilterSource;

public class FilterPresets implements FilterSource {

  /**
   * Array order is the order callers receive.
   */
  private static final FilterFactory.FilterType[] FILTERS = new FilterFactory.FilterType[] {
    FilterFactory.FilterType.NONE,
    FilterFactory.FilterType.REDDISH,
    FilterFactory.FilterType.B_W,
    FilterFactory.FilterType.SHADOW,
    FilterFactory.FilterType.YOLK,
    FilterFactory.FilterType.WORN,
    FilterFactory.FilterType.BLUISH,
    FilterFactory.FilterType.PINHOLE,
    FilterFactory.FilterType.COOL,
    FilterFactory.FilterType.LOFI,
    FilterFactory.FilterType.SEPIA,
    FilterFactory.FilterType.DARKY,
    FilterFactory.FilterType.TV_PRO,
    FilterFactory.FilterType.GRINNISH,
    FilterFactory.FilterType.VINTAGE,
    FilterFactory.FilterType.LOMO
  };

  @Override
  public FilterFactory.FilterType[] getFilters() {
    // Returns the shared static array itself, not a copy, so a caller that writes into it changes
    // the list for every later call.
    return FILTERS;
  }

}
