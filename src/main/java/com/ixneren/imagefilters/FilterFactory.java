/*
 * Maps each FilterType constant to a newly built ImageFilter implementation. The enum also pairs
 * every constant with a drawable resource id and a string resource id, so callers can show an icon
 * and a label for a filter and then pass the same constant to create to get something that can
 * process a bitmap. No state is shared between calls.
 */
package com.ixneren.imagefilters;

import com.ixneren.imagefilters.filters.AndyFilter;
import com.ixneren.imagefilters.filters.BinaryFilter;
import com.ixneren.imagefilters.filters.BloomFilter;
import com.ixneren.imagefilters.filters.BluishFilter;
import com.ixneren.imagefilters.filters.BwFilter;
import com.ixneren.imagefilters.filters.ChampaignFilter;
import com.ixneren.imagefilters.filters.CoolFilter;
import com.ixneren.imagefilters.filters.DarkyFilter;
import com.ixneren.imagefilters.filters.FreshFilter;
import com.ixneren.imagefilters.filters.GreyFilter;
import com.ixneren.imagefilters.filters.GrinnishFilter;
import com.ixneren.imagefilters.filters.LofiFilter;
import com.ixneren.imagefilters.filters.LomoFilter;
import com.ixneren.imagefilters.filters.NegativeFilter;
import com.ixneren.imagefilters.filters.NoneFilter;
import com.ixneren.imagefilters.filters.PinholeFilter;
import com.ixneren.imagefilters.filters.RainbowFilter;
import com.ixneren.imagefilters.filters.ReddishFilter;
import com.ixneren.imagefilters.filters.RgbFilter;
import com.ixneren.imagefilters.filters.SepiaFilter;
import com.ixneren.imagefilters.filters.ShadowFilter;
import com.ixneren.imagefilters.filters.SoftFilter;
import com.ixneren.imagefilters.filters.TvProFilter;
import com.ixneren.imagefilters.filters.VintageFilter;
import com.ixneren.imagefilters.filters.WornFilter;
import com.ixneren.imagefilters.filters.YolkFilter;

/**
 * Use to create an image filter by type.
 */
public class FilterFactory {

  /**
   * Use to convert {@link com.ixneren.imagefilters.FilterFactory.FilterType} to valid filter that
   * can be applied on an image.
   *
   * @param filterType {@link com.ixneren.imagefilters.FilterFactory.FilterType} to convert to an image filter.
   * @return {@link com.ixneren.imagefilters.ImageFilter} instance.
   */
  public static ImageFilter create(FilterType filterType) {
    // Each branch below assigns result, so the method never returns null; a null filterType fails
    // earlier, because a switch on a null enum reference throws NullPointerException.
    ImageFilter result = null;
    switch (filterType) {
      case NEGATIVE:
        result = new NegativeFilter();
        break;
      case ANDY:
        result = new AndyFilter();
        break;
      case RAINBOW:
        result = new RainbowFilter();
        break;
      case BINARY:
        result = new BinaryFilter();
        break;
      case SOFT:
        result = new SoftFilter();
        break;
      case RGB:
        result = new RgbFilter();
        break;
      case BLOOM:
        result = new BloomFilter();
        break;
      case CHAMPAIGN:
        result = new ChampaignFilter();
        break;
      case BLUISH:
        result = new BluishFilter();
        break;
      case REDDISH:
        result = new ReddishFilter();
        break;
      case GRINNISH:
        result = new GrinnishFilter();
        break;
      case LOMO:
        result = new LomoFilter();
        break;
      case FRESH:
        result = new FreshFilter();
        break;
      // The two black-and-white constants build different filters: B_W gives BwFilter and B_W_1
      // gives GreyFilter, matching the grey label that B_W_1 carries in the enum.
      case B_W:
        result = new BwFilter();
        break;
      case B_W_1:
        result = new GreyFilter();
        break;
      case SEPIA:
        result = new SepiaFilter();
        break;
      case SHADOW:
        result = new ShadowFilter();
        break;
      case YOLK:
        result = new YolkFilter();
        break;
      case PINHOLE:
        result = new PinholeFilter();
        break;
      case DARKY:
        result = new DarkyFilter();
        break;
      case WORN:
        result = new WornFilter();
        break;
      case COOL:
        result = new CoolFilter();
        break;
      case LOFI:
        result = new LofiFilter();
        break;
      case TV_PRO:
        result = new TvProFilter();
        break;
      case VINTAGE:
        result = new VintageFilter();
        break;
      // The default label sits just above NONE and shares its body, so any constant without its
      // own case falls back to the no-op NoneFilter instead of an error. Every constant declared
      // below has its own case, so this only matters for constants added later.
      default:
      case NONE:
        result = new NoneFilter();
    }

    // A new filter object is built on every call; none is cached or reused.
    return result;
  }

  /**
   * Declaration order sets ordinal() and the order of values(), and it differs from the order of
   * the switch cases in create. Reordering or inserting constants changes any ordinal-based
   * position but not which filter create builds.
   */
  public static enum FilterType {
    NONE     (R.drawable.image_filter_icon_none, R.string.image_filter_name_none       ),
    REDDISH  (R.drawable.image_filter_icon_reddish, R.string.image_filter_name_reddish    ),
    B_W      (R.drawable.image_filter_icon_black_and_white, R.string.image_filter_name_bw         ),
    SHADOW   (R.drawable.image_filter_icon_shadow, R.string.image_filter_name_shadow     ),
    YOLK     (R.drawable.image_filter_icon_yolk, R.string.image_filter_name_yolk       ),
    WORN     (R.drawable.image_filter_icon_worn, R.string.image_filter_name_worn       ),
    BLUISH   (R.drawable.image_filter_icon_bluish, R.string.image_filter_name_bluish     ),
    PINHOLE  (R.drawable.image_filter_icon_pinhole, R.string.image_filter_name_pinhole    ),
    COOL     (R.drawable.image_filter_icon_cool, R.string.image_filter_name_cool       ),
    LOFI     (R.drawable.image_filter_icon_lofi, R.string.image_filter_name_lofi       ),
    SEPIA    (R.drawable.image_filter_icon_sepia, R.string.image_filter_name_sepia      ),
    DARKY    (R.drawable.image_filter_icon_darky, R.string.image_filter_name_darky      ),
    TV_PRO   (R.drawable.image_filter_icon_tv_pro, R.string.image_filter_name_tv_pro     ),
    GRINNISH (R.drawable.image_filter_icon_grinnish, R.string.image_filter_name_grinnish  ),
    VINTAGE  (R.drawable.image_filter_icon_vintage, R.string.image_filter_name_vintage    ),
    LOMO     (R.drawable.image_filter_icon_lomo, R.string.image_filter_name_lomo       ),
    ANDY     (R.drawable.image_filter_icon_andy, R.string.image_filter_name_andy       ),
    RAINBOW  (R.drawable.image_filter_icon_rainbow, R.string.image_filter_name_rainbow    ),
    /**
     * B_W_1 is labelled with the grey name string but uses the bw1 icon.
     */
    B_W_1    (R.drawable.image_filter_icon_bw1, R.string.image_filter_name_grey       ),
    RGB      (R.drawable.image_filter_icon_rgb, R.string.image_filter_name_rgb        ),
    SOFT     (R.drawable.image_filter_icon_soft, R.string.image_filter_name_soft       ),
    BINARY   (R.drawable.image_filter_icon_binary, R.string.image_filter_name_binary     ),
    NEGATIVE (R.drawable.image_filter_icon_negative, R.string.image_filter_name_negative   ),
    BLOOM    (R.drawable.image_filter_icon_bloom, R.string.image_filter_name_bloom      ),
    FRESH    (R.drawable.image_filter_icon_fresh, R.string.image_filter_name_fresh      ),
    CHAMPAIGN(R.drawable.image_filter_icon_champaign, R.string.image_filter_name_champaign  );

    /**
     * Both ids are set once by the constructor and never changed after that.
     */
    private int iconRes;
    private int nameRes;

    private FilterType(int icon, int name) {
      this.iconRes = icon;
      this.nameRes = name;
    }

    public int getIconRes() {
      return iconRes;
    }

    public int getNameRes() {
      return nameRes;
    }
  }
}
