/*
 * Declares how an editor promotion is checked for readiness, shown and dismissed, and how it
 * follows pause, resume and release calls.
 */
package com.ixneren.photosuite.editor.gallery;

import android.content.Context;

import com.ixneren.photosuite.editor.EditorActivity;
import com.ixneren.photosuite.editor.EditorFragment;

public interface PromoController {

    boolean isReady();

    void dismiss();

    void showEditorPromo(Context context, EditorActivity editorActivity, EditorFragment instance, String source);

    void release();

    void pause();

    void resume();
}
