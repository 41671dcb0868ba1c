/*
 * Shows the bundled credits.html asset in a WebView, with a banner ad paused, resumed and
 * destroyed with the activity. Seven taps on the view with id rd open a prompt, and its answer is
 * passed to DebugCommands.apply. Analytics start and stop are reported before the super calls.
 */
package com.ixneren.photosuite.editor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixneren.ads.lib.AdManager;
import com.ixneren.common.Files;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.PromptDialog;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.photosuite.res.R;
import com.ixneren.photosuite.editor.debugging.DebugCommands;

import java.io.IOException;
import java.io.InputStream;

public class CreditsActivity extends AppCompatActivity {
    /**
     * Counts taps for the activity's lifetime and goes back to zero each time it reaches seven.
     */
    private int tapCount;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photosuite_editor_activity_credits);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView wv = (WebView) findViewById(R.id.webview);
        // If the asset cannot be opened or read, the IOException is swallowed and the WebView
        // stays empty.
        try {
            InputStream is = getAssets().open("credits.html");
            // Reads the whole asset into one string through a 1024-byte buffer.
            String s = Files.readAsString(is, new byte[1024]);
            wv.loadData(s, "text/html", null);
        } catch (IOException e) {
        }

        findViewById(R.id.rd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapCount++;
                if (tapCount==7) {
                    showQuestDialog();
                    tapCount = 0;
                }
            }
        });

        // Created through BannerAds, not AdManager.create; onPause, onResume and onDestroy below
        // all rely on it being set.
        adManager = BannerAds.createAdView(this);
    }

    private void showQuestDialog() {
        PromptDialog.show(this, "What is your quest?", new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                try {
                    // Input the commands reject raises IllegalArgumentException, which is caught
                    // here and answered with a toast, not a crash.
                    DebugCommands.apply(CreditsActivity.this, result);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(CreditsActivity.this, "Your wish is my command.", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    @Override
    protected void onPause() {
        adManager.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        adManager.resume();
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

    @Override
    protected void onDestroy() {
        adManager.destroy();
        super.onDestroy();
    }

}
