/*
 * Catches Play Store install-referrer broadcasts to queue a link id taken from the referrer extra.
 * Every other action is passed to the base GlobalBroadcastReceiver.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.content.Intent;

import com.ixneren.common.android.AppLog;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.GlobalBroadcastReceiver;

public class PhotosuiteEditorGlobalBroadcastReceiver extends GlobalBroadcastReceiver {
    private static final String IXNEREN_LINK_PREFIX = "ixnerenLink=";
    private static final String TAG = "PhotosuiteEditorGlobalBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set for any referrer broadcast, matched prefix or not, so such broadcasts never reach
        // the base receiver.
        boolean processed = false;

        String action = intent.getAction();

        if (action.equals("com.android.vending.INSTALL_REFERRER")) {
            processed = true;

            String referrer = intent.getStringExtra("referrer");
            if (referrer != null && referrer.startsWith(IXNEREN_LINK_PREFIX)) {
                // Keeps the text after the prefix. Example: "ixnerenLink=abc" queues the install
                // id "abc", saved asynchronously.
                String quizId = referrer.substring(IXNEREN_LINK_PREFIX.length());

                AppLog.debug(TAG, "Referrer with ixnerenLink found for quiz id ["+quizId+"]");
                // The id goes into AppPreferences and is written with saveAsync, so onReceive does
                // not wait on storage.
                AppPreferences.getInstance(context).setQueuedInstallId(quizId);
                AppPreferences.getInstance(context).saveAsync(context);
            } else {
                // Covers a referrer extra that is missing (logged as null) and one without the
                // prefix.
                AppLog.warn(TAG, "Referrer with no ixnerenLink [" + referrer + "]");
            }
        }

        if (!processed) {
            super.onReceive(context, intent);
        }

    }
}
