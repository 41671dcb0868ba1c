/*
 * Produces plugins through a static Factory; getPlugin calls create on every request, so
 * setFactory must run first or getPlugin throws NullPointerException.
 */
package com.ixneren.photosuite.editor.gallery;

public class EditorPluginLocator {
    public interface Factory {
        public EditorPlugin create();
    }

    private static Factory factory;

    public static EditorPlugin getPlugin() {
        return factory.create();
    }

    public static void setFactory(Factory galleryPluginFactory) {
        EditorPluginLocator.factory = galleryPluginFactory;
    }

}
