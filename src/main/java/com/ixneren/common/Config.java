package com.ixneren.common;

import com.ixneren.common.time.Clock;

/**
 * The player options; GlVideoView hands them to GlMoviePlayer as its time source.
 */
public class Config {

	public static class Options extends Clock {
	}

	public static Options getOptions() {
		return new Options();
	}
}
