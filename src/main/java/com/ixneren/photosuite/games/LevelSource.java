package com.ixneren.photosuite.games;

import java.util.List;

/**
 * A game's list of levels.
 */
public interface LevelSource {
	List<? extends Level> getLevels();

	boolean containsLevelId(String levelId);
}
