package com.ixneren.stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.ixneren.common.android.textrendering.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Serves the font files of a folder as the device's font provider: the fonts stand-in, installed as the package
 * com.google.android.gms signed with the certificate the app's font certs resource names.
 */
public class FontFolder {

	public static void serve(File folder) {
		Context app = RuntimeEnvironment.getApplication();
		String[] certs = app.getResources().getStringArray(R.array.com_google_android_gms_fonts_certs);
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.signatures = new Signature[certs.length];
		for (int i = 0; i < certs.length; i++) {
			gms.signatures[i] = new Signature(Base64.decode(certs[i], Base64.DEFAULT));
		}
		ProviderInfo provider = new ProviderInfo();
		provider.authority = "com.google.android.gms.fonts";
		provider.packageName = gms.packageName;
		provider.name = FontsProvider.class.getName();
		gms.providers = new ProviderInfo[] {provider};
		shadowOf(app.getPackageManager()).installPackage(gms);
		ContentProviderController.of(new FontsProvider(folder)).create(provider);
	}
}
