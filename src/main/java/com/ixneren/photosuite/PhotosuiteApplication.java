package com.ixneren.photosuite;

import android.app.Application;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppStorageDirs;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.iap.BillingKeys;
import com.ixneren.common.android.iap.BillingKeysProvider;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.facedetection.FaceDb;
import com.ixneren.faceeditor.tools.ToolRegistry;
import com.ixneren.faceeditor.tools.GalleryPresenter;
import com.ixneren.photosuite.ads.DocListPromo;
import com.ixneren.photosuite.analytics.AnalyticsTracker;
import com.ixneren.photosuite.editor.DocumentStorage;
import com.ixneren.photosuite.editor.gallery.EditorConfigHolder;
import com.ixneren.photosuite.editor.gallery.EditorPlugin;
import com.ixneren.photosuite.editor.gallery.EditorPluginLocator;
import com.ixneren.photosuite.editor.gallery.EditorSession;
import com.ixneren.photosuite.editor.gallery.NamedEntry;
import com.ixneren.photosuite.editor.gallery.NamedEntryHolder;
import com.ixneren.photosuite.editor.gallery.SessionHolder;
import com.ixneren.photosuite.editor.gallery.SocialHolder;
import com.ixneren.photosuite.jobs.PeriodicTaskService;

/**
 * The app's Application (named in the manifest): makes the one-time set-up calls the rest of the
 * code expects to have run before any screen starts.
 */
public class PhotosuiteApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppPreferences.upgradeOldPrefs(this);
		RemoteConfig.getInstance().setDefaults(AppPreferences.getDefaultRemoteConfig());
		RemoteConfig.getInstance().setDefaults(DocListPromo.getConfigDefaults());
		FaceDb.init(this);
		AnalyticsProvider.setAnalytics(AnalyticsTracker.getInstance(this));
		EditorConfigHolder.setConfig(new ToolRegistry());
		SessionHolder.setCurrent(new EditorSession());
		// TermsActivity loads the URL of the setting this entry's label names.
		NamedEntryHolder.setEntry(new NamedEntry("terms", "terms_url"));
		// The obfuscated public key is the maker's and is not in these sources; the third part is
		// the product id decryptPayload keys on.
		String removeAdsSku = ProductSku.PCM_REMOVE_ADS.getSkuId();
		BillingKeysProvider.setKeys(new BillingKeys(null, null, removeAdsSku, removeAdsSku));
		SocialHolder.setSocial(new SocialClients());
		String packsDir = DocumentStorage.getPacksDir(this);
		ContentPacksManager.getInstance().init(this, RemoteConfig.getInstance().getString("packs_dir"), packsDir, new FontPackInstallListener(this, packsDir));
		PeriodicTaskService.schedule(this, PeriodicTaskService.ScheduleMode.ON_SCHEDULE);
		EditorPluginLocator.setFactory(new EditorPluginLocator.Factory() {
			@Override
			public EditorPlugin create() {
				return new GalleryPresenter();
			}
		});
		AppStartup.performStartupTasks(this);
	}
}
