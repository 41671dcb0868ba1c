/*
 * Returns a shared PromoController from a static field that starts as null.
 */
package com.ixneren.photosuite.editor.gallery;

public class PromoControllerHolder {
    public static PromoController getController() {
        return controller;
    }

    private static PromoController controller;
}
