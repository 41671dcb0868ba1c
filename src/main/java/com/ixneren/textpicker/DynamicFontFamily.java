/*
 * Models one family entry of the webfonts JSON, filled by Gson from its family, subsets and
 * variants fields, and answers which weights and styles it can supply. Two private lookups scan
 * the variants array against fixed preference lists. getMatchingWeight turns the chosen variant
 * into a numeric weight, and meetsVariantCriteria reports whether a requested bold and italic
 * combination exists. The nested Subset enum maps the JSON subset ids to constants that carry a
 * display string resource, sample text and a text direction flag. Its lookup tables are built
 * once, when the enum is initialized.
 */
package com.ixneren.textpicker;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Font family entry of the webfonts catalog json.
 */
public class DynamicFontFamily implements Proguard.Keep {
    /**
     * Only this exact variant counts as italic in hasItalics; a weighted italic such as
     * "700italic" does not.
     */
    private static final String ITALIC_VARIANT = "italic";
    /**
     * Checked in array order, so 800 is preferred, then 700, 600 and 500, and 900 only as a last
     * resort.
     */
    private static final String[] BOLD_VARIANTS = {"800", "700", "600", "500", "900"};
    /**
     * Same preference order as BOLD_VARIANTS, with the italic suffix.
     */
    private static final String[] BOLD_ITALIC_VARIANTS = {"800italic", "700italic", "600italic", "500italic", "900italic"};
    private String family;
    private String[] subsets;
    /**
     * Variant ids as listed in the JSON, such as "italic" or "700italic"; the lookups below
     * compare against them by exact string.
     */
    private String[] variants;

    public String getFamilyName() {
        return family;
    }

    /**
     * Converts each subset id from the JSON into its enum constant, keeping JSON order, and checks
     * each with AppLog.assertTrue.
     */
    public Subset[] getSubsets() {
        AppLog.assertTrue(null != subsets, family + " doesn't support any subsets!");
        List<Subset> list = new ArrayList<>();
        for (String subsetString : subsets) {
            Subset subset = Subset.fromStableId(subsetString);
            AppLog.assertTrue(null != subset, subsetString + " is not a valid subsets");
            list.add(subset);
        }
        return list.toArray(new Subset[list.size()]);
    }

    /**
     * True only when the plain "italic" variant is listed; for example, variants {"regular",
     * "700italic"} give false.
     */
    public boolean hasItalics() {
        return Arrays.asList(variants).contains(ITALIC_VARIANT);
    }

    private String getBoldVariant() {
        List<String> variantList = Arrays.asList(variants);

        // Returns the first match in preference order, not the heaviest weight. For example,
        // variants {"900", "700"} yield "700".
        for (String boldVariant : BOLD_VARIANTS) {
            if (variantList.contains(boldVariant)) {
                return boldVariant;
            }
        }

        // Null means the family has no weight usable as bold.
        return null;
    }

    private String getBoldItalicVariant() {
        List<String> variantList = Arrays.asList(variants);

        for (String boldItalicVariant : BOLD_ITALIC_VARIANTS) {
            if (variantList.contains(boldItalicVariant)) {
                return boldItalicVariant;
            }
        }

        return null;
    }

    /**
     * Only bold requests look up a variant; a request that is italic but not bold, or neither,
     * keeps the default weight of 400.
     */
    public int getMatchingWeight(boolean bold, boolean italic) {
        String matchingVariant = null;
        if (bold && italic) {
            matchingVariant = getBoldItalicVariant();
        } else if (bold) {
            matchingVariant = getBoldVariant();
        }

        // Also the result when no matching variant exists, for example bold asked of a family that
        // lists only "regular".
        int weight = 400;
        if (matchingVariant != null) {
            // variant names start with the three digit weight
            String weightString = matchingVariant.substring(0, 3);
            try {
                // For example, "600italic" gives the prefix "600" and a weight of 600.
                weight = Integer.valueOf(weightString);
            } catch (NumberFormatException e) {
                // A bad prefix is reported, and the weight stays 400.
                ErrorReporter.getInstance().reportException(e);
            }
        }

        return weight;
    }

    /**
     * Returns true if the criteria is met, so if we need a bold italic for example, check this font has enough variants.
     */
    public boolean meetsVariantCriteria(boolean bold, boolean italic) {
        // With neither flag set, every family matches.
        boolean matches = true;
        if (bold && italic) {
            // Bold italic needs a weighted italic variant; the plain "italic" plus a bold weight
            // is not enough. For example, variants {"italic", "700"} fail here but pass the
            // separate bold and italic checks.
            matches = null != getBoldItalicVariant();
        } else {
            // Italic alone requires the plain "italic" variant, the same rule as hasItalics.
            if (italic && !hasItalics()) {
                matches = false;
            }
            // Bold alone requires one of the preferred bold weights; a family that lists only
            // "300" fails.
            if (bold && null == getBoldVariant()) {
                matches = false;
            }
        }
        return matches;
    }


    @Override
    public String toString() {
        return "DynamicFontFamily{" +
                "family='" + family + '\'' +
                ", subsets=" + Arrays.toString(subsets) +
                ", variants=" + Arrays.toString(variants) +
                '}';
    }

    /**
     * Subsets supported by dynamic fonts.
     * <p/>
     * Stable ids are used to identify subsets in the webfonts json.
     */
    public static enum Subset implements Proguard.Keep {
        /**
         * Each constant takes its stable id, a display string resource, sample text and a
         * right-to-left flag, in that order. Only ARABIC and HEBREW set the flag to true.
         */
        ARABIC("arabic", R.string.font_filter_subset_value_arabic,
                "كان المشهد أمامنا سامير",
                true),
        BENGALI("bengali", R.string.font_filter_subset_value_bengali,
                "আমাদের সামনের দৃশ্য প্রকৃতঅর্থেই অত্যন্ত মহিমান্বিত ছিল৷",
                false),
        CYRILLIC("cyrillic", R.string.font_filter_subset_value_cyrillic,
                "С корабля Земля казалась сверкающим серпом, лежащим далеко внизу",
                false),
        DEVANAGARI("devanagari", R.string.font_filter_subset_value_devanagari,
                "मैंने तूफान को देखा, जो बहुत खूबसूरत, मगर दिल दहलाने वाला था ।",
                false),
        GREEK("greek", R.string.font_filter_subset_value_greek,
                "Η ηχογραφημένη φωνή ακούστηκε βραχνή στο ηχείο πάνω από την πόρτα",
                false),
        GUJARATI("gujarati", R.string.font_filter_subset_value_gujarati,
                "અમને તેની જાણ થાય તે પહેલાં જ, અમે જમીન છોડી દીધી હતી",
                false),
        GURMUKHI("gurmukhi", R.string.font_filter_subset_value_gurmukhi,
                "\u0a09\u0a39\u0a28\u0a3e\u0a02 \u0a26\u0a47 \u0a38\u0a3e\u0a30\u0a47 \u0a38\u0a3e\u0a1c\u0a3c\u0a4b-\u0a38\u0a3e\u0a2e\u0a3e\u0a28 \u0a05\u0a24\u0a47 \u0a09\u0a2a\u0a15\u0a30\u0a28 \u0a39\u0a3e\u0a32\u0a47 \u0a35\u0a40, \u0a15\u0a3f\u0a38\u0a47 \u0a28\u0a3e \u0a15\u0a3f\u0a38\u0a47 \u0a30\u0a42\u0a2a \u0a35\u0a3f\u0a71\u0a1a \u0a15\u0a3f\u0a30\u0a3f\u0a06\u0a36\u0a40\u0a32 \u0a39\u0a28\u0964",
                false),
        HEBREW("hebrew", R.string.font_filter_subset_value_hebrew,
                "המסע הביתה יהיה בודד",
                true),
        KANNADA("kannada", R.string.font_filter_subset_value_kannada,
                "ಇದು ಕೇವಲ ಸಮಯದ ಪ್ರಶ್ನೆಯಾಗಿದೆ",
                false),
        LATIN("latin", R.string.font_filter_subset_value_latin,
                "The sky was cloudless and of a deep dark blue",
                false),
        MALAYALAM("malayalam", R.string.font_filter_subset_value_malayalam,
                "\u0d05\u0d35\u0d30\u0d41\u0d1f\u0d46 \u0d0e\u0d32\u0d4d\u0d32\u0d3e \u0d09\u0d2a\u0d15\u0d30\u0d23\u0d19\u0d4d\u0d19\u0d33\u0d41\u0d02 \u0d2f\u0d28\u0d4d\u0d24\u0d4d\u0d30\u0d19\u0d4d\u0d19\u0d33\u0d41\u0d02 \u0d0f\u0d24\u0d46\u0d19\u0d4d\u0d15\u0d3f\u0d32\u0d41\u0d02 \u0d30\u0d42\u0d2a\u0d24\u0d4d\u0d24\u0d3f\u0d7d \u0d38\u0d1c\u0d40\u0d35\u0d2e\u0d3e\u0d23\u0d4d",
                false),
        MYANMAR("myanmar", R.string.font_filter_subset_value_myanmar,
                "\u101e\u1030\u1010\u102d\u102f\u1037\u101b\u1032\u1037 \u1005\u1000\u103a\u1015\u1005\u1039\u1005\u100a\u103a\u1038\u1010\u103d\u1031\u104a \u1000\u102d\u101b\u102d\u101a\u102c\u1010\u103d\u1031 \u1021\u102c\u1038\u101c\u102f\u1036\u1038 \u1021\u101e\u1000\u103a\u101b\u103e\u1004\u103a\u1000\u103c\u1010\u101a\u103a\u104b",
                false),
        SINHALA("sinhala", R.string.font_filter_subset_value_sinhala,
                "\u0d94\u0dc0\u0dd4\u0db1\u0dca\u0d9c\u0dda \u0dc3\u0dd2\u0dba\u0dbd\u0dd4 \u0d8b\u0db4\u0d9a\u0dbb\u0dab \u0dc4\u0dcf \u0db8\u0dd9\u0dc0\u0dbd\u0db8\u0dca \u0d9a\u0dd9\u0dc3\u0dda \u0dc4\u0ddd \u0dba\u0dc4\u0dad\u0dd2\u0db1\u0dca \u0dc0\u0dd2\u0dba",
                false),
        TAMIL("tamil", R.string.font_filter_subset_value_tamil,
                "அவர்களின் கருவிகளும் இயந்திரங்களும் இன்னும் சில வடிவத்தில் அல்லது பிற முறையில் செயல்பாட்டில் உள்ளன",
                false),
        TELUGU("telugu", R.string.font_filter_subset_value_telugu,
                "దీని గురించి మాకు తెలిసేలోపే మేము భూమండలాన్ని దాటేసాము",
                false),
        THAI("thai", R.string.font_filter_subset_value_thai,
                "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e21\u0e37\u0e2d\u0e41\u0e25\u0e30\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e02\u0e2d\u0e07\u0e1e\u0e27\u0e01\u0e40\u0e02\u0e32\u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e01\u0e32\u0e23\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e41\u0e25\u0e49\u0e27",
                false),
        VIETNAMESE("vietnamese", R.string.font_filter_subset_value_vietnamese,
                "G\u1edd ch\u1eafn m\u00e0u \u0111\u1ecf in b\u00f3ng t\u1ef1a vi\u1ec1n c\u00e1nh chim l\u1edfm ch\u1edfm.",
                false);


        /**
         * One display resource id per constant, in values() order, so index i matches
         * Subset.values()[i].
         */
        private static int[] allDisplayResIds;
        /**
         * Lookup from the JSON id to its constant, used by fromStableId.
         */
        private static Map<String, Subset> valuesByStableId;

        static {
            // Java initializes the enum constants before this static block, so values() is fully
            // populated here.
            Subset[] values = Subset.values();
            allDisplayResIds = new int[values.length];
            valuesByStableId = new HashMap<>(values.length);
            int offset = 0;
            for (Subset value : values) {
                valuesByStableId.put(value.stableId, value);
                allDisplayResIds[offset] = value.displayResId;
                offset++;
            }
        }
        /**
         * Matches the strings in the JSON subsets arrays exactly; fromStableId looks constants up
         * by this id.
         */
        private String stableId;
        private String sampleText;
        private boolean rightToLeft;
        private int displayResId;

        Subset() {
        }

        Subset(String stableId, int displayResId, String sampleText, boolean rightToLeft) {
            this.stableId = stableId;
            this.displayResId = displayResId;
            this.sampleText = sampleText;
            this.rightToLeft = rightToLeft;
        }

        public String getStableId() {
            return stableId;
        }

        public String getSampleText() {
            return sampleText;
        }

        public boolean isRightToLeft() {
            return rightToLeft;
        }

        /**
         * Returns null for any id not declared above.
         */
        public static Subset fromStableId(String stableId) {
            return valuesByStableId.get(stableId);
        }

        /**
         * Returns the internal array itself, so changes by a caller would be visible to every
         * later caller.
         */
        public static int[] getAllDisplayResIds() {
            return allDisplayResIds;
        }

    }
}
