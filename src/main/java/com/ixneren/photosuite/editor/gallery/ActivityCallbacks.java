/*
 * Holds an onActivityCreated hook that does nothing unless a subclass overrides it.
 */
package com.ixneren.photosuite.editor.gallery;

import android.app.Activity;
import android.os.Bundle;

public class ActivityCallbacks {

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

}
