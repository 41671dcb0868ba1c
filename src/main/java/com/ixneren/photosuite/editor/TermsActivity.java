/*
 * Shows a web page whose URL is read from remote config under the label of the entry held in
 * NamedEntryHolder, with an up button and a banner ad. A loading view appears when a page starts
 * and is hidden when it finishes or fails. The ad manager is paused and resumed with the activity,
 * and analytics are told of its start and stop.
 */
package com.ixneren.photosuite.editor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixneren.ads.lib.AdManager;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.photosuite.editor.gallery.NamedEntry;
import com.ixneren.photosuite.editor.gallery.NamedEntryHolder;
import com.ixneren.photosuite.lib.R;

public class TermsActivity extends android.support.v7.app.AppCompatActivity {

	private AdManager adController;
	private View loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.photosuite_editor_activity_terms);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingView = findViewById(R.id.loading);
        
        WebView webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient() {
        	 @Override
        	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		 // Returning false lets the WebView load every link itself instead of handing it
        		 // to another app.
        		 return false;
        	 }

        	 @Override
        	 public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		 loadingView.setVisibility(View.VISIBLE);
        	 }

        	 @Override
        	 public void onReceivedError(WebView view, int errorCode,
        	             String description, String failingUrl) {
        		 // Hidden on error as well, otherwise the indicator would stay over a page that
        		 // never finishes.
        		 loadingView.setVisibility(View.GONE);
        	 }

        	 @Override
        	 public void onPageFinished(WebView view, String url) {
        		 loadingView.setVisibility(View.GONE);
        	 }
        });
       
        NamedEntry entry = NamedEntryHolder.getEntry();
        webview.loadUrl(RemoteConfig.getInstance().getString(entry.getLabel()));
	
        // Created last, after BannerAds has set the banner enabled state; onPause and onResume
        // dereference this field.
        adController = BannerAds.createAdView(this);
	}
	
	@Override
	protected void onPause() {
		adController.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		adController.resume();
		super.onResume();
	}

	@Override
	protected void onStop() {
		AnalyticsProvider.getAnalytics().onActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		AnalyticsProvider.getAnalytics().onActivityStart(this);
		super.onStart();
	}

}
