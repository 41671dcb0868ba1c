/*
 * Lazily loads the catalog once from the app's bundled catalog.json asset and caches it. Reads and
 * the first load are serialized on the shared LOCK.
 */
package com.ixneren.content.catalog;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.Files;

import java.io.IOException;
import java.io.InputStream;

public class CatalogProvider {
  private static final String TAG = CatalogProvider.class.getSimpleName();
  private static final Catalog EMPTY_CATALOG = new Catalog();
  public static final Object LOCK = new Object();
  
  public static CatalogProvider instance;
  
  private Context ctx;
  
  private Catalog catalog;

  public static CatalogProvider getInstance(Context ctx) {
    if (instance == null) {
      instance = new CatalogProvider(ctx);
    }
    return instance;
  }
  
  private CatalogProvider(Context ctx) {
    this.ctx = ctx;
  }

  /**
   * On an IOException the error is logged and reported, and the shared empty catalog is returned.
   * The cache field stays null, so the next call tries the load again.
   */
  public Catalog getCatalog() {
    synchronized (LOCK) {
      if (catalog != null) {
        return catalog;
      }
      
      try {
        return loadCatalog();
      } catch (IOException e) {
        String message = "Failed reading catalog, returning empty catalog. " + e.getLocalizedMessage();
        AppLog.error(TAG,  message);
        AppLog.reportError(message);
      }
      
      return EMPTY_CATALOG;
    }
  }

  private Catalog loadCatalog() throws IOException {
    byte[] buffer = new byte[1024];
    
    AssetManager assetManager = ctx.getAssets();
    InputStream is = assetManager.open("catalog.json");
    
    String catalogStr = Files.readAsString(is, buffer);
    // The field is assigned only after parsing succeeds, because fromJson throws before this
    // assignment otherwise.
    catalog = Catalog.fromJson(catalogStr);

    return catalog;
  }
  
}
