package com.ixneren.common.android.undo;

/**
 * One step on an UndoStack. Plugins keep their own state types; the document stack holds image
 * states whose bitmaps live in a bitmap cache.
 */
public interface UndoState {
}
