/*
 * Checks that a press and release at one point on the seek bar report a seek start, one progress
 * value and a seek end, in that order.
 */
package com.ixneren.common.android.video;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's example of the video library: a tap on the seek bar seeks to that point.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSeekBarTest {

	@Test
	public void tapSeeksToThatPoint() {
		final List<String> events = new ArrayList<String>();
		VideoSeekBar seekBar = new VideoSeekBar(RuntimeEnvironment.getApplication());
		// The bar is laid out 1000 px wide, so a tap at x = 500 is expected to report progress
		// 0.5.
		seekBar.layout(0, 0, 1000, 100);
		seekBar.setOnSeekBarChangeListener(new VideoSeekBar.SeekListener() {
			public void onProgressChanged(float progress) {
				events.add("seek to " + progress);
			}
			public void onSeekStart() {
				events.add("start");
			}
			public void onSeekEnd() {
				events.add("end");
			}
		});
		// Down and up come at the same point with no move between them, yet the listener must
		// still see exactly one progress value.
		seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 50, 0));
		seekBar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 500, 50, 0));
		assertEquals("[start, seek to 0.5, end]", events.toString());
	}
}
