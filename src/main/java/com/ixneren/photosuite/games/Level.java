package com.ixneren.photosuite.games;

/**
 * One playable level of a game, as a LevelSource lists it.
 */
public interface Level {
}
