/*
 * Plays a looping animated demo of a face-editing app, built in code, and offers a button that
 * opens the app's store page. After the player view's first layout, buildScript chains seven
 * segment builders into one ClipSequence and hands it to the MoviePlayerView; each builder gets
 * the running start time and returns its own length. The outro builder also stores a highlight
 * window in arrowStartTime and arrowEndTime, and onDrawFrame reads that window on every frame to
 * swap the download button's background. onPlayEnded restarts playback and onPause stops it.
 * onResume either finishes with RESULT_OK when the package is already installed or restarts the
 * movie from the beginning.
 */
package com.ixneren.photosuite.drawer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.BouncingInterpolator;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.promo.PromoSource;
import com.ixneren.common.android.video.VideoSegment;
import com.ixneren.common.android.video.ClipSequence;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.TextBitmapSource;
import com.ixneren.photosuite.lib.R;

public class FaceEditorPromoActivity extends Activity implements MoviePlayerView.OnPlayStateChangeListener, MoviePlayerView.OnDrawFrameListener {

	/**
	 * Target app whose package name is checked for installation in onResume and passed to the
	 * store page.
	 */
	private final static IxnerenAppInfo appInfo = IxnerenAppInfo.FACE_EDITOR;	
	
	private MoviePlayerView moviePlayer;
	private View downloadButton;
	
	/**
	 * Last background state applied to downloadButton, so onDrawFrame touches the view only when
	 * the in-window state flips rather than on every frame.
	 */
	private boolean promoButtonHighlighted = false;
	
	/**
	 * Script-time highlight window in ms, written by buildOutroSegment. Both stay 0 until the
	 * script is built, so the window [0, 0) matches no frame.
	 */
	private int arrowStartTime;
	private int arrowEndTime;
	
	/**
	 * Promo origin passed to the store page. It defaults to the drawer and is replaced by the
	 * "source" intent extra when that extra is present.
	 */
	private PromoSource source;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photosuite_activity_face_editor_promo);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FaceEditorPromoActivity.this.finish();
			}
		});
		
		source = PromoSource.PHOTOSUITE_DRAWER;
		if (getIntent() != null){
			if (getIntent().hasExtra("source")) {
				source = PromoSource.fromName(getIntent().getStringExtra("source"));
			} 
		}
	
		downloadButton = findViewById(R.id.download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openStore();
			}
		});
		
		moviePlayer = (MoviePlayerView) findViewById(R.id.movie_player);
		// Colour 0 is fully transparent, so the layout behind the player shows through.
		moviePlayer.setBackgroundColor(0);
		moviePlayer.setOnPlayStateChangeListener(this);
		moviePlayer.setOnDrawFrameListener(this);
		moviePlayer.setPauseEnabled(false);
		moviePlayer.setShowTimeLine(false);
		moviePlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes this body run once; otherwise every later
				// layout pass would rebuild the script and restart playback.
				moviePlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				buildScript();
				moviePlayer.play();
			}
		});
	}
		
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Returning from the store after installing the app ends the promo with RESULT_OK.
		// Otherwise stop followed by play restarts the movie from its beginning.
		if (AppEnvironment.isPackageInstalled(this, appInfo.getPackageName())) {
			setResult(RESULT_OK);
			finish();
		} else {
			moviePlayer.stop();
			moviePlayer.play();
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Playback is halted while the activity is hidden; onResume starts it again.
		moviePlayer.stop();		
	}


	@Override
	public void onStart() {
		super.onStart();
		AnalyticsProvider.getAnalytics().onActivityStart(this);
	}
	
	@Override
	protected void onStop(){
		super.onStop();			
		AnalyticsProvider.getAnalytics().onActivityStop(this);
	}
	
	private void openStore() {
		AppEnvironment.openStorePage(this, source, appInfo.getPackageName());
	}
	
	@Override
	public void onPlayStarted(MoviePlayerView moviePlayerView) {
	}

	@Override
	public void onPlayEnded(MoviePlayerView moviePlayerView) {
		// Restarting on end makes the demo loop for as long as the activity stays visible.
		moviePlayer.play();

	}

	@Override
	public void onSeekStarted(MoviePlayerView moviePlayerView, int frameTimeMs) {
	}

	@Override
	public void onDrawFrame(MoviePlayerView moviePlayerView, int frameTimeMs) {
		// highlight the download button while the arrow is clicking it
		boolean highlighted = frameTimeMs >= arrowStartTime && frameTimeMs < arrowEndTime;
		// Only a change of state reaches setBackgroundResource. With the outro starting at 22600
		// ms, frames from 23600 to 24599 use the highlighted drawable, and frame 24600 switches
		// back.
		if (highlighted != promoButtonHighlighted){
			promoButtonHighlighted = highlighted;
			downloadButton.setBackgroundResource(highlighted ? R.drawable.photosuite_background_promo_button_hilighted : R.drawable.photosuite_background_promo_button);			
		}
	}

	@Override
	public void onSeekEnded(MoviePlayerView moviePlayerView, int frameTimeMs) {
	}

	@Override
	public void onPlayPaused(MoviePlayerView moviePlayerView) {
	}

	
	
	/**
	 * Each builder places clips at absolute times counted from startTimeMs and returns its length,
	 * which becomes the next segment's offset. The starts are title 0, intro 2000, tap 3600, swipe
	 * 9600, pinch 16600, feature 20100 and outro 22600, for 25600 ms in total. Reordering the
	 * calls shifts every later start, and the arrow window follows because buildOutroSegment
	 * computes it from its own start.
	 */
	private void buildScript() {
		ClipSequence script = new ClipSequence();
		
		int startTimeMs = 0;
		
		startTimeMs += buildTitleSegment(script, startTimeMs);
		startTimeMs += buildIntroSegment(script, startTimeMs);
		startTimeMs += buildTapSegment(script, startTimeMs);
		startTimeMs += buildSwipeSegment(script, startTimeMs);
		startTimeMs += buildPinchSegment(script, startTimeMs);
		startTimeMs += buildFeatureSegment(script, startTimeMs);
		startTimeMs += buildOutroSegment(script, startTimeMs);
		
		moviePlayer.setScript(script);
	}
	
	
	private static final int TITLE_DURATION_MS = 1000;
	private static final int TITLE_TRANSITION_MS = 600;
	private static final int TITLE_TEXT_TRANSITION_MS = 400;
	/**
	 * Both text lines appear after a 400 ms lead-in and hold still for 1000 ms, then accelerate
	 * upward to a negative y over 600 ms. Each line reuses one bitmap source in two clips, one
	 * static and one animated, so the returned length is 400 + 1000 + 600 = 2000 ms.
	 */
	private int buildTitleSegment(ClipSequence script, int startTimeMs) {
		TextBitmapSource text1 = new TextBitmapSource(getResources().getString(R.string.fe_name), 1f, 0.12f);
		text1.setTextSizeRatio(0.07f);
		text1.setBackgroundColor(0xFF000000);
		
		VideoSegment clip = script.addProvider(text1, TITLE_TEXT_TRANSITION_MS + startTimeMs, TITLE_DURATION_MS);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.55f);
		  
		clip = script.addProvider(text1, TITLE_TEXT_TRANSITION_MS + startTimeMs + TITLE_DURATION_MS, TITLE_TRANSITION_MS);
		clip.setScale(1f);
		clip.animatePosition(0.5f, 0.55f, 0.5f, -0.3f, new AccelerateInterpolator());		
		
		TextBitmapSource text2 = new TextBitmapSource(getResources().getString(R.string.try_our_new_app), 0.8f, 0.14f);
		text2.setTextSizeRatio(0.07f);
		text2.setBackgroundColor(0xFF000000);

		clip = script.addProvider(text2, TITLE_TEXT_TRANSITION_MS + startTimeMs, TITLE_DURATION_MS);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.25f);
		
		clip = script.addProvider(text2, TITLE_TEXT_TRANSITION_MS + startTimeMs + TITLE_DURATION_MS, TITLE_TRANSITION_MS);
		clip.setScale(1f);
		clip.animatePosition(0.5f, 0.25f, 0.5f, -0.55f, new AccelerateInterpolator());		

		return TITLE_TRANSITION_MS + TITLE_TEXT_TRANSITION_MS + TITLE_DURATION_MS;
	}
	
	private static final int INTRO_DURATION_MS = 1200;
	private static final int INTRO_TOOLBAR_DURATION_MS = 400;
	/**
	 * The first photo fades in over 1200 ms and is then kept while the toolbar, drawn at scale 2,
	 * decelerates up from y 1.0625 to 0.9375 over 400 ms. 0.9375 is the toolbar y the tap segment
	 * starts from.
	 */
	private int buildIntroSegment(ClipSequence script, int startTimeMs) {
		VideoSegment clip = script.addColor(R.drawable.photosuite_fe_promo_img1, startTimeMs, INTRO_DURATION_MS);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		clip.setAlpha(0, 1);
		
		clip = script.addColor(R.drawable.photosuite_fe_promo_img1, startTimeMs + INTRO_DURATION_MS, INTRO_TOOLBAR_DURATION_MS);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		
		clip = script.addColor(R.drawable.photosuite_fe_promo_toolbar, startTimeMs + INTRO_DURATION_MS, INTRO_TOOLBAR_DURATION_MS);
		clip.setScale(2f);
		clip.animatePosition(1f, 1.0625f, 1f, 0.9375f, new DecelerateInterpolator());
		
		return INTRO_DURATION_MS + INTRO_TOOLBAR_DURATION_MS;
	}
	
	private static final int TAP_DURATION_MS = 6000;
	/**
	 * Two simulated taps on the photo are followed by the second image, with the first-image clip
	 * running underneath for the whole 6000 ms. With s as startTimeMs, the hand slides in at s+600
	 * for 1000 ms, presses at s+1600, moves at s+1900 and presses again at s+2300; the second
	 * image then fades in at s+2600.
	 */
	private int buildTapSegment(ClipSequence script, int startTimeMs) {
		final float faceRatioWidth = 0.15f;
		final float deep = 0.6f; 

		VideoSegment clip = script.addColor(R.drawable.photosuite_fe_promo_img1, startTimeMs, TAP_DURATION_MS);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);

		// Times here are relative to the segment, and startTimeMs is added inside each addColor
		// call.
		int touchStartTime = 500 + 100;
		float touchStartX = 0.5f;
		float touchStartY = 1.3f;
		float touchEndX = 0.48f;
		float touchEndY = 0.5f;
		int slideDownDurationMs = 1000;
		
		clip = script.addColor(R.drawable.photosuite_promo_hand, touchStartTime + startTimeMs, slideDownDurationMs);
		clip.setScale(faceRatioWidth);
		// The hand rises from below the frame (y 1.3) to the tap point with deceleration, and
		// alpha 0.6 keeps it see-through.
		clip.animatePosition(touchStartX, touchStartY, touchEndX, touchEndY, new DecelerateInterpolator());
		clip.setAlpha(deep);
		
		int pressTime = 300;
		clip = script.addColor(R.drawable.photosuite_promo_press, touchStartTime + slideDownDurationMs + startTimeMs, pressTime);
		// The press sprite drifts 0.02 right and up, and the next hand clip starts from that
		// shifted point so the pointer does not jump.
		clip.animatePosition(touchEndX, touchEndY, touchEndX + 0.02f, touchEndY - 0.02f);
		clip.setScale(faceRatioWidth);
		
		clip = script.addColor(R.drawable.photosuite_promo_hand, touchStartTime + slideDownDurationMs + pressTime + startTimeMs, 400);
		clip.setScale(faceRatioWidth);
		touchStartX = touchEndX + 0.02f;
		touchStartY = touchEndY - 0.02f;
		touchEndX = 0.36f;
		touchEndY = 0.51f;
		clip.animatePosition(touchStartX, touchStartY, touchEndX, touchEndY);
		clip.setAlpha(deep);
		
		clip = script.addColor(R.drawable.photosuite_promo_press, touchStartTime + slideDownDurationMs + pressTime + startTimeMs + 400, pressTime);
		clip.animatePosition(touchEndX, touchEndY, touchEndX - 0.015f, touchEndY - 0.02f);
		clip.setScale(faceRatioWidth);
		
		// Sum of the relative steps: 600 + 1000 + 300 + 400 + 300 = 2600 ms after startTimeMs.
		int imgPressTimeMs = touchStartTime + slideDownDurationMs + startTimeMs + pressTime + 400 + pressTime;
		clip = script.addColor(R.drawable.photosuite_fe_promo_img2, imgPressTimeMs, 500);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		clip.setAlpha(0, 1);
		
		clip = script.addColor(R.drawable.photosuite_fe_promo_img2, imgPressTimeMs + 500, 800);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		
		// After the fade-in and hold, timeMs is s+3900. Each repeat leaves a 500 ms gap in which
		// no second-image clip runs, then adds an 800 ms clip and moves timeMs on by another 500
		// ms. With one repeat, that clip spans s+4400 to s+5200 and timeMs ends at s+4900, so it
		// overlaps the final clip.
		int timeMs = imgPressTimeMs + 500 + 800;
		int repeats = 1;
		for ( int i=0; i<repeats; i++){
			timeMs += 500;
			clip = script.addColor(R.drawable.photosuite_fe_promo_img2, timeMs, 800);
			clip.setScale(1f);
			clip.setPosition(0.5f, 0.5f);
			timeMs += 500;
		}
		
		int imgFinishTimeMs = timeMs;
		// Fills the rest of the 6000 ms segment: 6000 − 4900 = 1100 ms here. The repeats must
		// end before TAP_DURATION_MS or the duration turns negative.
		clip = script.addColor(R.drawable.photosuite_fe_promo_img2, imgFinishTimeMs, TAP_DURATION_MS - (imgFinishTimeMs - startTimeMs));
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		
		// The toolbar stays at its resting place for the whole segment. The ripple at x 0.57 grows
		// from scale 0.07 to 0.24 while its alpha drops from 0.8 to 0.3, starting at s+100.
		clip = script.addColor(R.drawable.photosuite_fe_promo_toolbar, startTimeMs, TAP_DURATION_MS);
		clip.setScale(2f);
		clip.setPosition(1f, 0.9375f);
		
		clip = script.addColor(R.drawable.photosuite_promo_ripple, startTimeMs + 100, 500);
		clip.setScale(0.07f, 0.24f);
		clip.setAlpha(0.8f, 0.3f);
		clip.setPosition(0.57f, 0.9375f);

				
		return TAP_DURATION_MS;
	}
	
	
	
	private static final int SWIPE_DURATION_MS = 7000;
	/**
	 * With s as startTimeMs, the second image zooms from scale 1 to 1.8 during s..s+600. The hand
	 * travels from s+1800 to s+2600, and the presses run until s+4000. The third image then fades
	 * in until s+4500, holds until s+5300 and repeats from s+5800 to s+6600. A final clip from
	 * s+6300 zooms back out over 7000 - 6300 = 700 ms.
	 */
	private int buildSwipeSegment(ClipSequence script, int startTimeMs) {
		int swipeStartTime = startTimeMs;
		int slideInDuration = 600;
		
		VideoSegment clip = script.addColor(R.drawable.photosuite_fe_promo_img2, swipeStartTime, slideInDuration);
		clip.setScale(1, 1.8f);
		clip.setPosition(0.5f, 0.5f);
		int imgStartTimeMs = slideInDuration + swipeStartTime;
		clip = script.addColor(R.drawable.photosuite_fe_promo_img2, imgStartTimeMs, SWIPE_DURATION_MS - slideInDuration);
		clip.setScale(1.8f);
		clip.setPosition(0.5f, 0.5f);
		
		// Unlike the tap segment, startTimeMs is already included here, giving s+1800.
		int touchStartTimeMs = startTimeMs + 300 + 1000 + 500;
		float touchEndX = 0.3f;
		float touchEndY = 0.46f;

		final float faceRatioWidth = 0.15f;
		final float deep = 0.6f; 

		int moveHandTimeMs = 800;
		clip = script.addColor(R.drawable.photosuite_promo_hand, touchStartTimeMs, moveHandTimeMs);
		clip.setScale(faceRatioWidth);
		clip.animatePosition(0.5f, 1.3f, touchEndX, touchEndY, new DecelerateInterpolator());
		clip.setAlpha(deep);
		
		int pressTimeMs = touchStartTimeMs + moveHandTimeMs;
		int pressSegmentDuration = 200;
		// Paired per-step deltas. Each 200 ms press clip starts where the previous one ended,
		// because pressX and pressY accumulate the offsets. Both arrays need the same length,
		// since the loop indexes yOffset within xOffset's bounds.
		float xOffset[] = new float[]{.07f, .07f, .07f, -.05f, -.055f,  -.06f, -.06f};
		float yOffset[] = new float[]{-.008f,-.01f,-.014f,  .06f,  .03f, -0.01f, -0.05f};
		float pressX = touchEndX;
		float pressY = touchEndY;
		for (int i=0; i<xOffset.length; i++){
			clip = script.addColor(R.drawable.photosuite_promo_press, pressTimeMs, pressSegmentDuration);
			clip.animatePosition(pressX, pressY, pressX + xOffset[i], pressY + yOffset[i]);
			clip.setScale(faceRatioWidth);
			pressTimeMs += pressSegmentDuration;
			pressX += xOffset[i];
			pressY += yOffset[i];
		}
		
		final int startScale = 500;
		clip = script.addColor(R.drawable.photosuite_fe_promo_img3, pressTimeMs, startScale);
		clip.setScale(1.8f);
		clip.setPosition(0.5f, 0.5f);
		clip.setAlpha(0, 1);
		clip = script.addColor(R.drawable.photosuite_fe_promo_img3, pressTimeMs + startScale, 800);
		clip.setScale(1.8f);
		clip.setPosition(0.5f, 0.5f);
				
		int repeats = 1;
		int timeMs = pressTimeMs + startScale + 800;
		// Same pattern as the tap segment: a 500 ms gap where only the long second-image clip is
		// active, then an 800 ms third-image clip.
		for ( int i=0; i<repeats; i++){
			timeMs += 500;
			clip = script.addColor(R.drawable.photosuite_fe_promo_img3, timeMs, 800);
			clip.setScale(1.8f);
			clip.setPosition(0.5f, 0.5f);
			timeMs += 500;
		}
		
		int imgFinishTimeMs = timeMs;
		// This clip fills to s+7000. If the press path or the repeats push timeMs past that point,
		// the duration becomes negative.
		clip = script.addColor(R.drawable.photosuite_fe_promo_img3, imgFinishTimeMs, SWIPE_DURATION_MS - (imgFinishTimeMs - startTimeMs));
		clip.setScale(1.8f, 1f);
		clip.setPosition(0.5f, 0.5f);
		
		// The toolbar slides left from x 1 to 0.25 in the first 300 ms and stays there. The ripple
		// at s+1000 marks x 0.32 on it.
		clip = script.addColor(R.drawable.photosuite_fe_promo_toolbar, swipeStartTime, 300);
		clip.setScale(2f);
		clip.animatePosition(1f, 0.9375f, 0.25f, 0.9375f);
		
		clip = script.addColor(R.drawable.photosuite_fe_promo_toolbar, swipeStartTime + 300, SWIPE_DURATION_MS - 300);
		clip.setScale(2f);
		clip.setPosition(0.25f, 0.9375f);
		
		clip = script.addColor(R.drawable.photosuite_promo_ripple, swipeStartTime + 1000, 500);
		clip.setScale(0.07f, 0.24f);
		clip.setAlpha(0.8f, 0.3f);
		clip.setPosition(0.32f, 0.9375f);
		
		return SWIPE_DURATION_MS;
	}
	
	private static final int PINCH_DURATION_MS = 3500;
	/**
	 * The third image holds for the full 3500 ms under a hand that arrives at s+700. From s+1500
	 * the hand presses in five 200 ms steps, and the step at index 2 shows the lifted hand, so
	 * pressTimeMs reaches s+2500. The fourth image fades in from there for 500 ms.
	 */
	private int buildPinchSegment(ClipSequence script, int startTimeMs) {
		
		VideoSegment clip = script.addColor(R.drawable.photosuite_fe_promo_img3, startTimeMs, PINCH_DURATION_MS);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);

		final float faceRatioWidth = 0.15f;
		final float deep = 0.6f; 

		int touchStartTimeMs = 200 + 500;
		float touchEndX = 0.3f;
		float touchEndY = 0.42f;
		int moveHandTimeMs = 800;
		clip = script.addColor(R.drawable.photosuite_promo_hand, touchStartTimeMs + startTimeMs, moveHandTimeMs);
		clip.setScale(faceRatioWidth);
		clip.animatePosition(0.5f, 1.3f, touchEndX, touchEndY, new DecelerateInterpolator());
		clip.setAlpha(deep);

		int pressTimeMs = touchStartTimeMs + startTimeMs + moveHandTimeMs;
		int pressSegmentDuration = 200;
		int unpressIndex = 2;
		int unPressDuration = 200;
		float xOffset[] = new float[]{.03f, .033f,  .07f, .035f,  .04f};
		float yOffset[] = new float[]{.005f,-.013f,-.02f, .007f, -0.01f};
		float pressX = touchEndX;
		float pressY = touchEndY;
		for (int i=0; i<xOffset.length; i++){
			// The lifted step still advances pressTimeMs by pressSegmentDuration rather than
			// unPressDuration. Both are 200, so the steps stay contiguous.
			if (unpressIndex == i){
				clip = script.addColor(R.drawable.photosuite_promo_hand, pressTimeMs, unPressDuration);
				clip.setAlpha(0.6f);
			} else {
				clip = script.addColor(R.drawable.photosuite_promo_press, pressTimeMs, pressSegmentDuration);
			}
			clip.animatePosition(pressX, pressY, pressX + xOffset[i], pressY + yOffset[i]);
			clip.setScale(faceRatioWidth);
			pressTimeMs += pressSegmentDuration;
			pressX += xOffset[i];
			pressY += yOffset[i];
		}

		// imgPressTimeMs is the end of the 500 ms fade that begins at pressTimeMs, so the hold
		// clip starts exactly when the fade ends. It lasts 3500 - 3000 = 500 ms, and it stays
		// positive only while the press path ends by s+3000.
		int imgPressTimeMs = pressTimeMs + 500;
		clip = script.addColor(R.drawable.photosuite_fe_promo_img4, pressTimeMs, 500);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		clip.setAlpha(0, 1);
		clip = script.addColor(R.drawable.photosuite_fe_promo_img4, imgPressTimeMs, PINCH_DURATION_MS - (imgPressTimeMs - startTimeMs));
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);

		clip = script.addColor(R.drawable.photosuite_fe_promo_toolbar, startTimeMs, PINCH_DURATION_MS);
		clip.setScale(2f);
		clip.setPosition(0.25f, 0.9375f);
				
		clip = script.addColor(R.drawable.photosuite_promo_ripple, startTimeMs + 200, 500);
		clip.setScale(0.07f, 0.24f);
		clip.setAlpha(0.8f, 0.3f);
		clip.setPosition(0.5f, 0.9375f);
		
		return PINCH_DURATION_MS;
	}

	private static final int FEATURE_DURATION_MS = 2500;
	/**
	 * The fourth image covers the whole 2500 ms, while first-image clips run during s+600..s+1200
	 * and s+1800..s+2400. Meanwhile the toolbar slides from y 0.9375 down to 1.1875 in the first
	 * 1200 ms.
	 */
	private int buildFeatureSegment(ClipSequence script, int startTimeMs) {
		VideoSegment clip = script.addColor(R.drawable.photosuite_fe_promo_img4, startTimeMs, FEATURE_DURATION_MS);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		
		clip = script.addColor(R.drawable.photosuite_fe_promo_img1, startTimeMs+600, 600);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		
		clip = script.addColor(R.drawable.photosuite_fe_promo_img1, startTimeMs+1800, 600);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		
		clip = script.addColor(R.drawable.photosuite_fe_promo_toolbar, startTimeMs, 1200);
		clip.setScale(2f);
		clip.animatePosition(0.25f, 0.9375f, 0.25f, 1.1875f);
		
		return FEATURE_DURATION_MS;
	}

	private static final int OUTRO_DURATION_MS = 3000;
	/**
	 * Each clip group here fills the 3000 ms: the shade 1000 + 2000, the icon 1200 + 400 + 1400,
	 * the name 1200 + 1800, the free label 1200 + 1800, and the arrow 1500 + 500 + 1000.
	 */
	private int buildOutroSegment(ClipSequence script, int startTimeMs) {

		// keep image and let text fade in.
		VideoSegment clip = script.addColor(R.drawable.photosuite_fe_promo_img4, startTimeMs, OUTRO_DURATION_MS);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		
		// The black overlay fades up to alpha 0.6 over 1000 ms and then holds at 0.6 for the
		// remaining 2000 ms.
		clip = script.addColor(R.drawable.photosuite_fe_promo_black, startTimeMs, 1000);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		clip.setAlpha(0, 0.6f);
		clip = script.addColor(R.drawable.photosuite_fe_promo_black, startTimeMs + 1000, 2000);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.5f);
		clip.setAlpha(0.6f);

		// spinning, growing, fade-in app icon
		clip = script.addColor(R.drawable.photosuite_fe_promo_icon, startTimeMs, 1200);
		clip.setScale(0.1f, 0.3f);
		clip.setAlpha(0, 1);
		clip.setPosition(0.5f, 0.35f);
		// Three full turns over 1200 ms, then one more turn in 400 ms before the icon rests.
		clip.setRotation(0, 360*3f);
		clip = script.addColor(R.drawable.photosuite_fe_promo_icon, startTimeMs + 1200, 400);
		clip.setRotation(0, 360);
		clip.setScale(0.3f);
		clip.setPosition(0.5f, 0.35f);
		clip= script.addColor(R.drawable.photosuite_fe_promo_icon, startTimeMs + 1200 + 400, 1400);
		clip.setScale(0.3f);
		clip.setPosition(0.5f, 0.35f);

		// fade-in app name
		TextBitmapSource text1 = new TextBitmapSource(getResources().getString(R.string.fe_name), 1f, 0.12f);
		text1.setTextSizeRatio(0.07f);
		// Fully transparent background, unlike the black title text, so the dimmed image shows
		// around the name.
		text1.setBackgroundColor(0x00000000);
		
		clip = script.addProvider(text1, startTimeMs, 1200);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.55f);
		clip.setAlpha(0, 1);
		      
		clip = script.addProvider(text1, startTimeMs+1200, 1800);
		clip.setScale(1f);
		clip.setPosition(0.5f, 0.55f);
		
		// slide-in free pane under text
		TextBitmapSource text2 = new TextBitmapSource(getResources().getString(R.string.free), 0.4f, 0.12f);
		text2.setTextSizeRatio(0.1f);
		text2.setBackgroundColor(0xFFBA1CA9);
		
		clip = script.addProvider(text2, startTimeMs, 1200);
		clip.setScale(0.4f);
		// The label starts to the right of the frame at x 1.5 and decelerates to the centre, 0.5.
		clip.animatePosition(1.5f, 0.7f, 0.5f, 0.7f, new DecelerateInterpolator());

		clip = script.addProvider(text2, startTimeMs + 1200, 1800);
		clip.setScale(0.4f);
		clip.setPosition(0.5f, 0.7f);

		// Derived from FEATURE_DURATION_MS: (int)(2500 * 0.6f) = 1500 ms of arrow fade-in. With
		// the outro at 22600 ms, the highlight window below is 23600 to 24600 ms.
		int arrowDuration = (int)(FEATURE_DURATION_MS * 0.6f);
		
		clip = script.addColor(R.drawable.photosuite_promo_arrow, startTimeMs, arrowDuration);
		clip.setScale(0.15f);
		clip.setPosition(.7f, .88f);
		clip.setAlpha(0, 1f);
		
		arrowStartTime = startTimeMs + arrowDuration - 500;   // highlighting starts 500 ms before the arrow click.
		arrowEndTime = arrowStartTime + 500 + 500; 			 // and lasts until the 500 ms click ends.

		// The click moves the arrow 0.04 right and 0.04 down and tilts it 20 degrees, both through
		// the same BouncingInterpolator(3). The last clip then holds the arrow at its start point
		// for 3000 - 1500 - 500 = 1000 ms.
		int arrowClickDuration = 500;
		clip = script.addColor(R.drawable.photosuite_promo_arrow, startTimeMs + arrowDuration, arrowClickDuration);
		clip.setScale(0.15f);
		BouncingInterpolator interpolator = new BouncingInterpolator(3);
		clip.animatePosition(0.7f, 0.88f, 0.74f, 0.92f, interpolator);
		clip.setRotation(0, 20, interpolator);
		
		clip = script.addColor(R.drawable.photosuite_promo_arrow, startTimeMs + arrowDuration + arrowClickDuration, OUTRO_DURATION_MS - arrowDuration - arrowClickDuration);
		clip.setScale(0.15f);
		clip.setPosition(.7f, .88f);
		return OUTRO_DURATION_MS;
	}
}
