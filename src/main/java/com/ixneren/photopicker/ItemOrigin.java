package com.ixneren.photopicker;

/**
 * The picker tab an item was listed by.
 */
public enum ItemOrigin {
    GALLERY,
    VIDEOS,
    FACES
}
