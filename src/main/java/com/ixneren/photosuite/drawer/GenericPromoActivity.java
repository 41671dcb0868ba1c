/*
 * Shows a store promo for the package named in the "etpn" extra, using the matching ad offer's
 * title, description, icon and landing image. onCreate finishes at once when no target is given.
 * When no matching offer has a landing image URL, it opens the store page directly and finishes
 * instead. The download button and the landing image both open the store page with the source from
 * the "source" extra. onResume finishes with RESULT_OK once the target package is installed.
 */
package com.ixneren.photosuite.drawer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.promo.PromoSource;
import com.ixneren.common.android.image.ImageDownloader;
import com.ixneren.photosuite.lib.R;

import java.util.List;

public class GenericPromoActivity extends Activity{
	
	/**
	 * Package to promote. It stays null without the "etpn" extra, and onCreate then finishes.
	 */
	private String targetPackage = null;

	private ImageDownloader imageLoader;
	/**
	 * Set only when an offer matching targetPackage has a landing page image URL. While it is
	 * null, the promo screen is skipped.
	 */
	private Offer offer = null;
	private ImageView appImageView;
	private View downloadButton;
	
	private PromoSource source;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photosuite_activity_generic_promo);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GenericPromoActivity.this.finish();
			}
		});
		
		source = PromoSource.PHOTOSUITE_DRAWER;
		if (getIntent() != null){
			if (getIntent().hasExtra("source")) {
				source = PromoSource.fromName(getIntent().getStringExtra("source"));
			} 
			if (getIntent().hasExtra("etpn")){
				targetPackage = getIntent().getStringExtra("etpn");
			}
		}

		if (targetPackage == null){
			finish();
			return;
		}
		
		imageLoader = new ImageDownloader(this,"generic_promo", 2);
		appImageView = (ImageView)findViewById(R.id.app_image_view);

		
		List<Offer> offers = IxnerenAds.get().getOffers();
		if (offers != null){
			// The loop stops at the first offer whose id matches, even when that offer has no
			// landing image, so a later offer with the same id is never considered.
			for (Offer off : offers){
				String pkgName = off.getId();
				// offer ids may be relative to the com.ixneren package
				if (pkgName.startsWith(".")){
					// For example, an id ".x" becomes "com.ixneren.x" before the comparison.
					pkgName = "com.ixneren" + pkgName;
				}
				if (pkgName.equals(targetPackage)){
					String url = off.getLandingPageImageUrl();
					if (url != null){
						imageLoader.loadImage(url, appImageView);
						appImageView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								openStore();
							}
						});
						offer = off;
					}
					break;
				}
			}
		}

		// Without a usable offer, the user goes straight to the store page and this activity
		// closes.
		if (offer == null){
			openStore();
			finish();
		} else {
			TextView nameView = ((TextView)findViewById(R.id.app_name_view));
			nameView.setText(offer.getTitle());
			TextView sloganView = ((TextView)findViewById(R.id.app_slogan_view));
			sloganView.setText(offer.getDescription());
			
			ImageView iconView = ((ImageView)findViewById(R.id.app_icon_view));
			imageLoader.loadImage(offer.getImageUrl(), iconView);
			downloadButton = findViewById(R.id.download);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openStore();
				}
			});
		}
		
	}
		
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Covers returning from the store after installing the target app.
		if (AppEnvironment.isPackageInstalled(this, targetPackage)) {
			setResult(RESULT_OK);
			finish();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsProvider.getAnalytics().onActivityStart(this);
	}
	
	@Override
	protected void onStop(){
		super.onStop();			
		AnalyticsProvider.getAnalytics().onActivityStop(this);
	}
	
	private void openStore() {
		AppEnvironment.openStorePage(this, source, targetPackage);
	}
}
