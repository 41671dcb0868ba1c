package com.ixneren.photosuite.editor.gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra tasks the daily clean-up runs after its own work. None is registered in this app.
 */
public class CleanupTasks {
	private static final List<Runnable> tasks = new ArrayList<Runnable>();

	public static Iterable<Runnable> getTasks() {
		return tasks;
	}
}
