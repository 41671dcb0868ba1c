// A stand-in for the maker's ad library (com.ixneren.ads.lib.Offer), which can't be had here: one house offer.
package com.ixneren.ads.lib;

public interface Offer {

	String getId();

	String getTitle();

	String getDescription();

	String getImageUrl();

	String getLandingPageImageUrl();

	String getClickUrl();
}
