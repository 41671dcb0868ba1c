/*
 * Listens for pack installs and reloads fonts from the FONT subfolder when the installed pack has
 * font content.
 */
package com.ixneren.photosuite;

import android.content.Context;

import com.ixneren.common.Files;
import com.ixneren.common.android.textrendering.FontManager;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.packs.ContentRegistry;
import com.ixneren.content.packs.PackInstaller;

/**
 * Reloads fonts when an installed pack contains fonts.
 */
public class FontPackInstallListener implements PackInstaller.PackInstalledListener {

    private Context appContext;
    private String packName;

    public FontPackInstallListener(Context context, String packName) {
        appContext = context;
        this.packName = packName;
    }


    @Override
    public void onPackInstalled(String packName) {
        ContentRegistry registry = ContentRegistry.getInstance(appContext);
        // The type check uses the name passed to the callback, while the path below is built from
        // the name given to the constructor.
        if (registry.packHasType(packName, ContentItem.ContentType.FONT)) {
            FontManager.getInstance().loadFonts(Files.join(this.packName, new String[]{ContentItem.ContentType.FONT.getValue()}));
        }
    }

}
