/*
 * Plays a looping animated promo for another app on this screen, built from photos found in the
 * device's photo folder. onCreate starts an asynchronous gallery load, and the clip script is
 * built once both the loaded photos and the player's laid-out width are available: either in the
 * first-layout listener if loading already finished, or in onImagesLoaded if layout already
 * happened. buildScript places five segments back to back, each builder taking its start time in
 * ms and returning the span it occupies. The promo icon segment also sets the time window in which
 * onDrawFrame highlights the download button, and onPlayEnded replays the script so it loops. When
 * the promoted package turns out to be installed on resume, the screen finishes with RESULT_OK.
 */
package com.ixneren.photosuite.drawer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.BouncingInterpolator;
import com.ixneren.common.android.collagemaker.BackgroundShapes;
import com.ixneren.common.android.collagemaker.CollageRenderer;
import com.ixneren.common.android.collagemaker.LayoutRegistry;
import com.ixneren.common.android.collagemaker.TextureRegistry;
import com.ixneren.common.android.collagemaker.model.Background;
import com.ixneren.common.android.collagemaker.model.BackgroundShape;
import com.ixneren.common.android.collagemaker.model.Collage;
import com.ixneren.common.android.collagemaker.model.Texture;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.BitmapSource;
import com.ixneren.common.android.video.VideoSegment;
import com.ixneren.common.android.video.ClipSequence;
import com.ixneren.common.android.video.CroppedBitmapProvider;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.TextBitmapSource;
import com.ixneren.photosuite.editor.gallery.GalleryImageLoader;
import com.ixneren.photosuite.editor.gallery.GalleryImageLoader.Item;
import com.ixneren.photosuite.editor.gallery.GalleryImageLoader.Item.Category;
import com.ixneren.photosuite.resources.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoCollageMakerPromoActivity extends Activity implements MoviePlayerView.OnPlayStateChangeListener, MoviePlayerView.OnDrawFrameListener, GalleryImageLoader.Callback {
	private CollageRenderer collageRenderer = new CollageRenderer();
	
	/**
	 * The collage segments look up layouts, background shapes and textures in these registries by
	 * name, and the same instances are passed to the renderer.
	 */
	LayoutRegistry layouts = new DrawerLayouts();
	BackgroundShapes maskProvider = new DrawerBackgroundShapes();
	TextureRegistry textures = new DrawerBackgroundTextures();
	
	/**
	 * One piece of the rendered collage: a crop of the collage bitmap plus its center and width,
	 * all as fractions of the collage (0 to 1), used to fly that piece in and out.
	 */
	class CollageHole {
		private CroppedBitmapProvider clip;
		private float centerX;
		private float centerY;
		private float width;
		
		public CollageHole(BitmapProvider bitmapProvider, RectF rectF) {
			clip = new CroppedBitmapProvider(bitmapProvider, rectF.left, rectF.top, rectF.right, rectF.bottom);
			centerX = rectF.centerX();
			centerY = rectF.centerY();
			width = rectF.width();
		}
	}
	
	private MoviePlayerView moviePlayer;
	private static final com.ixneren.common.android.IxnerenAppInfo appInfo = com.ixneren.common.android.IxnerenAppInfo.COLLAGE_MAKER;
	
	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
	/**
	 * Script time window in ms during which the download button is highlighted, set by
	 * buildPromoIconSegment; both start at 0, so no frame matches before a script exists.
	 */
	private int highlightStart, highlightEnd;
	
	private View promoButton;
	/**
	 * Button state last applied, so the background is only replaced when the highlight state
	 * changes.
	 */
	private boolean promoHighlighted = false;
	
	private com.ixneren.common.android.promo.PromoSource source;
	/**
	 * Non-null while loading or after onStop cancelled it; onImagesLoaded sets it to null, which
	 * marks the photos as ready.
	 */
	private GalleryImageLoader loadTask;
	private List<Item> photos = new ArrayList<Item>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photosuite_activity_photo_collage_maker_promo);
		// Default used when the intent carries no "source" extra.
		source = com.ixneren.common.android.promo.PromoSource.PHOTOSUITE_DRAWER;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String s = b.getString("source");
			if (s != null) {
				source = com.ixneren.common.android.promo.PromoSource.fromName(s);
			}
		}
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		promoButton = findViewById(R.id.download);
		promoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openApp();
			}
		});
		
		String imageFolder = AppEnvironment.getPhotosFolderPath(this);
		// Loading runs on the thread pool; results arrive in onImagesLoaded.
		loadTask = new GalleryImageLoader(this, false, this);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageFolder);
		
		moviePlayer = (MoviePlayerView) findViewById(R.id.movie_player);
		moviePlayer.setBackgroundColor(0);
		moviePlayer.setOnPlayStateChangeListener(this);
		moviePlayer.setOnDrawFrameListener(this);
		moviePlayer.setPauseEnabled(false);
		moviePlayer.setShowTimeLine(false);
		
		final ViewTreeObserver vto = moviePlayer.getViewTreeObserver();
		// The collage is rendered at the player's width, so the script cannot be built before the
		// first layout. If loading already finished (loadTask is null) the script is built here;
		// otherwise onImagesLoaded builds it, since by then the width is above zero.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Removed at once so the listener only reacts to the first layout.
				moviePlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (loadTask == null) {
					buildScript();
					moviePlayer.play();
				} 
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Returning from the store page with the promoted app now installed ends this screen with
		// RESULT_OK; otherwise playback is stopped and started again.
		if (AppEnvironment.isPackageInstalled(this, appInfo.getPackageName())) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			moviePlayer.stop();
			moviePlayer.play();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		moviePlayer.stop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A task is only left cancelled here after onStop interrupted a load that had not
		// finished, because a finished load sets loadTask to null.
		if (loadTask != null && loadTask.isCancelled()) {
			loadTask = new GalleryImageLoader(this, false, this);
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppEnvironment.getPhotosFolderPath(this));
		}
		AnalyticsProvider.getAnalytics().onActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling loading keeps onImagesLoaded from building a script after the screen has
		// stopped. The cancelled task is kept so that onStart starts loading again.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		AnalyticsProvider.getAnalytics().onActivityStop(this);
	}
	
	private void openApp() {
		AppEnvironment.openStorePage(this, source, appInfo.getPackageName());
	}

	@Override
	public void onPlayStarted(MoviePlayerView moviePlayerView) {
	}

	@Override
	public void onPlayEnded(MoviePlayerView moviePlayerView) {
		// Replaying on every end makes the promo loop indefinitely.
		moviePlayer.play();
	}

	@Override
	public void onSeekStarted(MoviePlayerView moviePlayerView, int currentMs) {
		
	}

	@Override
	public void onPlayPaused(MoviePlayerView moviePlayerView) {
		
	}

	@Override
	public void onSeekEnded(MoviePlayerView moviePlayerView, int currentMs) {
		
	}

	@Override
	public void onDrawFrame(MoviePlayerView moviePlayerView, int timeMs) {
		// Example with the shipped timings: highlightStart is 13400 and highlightEnd 14400, so the
		// button is highlighted from 13400 ms up to but not including 14400 ms.
		boolean promoHighlight = timeMs >= highlightStart && timeMs < highlightEnd;
		
		if (promoHighlight != promoHighlighted) {
			promoHighlighted = promoHighlight;
			int drawableId = promoHighlighted ? R.drawable.photosuite_background_promo_button_hilighted : R.drawable.photosuite_background_promo_button;
			promoButton.setBackgroundResource(drawableId);
		}
	}
	
	/**
	 * Segment starts are 0, 2800, 5800, 8800 and 12400 ms, so the whole script runs 15400 ms.
	 */
	private void buildScript() {
		int time = 0;
		ClipSequence script = new ClipSequence();
				
		int duration = buildTitleSegment(script, time);
		time += duration;
		duration = buildCollageSegment(script, time);
		time += duration;
		duration = buildUnevenCollageSegment(script, time);
		time += duration;
		duration = buildFeatureSegment(script, time);
		time += duration;
		duration = buildPromoIconSegment(script, time);
		time += duration;
		
		moviePlayer.setScript(script);
	}

	private int buildTitleSegment(ClipSequence script, int time) {
		// Shown on a black background after a 400 ms lead-in.
		TextBitmapSource textClip = new TextBitmapSource(getResources().getString(R.string.pcm_name), 1, 0.12f);
		textClip.setTextSizeRatio(0.07f);
		textClip.setBackgroundColor(0xff000000);
		
		// Text: in
		int duration = 1000;
		VideoSegment textProvider = script.addProvider(textClip, time + 400, duration);
		textProvider.setScale(1);
		textProvider.setPosition(0.5f, 0.55f);
		
		int offset = duration;
		
		// Text: out
		duration = 1400;
		// Starts exactly where the "in" clip ends so the text appears continuous, then accelerates
		// upward to a negative y.
		textProvider = script.addProvider(textClip, time + 400 + offset, duration);
		textProvider.setScale(1);
		textProvider.animatePosition(0.5f, 0.55f, 0.5f, -0.39999998f, new AccelerateInterpolator());
		
		// promo Text: in
		textClip = new TextBitmapSource(getResources().getString(R.string.pcm_promo_slogan), 0.8f, 0.14f);
		textClip.setTextSizeRatio(0.045f);
		textClip.setBackgroundColor(0xff000000);
		
		duration = 1000;
		// The slogan reuses the title's start times and offset so both lines enter and leave
		// together.
		textProvider = script.addProvider(textClip, time + 400, duration);
		textProvider.setScale(0.9f, 1);
		textProvider.setPosition(0.5f, 0.75f);

		// promo Text: out
		duration = 1400;
		textProvider = script.addProvider(textClip, time + 400 + offset, duration);
		textProvider.setScale(1);
		textProvider.animatePosition(0.5f, 0.75f, 0.5f, -0.14999998f, new AccelerateInterpolator());
		
		// 400 + 1000 + 1400 = 2800 ms, matching the end of the last clip.
		return 400 + offset + duration;
	}
	
	
	private int buildPromoIconSegment(ClipSequence script, int t) {
		int duration;
		VideoSegment imageProvider;

		// promo icon: in
		duration = 1200;
		// Over 1200 ms the icon grows from 0.1 to 0.3, rotates from 0 to 720 and fades in.
		imageProvider = script.addColor(R.drawable.photosuite_pcm_promo_icon, t, duration);
		
		imageProvider.setScale(0.1f, 0.3f);
		imageProvider.setRotation(0, 720);
		imageProvider.setAlpha(0, 1);
		imageProvider.setPosition(0.5f, 0.35f);

		// promo icon: move
		int offset = duration;
		duration = 400;
		// The move continues the scale from 0.3 to 0.4 while rising from y 0.35 to 0.25, then the
		// hold runs from 1600 to 3000 ms into the segment.
		imageProvider = script.addColor(R.drawable.photosuite_pcm_promo_icon, t + offset, duration);
		imageProvider.setScale(0.3f, 0.4f);
		imageProvider.animatePosition(0.5f, 0.35f, 0.5f, 0.25f);
		
		// promo icon: hold
		offset += duration;
		duration = 1400;
		imageProvider = script.addColor(R.drawable.photosuite_pcm_promo_icon, t + offset, duration);
		imageProvider.setScale(0.4f);
		imageProvider.setPosition(0.5f, 0.25f);
		
		// name text: in
		duration = 1200;
		TextBitmapSource textClip = new TextBitmapSource(getResources().getString(R.string.pcm_name), 1, 0.12f);
		textClip.setTextSizeRatio(0.07f);
		textClip.setBackgroundColor(0);
		// The name fades in alongside the icon, on a transparent background unlike the black title
		// segment, and holds from 1200 to 3000 ms.
		VideoSegment textProvider = script.addProvider(textClip, t, duration);
		textProvider.setScale(1);
		textProvider.setPosition(0.5f, 0.55f);
		textProvider.setAlpha(0, 1);
		
		// name text: hold
		int offset2 = duration;
		duration = 1800;
		textProvider = script.addProvider(textClip, t + offset2, duration);
		textProvider.setScale(1);
		textProvider.setPosition(0.5f, 0.55f);
		
		// free text: in
		duration = 1200;
		// Resetting offset2 to 0 starts this text at the segment start too, so it runs in parallel
		// with the icon.
		offset2 = 0;
		textClip = new TextBitmapSource(getResources().getString(R.string.free), 0.4f, 0.12f);
		textClip.setTextSizeRatio(0.1f);
		textClip.setBackgroundColor(0xffba1ca9);
		textProvider = script.addProvider(textClip, t + offset2, duration);
		textProvider.setScale(0.4f);
		// Slides in from x 1.5 to the center, slowing as it arrives.
		textProvider.animatePosition(1.5f, 0.7f, 0.5f, 0.7f, new DecelerateInterpolator());
		
		// free text: hold
		offset2 += duration;
		duration = 1800;
		textProvider = script.addProvider(textClip, t + offset2, duration);
		textProvider.setScale(0.4f);
		textProvider.setPosition(0.5f, 0.7f);
		
		// arrow: in
		offset2 = 0;
		duration = (int)(2500 * 0.6f);
		imageProvider = script.addColor(R.drawable.photosuite_promo_arrow, t + offset2, duration);
		imageProvider.setScale(0.15f);
		imageProvider.setPosition(0.7f, 0.88f);
		imageProvider.setAlpha(0, 1);
		
		// The arrow's fade-in lasts (int)(2500 * 0.6f) = 1500 ms, so with t = 12400 the highlight
		// starts at 12400 + 1500 - 500 = 13400 and ends 1000 ms later at 14400, covering the last
		// 500 ms of the fade-in and the whole 500 ms bounce.
		highlightStart = t + offset2 + duration - 500;
		highlightEnd = highlightStart + 500 + 500;
		
		// arrow: bounce
		offset2 += duration;
		duration = 500;
		imageProvider = script.addColor(R.drawable.photosuite_promo_arrow, t + offset2, duration);
		imageProvider.setScale(0.15f);
		
		final int NUMBER_OF_BOUNCES = 3;
		Interpolator bounceInterpolator = new BouncingInterpolator(NUMBER_OF_BOUNCES);

		// Three bounces of 0.04 along both axes, with a rotation from 0 to 20 driven by the same
		// interpolator.
		imageProvider.animatePosition(0.7f, 0.88f, 0.7f + 0.04f, 0.88f + 0.04f, bounceInterpolator);
		imageProvider.setRotation(0, 20, bounceInterpolator);
		
		// arrow: hold
		offset2 += duration;
		// 3000 - (1500 + 500) = 1000 ms, so the hold ends at 3000 ms like every other clip in this
		// segment.
		duration = 3000 - offset2;
		imageProvider = script.addColor(R.drawable.photosuite_promo_arrow, t + offset2, duration);
		imageProvider.setScale(0.15f);
		imageProvider.setPosition(0.7f, 0.88f);
		
		return 3000;
	}

	private int buildCollageSegment(ClipSequence script, int t) {
		// The rectangles below are fractions of the rendered collage bitmap and are laid out to
		// match this layout's three holes: two on top and one across the bottom.
		Collage collage = new Collage("rect_3_uub");
		BackgroundShape bkgMask = maskProvider.find("rect2");
		Texture bkgTexture = textures.getTexture(this, "denim");
		collage.setBackground(new Background(bkgMask.getName(), bkgTexture.getId()));
		// Shrinks the photo area by the background shape's border factor.
		collage.setAreaShrinkFactor(1f - bkgMask.getBorderFactor());
		
		List<RectF> collageHoles = new ArrayList<RectF>();
		collageHoles.add(new RectF(0, 0, 0.5f, 0.5f));
		collageHoles.add(new RectF(0.5f, 0, 1, 0.5f));
		collageHoles.add(new RectF(0, 0.5f, 1, 1));
		
		return buildCollageHoles(script, t, collage, collageHoles);
	}

	private int buildUnevenCollageSegment(ClipSequence script, int t) {
		Collage collage = new Collage("rect_4_unevenv");
		BackgroundShape bkgShape = maskProvider.find("rrect2");
		
		Texture bkgTexture = textures.getTexture(this, "hearts2");
		collage.setBackground(new Background(bkgShape.getName(), bkgTexture.getId()));
		collage.setAreaShrinkFactor(1f - bkgShape.getBorderFactor());
		collage.setMarginFactor(0.15f);
		collage.setRoundCornerFactor(0.5f);
		
		List<RectF> collageHoles = new ArrayList<RectF>();
		// Four pieces for the uneven layout: the left column splits at 0.6, the right column at
		// 0.4.
		collageHoles.add(new RectF(0, 0, 0.5f, 0.6f));
		collageHoles.add(new RectF(0.5f, 0, 1, 0.4f));
		collageHoles.add(new RectF(0, 0.6f, 0.5f, 1));
		collageHoles.add(new RectF(0.5f, 0.4f, 1, 1));
		
		return buildCollageHoles(script, t, collage, collageHoles);
	}

	/**
	 * Renders the collage once and slices it into pieces, which fly in from far out for 800 ms,
	 * give way to the whole collage held still for 1700 ms, then fly back out over 500 ms, for
	 * 3000 ms in all.
	 */
	private int buildCollageHoles(ClipSequence script, int t, Collage collage, List<RectF> collageHoles) {
		int photoDuration = 800;
		int staticDuration = 1700;
		int outDuration = 500;
		
		// The hole count comes from the registered layout, not from collageHoles; the rectangles
		// only drive the animation.
		int numHoles = layouts.getLayoutById(collage.getLayoutId()).getHoles().size();
		
		List<Item> collagePhotos = new ArrayList<Item>();
		// With enough photos a shuffled copy is used; with fewer, the whole list is repeated
		// unshuffled until it covers every hole, e.g. photos [a, b] and 3 holes give [a, b, a, b]
		// and the holes get a, b, a. With no photos no images are added.
		if (photos.size() > 0) {
			if (photos.size() >= numHoles) {
				collagePhotos.addAll(photos);
				Collections.shuffle(collagePhotos);
			} else {
				while (collagePhotos.size() < numHoles) {
					collagePhotos.addAll(photos);
				}
			}
		}
		
		for (int p = 0; p < numHoles && p < collagePhotos.size(); p++) {
			Item item = collagePhotos.get(p);
			Image collageItem = new Image(0, item.getPath(), null, 0.5f, 0.5f, 0, false, 0, 0);
			int rotate = item.getOrientation();
			collageItem.setNaturalRotate(rotate);
			collageItem.setRotate(rotate);
			collage.addImageInHole(collageItem);
		}
		// Rendered at the player's current width in pixels, which is why script building waits for
		// layout.
		Bitmap collageBitmap = collageRenderer.renderCollage(this, collage, moviePlayer.getWidth(), Color.BLACK, null, layouts, maskProvider, null, textures, null, null);
		
		BitmapSource mainClip = new BitmapSource(collageBitmap);

		List<CollageHole> holes = new ArrayList<CollageHole>();
		for(RectF rf : collageHoles) {
			holes.add(new CollageHole(mainClip, rf));
		}
		
		final float zoomFactor = 0.94f;
		for(CollageHole hole : holes) {
			float yInPos = 0.5f;
			float xInPos = 0.5f;
			
			// Example: a hole centered at x 0.25 starts at 0.5 - 0.25 * 0.94 * 3 = -0.205 and
			// lands at 0.5 - 0.25 * 0.94 = 0.265. Scaling offsets by zoomFactor puts each piece
			// where it sits in the whole collage drawn at scale 0.94, and the factor 3 starts it
			// three times farther out.
			float xInitialPos = 0.5f + (hole.centerX - xInPos) * zoomFactor * 3;
			float yInitialPos = 0.5f + (hole.centerY - yInPos) * zoomFactor * 3;
			
			yInPos = 0.5f + (hole.centerY - yInPos) * zoomFactor;
			xInPos = 0.5f + (hole.centerX - xInPos) * zoomFactor;
			
			VideoSegment photoProvider = script.addProvider(hole.clip, t, photoDuration);
			// Width times zoomFactor keeps the piece the same size it has within the collage drawn
			// at 0.94.
			photoProvider.setScale(hole.width * zoomFactor);
			photoProvider.animatePosition(xInitialPos, yInitialPos, xInPos, yInPos, decelerateInterpolator);
			photoProvider.setAlpha(0.3f, 1.5f);
			
			// The exit starts when the still collage ends (t + 2500) and reverses the entry path.
			photoProvider = script.addProvider(hole.clip, t + photoDuration + staticDuration, outDuration);
			photoProvider.setScale(hole.width * zoomFactor);
			photoProvider.animatePosition(xInPos, yInPos, xInitialPos, yInitialPos, accelerateInterpolator);
			photoProvider.setAlpha(1.5f, 0.2f);
		}

		// The still collage fills the gap between the pieces' entry and exit, from t + 800 to t +
		// 2500.
		VideoSegment collageClip = script.addProvider(mainClip, t + photoDuration, staticDuration);
		collageClip.setScale(zoomFactor);
		collageClip.setPosition(0.5f,  0.5f);
		
		return 3000;
	}


	private int buildFeatureSegment(ClipSequence script, int t) {
		final int features[] = {
				R.string.pcm_promo_layouts,
				R.string.pcm_promo_stickers,
				R.string.pcm_promo_backgrounds,
				R.string.pcm_promo_text,
				R.string.pcm_promo_easy_to_use,
		};
				
		// With five features each line starts 3350 / 5 = 670 ms after the previous one, sliding in
		// over (int)(0.3 * 670) = 201 ms.
		final int totalDuration = 3350;
		final int numberOfFeatures = features.length;
		final int segmentDuration = totalDuration / numberOfFeatures;
		final float inRelativeDuration = 0.3f;
		final int inDuration = (int)(inRelativeDuration * segmentDuration);
		final int outDuration = segmentDuration - inDuration;

		final float inOutMargin = 0.3f;
		// Lines share 0.7 of the height, 0.14 each, starting at (1 - 0.7) / 2 = 0.15, so line
		// centers run from y 0.22 to 0.78.
		final float totalAreaHeight = 1 - inOutMargin;
		final float currentAreaHeight = totalAreaHeight / numberOfFeatures;
		final float startFeatureY = (1-(currentAreaHeight * numberOfFeatures)) / 2;
		
		for(int i = 0 ; i < numberOfFeatures; i++) {
			int currentTime = t + i * segmentDuration;
			float y = startFeatureY + currentAreaHeight * (i + 0.5f);
			
			TextBitmapSource textClip = new TextBitmapSource(getString(features[i]), 1f, totalAreaHeight / numberOfFeatures);
			textClip.setTextSizeRatio(0.07f);
		
			// feature text: in
			VideoSegment textProvider = script.addProvider(textClip, currentTime, inDuration);
			textProvider.setScale(1);
			textProvider.animatePosition(1.5f, y, 0.5f, y);
			
			// feature text: hold
			int outTime = currentTime + inDuration;
			// Every line holds until t + 3350, so lines accumulate; the first holds 3149 ms, the
			// last 469 ms.
			VideoSegment textProvider2 = script.addProvider(textClip, outTime, (t + totalDuration) - outTime);
			textProvider2.setScale(1);
			textProvider2.setPosition(0.5f, y);
			
			// feature text: out
			int currentOutDuration = 250;
			// All lines leave together over 250 ms, sliding off to x -2.
			VideoSegment textProvider3 = script.addProvider(textClip, t + totalDuration, currentOutDuration);
			textProvider3.setScale(1);
			textProvider3.animatePosition(0.5f, y, -2, y);
		}

		// 3350 + 250 = 3600 ms, the end of the exit clips.
		return 3600;
	}

	@Override
	public void onImagesLoaded(List<Item> newPhotos) {
		// With no gallery photos, two bundled images are written out as JPEG files and their paths
		// used instead; a failure while writing one is swallowed, so fewer than two may be added.
		if (newPhotos.isEmpty()) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photosuite_fe_promo_img4);
			String photoFilename = getExternalFilesDir(null) + "pcmpromo1";
			try {
				FileOutputStream out = new FileOutputStream(new File(photoFilename));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				
				photos.add(new Item(0, photoFilename));
			} catch(Throwable t) {
			}
			
			
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photosuite_fc2_promo_img1);
			photoFilename = getExternalFilesDir(null) + "pcmpromo2";
			try {
				FileOutputStream out = new FileOutputStream(new File(photoFilename));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				
				photos.add(new Item(0, photoFilename));
			} catch(Throwable t) {
			}

		} else {
			// Non-Other photos are all kept; Other photos are then added in loaded order only
			// while the list holds fewer than 8. Example: 3 non-Other and 10 Other give 3 + 5 = 8,
			// while 10 non-Other give 10 with no Other added.
			photos.clear();
			for (Item item : newPhotos) {
				if (item.getCategory() != Category.Other) {
					photos.add(item);
				}
			}
			
			for (int i = 0; i < newPhotos.size() && photos.size() < 8; i++) {
				Item item = newPhotos.get(i);
				if (item.getCategory() == Category.Other) {
					photos.add(item);
				}
			}
		}
		
		// A null loadTask tells the first-layout listener that photos are ready.
		loadTask = null;
		
		// A width of 0 means layout has not happened yet; the layout listener then builds the
		// script instead.
		if (moviePlayer.getWidth() > 0) {
			buildScript();
			moviePlayer.play();
		}
	}
}
