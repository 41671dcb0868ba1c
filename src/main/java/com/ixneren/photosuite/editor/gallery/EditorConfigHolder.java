/*
 * Stores one process-wide EditorConfig in a static field; getConfig returns null until setConfig
 * has run.
 */
package com.ixneren.photosuite.editor.gallery;

public class EditorConfigHolder {
    private static EditorConfig config;

    public static EditorConfig getConfig() {
        return config;
    }

    public static void setConfig(EditorConfig config) {
        EditorConfigHolder.config = config;
    }

}
