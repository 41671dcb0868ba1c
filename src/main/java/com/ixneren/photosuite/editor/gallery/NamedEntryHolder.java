/*
 * Keeps one shared NamedEntry in a static field; getEntry returns null until setEntry runs.
 */
package com.ixneren.photosuite.editor.gallery;

public class NamedEntryHolder {
    private static NamedEntry entry;

    public static NamedEntry getEntry() {
        return entry;
    }

    public static void setEntry(NamedEntry entry) {
        NamedEntryHolder.entry = entry;
    }

}
