/*
 * Helpers for the editor's share flow: checking free storage, exporting an image and getting a
 * scanned Uri for it, finding the first installed app from a package list, and building the share
 * dialog. createShareIntent builds a ShareDialog whose first option is a save-to-gallery row
 * backed by an inflated view. Its optional second option opens a confirmation dialog that emails
 * the first shared image. The save row's label and button are captured by its callback, so the row
 * updates in place when the option is used.
 */
package com.ixneren.photosuite.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixneren.common.Files;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.MediaScanHelper;
import com.ixneren.common.android.SaveButton;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.ShareDialog;
import com.ixneren.photosuite.PhotoSuiteConfig;
import com.ixneren.photosuite.res.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    private static final String TAG = ShareUtils.class.getSimpleName();
    public static  final String FACE_CHANGER_PACKAGE =
            IxnerenAppInfo.FACE_CHANGER.getPackageName();

    /**
     * Returns true only when the available storage reported by AppEnvironment is strictly above
     * the fixed 10485760 threshold.
     */
    public static boolean hasEnoughStorage() {
        return AppEnvironment.getAvailableStorage() > 10485760L;
    }

    public static void showNoStorageError(Context context) {
        AppEnvironment.showErrorDialog(context, R.string.error_no_storage,
                R.string.error_no_space_error_sd_card);
    }

    /**
     * Exports the file at globalPath, keeping its extension, then passes the exported path to
     * MediaScanHelper with a 5000L limit. Returns the Uri that the scan yields; export failures
     * surface as IOException.
     */
    public static Uri saveToCache(Context context, String globalPath) throws IOException {
        return MediaScanHelper.scanFile(context,
                AppEnvironment.exportFile(context, globalPath, Files.getExtension(globalPath)), 5000L);
    }

    /**
     * Checks packages in array order and returns the first one the package manager knows. Returns
     * null if none is installed or the array is empty. A missing package raises
     * NameNotFoundException, which only moves the loop on to the next name.
     */
    public static ApplicationInfo findInstalledApp(Context context, String[] appPackages) {
        ApplicationInfo appInfo = null;
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : appPackages) {
            try {
                appInfo = packageManager.getApplicationInfo(packageName, 0);
                break;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }
        return appInfo;
    }

    /**
     * The save-to-gallery option always comes first; the Ixneren option follows only when the
     * config enables it. The app must define a string named share_text_market_link. It is looked
     * up by name in the app's own package, and getIdentifier returns 0 when the string is absent.
     */
    public static ShareDialog createShareIntent(
            final Activity activity,
            ArrayList<Uri> shareUris) {
        // share
        int resId = activity.getResources().getIdentifier("share_text_market_link", "string",
                AppEnvironment.getPackageName(activity));
        AppLog.assertTrue(0!=resId, "Product must define share_text_market_link string!");

        final String shareSubject = activity.getResources().getString(
                        R.string.share_drawing);
        // share_text is a format string, filled with the app name and then the market-link string
        // found above.
        final String shareText = String.format(activity.getString(
                        R.string.share_text),
                        activity.getString(R.string.app_name),
                        activity.getString(resId));
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.common_code_item_save_to_gallery, null);
        // More than one Uri switches the save confirmation toast to its plural text.
        final boolean multiImageShare = shareUris.size() > 1;
        final TextView saveToGalleryTextView =
                (TextView) view.findViewById(R.id.save_to_gallery_label);
        final SaveButton saveToGalleryButton =
                (SaveButton) view.findViewById(R.id.save_to_gallery_button);

        view.setClickable(false);
        // The button starts in the SAVE state; the save callback checks for SAVED so its feedback
        // runs only once per dialog.
        saveToGalleryButton.setState(SaveButton.State.SAVE);

        saveToGalleryTextView.setText(
                activity.getString(R.string.save_to_gallery));


        ShareDialog.ShareOption saveToGalleryShareOption =
                new ShareDialog.ShareOption("save", view,
                        createSaveToGalleryHandler(activity,
                                multiImageShare, saveToGalleryTextView, saveToGalleryButton));

        ShareDialog.ShareOption[] shareOptions;
        if (PhotoSuiteConfig.isShareWithIxnerenEnabled()) {
            shareOptions = new ShareDialog.ShareOption[] {
                saveToGalleryShareOption,
                createIxnerenShareOption(activity)
            };
        } else {
            shareOptions = new ShareDialog.ShareOption[] {
                    saveToGalleryShareOption
            };
        }

        final ShareDialog shareDialog = ShareDialog.create(activity,
                shareOptions,
                shareUris,
                shareSubject,
                shareText,
                ShareDialog.ShareMediaType.PHOTO);

        return shareDialog;
    }

    /**
     * Tapping this option only opens a confirmation dialog. Nothing is sent unless the user
     * confirms, and the "no thanks" button just dismisses it.
     */
    private static ShareDialog.ShareOption createIxnerenShareOption(final Activity activity) {
        return new ShareDialog.ShareOption(
                "ixneren",  R.string.share_with_ixneren_title,
                R.drawable.ic_podium_grey,
                new ShareDialog.ShareCallback() {
                    @Override
                    public void onShared(final ShareDialog dialog, final List<Uri> list) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        builder.setView(inflater.inflate(R.layout.photosuite_share_with_ixneren_dialog, null));
                        builder.setTitle(R.string.share_with_ixneren_title);
                        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.informal_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String to = "contact+creativity@studio.example";
                                String subject =
                                        activity.getResources().getString(R.string.share_with_ixneren_email_subject);
                                String body =
                                        activity.getResources().getString(R.string.share_with_ixneren_email_body);
                                // Only the first Uri is attached, so a multi-image share sends one
                                // image, and an empty list throws here.
                                Uri uri = list.get(0);
                                String chooserTitle =
                                        activity.getResources().getString(R.string.send);

                                // Passes the subject, body, attachment and recipient to
                                // AppEnvironment.sendEmail, with the localized send title for the
                                // chooser.
                                AppEnvironment.sendEmail(activity, subject, body, uri,
                                        chooserTitle, to);
                            }
                        });
                        builder.show();
                    }
                }
        );
    }

    private static ShareDialog.ShareCallback createSaveToGalleryHandler(
            final Activity activity,
            final boolean multiImageShare,
            final TextView saveToGalleryTextView,
            final SaveButton saveToGalleryButton) {
        return new ShareDialog.ShareCallback() {
            @Override
            public void onShared(ShareDialog dialog, List<Uri> list) {
                // Acts only while the button is not yet SAVED: it relabels the row, marks the
                // button saved and shows the singular or plural toast. Later taps do nothing, and
                // the Uri list is not used here.
                if (!saveToGalleryButton.getState().equals(SaveButton.State.SAVED)) {
                    final int toastResource;

                    if (multiImageShare) {
                        toastResource = R.string.saved_to_gallery_plural;
                    } else {
                        toastResource = R.string.saved_to_gallery;
                    }

                    saveToGalleryTextView.setText(R.string.saved_to_gallery_short);
                    saveToGalleryButton.setState(SaveButton.State.SAVED);
                    Toast.makeText(activity, toastResource, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
}
