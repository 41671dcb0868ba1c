/*
 * Immutable holder that pairs a picker source with three integers (index, count and size), fixed
 * at construction and exposed only through getters. Nothing here checks the values or relates them
 * to each other.
 */
package com.ixneren.photosuite.editor;

import com.ixneren.photopicker.PhotoPickerActivity;

public class PickerItem {
    private PhotoPickerActivity.Options.Source listener;
    private int index;
    private int count;
    private int size;

    public PickerItem(PhotoPickerActivity.Options.Source listener, int index,
                      int count, int size) {
        super();
        this.listener = listener;
        this.index = index;
        this.count = count;
        this.size = size;
    }

    public PhotoPickerActivity.Options.Source getListener() {
        return listener;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }
}
