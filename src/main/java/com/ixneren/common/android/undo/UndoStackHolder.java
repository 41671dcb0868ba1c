package com.ixneren.common.android.undo;

import com.ixneren.common.android.bitmapfile.BitmapCache;

import java.util.concurrent.ExecutorService;

/**
 * Owns a document's undo stack and the cache that keeps its image states' bitmaps: the bitmaps of
 * states dropped by a push are evicted on the executor.
 */
public class UndoStackHolder {
	private UndoStack stack;
	private BitmapCache bitmapCache;
	private ExecutorService executor;

	public UndoStackHolder(UndoStack stack, BitmapCache bitmapCache, ExecutorService executor) {
		this.stack = stack;
		this.bitmapCache = bitmapCache;
		this.executor = executor;
	}

	public UndoStack getStack() {
		return stack;
	}

	public void push(UndoState state) {
		for (final UndoState dropped : stack.saveState(state)) {
			if (dropped instanceof ImageState) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						bitmapCache.evict(((ImageState) dropped).getBitmapId());
					}
				});
			}
		}
	}
}
