/*
 * Builds a non-cancelable bottom sheet that shares a list of URIs through caller-defined options
 * or through any app that accepts a photo or video share intent. create sets up an AppShareGrid
 * with a preferred app order and the options as custom entries. It then installs a listener that
 * logs each choice to analytics and the event tracker before acting on it.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixneren.common.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends BottomSheet {
	
	private ShareDialog(BottomSheet.Builder builder) {
		super(builder);
	}
	
	public enum ShareMediaType {
		PHOTO,
		VIDEO
	}
	
	public interface ShareCallback {
		void onShared(ShareDialog dialog, List<Uri> narrowUris);
	}
	
	
	public static class ShareOption {
		public View view = null;
		private int labelRes;
		private String name;

		private int iconRes;
		private ShareCallback callback;
		
		public ShareOption(String name, int iconRes, int labelRes, ShareCallback callback) {
			this.name = name;
			this.iconRes = iconRes;
			this.labelRes = labelRes;
			this.callback = callback;
		}
		
		
		public ShareOption(String name,View view, ShareCallback callback) {
			this.name = name;
			this.view = view;
			this.callback = callback;
		}
	}
	
	/**
	 * Returns null without building anything when uris is empty, so callers must check the result.
	 */
	public static ShareDialog create(final Activity activity, final ShareOption[] options, final ArrayList<Uri> uris, String title, String message, ShareMediaType type) {
		ShareDialog shareDialog = null;
		
		if(uris.isEmpty()) {
			return shareDialog;
		}
		
		BottomSheet.Builder builder = new BottomSheet.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(title);
		
		Intent shareIntent;
		
		
		// This order becomes the order of preferred apps in the grid, after the custom options.
		List<String> preferredPackageNames = CollectionUtils.asList(
				"com.whatsapp",
				"com.google.android.apps.babel",
				"com.google.android.gm",
				"com.facebook",
				"com.instagram.android");
		
		if(type == ShareMediaType.VIDEO) {
			// For videos, YouTube is ranked after the other preferred apps.
			preferredPackageNames.add("com.google.android.youtube");
			shareIntent = AppEnvironment.createVideoIntent(activity, uris, message);
		} else {
			shareIntent = AppEnvironment.createImageIntent(activity, uris, message);
		}
		
		AppShareGrid shareGrid = new AppShareGrid(activity, shareIntent);

		String[] preferredPackagesArray = new String[preferredPackageNames.size()];
		preferredPackagesArray = preferredPackageNames.toArray(preferredPackagesArray);
		shareGrid.setPreferredPackages(preferredPackagesArray);
		
		// Options are added in array order to a grid that has no other custom entries, so a custom
		// grid position equals the option's index in options.
		if(options != null) {
			for(ShareOption option:options) {
				if(option.view != null) {
					shareGrid.addCustomView(option.view);
				} else {
					shareGrid.addCustomItem(option.iconRes, option.labelRes);
				}
			}
		}
		
		builder.setContent(shareGrid.createView());
		
		shareDialog = new ShareDialog(builder);
		final ShareDialog finalDialog = shareDialog;
		final Intent finalIntent = shareIntent;
		
		shareGrid.setListener(new AppShareGrid.ShareListener() {

			@Override
			public void onCustomItemClick(int position) {
				ShareOption option = options[position];
				String op = option.name;
				// Options built without a name are logged as "custom".
				if(op == null) {
					op = "custom";
				}
				AnalyticsProvider.getAnalytics().logEvent("shareUsing", op);
				EventTracker.getInstance().track(op, type.name());
				// The dialog is not dismissed here; the callback receives it and decides.
				option.callback.onShared(finalDialog, uris);
			}

			@Override
			public void onAppSelected(String packageName, String className) {
				// Setting the component turns the share intent into an explicit one for the tapped
				// activity.
				finalIntent.setClassName(packageName, className);

				AnalyticsProvider.getAnalytics().logEvent("shareUsing", packageName);
				EventTracker.getInstance().track(packageName, type.name());
				
				activity.startActivity(finalIntent);
				// Dismissed only after the activity has been started.
				finalDialog.dismiss();
			} 

		});
		
		return shareDialog;
	}
}
