// A stand-in for the maker's ad library (com.ixneren.ads.lib.OfferWallActivity), which can't be had here: the
// offer wall screen. The stand-in has no offers, so it is never opened.
package com.ixneren.ads.lib;

import android.app.Activity;

public class OfferWallActivity extends Activity {
}
