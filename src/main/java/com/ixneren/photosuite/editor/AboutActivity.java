/*
 * Builds the About screen: it shows the version and build date, fills in a support tag once an
 * asynchronous fetch returns, and links to the credits and terms screens. Seven taps on the
 * version text schedule the periodic background task to run immediately. Start and stop are
 * forwarded to analytics, and pause, resume and destroy to the ad manager. The ad manager is
 * created last in onCreate, so those ad calls rely on onCreate having finished.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixneren.ads.lib.AdManager;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.SupportTags;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.photosuite.res.R;
import com.ixneren.photosuite.jobs.PeriodicTaskService;

public class AboutActivity extends AppCompatActivity {
    /**
     * Created at the end of onCreate and released in onDestroy, so it is set for every lifecycle
     * callback after creation.
     */
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photosuite_editor_activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String versionDetailsText = "Version " + AppEnvironment.getVersionName(this) + " Built " + AppEnvironment.getBuildDate((Context) this);

        final TextView userInfo = (TextView) findViewById(R.id.user_info);
        // Placeholder shown until SupportTags.fetch delivers the tag; the callback then replaces
        // the whole text with the fetched value.
        userInfo.setText("Support tag: ...");

        SupportTags.fetch(this, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                userInfo.setText("Support tag: " + result);
            }
        });

        TextView versionDetails = (TextView) findViewById(R.id.build_info);
        versionDetails.setText(versionDetailsText);
        versionDetails.setOnClickListener(new View.OnClickListener() {
            // The counter lives in this listener instance, so it persists across taps while the
            // activity lives. Example: taps one to six do nothing; the seventh schedules the task,
            // shows the toast and resets the count to zero, so another seven taps are needed.
            int tapCount = 0;
            @Override
            public void onClick(View view) {
                tapCount++;
                if (tapCount>=7) {
                    tapCount = 0;
                    PeriodicTaskService.schedule(AboutActivity.this, PeriodicTaskService.ScheduleMode.IMMEDIATELY);
                    Toast.makeText(AboutActivity.this, "I heard you.", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.credits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCredits();
            }
        });


        findViewById(R.id.terms_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTerms();
            }
        });

        adManager = AdManager.create(this);

    }

    protected void openCredits() {
        startActivity(new Intent(this, CreditsActivity.class));
    }

    protected void openTerms() {
        startActivity(new Intent(this, TermsActivity.class));
    }

    @Override
    protected void onStop() {
        // Analytics is told before super.onStop here, and the same happens before super.onStart
        // below.
        AnalyticsProvider.getAnalytics().onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        AnalyticsProvider.getAnalytics().onActivityStart(this);
        super.onStart();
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
    protected void onDestroy() {
        adManager.destroy();
        super.onDestroy();
    }
}
