/*
 * Keeps one shared ActivityCallbacks, created eagerly in a public static field that callers may
 * replace.
 */
package com.ixneren.photosuite.editor.gallery;

public class ActivityCallbacksHolder {
    public static ActivityCallbacks defaultCallbacks = new ActivityCallbacks();
    public static ActivityCallbacks getDefaultCallbacks() {
        return defaultCallbacks;
    }
}
