/*
 * Pairs a key with a display label; only the label has a getter.
 */
package com.ixneren.photosuite.editor.gallery;

public class NamedEntry {
    private String key;
    private String label;

    public NamedEntry(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
