/*
 * Adds a source VideoItem and a list of cut ranges to the effects model. Each cut is a (start
 * frame, length) pair. It answers whether a frame is cut and how many frames of a span remain once
 * cuts are removed.
 */
package com.ixneren.common.android.video;

import java.util.List;

public class TimelineVideo extends VideoEffects {
	
	private VideoItem video;
	
	private List<android.support.v4.util.Pair<Integer, Integer>> cutRanges;
	
	public VideoItem getVideo() {
		return video;
	}

	public boolean isCutAt(int frame) {
		if (cutRanges == null) {
			return false;
		}
		
		for (android.support.v4.util.Pair<Integer, Integer> range : cutRanges) {
			// A range covers frames from first up to, but not including, first + second.
			if (range.first <= frame && (range.first + range.second) > frame) {
				return true;
			}
		}
		return false;
	}
	
	public int getLengthWithoutCuts(int startFrame, int endFrame) {
		int outputFrameCount = endFrame - startFrame;
		if (cutRanges == null) {
			return outputFrameCount;
		}
		
		for (android.support.v4.util.Pair<Integer, Integer> range : cutRanges) {
			// Each cut is clipped to [startFrame, endFrame) before it is subtracted, e.g. span
			// 0..100 with cut (40, 30) overlaps 40..70, leaving 70 frames.
			int cutStart = Math.max(startFrame, range.first);
			int cutEnd = Math.min(endFrame, range.first + range.second);
			if (cutStart < cutEnd) {
				outputFrameCount -= cutEnd - cutStart;
			}
		}
		
		return outputFrameCount;
	}

	protected TimelineVideo() {
		// Start and end time both become 0, so isActiveAt is false for every timestamp and
		// fractionAt returns 1.
		super(0, 0);
	}

}
