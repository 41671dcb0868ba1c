/*
 * Declares the lifecycle a gallery plugin follows, from initialisation and attachment to a
 * GalleryFragment through pause and resume to destruction.
 */
package com.ixneren.photosuite.editor.gallery;

import com.ixneren.photosuite.editor.GalleryFragment;

public interface EditorPlugin {

    public void init();
    public void attachEditor(GalleryFragment editorFragment);
    public boolean isEnabled();
    public void pause();
    public void resume();
    public void destroy();
    public void refresh();
    public int getPosition();

}
