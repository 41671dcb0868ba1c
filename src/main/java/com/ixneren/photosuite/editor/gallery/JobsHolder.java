/*
 * Exposes a static ExtraNotificationSource that starts as null and is returned as is.
 */
package com.ixneren.photosuite.editor.gallery;

import com.ixneren.photosuite.jobs.ExtraNotificationSource;

public class JobsHolder {
    private static ExtraNotificationSource jobs = null;

    public static ExtraNotificationSource getJobs() {
        return jobs;
    }
}
