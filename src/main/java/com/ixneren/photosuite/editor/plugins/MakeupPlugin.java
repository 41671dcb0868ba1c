/*
 * Paints lipstick, powder and eye shadow onto a photo with soft brush dabs, erases them, or pans
 * the image. Each touch stroke is stamped into paintBitmap, which is shown at half alpha through
 * overlayPaint. On ACTION_UP the stroke is blended into overlayBitmap, which keeps every committed
 * stroke and is saved as the undo bitmap; onImageChanged finally draws the overlay into the image
 * bitmap. The stroke's points, normalized to the image size, travel with DrawImageState undo
 * entries. onStart uses the views from createToolbarView and the colors from onResume, so it must
 * come after both.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.ColorUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.media.BrushRenderer;
import com.ixneren.common.android.media.model.DrawingBrush;
import com.ixneren.common.android.media.model.DrawingStroke;
import com.ixneren.common.android.undo.DrawImageState;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.math.Point2D;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import com.ixneren.photosuite.res.R;

import java.util.ArrayList;
import java.util.List;

public class MakeupPlugin extends EditorPlugin {
	/**
	 * These brushes are static, and prepareBrush changes their color and radius in place, so the
	 * values set for the current stroke are shared by every instance.
	 */
	private static final DrawingBrush lipstickBrush = new DrawingBrush(0, 0.0f, 0x000000, 0.1f);
	private static final DrawingBrush powderBrush = new DrawingBrush(0, 0.0f, 0x000000, 0.3f);
	private static final DrawingBrush eyeShadowBrush = new DrawingBrush(0, 0.0f, 0x000000, 0.3f);
	private static final DrawingBrush eraserBrush = new DrawingBrush(3, 0.0f, 0x000000, 0.2f);

	private View secondaryToolbar4;
	private ToolbarTabButton lipstickTab;
	private ToolbarTabButton powderTab;
	private ToolbarTabButton eyeShadowTab;
	private ToolbarTabButton eraserTab;
	private ToolbarTabButton moveTab;
	private ColorPickerImageView colorPickerImage;
	/**
	 * The free color picker and the preset palette dialog; each is null whenever its dialog is not
	 * showing, which the dismiss methods check.
	 */
	private ColorPickerDialog colorDialog;
	private com.ixneren.photosuite.editor.ColorPickerDialog paletteDialog;
	private View imageColorPickerButton;
	private Paint overlayPaint = new Paint();
	/**
	 * Last stamped position in image pixels, the start of the next drawTo segment.
	 */
	private float lastX;
	private float lastY;
	private float brushSize;
	private DrawingBrush currentBrush;
	private float brushSpacing;
	/**
	 * Palettes loaded from resources in onResume; index 0 of each gives the starting color, so
	 * each array must be non-empty.
	 */
	private int[] lipstickColors;
	private int[] powderColors;
	private int[] eyeShadowColors;


	/**
	 * Holds only the stroke in progress; it is cleared on each ACTION_DOWN and after ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private Bitmap paintBitmap;
	private Canvas paintCanvas;
	private BrushRenderer brushEngine;
	private Bitmap brushBitmap;
	/**
	 * Accumulates all committed strokes in image pixel coordinates, at the image size given by
	 * createFullBitmap.
	 */
	private Bitmap overlayBitmap;
	private Canvas overlayCanvas;

	/**
	 * Flat x,y pairs, each divided by the image width or height, so points inside the image fall
	 * between 0 and 1.
	 */
	private List<Float> strokePoints = new ArrayList<Float>();

	private MakeupMode mode = MakeupMode.LIPSTICK;

	private int lipstickColor;
	private int powderColor;
	private int eyeShadowColor;

	@Override
	public void onResume() {
		lipstickColors = loadColors(R.array.makeup_plugin_lipstick_colors);
		lipstickColor = lipstickColors[0];
		powderColors = loadColors(R.array.makeup_plugin_powder_colors);
		powderColor = powderColors[0];
		eyeShadowColors = loadColors(R.array.makeup_plugin_eye_shadow_colors);
		eyeShadowColor = eyeShadowColors[0];
		// Alpha 128 of 255 shows the live stroke at about half strength, and the same paint blends
		// it into the overlay on ACTION_UP, so the preview and the result match.
		overlayPaint.setAlpha(128);
		// Brush size in screen pixels; for example, 24 dp at density 2 gives 48 px.
		brushSize = (int) DensityUtils.dpToPx(getContext(), 24.0f);
	}


	@Override
	public View createToolbarView() {
		View view = getLayoutInflater().inflate(R.layout.plugin_makeup, null);
		secondaryToolbar4 = getLayoutInflater().inflate(R.layout.plugin_makeup_secondary, null);
		lipstickTab = (ToolbarTabButton) view.findViewById(R.id.makeup_lipstick);
		lipstickTab.setDimmedWhenNotChecked(true);
		lipstickTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = MakeupMode.LIPSTICK;
				redo();
				updateTabs();
				colorPickerImage.setColor(lipstickColor);
			}
		});

		powderTab = (ToolbarTabButton) view.findViewById(R.id.makeup_powder);
		powderTab.setDimmedWhenNotChecked(true);
		powderTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = MakeupMode.POWDER;
				redo();
				updateTabs();
				colorPickerImage.setColor(powderColor);
			}
		});
		eyeShadowTab = (ToolbarTabButton) view.findViewById(R.id.makeup_eye_shadow);
		eyeShadowTab.setDimmedWhenNotChecked(true);
		eyeShadowTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = MakeupMode.EYE_SHADOW;
				redo();
				updateTabs();
				colorPickerImage.setColor(eyeShadowColor);
			}
		});

		eraserTab = (ToolbarTabButton) view.findViewById(R.id.makeup_remove);
		eraserTab.setDimmedWhenNotChecked(true);
		eraserTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redo();
				mode = MakeupMode.ERASER;
				updateTabs();
			}
		});

		moveTab = (ToolbarTabButton) view.findViewById(R.id.makeup_move);
		moveTab.setDimmedWhenNotChecked(true);
		moveTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redo();
				mode = MakeupMode.MOVE;
				updateTabs();
			}
		});

		colorPickerImage = (ColorPickerImageView) secondaryToolbar4.findViewById(R.id.color);
		colorPickerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redo();
				// Opens the palette dialog for the current mode's colors.
				initSelectionPaints();
			}
		});

		imageColorPickerButton = secondaryToolbar4.findViewById(R.id.image_color_picker);
		imageColorPickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel opens only for the three color modes; in eraser or move mode the click
				// is ignored.
				if (mode == MakeupMode.LIPSTICK || mode == MakeupMode.POWDER|| mode == MakeupMode.EYE_SHADOW) {
					showPanel();
				}
			}
		});

		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getHost().showHelp(
				new int[]{R.layout.help_plugin_makeup_1},
				new String[]{"help_video_lipstick"});
		paintBitmap = createFullBitmap();
		paintCanvas = new Canvas(paintBitmap);
		overlayBitmap = createFullBitmap();
		overlayCanvas = new Canvas(overlayBitmap);
		setTouchMode(TouchMode.SINGLE_FINGER);
		// Starts in pan mode, which hides the secondary toolbar through updateTabs.
		mode = MakeupMode.MOVE;
		// prepareBrush sets the brush radius as a fraction of the image width.
		brushEngine = new BrushRenderer(getImageWidth());
		updateTabs();
		colorPickerImage.setColor(lipstickColor);
	}
	
	@Override
	public void clearState() {
		dismissPalettePicker();
		dismissColorPicker();
		// With the canvases released, stampAt skips drawing for any touch that arrives afterwards.
		paintCanvas = null;
		overlayCanvas = null;
		paintBitmap = null;
		overlayBitmap = null;
		super.clearState();
	}
	
	@Override
	public void onPause() {
		if (lipstickTab != null) {
			lipstickTab.setOnClickListener(null);
		}
		if (powderTab != null) {
			powderTab.setOnClickListener(null);
		}
		if (eyeShadowTab != null) {
			eyeShadowTab.setOnClickListener(null);
		}
		if (eraserTab != null) {
			eraserTab.setOnClickListener(null);
		}
		if (moveTab != null) {
			moveTab.setOnClickListener(null);
		}
		if (colorPickerImage != null) {
			colorPickerImage.setOnClickListener(null);
		}
		if (imageColorPickerButton != null) {
			imageColorPickerButton.setOnClickListener(null);
		}
		super.onPause();
	}

	
	private Matrix matrix = new Matrix();

	@Override
	public void onDrawBelow(Canvas canvas) {
		// Maps image pixels to the screen; the overlay is drawn opaque and the live stroke at half
		// alpha on top of it.
		computeImageMatrix(matrix);
		canvas.drawBitmap(overlayBitmap, matrix, null);
		canvas.drawBitmap(paintBitmap, matrix, overlayPaint);
	}

	private void initSelectionPaints() {
		int[] colors;
		if (mode == MakeupMode.LIPSTICK) {
			colors = lipstickColors;
		} else if (mode == MakeupMode.POWDER) {
			colors = powderColors;
		} else {
			colors = eyeShadowColors;
		}
		paletteDialog = new com.ixneren.photosuite.editor.ColorPickerDialog(getContext(), colors, true, new com.ixneren.photosuite.editor.ColorPickerDialog.ColorSelectListener(){
			@Override
			public void onColorSelected(int position) {
				if (mode == MakeupMode.LIPSTICK) {
					lipstickColor = lipstickColors[position];
					colorPickerImage.setColor(lipstickColor);
				} else if (mode == MakeupMode.POWDER) {
					powderColor = powderColors[position];
					colorPickerImage.setColor(powderColor);
				} else if (mode == MakeupMode.EYE_SHADOW) {
					eyeShadowColor = eyeShadowColors[position];
					colorPickerImage.setColor(eyeShadowColor);
				}
				dismissPalettePicker();
			}

			@Override
			public void onCancel() {
				// Cancelling the palette opens the free color picker, seeded with the current
				// mode's color, instead of only closing.
				createExecutor();
				dismissPalettePicker();
			}
		});
		paletteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Clearing the field on dismiss lets dismissPalettePicker skip a dialog that is
				// already closed.
				paletteDialog = null;
			}
		});
		paletteDialog.show();
	}

	private void createExecutor() {
		int color;
		if (mode == MakeupMode.LIPSTICK) {
			color = lipstickColor;
		} else if (mode == MakeupMode.POWDER) {
			color = powderColor;
		} else {
			color = eyeShadowColor;
		}
		colorDialog = new ColorPickerDialog(getContext(), color, new ColorPickerDialog.ColorPickListener() {
			@Override
			public void onColorPicked(int color) {
				if (mode == MakeupMode.LIPSTICK) {
					lipstickColor = color;
					colorPickerImage.setColor(lipstickColor);
				} else if (mode == MakeupMode.POWDER) {
					powderColor = color;
					colorPickerImage.setColor(powderColor);
				} else {
					eyeShadowColor = color;
					colorPickerImage.setColor(eyeShadowColor);
				}
			}
		});
		colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				colorDialog = null;
			}
		});
		colorDialog.show();
	}

	private void dismissColorPicker() {
		if (colorDialog != null) {
			colorDialog.dismiss();
			colorDialog = null;
		}
	}

	private void dismissPalettePicker() {
		if (paletteDialog != null) {
			paletteDialog.dismiss();
			paletteDialog = null;
		}
	}

	@Override
	public void onItemChecked(int pickedColor, boolean selected) {
		colorPickerImage.setColor(pickedColor);
		// Eraser and move modes fall into the last branch and overwrite eyeShadowColor.
		if (mode == MakeupMode.LIPSTICK) {
			lipstickColor = pickedColor;
		} else if (mode == MakeupMode.POWDER) {
			powderColor = pickedColor;
		} else {
			eyeShadowColor = pickedColor;
		}
	}

	private Point2D touchStart = new Point2D();
	private float[] pointBuffer = new float[2];

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		final int action = event.getActionMasked();

		Matrix screenToBitmapMapping = getHost().getScreenToBitmapMapping();

		switch(action) {
		case MotionEvent.ACTION_MOVE:
			if (mode == MakeupMode.MOVE) {
				float dx = event.getX() - touchStart.x;
				float dy = event.getY() - touchStart.y;
				
				// Pans by the finger's movement since the last event while keeping the current
				// scale; touchStart is then moved, so each event adds only its own delta.
				getHost().zoomAt(dx + getImageScreenCenterX(), dy + getImageScreenCenterY(), getImageScale());
				touchStart.x = event.getX();
				touchStart.y = event.getY();
			} else {
				// Batched historical samples are stamped first, so a fast swipe does not skip the
				// positions between events.
				for (int i = 0; i < event.getHistorySize(); i++){
					pointBuffer[0] = event.getHistoricalX(i);
					pointBuffer[1] = event.getHistoricalY(i);
					screenToBitmapMapping.mapPoints(pointBuffer);
					drawTo(pointBuffer[0], pointBuffer[1]);
				}
				pointBuffer[0] = event.getX();
				pointBuffer[1] = event.getY();
				screenToBitmapMapping.mapPoints(pointBuffer);
				drawTo(pointBuffer[0], pointBuffer[1]);
				invalidateEditor();
			}
			result = true;
			break;
		case MotionEvent.ACTION_DOWN:
			if (mode == MakeupMode.MOVE) {
				touchStart.x = event.getX();
				touchStart.y = event.getY();
			} else {
				strokePoints.clear();
				// Spacing is in image pixels with a floor of 2; for example, brushSize 48 at scale
				// 2 gives 48 / 2 / 4 = 6, while at scale 8 it gives 1.5 and is raised to 2.
				brushSpacing = Math.max(2, (brushSize / getImageScale()) / 4);

				if (mode == MakeupMode.POWDER || mode == MakeupMode.LIPSTICK || mode == MakeupMode.EYE_SHADOW || mode == MakeupMode.ERASER) {
					prepareBrush();
				}

				// Each stroke starts on an empty layer; earlier strokes live only in
				// overlayBitmap.
				paintBitmap.eraseColor(Color.TRANSPARENT);

				pointBuffer[0] = event.getX();
				pointBuffer[1] = event.getY();
				screenToBitmapMapping.mapPoints(pointBuffer);
				// Stamping the down point also seeds lastX and lastY for drawTo.
				stampAt(pointBuffer[0], pointBuffer[1]);
				setPanelPosition((int) brushSize, event.getX(), event.getY());
				invalidateEditor();
			}
			result = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mode == MakeupMode.MOVE) {
				getHost().resetImage();
			} else {
				if (action == MotionEvent.ACTION_UP){
					// Commits the stroke by blending it into the overlay at overlayPaint's alpha,
					// then saves the whole overlay as the undo bitmap.
					overlayCanvas.drawBitmap(paintBitmap, 0, 0, overlayPaint);
					saveUndoBitmap(overlayBitmap);
					setHasChanges(true);
					resetPanel();
				} else {
					// A cancelled stroke is dropped with no undo entry and no change flag.
					resetPanel();
				}

				paintBitmap.eraseColor(Color.TRANSPARENT);
				// prepareBrush rebuilds the brush bitmap on the next ACTION_DOWN.
				brushBitmap = null;
				invalidateEditor();
			}
			result = true;
			break;
		}


		return result;
	}

	@Override
	public void onImageChanged() {
		Bitmap bitmap = getImageBitmap();
		// Bakes the overlay into the image bitmap itself, which Canvas requires to be mutable.
		Canvas bitmapCanvas = new Canvas(bitmap);
		bitmapCanvas.drawBitmap(overlayBitmap, 0, 0, null);
	}

	@Override
	public ImageState onSaveUndoState(ImageState imageState) {
		DrawImageState state =  new DrawImageState(imageState);
		// Records the stroke with its brush and alpha 128, then clears the points so the next
		// stroke starts empty.
		state.addStroke(new DrawingStroke(currentBrush, 128, strokePoints));
		strokePoints.clear();
		return state;
	}
	
	@Override
	public UndoState captureUndoState() {
		ImageState baseImageState = getHost().getUndoManager().createImageState(getImageBitmap(), getHost().getFrameId());

		final DrawImageState result;

		if (baseImageState == null) {
			// No base image state yields no undo state.
			result = null;
		} else {
			List<DrawingStroke> strokes = new ArrayList<DrawingStroke>();
			// Strokes from every DrawImageState on the stack are merged, in stack order, into one
			// state; other state types add nothing.
			for (UndoState state : getUndoStack().getStates()) {
				if (state instanceof DrawImageState) {
					strokes.addAll(((DrawImageState) state).getStrokes());
				}
			}
			
			result = new DrawImageState(baseImageState, strokes);
		}
		
		return result;
	}
	
	@Override
	public void onApplyUndoState(UndoState state) {
		// The state holds the complete result, so its bitmap alone replaces the overlay.
		if (state instanceof UndoManager.InitialPluginState) {
			overlayBitmap.eraseColor(Color.TRANSPARENT);
			setHasChanges(false);
			invalidateEditor();
		} else {
			final ImageState lastState = (ImageState) state;

			loadCachedBitmap(lastState.getBitmapId(), new ResultCallback<Bitmap>() {
				@Override
				public void onResult(Bitmap t) {
					if (t != null) {
						// The cached bitmap replaces the overlay wholesale; a null result leaves
						// the overlay and the change flag untouched.
						overlayBitmap.eraseColor(Color.TRANSPARENT);
						overlayCanvas.drawBitmap(t, 0, 0, null);
						
						setHasChanges(true);
						invalidateEditor();	
					}
				}
			});
		}
	}

	private boolean drawTo(float x, float y) {
		boolean result = false;
		float dx = x - lastX;
		float dy = y - lastY;
		// The squared distance is compared with the squared spacing to avoid a square root; points
		// nearer than one spacing are skipped and lastX, lastY stay put, so slow movement builds
		// up until a full step is reached.
		float dist = dx * dx + dy * dy;

		// Stamps the brush along the segment at brushSpacing intervals
		if (!(dist < brushSpacing * brushSpacing)) {
			// Rounds to the nearest step count, for example a 10 px segment with spacing 3 gives
			// (int)(3.33 + 0.5) = 3 steps of 3.33 px; the distance check guarantees at least 1
			// step, so there is no division by zero.
			int totalSteps = (int) ((Math.sqrt(dist) / brushSpacing) + 0.5);

			float sx = dx / totalSteps;
			float sy = dy / totalSteps;

			for (int i = 0; i < totalSteps; i++){
				// stampAt advances lastX and lastY, so each pass moves one step further along the
				// segment and the last pass lands on the target.
				stampAt(lastX + sx, lastY + sy);
			}
			result = true;
		}
		return result;
	}

	private void stampAt(float x, float y) {
		if (paintCanvas != null) {
			if (mode == MakeupMode.ERASER) {
				// Eraser dabs go straight into the overlay canvas, with the image bitmap in the
				// place where other modes pass the stroke layer, so erasing shows without waiting
				// for ACTION_UP.
				brushEngine.drawBrush(getImageBitmap(), overlayCanvas, x, y, eraserBrush, brushBitmap);
			} else {
				brushEngine.drawBrush(paintBitmap, paintCanvas, x, y, currentBrush, brushBitmap);
			}
		}

		// Caps recording at 32000 floats, that is 16000 points; dabs past the cap are still drawn
		// but are not stored in the undo stroke.
		if (strokePoints.size() < 32000) {
			strokePoints.add(x / getImageWidth());
			strokePoints.add(y / getImageHeight());
		}

		lastX = x;
		lastY = y;
	}

	private enum MakeupMode {
		LIPSTICK, POWDER, EYE_SHADOW, MOVE, ERASER;
	}

	private void prepareBrush() {
		if (mode == MakeupMode.LIPSTICK) {
			currentBrush= lipstickBrush;
			// A low alpha per dab (10 of 255 for lipstick, 5 for powder and shadow) lets color
			// build up where dabs overlap at the spacing set on ACTION_DOWN.
			currentBrush.setColor(ColorUtils.withAlpha(lipstickColor, 10));
		} else if (mode == MakeupMode.POWDER){
			currentBrush= powderBrush;
			currentBrush.setColor(ColorUtils.withAlpha(powderColor, 5));
		} else if (mode == MakeupMode.EYE_SHADOW){
			currentBrush= eyeShadowBrush;
			currentBrush.setColor(ColorUtils.withAlpha(eyeShadowColor, 5));
		} else if (mode == MakeupMode.ERASER){
			currentBrush= eraserBrush;
			currentBrush.setColor(ColorUtils.withAlpha( 0xFF000000, 32));
		}
		// The radius is normalized by image width and scale; for example, 48 px on screen with a
		// 1000 px wide image at scale 2 gives 0.024.
		currentBrush.setRadius(brushSize / getImageWidth() / getImageScale());
		brushBitmap = brushEngine.renderBrush(currentBrush);
	}
	
	/**
	 * Draws the image, the overlay and the live stroke so that image point (i, j) lands at the
	 * canvas center; for example, with i = 50, j = 40, scale 2 and a 200×200 canvas, point (60,
	 * 40) maps to ((60−50)·2+100, (40−40)·2+100) = (120, 100).
	 */
	@Override
	public void onDrawAt(float i, float j, Canvas canvas) {
		matrix.reset();
		matrix.postTranslate(-i, -j);
		matrix.postScale(getImageScale(), getImageScale());
		matrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);

		canvas.drawBitmap(getImageBitmap(), matrix, null);
		canvas.drawBitmap(overlayBitmap, matrix, null);
		canvas.drawBitmap(paintBitmap, matrix, overlayPaint);
	}

	private void updateTabs() {
		lipstickTab.setChecked(mode == MakeupMode.LIPSTICK);
		powderTab.setChecked(mode == MakeupMode.POWDER);
		eyeShadowTab.setChecked(mode == MakeupMode.EYE_SHADOW);
		eraserTab.setChecked(mode == MakeupMode.ERASER);
		moveTab.setChecked(mode == MakeupMode.MOVE);

		// Eraser and move use no color, so the color toolbar is hidden for them.
		if (mode == MakeupMode.ERASER || mode == MakeupMode.MOVE) {
			hideSecondaryToolbar();
		} else {
			showSecondaryToolbar(secondaryToolbar4, getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_medium));
		}
	}

	private int[] loadColors(int resourceId) {
		TypedArray colorsArray = getContext().getResources().obtainTypedArray(resourceId);
		int colors[] = new int[colorsArray.length()];
		for(int i=0;i<colors.length;i++) {
			// An undefined entry reads as 0.
			colors[i] = colorsArray.getColor(i, 0);
		}
		// Returns the typed array to the system pool; it must not be used after this call.
		colorsArray.recycle();
		return colors;
	}

}
