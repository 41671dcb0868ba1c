package com.ixneren.common.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.ixneren.common.time.Clock;
import com.ixneren.photosuite.drawer.FaceEditorPromoActivity;
import com.ixneren.photosuite.lib.R;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.photosuite.analytics.AnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PromoMovieTest {

	@Before
	public void setUp() {
		AnalyticsProvider.setAnalytics(AnalyticsTracker.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** The test's time: it stands in for the wall clock so the movie plays in steps. */
	static class SteppedClock extends Clock {
		long now = 1000;

		@Override
		public long now() {
			return now;
		}
	}

	@Test
	public void thePromoMoviePlaysItsScriptToTheEndAndTheScreenLoopsIt() {
		ActivityController<FaceEditorPromoActivity> controller = Robolectric.buildActivity(FaceEditorPromoActivity.class).create();
		MoviePlayerView player = (MoviePlayerView) controller.get().findViewById(R.id.movie_player);
		GlMoviePlayer renderer = ReflectionHelpers.getField(player.getChildAt(0), "renderer");
		SteppedClock clock = new SteppedClock();
		ReflectionHelpers.setField(renderer, "timeSource", clock);

		// Laid out, the screen builds its script and plays it.
		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(renderer.hasTimeline());

		// The test stands in for the GL thread, which draws a frame each 100 ms.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 320, 320);
		View download = controller.get().findViewById(R.id.download);
		Drawable normal = download.getBackground();
		boolean highlighted = false;
		int lastTime = 0;
		while (renderer.getCurrentTime() >= lastTime) {
			lastTime = renderer.getCurrentTime();
			clock.now += 100;
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			highlighted |= download.getBackground() != normal;
		}
		// The script ran to its end (25.6 s) with the download button lit near it, and the
		// finish made the screen play it again from the start.
		assertEquals(25599, lastTime);
		assertTrue(highlighted);
		assertTrue(renderer.getCurrentTime() < 1000);
	}
}
