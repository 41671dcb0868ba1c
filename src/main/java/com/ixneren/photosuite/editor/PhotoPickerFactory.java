/*
 * Builds a photo picker intent builder with the primary sources plus the provider from
 * getFacebook(). It adds the secondary sources and their provider only when the suite config
 * enables them, then sets the required local path. The caller still has to launch the returned
 * builder.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;

import com.ixneren.common.android.AppLog;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.PhotoSuiteConfig;
import com.ixneren.photosuite.editor.gallery.SocialHolder;

public class PhotoPickerFactory {
    public static PhotoPickerActivity.IntentBuilder createPicker(
            Context context,
            String localPath) {
        PhotoPickerActivity.IntentBuilder picker = new PhotoPickerActivity.IntentBuilder(context);
        picker.enablePrimaryProviders();
        picker.addProviders(SocialHolder.getSocial().getFacebook());
        if (PhotoSuiteConfig.isSecondaryPickerEnabled()) {
            picker.enableSecondaryProviders();
            picker.addProviders(SocialHolder.getSocial().getInstagram());
        }
        AppLog.assertTrue(localPath != null, "Must supply local path");
        picker.setLocalPath(localPath);

        return picker;
    }
}
