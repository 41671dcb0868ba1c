// A stand-in for the maker's ad library (com.ixneren.ads.lib.IxnerenAds), which can't be had here: the maker's
// offer server is not reachable, so it holds no offers and no offer wall.
package com.ixneren.ads.lib;

import java.util.Collections;
import java.util.List;

public class IxnerenAds {

	private static final IxnerenAds instance = new IxnerenAds();

	private final List<Offer> offers = Collections.emptyList();

	public static IxnerenAds get() {
		return instance;
	}

	public List<Offer> getOffers() {
		return offers;
	}

	public boolean hasOfferWall() {
		return !offers.isEmpty();
	}
}
