package com.ixneren.photosuite.editor.debugging;

import android.content.Context;

import com.ixneren.common.android.FeatureFlags;

/**
 * The hidden commands typed into the Credits screen's prompt. A command is the key of a debug
 * flag and flips it (on when off, off when on); anything else is not a command.
 */
public class DebugCommands {
	private static final FeatureFlags.Flag[] FLAGS = {FeatureFlags.CLEANUP_NOW, FeatureFlags.SHOW_NOTIFICATIONS_NOW, FeatureFlags.EXTENDED_HISTORIC_SCAN};

	public static void apply(Context context, String command) {
		for (FeatureFlags.Flag flag : FLAGS) {
			if (flag.getKey().equals(command)) {
				flag.setEnabled(!flag.isEnabled());
				return;
			}
		}
		throw new IllegalArgumentException("Unknown command: " + command);
	}
}
