/*
 * Lists four text styles as combinations of bold and italic flags. Each constant carries a string
 * id that TextSpec stores in place of the enum, and a lookup table built once at class load turns
 * an id back into its constant. fromStableId maps a null or unknown id to REGULAR, and
 * getFontModifier picks the constant for a pair of flags.
 */
package com.ixneren.common.android.textrendering;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

public enum FontModifier implements Proguard.Keep {

  REGULAR("REGULAR", false, false),
  BOLD("BOLD", true, false),
  ITALIC("ITALIC", false, true),
  BOLD_ITALIC("BOLD_ITALIC", true, true);

  private boolean isBold;
  private boolean isItalic;
  /**
   * Looked up by fromStableId, separately from name(); changing a value would stop ids already
   * saved from resolving.
   */
  private String stableId;

  /**
   * Filled once from values() when the class loads.
   */
  private static Map<String, FontModifier> valuesByStableId;

  static {
    FontModifier[] values = values();
    valuesByStableId = new HashMap<String, FontModifier>(values.length);

    for(FontModifier fontModifier : values) {
      valuesByStableId.put(fontModifier.stableId, fontModifier);
    }
  }
  
  private FontModifier(String stableId, boolean isBold, boolean isItalic) {
    this.stableId = stableId;
    this.isBold = isBold;
    this.isItalic = isItalic;
  }

  public boolean isBold() {
    return isBold;
  }

  public boolean isItalic() {
    return isItalic;
  }
  
  public String getStableId() {
    return stableId;
  }
  
  /**
   * The match is exact and case-sensitive: "BOLD" gives BOLD, while "bold" gives REGULAR and is
   * reported; null gives REGULAR without a report.
   */
  public static FontModifier fromStableId(String stableId) {
    // unknown or missing ids fall back to REGULAR
    FontModifier ret = REGULAR;

    if (stableId != null) {
      ret = valuesByStableId.get(stableId);

      if (ret == null) {
        ret = REGULAR;

        ErrorReporter.getInstance().report(new IllegalArgumentException("Bad font modifier [" + stableId + "] in test spec"));
      }
    }
    
    return ret;
  }
  
  /**
   * Inverse of isBold and isItalic, e.g. (true, false) gives BOLD and (false, false) gives
   * REGULAR.
   */
  public static FontModifier getFontModifier(boolean isBold, boolean isItalic) {
    FontModifier fontModifier;
    
    if (isBold && isItalic) {
      fontModifier = FontModifier.BOLD_ITALIC;
    } else if (isBold) {
      fontModifier = FontModifier.BOLD;
    } else if (isItalic) {
      fontModifier = FontModifier.ITALIC;
    } else {
      fontModifier = FontModifier.REGULAR;
    }
    
    return fontModifier;
  }
}
