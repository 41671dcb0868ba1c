/*
 * Plays a looping, scripted promotional animation for another app, with a download button that
 * opens that app's store page and a cancel button that closes the screen. onCreate wires the
 * buttons, reads the promo source from the intent, and waits for the player's first layout before
 * it builds the script and starts playback. buildScript chains seven scene builders on one
 * timeline: each builder gets the running start time and returns its own length. buildOutro stores
 * a highlight window in hilightStart/hilightEnd, and onDrawFrame checks it on every frame to swap
 * the download button's background. onResume closes the screen with RESULT_OK once the promoted
 * package is installed, and onPlayEnded restarts playback so the movie loops.
 */
package com.ixneren.photosuite.drawer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.promo.PromoSource;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.BouncingInterpolator;
import com.ixneren.common.android.video.VideoSegment;
import com.ixneren.common.android.video.ClipSequence;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.TextBitmapSource;
import com.ixneren.photosuite.lib.R;

/**
 * The activity registers itself as both player listener and frame listener in onCreate, so the
 * callbacks below run against the fields set up there.
 */
public class FaceChanger2PromoActivity extends Activity implements MoviePlayerView.OnPlayStateChangeListener, MoviePlayerView.OnDrawFrameListener {
	/**
	 * Its package name is used both to detect installation in onResume and to open the store page
	 * in startDownload.
	 */
	public static final IxnerenAppInfo APP_INFO = IxnerenAppInfo.FACE_CHANGER2;
	
	/**
	 * Shared interpolator instances, reused by several scenes.
	 */
	public static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
	public static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
	
	/**
	 * Five band colours; buildScript turns each into a 48x48 bitmap, and band i sits at y = 0.5 +
	 * (i+1)/6, so band 0 is at about 0.667 and band 4 at about 1.333.
	 */
	private static final int[] COLORS = new int[] {
		0xFF5E6DB5,
		0xFF23A1CD,
		0xFF9BBE6B,
		0xFFFCB91B,
		0xFFF07E4C,
	};

	private MoviePlayerView moviePlayer;
	/**
	 * Holds the background now applied, so onDrawFrame calls setBackgroundResource only when the
	 * state flips, not on every frame.
	 */
	private boolean buttonHighlighted = false;
	/**
	 * Set only by buildOutro; until the script is built both are 0, the range is empty and no
	 * frame is highlighted.
	 */
	private int hilightStart;
	private int hilightEnd;
	private View downloadButton;
	/**
	 * Solid cover bitmap used by the intro and the outro; created together with colorBitmaps.
	 */
	private Bitmap blankBitmap;
	/**
	 * Stays null until the first buildScript, and the null check there makes the bitmaps get
	 * created once.
	 */
	private Bitmap[] colorBitmaps = null;
	
	/**
	 * Passed to the store page and logged on each start, so the two always report the same source.
	 */
	private PromoSource source;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photosuite_activity_face_changer_2_promo);
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		
		// Default when the intent has no "source" extra.
		source = PromoSource.PHOTOSUITE_DRAWER;
		if (getIntent() != null && getIntent().hasExtra("source")) {
			source = PromoSource.fromName(getIntent().getStringExtra("source"));
		}
		
		downloadButton = findViewById(R.id.download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsProvider.getAnalytics().logEvent("FaceChanger2PromoScreen_Download_Click");
				startDownload();
			}
		});
		
		moviePlayer = (MoviePlayerView) findViewById(R.id.movie_player);
		moviePlayer.setBackgroundColor(0);
		moviePlayer.setOnPlayStateChangeListener(this);
		moviePlayer.setOnDrawFrameListener(this);
		moviePlayer.setPauseEnabled(false);
		moviePlayer.setShowTimeLine(false);
		
		// The script uses the player's laid-out size, so building waits for the first global
		// layout.
		moviePlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so relayouts later on never rebuild the
				// script or restart playback.
				moviePlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				buildScript();
				moviePlayer.play();
			}		
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Once the promoted package is installed the promo has done its job, so the caller gets
		// RESULT_OK and the screen closes.
		if (AppEnvironment.isPackageInstalled(this, APP_INFO.getPackageName())) {
			setResult(RESULT_OK);
			finish();
		} else {
			// Otherwise the player is paused and then played again, picking up playback that
			// onPause stopped.
			moviePlayer.pause();
			moviePlayer.play();			
		}
	}
	
	@Override
	protected void  onPause() {
		super.onPause();
		moviePlayer.pause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsProvider.getAnalytics().onActivityStart(this);
		// The source name is logged on every start, including returns from the store page.
		AnalyticsProvider.getAnalytics().logEvent("FaceChanger2PromoScreen_Source", new String[] {source.getName()});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsProvider.getAnalytics().onActivityStop(this);
	}
	
	private void startDownload() {
		AppEnvironment.openStorePage(this, source, APP_INFO.getPackageName());
	}

	@Override
	public void onPlayStarted(MoviePlayerView player) {
	}

	@Override
	public void onPlayEnded(MoviePlayerView player) {
		// Restarting on each end makes the script loop for as long as the screen is shown.
		moviePlayer.play();		
	}

	@Override
	public void onSeekStarted(MoviePlayerView player, int frameTime) {
	}

	@Override
	public void onPlayPaused(MoviePlayerView player) {
	}

	@Override
	public void onSeekEnded(MoviePlayerView player, int frameTime) {
	}

	@Override
	public void onDrawFrame(MoviePlayerView moviePlayerView, int frameTime) {
		// The window is half-open: with the outro starting at 19400 ms, hilightStart is 21000 and
		// hilightEnd 22000, so frame 21000 is highlighted and frame 22000 is not.
		boolean newHilight = frameTime >= hilightStart && frameTime < hilightEnd;
		if (newHilight != buttonHighlighted) {
			buttonHighlighted = newHilight;
			downloadButton.setBackgroundResource(buttonHighlighted ? R.drawable.photosuite_background_promo_button_hilighted
					: R.drawable.photosuite_background_promo_button);
			
		}
	}
	
	private void buildScript() {
		// Bitmaps are made once and reused if the script is ever rebuilt.
		if (colorBitmaps == null) {
			blankBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			blankBitmap.eraseColor(0xFFA052AB);
			
			colorBitmaps = new Bitmap[COLORS.length];
			for (int i=0; i<colorBitmaps.length; i++) {
				colorBitmaps[i] = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
				colorBitmaps[i].eraseColor(COLORS[i]);
			}
		}
		
		// Each scene starts where the previous ones end: intro 0–2400, title 2400–3700, fat face
		// 3700–7300, ear 7300–9900, whoosh 9900–13900, helmet 13900–19400, outro 19400–23400.
		int duration = 0;
		ClipSequence script = new ClipSequence();
		duration += buildIntro(script, duration); 
		duration += buildTitle(script, duration);		
		duration += buildFatFace(script, duration);
		duration += buildEarScene(script, duration);
		duration += buildWhooshScene(script, duration);
		duration += buildHelmetScene(script, duration);
		duration += buildOutro(script, duration);
		
		moviePlayer.setScript(script);
	}
	
	/**
	 * Builds a 2400 ms opening over the blank cover. The cover is solid for 2000 ms and then fades
	 * from 1 to 0 over the last 400 ms.
	 */
	private int buildIntro(ClipSequence script, int firstFrameTime) {
		int duration = 2400;
		int animationOffset = 160;
		VideoSegment blackScreenClipA = script.addBitmap(blankBitmap, firstFrameTime, duration - 400);
		blackScreenClipA.setScale(1.0f);
		
		int fadeInTime = 400;
		VideoSegment blackScreenClip = script.addBitmap(blankBitmap, firstFrameTime+duration-fadeInTime, fadeInTime);
		blackScreenClip.setScale(1.0f);
		blackScreenClip.setAlpha(1.0f, 0.0f);
		
		int logoEnterTime = 1400;
		TextBitmapSource titleTextBitmapSource = new TextBitmapSource(getResources().getString(R.string.fc2_name), 1.0f, 0.12f);
		titleTextBitmapSource.setTextSizeRatio(0.07f);
		titleTextBitmapSource.setBackgroundColor(0x000000);
		// Title and subtitle hold still from +400 to +1800, then move up off screen during the
		// last 600 ms (2400 − 1400 − 400).
		VideoSegment logoClip = script.addProvider(titleTextBitmapSource, firstFrameTime+400, logoEnterTime);
		logoClip.setScale(1.0f);
		logoClip.setPosition(0.5f, 0.55f);
		
		logoClip = script.addProvider(titleTextBitmapSource, firstFrameTime+400+logoEnterTime, duration-logoEnterTime-400);
		logoClip.setScale(1.0f);
		logoClip.animatePosition(0.5f, 0.55f, 0.5f, -0.3f, ACCELERATE_INTERPOLATOR);
		
		TextBitmapSource subtitleTextBitmapSource = new TextBitmapSource(getResources().getString(R.string.try_our_new_app), 0.8f, 0.14f);
		subtitleTextBitmapSource.setTextSizeRatio(0.07f);
		subtitleTextBitmapSource.setBackgroundColor(0x000000);
		VideoSegment subtitleClip = script.addProvider(subtitleTextBitmapSource, firstFrameTime+400, logoEnterTime);
		subtitleClip.setScale(1.0f);
		subtitleClip.setPosition(0.5f, 0.25f);
		
		subtitleClip = script.addProvider(subtitleTextBitmapSource, firstFrameTime+400+logoEnterTime, duration-logoEnterTime-400);
		subtitleClip.setScale(1.0f);
		subtitleClip.animatePosition(0.5f, 0.25f, 0.5f, -0.55f, ACCELERATE_INTERPOLATOR);
		
		for (int i=0; i<COLORS.length; i++) {
			// Band i holds for 160 + (5−i)·100 ms and then slides for 400 ms, so band 4 leaves
			// first (at +260) and band 0 last (at +660).
			int offset = (5-i) *100;
			VideoSegment colorBandClip = script.addBitmap(colorBitmaps[i], firstFrameTime, animationOffset+offset);
			colorBandClip.setScale(1.0f);
			float y = 0.5f + (i+1) / 6.0f;
			colorBandClip.setPosition(0.5f, y);
			colorBandClip = script.addBitmap(colorBitmaps[i], firstFrameTime+offset+animationOffset, 400);
			colorBandClip.setScale(1.0f);
			// The target y works out to (6−i)/6 + 0.5 + (i+1)/6 + 0.02 = 1.687 for every i, so all
			// bands end together, just below the screen.
			colorBandClip.animatePosition(0.5f, y, 0.5f, (6-i)/6.0f + y + 0.02f, ACCELERATE_INTERPOLATOR);
		}
		return duration;
	}
	
	/**
	 * Builds the 4000 ms closing card: icon, name and a "free" label, then an arrow that points at
	 * the download button, and finally the bands and cover sliding back in.
	 */
	private int buildOutro(ClipSequence script, int firstFrameTime) {
		int duration = 4000;
		// endTime is 3500 ms into the scene; the cover and the bands all finish 500 ms after it,
		// at the scene's end.
		int endTime = firstFrameTime + duration - 500;
		int logoTransitionTime = 1200;
		
		VideoSegment logoIconClip = script.addColor(R.drawable.photosuite_fc2_promo_icon, firstFrameTime, logoTransitionTime);
		// Over the first 1200 ms the icon grows from scale 0.1 to 0.3 while it fades in, then
		// holds at 0.3.
		logoIconClip.setScale(0.1f, 0.3f);
		logoIconClip.setAlpha(0.0f, 1.0f);
		logoIconClip.setPosition(0.5f, 0.35f);

		logoIconClip = script.addColor(R.drawable.photosuite_fc2_promo_icon, firstFrameTime+logoTransitionTime, duration-logoTransitionTime);
		logoIconClip.setScale(0.3f);
		logoIconClip.setPosition(0.5f, 0.35f);
		
		TextBitmapSource titleTextBitmapSource = new TextBitmapSource(getResources().getString(R.string.fc2_name), 1.0f, 0.12f);
		titleTextBitmapSource.setTextSizeRatio(0.07f);
		titleTextBitmapSource.setBackgroundColor(0x000000);
		VideoSegment titleClip = script.addProvider(titleTextBitmapSource, firstFrameTime, logoTransitionTime);
		titleClip.setScale(1.0f);
		titleClip.setPosition(0.5f, 0.55f);
		titleClip.setAlpha(0.0f, 1.0f);
		
		titleClip = script.addProvider(titleTextBitmapSource, firstFrameTime+logoTransitionTime, duration-logoTransitionTime);
		titleClip.setScale(1.0f);
		titleClip.setPosition(0.5f, 0.55f);
		
		TextBitmapSource freeTextBitmapSource = new TextBitmapSource(getResources().getString(R.string.free), 0.4f, 0.12f);
		freeTextBitmapSource.setTextSizeRatio(0.1f);
		freeTextBitmapSource.setBackgroundColor(COLORS[0]);
		VideoSegment freeClip = script.addProvider(freeTextBitmapSource, firstFrameTime, logoTransitionTime);
		freeClip.setScale(0.4f);
		// The label slides in from the right (x 1.5) to the centre over the same 1200 ms, then
		// holds.
		freeClip.animatePosition(1.5f, 0.7f, 0.5f, 0.7f, new DecelerateInterpolator());
		
		freeClip = script.addProvider(freeTextBitmapSource, firstFrameTime+logoTransitionTime, duration-logoTransitionTime);
		freeClip.setScale(0.4f);
		freeClip.setPosition(0.5f, 0.7f);
		
		// (int)(0.6 × 3500) = 2100, so the arrow fades in over 2100 ms, shakes from +2100 to +2600
		// and then holds until the end.
		int downArrowTransitionTime = (int) (0.6f * (duration - 500));
		VideoSegment downArrowClip = script.addColor(R.drawable.photosuite_promo_arrow, firstFrameTime, downArrowTransitionTime);
		downArrowClip.setScale(0.15f);
		downArrowClip.setPosition(0.7f, 0.88f);
		downArrowClip.setAlpha(0.0f, 1.0f);

		// The download button is highlighted around the arrow's shake
		hilightStart = firstFrameTime+downArrowTransitionTime - 500;
		hilightEnd = hilightStart + 500 + 500;
		
		downArrowClip = script.addColor(R.drawable.photosuite_promo_arrow, firstFrameTime+downArrowTransitionTime, 500);
		downArrowClip.setScale(0.15f);
		// The same interpolator drives both the small diagonal move and the 0 to 20 degree
		// rotation, so they shake in step.
		BouncingInterpolator shakeInterpolator = new BouncingInterpolator(3);
		downArrowClip.animatePosition(0.7f, 0.88f, 0.74f, 0.92f, shakeInterpolator);
		downArrowClip.setRotation(0, 20, shakeInterpolator);
		
		downArrowClip = script.addColor(R.drawable.photosuite_promo_arrow, firstFrameTime+downArrowTransitionTime+500, duration-downArrowTransitionTime-500);
		downArrowClip.setScale(0.15f);
		downArrowClip.setPosition(0.7f, 0.88f);
		
		// The cover starts 600 ms before endTime (+2900) and lasts 1100 ms, rising from y 1.5 to
		// centre and ending with the scene.
		VideoSegment blackScreenClip = script.addBitmap(blankBitmap, endTime-500-100, 500+600);
		blackScreenClip.setScale(1.0f);
		blackScreenClip.animatePosition(0.5f, 1.5f, 0.5f, 0.5f, ACCELERATE_INTERPOLATOR);

		int animationOffset = 600;
		for (int i=0; i<COLORS.length; i++) {
			// The offset falls from 500 for band 0 to 100 for band 4; each clip lasts 500 +
			// offset, so every band ends at endTime + 500.
			animationOffset-=100;
			VideoSegment colorBandClip = script.addBitmap(colorBitmaps[i], endTime - animationOffset, 500 + animationOffset);
			float y = 0.5f + (i+1) / 6.0f;
			colorBandClip.setScale(1.0f);
			// This is the intro's exit in reverse: bands come back from y 1.687 to their resting
			// rows, band 0 first.
			colorBandClip.animatePosition(0.5f, (6-i)/6.0f + y + 0.02f, 0.5f, y, ACCELERATE_INTERPOLATOR);
			
		}
		return duration;
	}

	/**
	 * Builds a 1300 ms title: the first image rotates from 90 to 0 degrees over 800 ms and then
	 * holds for 500 ms.
	 */
	private int buildTitle(ClipSequence script, int firstFrameTime) {
		int duration = 1300;
		VideoSegment logoClip = script.addColor(R.drawable.photosuite_fc2_promo_img1, firstFrameTime, 800);
		logoClip.setScale(1.0f);
		logoClip.setPosition(0.5f, 0.5f);
		logoClip.setRotation(90, 0);
		
		logoClip = script.addColor(R.drawable.photosuite_fc2_promo_img1, firstFrameTime+800, 500);
		logoClip.setScale(1.0f);
		logoClip.setPosition(0.5f, 0.5f);
		
		// The toolbar rises from y 1.0625 to 0.9375 between +500 and +1000, then holds until +1300
		// at the spot where the later scenes place it.
		VideoSegment toolbarClip = script.addColor(R.drawable.photosuite_fc2_promo_toolbar, firstFrameTime+duration-500-300, 500);
		toolbarClip.setScale(2.0f);
		toolbarClip.animatePosition(1.0f, 1.0625f, 1.0f, 0.9375f, DECELERATE_INTERPOLATOR);

		toolbarClip = script.addColor(R.drawable.photosuite_fc2_promo_toolbar, firstFrameTime+duration-300, 300);
		toolbarClip.setScale(2.0f);
		toolbarClip.setPosition(1.0f, 0.9375f);
		
		return duration;
	}
	
	/**
	 * Builds a 3600 ms face-morph scene over a still background, with a ripple over the toolbar at
	 * x 0.1 for the first 500 ms.
	 */
	private int buildFatFace(ClipSequence script, int firstFrameTime) {
		int duration = 3600;
		int faceAnimation = 180;
		
		VideoSegment img1Clip = script.addColor(R.drawable.photosuite_fc2_promo_img1, firstFrameTime, duration);
		img1Clip.setScale(1.0f);
		img1Clip.setPosition(0.5f, 0.5f);
		
		// Overlays at scale 0.75 centred at 0.375 on both axes.
		float scaledCenter = 0.75f / 2.0f;
		
		int currentTime = firstFrameTime + 500; 
		// The key list goes out and comes back (1,2,3,4,4,3,2,1), so the face morphs and returns
		// to its first key.
		int[] akeys = new int[] { 
				R.drawable.photosuite_fc2_fat_1a,
				R.drawable.photosuite_fc2_fat_2a,
				R.drawable.photosuite_fc2_fat_3a,
				R.drawable.photosuite_fc2_fat_4a,
				R.drawable.photosuite_fc2_fat_4a,
				R.drawable.photosuite_fc2_fat_3a,
				R.drawable.photosuite_fc2_fat_2a,
				R.drawable.photosuite_fc2_fat_1a,
		};
		
		for (int i=0; i<akeys.length; i++) {
			boolean last = i==akeys.length-1;
			// Each key lasts 360 ms, except the last at 180, and the next one starts 180 ms later;
			// alpha runs from 0 to 2, so each pair of keys overlaps as a crossfade.
			VideoSegment clip1 = script.addColor(akeys[i], currentTime, last?faceAnimation:faceAnimation*2);
			clip1.setScale(0.75f);
			clip1.setPosition(scaledCenter, scaledCenter);
			clip1.setAlpha(0, last?1:2);
			currentTime+=faceAnimation;
		}
		
		// After eight steps currentTime is +1940; this clip fades the first key out from +1940 to
		// +2120.
		VideoSegment clip1 = script.addColor(R.drawable.photosuite_fc2_fat_1a, currentTime, faceAnimation);
		clip1.setScale(0.75f);
		clip1.setPosition(scaledCenter, scaledCenter);
		clip1.setAlpha(1, 0);

		currentTime+=faceAnimation;
		// The second step adds a 180 ms gap, so the next morph starts at +2300.
		currentTime+=faceAnimation;
		
		int[] bkeys = new int[] { 
				R.drawable.photosuite_fc2_et_0a,
				R.drawable.photosuite_fc2_et_1a,
				R.drawable.photosuite_fc2_et_2a,
				R.drawable.photosuite_fc2_et_3a,
				R.drawable.photosuite_fc2_et_4a,
		};
		
		// Five keys take +2300 to +3200, using the same overlapping crossfade.
		for (int i=0; i<bkeys.length; i++) {
			boolean last = i==bkeys.length-1;
			VideoSegment clip2 = script.addColor(bkeys[i], currentTime, last?faceAnimation:faceAnimation*2);
			clip2.setScale(0.75f);
			clip2.setPosition(scaledCenter, scaledCenter);
			clip2.setAlpha(0, last?1:2);
			currentTime+=faceAnimation;
		}
		
		// The final key holds for 3600 − 3200 = 400 ms, to the scene's end.
		VideoSegment clip2 = script.addColor(R.drawable.photosuite_fc2_et_4a, currentTime, duration-(currentTime-firstFrameTime));
		clip2.setScale(0.75f);
		clip2.setPosition(scaledCenter, scaledCenter);
		
		VideoSegment toolbarClip = script.addColor(R.drawable.photosuite_fc2_promo_toolbar, firstFrameTime, duration);
		toolbarClip.setScale(2.0f);
		toolbarClip.setPosition(1.0f, 0.9375f);
		
		VideoSegment rippleClip = script.addColor(R.drawable.photosuite_promo_ripple, firstFrameTime, 500);
		rippleClip.setScale(0.07f, 0.24f);
		rippleClip.setAlpha(0.8f, 0.3f);
		rippleClip.setPosition(0.1f, 0.9375f);

		return duration;
	}
	
	/**
	 * Builds a 2600 ms scene. The first 400 ms zoom the background to 1.5 and move its centre to
	 * 0.75. Two ears then fly out from the toolbar (x 0.3), and a ripple marks the tap at +400.
	 */
	private int buildEarScene(ClipSequence script, int firstFrameTime) {
		int clip1Duration = 400;
		int rippleStartTime = firstFrameTime + clip1Duration;
		// Ears start at +650 and last 2600 − 650 = 1950 ms, so they end with the scene.
		int earStartTime = firstFrameTime + clip1Duration + (int)(250*1.0f);
		int earKeyFaceDuration = 2600-(earStartTime-firstFrameTime);
		int duration = 2600;
		
		// The length expression reduces to clip1Duration, 400 ms.
		VideoSegment img1Clip = script.addColor(R.drawable.photosuite_fc2_promo_img1, firstFrameTime, firstFrameTime + clip1Duration-firstFrameTime);
		img1Clip.setScale(1f, 1.5f);
		img1Clip.animatePosition(0.5f, 0.5f, 0.75f, 0.75f);

		VideoSegment clip1 = script.addColor(R.drawable.photosuite_fc2_promo_img1, rippleStartTime, duration-(rippleStartTime-firstFrameTime));
		clip1.setScale(1.5f);
		clip1.setPosition(0.75f, 0.75f);
		
		float scaledCenter = 0.75f / 2.0f;
		VideoSegment clipA = script.addColor(R.drawable.photosuite_fc2_et_4a, firstFrameTime, clip1Duration);
		clipA.setScale(0.75f, 1.5f*0.75f);
		// The face overlay scales and moves by the same 1.5 factor (0.375 to 0.5625), so it stays
		// aligned with the zooming background.
		clipA.animatePosition(scaledCenter, scaledCenter, 1.5f*scaledCenter, 1.5f*scaledCenter);
		
		VideoSegment clipB = script.addColor(R.drawable.photosuite_fc2_et_4a, rippleStartTime, duration-(rippleStartTime-firstFrameTime));
		clipB.setScale(0.75f*1.5f);
		clipB.setPosition(1.5f*scaledCenter, scaledCenter*1.5f);
		
		VideoSegment clipC = script.addColor(R.drawable.photosuite_fc2_ear, earStartTime, earKeyFaceDuration);
		clipC.setScale(0.15f, 0.2f);
		clipC.animatePosition(0.3f, 0.9375f, 0.835f, 0.45f, DECELERATE_INTERPOLATOR);
		
		// The second ear starts 400 ms later, flipped and rotated to −26 degrees, and lands on the
		// other side at (0.08, 0.53).
		VideoSegment clipD = script.addColor(R.drawable.photosuite_fc2_ear, earStartTime+400, earKeyFaceDuration-400);
		clipD.setScale(0.15f, 0.2f);
		clipD.animatePosition(0.3f, 0.9375f, 0.08f, 0.53f, DECELERATE_INTERPOLATOR);
		clipD.setRotation(0.0f, -0.4f*65);
		clipD.setFlipped(true);
		
		VideoSegment clipE = script.addColor(R.drawable.photosuite_fc2_promo_toolbar, firstFrameTime, duration);
		clipE.setScale(2.0f);
		clipE.setPosition(1.0f, 0.9375f);
		
		VideoSegment clipF = script.addColor(R.drawable.photosuite_promo_ripple, rippleStartTime, 500);
		clipF.setScale(0.07f, 0.24f);
		clipF.setAlpha(0.8f, 0.3f);
		clipF.setPosition(0.3f, 0.9375f);

		return duration;
	}
	
	/**
	 * Builds a 4000 ms scene (400 + 500 + 2500 + 600). The face with both ears holds while the
	 * toolbar slides to x 0.1, a ripple fires at x 0.55, and then a new image fades in and zooms
	 * out.
	 */
	private int buildWhooshScene(ClipSequence script, int firstFrameTime) {
		int clip1Duration = 400;
		int rippleStartTime = firstFrameTime + clip1Duration;
		int whooshStartTime = rippleStartTime + 500;
		int transitionTime = 2000;
		int clip2Duration = transitionTime + 500;
		int duration = clip1Duration + 500 + clip2Duration + 600;
			
		// The held layers last from the start to whooshStart + 2000, that is +2900, when the new
		// image is fully opaque.
		VideoSegment clip1 = script.addColor(R.drawable.photosuite_fc2_promo_img1, firstFrameTime, whooshStartTime+transitionTime-firstFrameTime);
		clip1.setScale(1.0f);
		clip1.setPosition(0.75f, 0.75f);
		
		float scaledCenter = 0.75f / 2.0f;
		VideoSegment clipA = script.addColor(R.drawable.photosuite_fc2_et_4a, firstFrameTime, whooshStartTime+transitionTime-firstFrameTime);
		clipA.setScale(0.75f*1.5f);
		clipA.setPosition(1.5f*scaledCenter, scaledCenter*1.5f);
		
		VideoSegment clipB = script.addColor(R.drawable.photosuite_fc2_ear, firstFrameTime, whooshStartTime+transitionTime-firstFrameTime);
		clipB.setScale(0.2f);
		clipB.setPosition(0.835f, 0.45f);
		
		VideoSegment clipC = script.addColor(R.drawable.photosuite_fc2_ear, firstFrameTime, whooshStartTime+transitionTime-firstFrameTime);
		clipC.setScale(0.2f);
		clipC.setPosition(0.08f, 0.53f);
		clipC.setRotation(-0.4f*65);
		clipC.setFlipped(true);

		// The new image fades in from +900 to +2900 at scale 2.25, off to the right at (1.125,
		// 0.375).
		clip1 = script.addColor(R.drawable.photosuite_fc2_promo_img3, whooshStartTime, transitionTime);
		clip1.setScale(0.3f*7.5f);
		clip1.setPosition(1.5f*0.75f, 0.5f*0.75f);	
		clip1.setAlpha(0.0f, 1.0f);

		clip1 = script.addColor(R.drawable.photosuite_fc2_promo_img3, whooshStartTime+transitionTime, clip2Duration-transitionTime);
		clip1.setScale(0.3f*7.5f, 1.0f);
		// From +2900 to +3400 it shrinks from 2.25 to 1 and moves to the centre; the next clip
		// holds it for the last 600 ms.
		clip1.animatePosition(1.5f*0.75f, 0.5f*0.75f, 0.5f, 0.5f);
		
		clip1 = script.addColor(R.drawable.photosuite_fc2_promo_img3, whooshStartTime+clip2Duration, duration-clip1Duration-500-clip2Duration);
		clip1.setScale(1.0f);
		clip1.setPosition(0.5f, 0.5f);
		
		VideoSegment clipG = script.addColor(R.drawable.photosuite_fc2_promo_toolbar, firstFrameTime, clip1Duration);
		clipG.setScale(2.0f);
		clipG.animatePosition(1.0f, 0.9375f, 0.1f, 0.9375f, DECELERATE_INTERPOLATOR);
		
		VideoSegment clipH = script.addColor(R.drawable.photosuite_fc2_promo_toolbar, firstFrameTime+clip1Duration, duration-clip1Duration);
		clipH.setScale(2.0f);
		clipH.setPosition(0.1f, 0.9375f);
		
		VideoSegment clipI = script.addColor(R.drawable.photosuite_promo_ripple, rippleStartTime, 500);
		clipI.setScale(0.07f, 0.24f);
		clipI.setAlpha(0.8f, 0.3f);
		clipI.setPosition(0.55f, 0.9375f);

		return duration;
	}

	/**
	 * Builds a 5500 ms scene. The toolbar slides to x 0.8 and a ripple fires at x 0.28. A helmet
	 * then flies in with an overshoot, and the toolbar drops off screen.
	 */
	private int buildHelmetScene(ClipSequence script, int firstFrameTime) {
		int clip1Duration = 400;
		int rippleStartTime = firstFrameTime + clip1Duration;
		int helmetStartTime = rippleStartTime + 500;
		int helmetTransitionTime = 1600;
		int clip2Duration = helmetTransitionTime + 500;
		int duration = 5500;
		VideoSegment clip1 = script.addColor(R.drawable.photosuite_fc2_promo_img3, firstFrameTime, duration);
		clip1.setScale(1.0f);
		clip1.setPosition(0.5f, 0.5f);

		clip1 = script.addColor(R.drawable.photosuite_fc2_helmet, helmetStartTime, helmetTransitionTime);
		clip1.setScale(0.02f, 0.26f);
		// From +900 to +2500 the helmet grows from scale 0.02 to 0.26 while moving from the right
		// edge to (0.51, 0.94).
		clip1.animatePosition(1.2f, 0.5f, 0.51f, 0.94f, new OvershootInterpolator());
		// The held helmet starts at +400 + 2100 = +2500, exactly where the entry animation ends.
		clip1 = script.addColor(R.drawable.photosuite_fc2_helmet, firstFrameTime+clip1Duration+clip2Duration, duration-clip1Duration-clip2Duration);
		clip1.setScale(0.26f);
		clip1.setPosition(0.51f, 0.94f);
		
		// A 16x16 bitmap scaled to full screen covers the last 3000 ms, with alpha running from
		// −1.0 to 1.0.
		clip1 = script.addBitmap(Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565), firstFrameTime+clip1Duration+clip2Duration, duration-clip1Duration-clip2Duration);
		clip1.setScale(1.0f-0.00f);
		clip1.setAlpha(-1.0f, 1.0f);
				
		VideoSegment toolbarClip = script.addColor(R.drawable.photosuite_fc2_promo_toolbar, firstFrameTime, clip1Duration);
		toolbarClip.setScale(2.0f);
		toolbarClip.animatePosition(0.1f, 0.9375f, 0.8f, 0.9375f, DECELERATE_INTERPOLATOR);
		
		toolbarClip = script.addColor(R.drawable.photosuite_fc2_promo_toolbar, rippleStartTime, 500);
		toolbarClip.setScale(2.0f);
		toolbarClip.setPosition(0.8f, 0.9375f);
		
		toolbarClip = script.addColor(R.drawable.photosuite_fc2_promo_toolbar, rippleStartTime+500, 300);
		toolbarClip.setScale(2.0f);
		// From +900 to +1200 the toolbar slides down from y 0.9375 to 1.3, off the bottom of the
		// screen.
		toolbarClip.animatePosition(0.8f, 0.9375f, 0.8f, 1.3f);
				
		VideoSegment clipF = script.addColor(R.drawable.photosuite_promo_ripple, rippleStartTime, 500);
		clipF.setScale(0.07f, 0.24f);
		clipF.setAlpha(0.8f, 0.3f);
		clipF.setPosition(0.28f, 0.9375f);
			
		return duration;
	}
}
