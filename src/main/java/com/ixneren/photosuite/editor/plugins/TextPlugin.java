/*
 * Provides the editor tool that places styled text over the photo and bakes it into the image
 * bitmap. A TextSpec holds the text, font, colors and bubble settings, and a TextRenderer draws it
 * into textBitmap. The on-screen placement is kept in textCenter, textScale, textAspect and
 * rotation, and updateQuads turns it into outline quads, handle positions and the remove icon
 * position. Touches, the two drag handles and pinch gestures change that placement, and the
 * toolbar tabs open secondary panels or dialogs that edit the spec and then call refreshText.
 * onImageChanged draws the result into image pixels through the host's screen-to-bitmap mapping.
 */
package com.ixneren.photosuite.editor.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.textrendering.FontManager;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TextRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.TextImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.MathUtils;
import com.ixneren.common.math.Point2D;
import com.ixneren.common.math.Quad;
import com.ixneren.photosuite.editor.ui.MultiTouchGestureDetector;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import com.ixneren.photosuite.resources.R;
import com.ixneren.textpicker.BubblePickerDialog;
import com.ixneren.textpicker.DynamicFontPickerActivity;

public class TextPlugin extends EditorPlugin implements ToolSeekBar.SeekListener, MultiTouchGestureDetector.Listener {
	private static final String TAG = TextPlugin.class.getSimpleName();
	
	/**
	 * Tool ids held in activeTool. TOOL_EDIT means no secondary panel is open, and every tab
	 * toggles back to it on a second click.
	 */
	private static final int TOOL_EDIT = 0;
	private static final int TOOL_COLOR = 1;
	private static final int TOOL_STROKE_COLOR = 2;
	private static final int TOOL_FONT = 3;
	private static final int TOOL_ALIGN = 4;
	private static final int TOOL_BUBBLE = 5;

	private AlertDialog textDialog;
	private EditText textEdit;
	/**
	 * Distance in pixels (16dp) a one-finger pan has to add up to before onPan moves the text and
	 * marks the gesture as moved.
	 */
	private float dragThreshold;
	/**
	 * Pan distance added up since the last ACTION_DOWN; only read while moved is still false.
	 */
	private float dragAccumX;
	private float dragAccumY;
	private ToolSeekBar colorIntensityBar;
	private ToolSeekBar bubbleWidthBar;
	private TextView colorIntensityLabel;
	/**
	 * Opacity slider value from 0 to 100, turned into the top byte of the text color by
	 * applyTextAlpha.
	 */
	private int textAlpha;
	/**
	 * Stroke slider value from 0 to 100; onProgressChanged maps it linearly to a relative stroke
	 * width from 0 to 0.15.
	 */
	private int strokeWidthValue;
	/**
	 * Bubble width slider value from 0 to 100, the inverse of the 0..3 width factor stored in the
	 * spec.
	 */
	private int bubbleWidthValue;
	
	/**
	 * Top-left corner of the remove icon in screen pixels, set by updateQuads so the icon sits
	 * centered on the top-right corner of handleQuad.
	 */
	private int removeX;
	private int removeY;
	private Bitmap removeBitmap;
	private Bitmap previewBitmap;
	
	/**
	 * Top-left corner of the preview button; X keeps a 16dp margin from the right edge, Y is moved
	 * up by the height of any open secondary panel.
	 */
	private float previewX;
	private float previewY;
	
	/**
	 * Time the remove animation started, in milliseconds; zero means no animation is running.
	 */
	private long animationStart;
	private float animationStartScale;
	
	/**
	 * Image scale at the moment mappedPoint was last stored; onEnter divides by it to rescale the
	 * text after the host changes the zoom.
	 */
	private float baseImageScale;
	
	/**
	 * Margin of 48dp added to each side of textQuad, so the text can be grabbed a little outside
	 * its drawn outline.
	 */
	private int touchAreaSize;
	/**
	 * Smallest width or height (24dp) the text may shrink to through the scale and ratio handles.
	 */
	private float minVisibleSize;
		
	private MultiTouchGestureDetector gestureDetector;

	private TextRenderer textRenderer;
	
	private TextSpec textSpec;

	private ColorPickerDialog colorDialog;

	private View fontsView;

	private FontManager fontManager;

	private FontListAdapter fontAdapter;
	
	private int activeTool;
	
	private int fontIndex;

	private View toolbarView;

	private ToolbarTabButton editTab;

	private ToolbarTabButton colorTab;

	private ToolbarTabButton strokeColorTab;

	private ToolbarTabButton alignTab;

	private ToolbarTabButton fontTab;

	private ToolbarTabButton bubbleTab;

	private View secondaryView;

	private View alignPanel;

	private View colorPanel;

	private View bubblePanel;

	private ColorPickerImageView textColorView;

	private Bitmap textBitmap;
	
	/**
	 * Screen-space center of the text; every placement calculation rotates and scales around this
	 * point.
	 */
	private Point2D textCenter = new Point2D();
		
	/**
	 * Rotation in degrees; rotationStart and rotationDelta hold the value at gesture start and the
	 * change since then, and the two are passed to snapAngle.
	 */
	private float rotation;
	private float rotationStart;
	private float rotationDelta;
	/**
	 * Uniform scale from bitmap pixels to screen pixels.
	 */
	private float textScale = 1;
	/**
	 * Extra vertical factor set by the ratio handle; the drawn height is bitmap height times
	 * textScale times textAspect.
	 */
	private float textAspect = 1;
	
	/**
	 * Screen outline of the drawn text; handleQuad is the same outline grown by 0.6 of the remove
	 * icon width, used only to place that icon.
	 */
	private Quad textQuad = new Quad();
	private Quad handleQuad = new Quad();
	
	/**
	 * Index 0 is the scale/rotate handle at the bottom-right corner and index 1 is the ratio
	 * handle at the top-left corner; updateHandles and updateHandleVisibility depend on this
	 * order.
	 */
	private DragHandle[] handles = new DragHandle[2];
	
	private Quad touchQuad = new Quad();
	
	/**
	 * True from an ACTION_DOWN inside the text area until ACTION_UP; while it is set, move events
	 * go to the gesture detector instead of panning the image.
	 */
	private boolean panningText = false;
	/**
	 * Set once a pan passes dragThreshold or a pinch scales; on ACTION_UP it stops a drag from
	 * also opening the text dialog.
	 */
	private boolean moved = false;
	private Point2D touchDown = new Point2D();
	
	private Matrix matrix = new Matrix();
	private Point2D removeStartCenter = new Point2D();
	/**
	 * True while a press that began on the remove icon is held; the text is removed only if the
	 * finger is still on the icon when lifted.
	 */
	private boolean pressingRemove = false;
	/**
	 * True while the preview button is held; the outline and handles are hidden and drawing is
	 * clipped to the visible image area.
	 */
	private boolean textPressed = false;
	/**
	 * Text center in image bitmap coordinates, written by updateMappedPoint and read by onEnter to
	 * put the text back after the image moves.
	 */
	private float[] mappedPoint = new float[2];
	
	/**
	 * Filled by the host through setCropRect; the screen area the image covers, used for clipping
	 * and for shading outside it.
	 */
	private RectF visibleRect = new RectF();
	
	/**
	 * Scratch quad reused by constrainToView so a drag does not allocate.
	 */
	private Quad workQuad = new Quad();
	/**
	 * Paint for shading screen regions outside the image; the editor background color at alpha 192
	 * of 255.
	 */
	private Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ColorPickerImageView bubbleFillView;
	private ColorPickerImageView bubbleStrokeView;
	
	/**
	 * Passed to setTouchState to start or end the preview press.
	 */
	public enum TouchState {
		PRESSED,
		NOT_PRESSSED
	}
	/**
	 * Picks which bubble color the color dialog changes while the bubble tool is active.
	 */
	private enum ColorTarget {
		STROKE,
		FILL
	}
	
	private ColorTarget colorTarget = ColorTarget.FILL;

	/**
	 * Sets up sizes in pixels, the two drag handles, the icon bitmaps and the gesture detector.
	 * These must exist before onStart, updateQuads or the touch code run, since all of them read
	 * the bitmaps and handles.
	 */
	@Override
	public void onResume() {

		Context context = getContext();
		dragThreshold = DensityUtils.dpToPx(context, 16);
		touchAreaSize = (int) DensityUtils.dpToPx(context, 48);
		minVisibleSize = DensityUtils.dpToPx(context, 24);
		fontManager = FontManager.getInstance();
		// The handle labels are compared in onHandleDragStart and onHandleDragged to decide how a
		// drag is applied.
		handles[0] = addHandle().setLabel("scale");
		handles[1] = addHandle(DragHandle.HandleSize.SMALL).setLabel("ratio");
		
		removeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_remove_sticker);
		previewBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_preview);
				
		shadePaint.setColor(ContextCompat.getColor(getContext(), R.color.photosuite_editor_background_editview));
		shadePaint.setAlpha(192);
		
		gestureDetector = new MultiTouchGestureDetector(context, this);
		gestureDetector.setRotationEnabled(true);
		
		setAnimateToolbar(false);
	}
	
	/**
	 * Builds the main toolbar and the secondary panel view and wires every tab and control. The
	 * spec is created only once, so style choices survive when the toolbar is built again.
	 */
	@Override
	public View createToolbarView() {
		if (textSpec == null) {
			textSpec = createDefaultSpec();
			
			// The stroke slider value is derived from the spec; with the default relative width of
			// 0.03 this gives 0.03 / 0.15 * 100 = 20.
			strokeWidthValue = (int) (textSpec.getRelativeStrokeWidth() / 0.15f * 100.0f);
			textAlpha = 100;
			// Maps a bubble width factor of 1 from the 0..3 range onto the 0..100 slider, the
			// inverse of the mapping in onProgressChanged, which gives 33.
			bubbleWidthValue = (int) Interpolation.interpolate(0, 3, 1, 0, 100);
		}
		
		toolbarView = getLayoutInflater().inflate(R.layout.plugin_text, null);		
		
		editTab = (ToolbarTabButton)toolbarView.findViewById(R.id.text_edit);
		editTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText();
			}
		});
		
		colorTab = (ToolbarTabButton)toolbarView.findViewById(R.id.text_color);
		colorTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking an open tab again closes its panel by going back to TOOL_EDIT.
				if (activeTool != TOOL_COLOR) {
					activeTool = TOOL_COLOR;
				} else {
					activeTool = TOOL_EDIT;
				}
				updateTabs();
			}
		});	
		
		strokeColorTab = (ToolbarTabButton)toolbarView.findViewById(R.id.text_stroke_color);
		strokeColorTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activeTool != TOOL_STROKE_COLOR) {
					activeTool = TOOL_STROKE_COLOR;
				} else {
					activeTool = TOOL_EDIT;
				}
				updateTabs();
			}
		});

		alignTab = (ToolbarTabButton)toolbarView.findViewById(R.id.text_align);
		alignTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activeTool != TOOL_ALIGN) {
					activeTool = TOOL_ALIGN;
				} else {
					activeTool = TOOL_EDIT;
				}
				updateTabs();
			}
		});	
		
		fontTab = (ToolbarTabButton)toolbarView.findViewById(R.id.text_font);
		fontTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The font tab does not toggle; it always opens the font overlay, and
				// onOverlayClosed returns to TOOL_EDIT.
				activeTool = TOOL_FONT;
				updateTabs();
				showFontMenu();
			}
		});
		
		bubbleTab = (ToolbarTabButton)toolbarView.findViewById(R.id.text_bubble);
		bubbleTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activeTool != TOOL_BUBBLE) {
					activeTool = TOOL_BUBBLE;
				} else {
					activeTool = TOOL_EDIT;
				}
				updateTabs();
				// With no bubble chosen yet (id 0), opening the bubble tab goes straight to the
				// shape picker, because the panel controls would have nothing to act on.
				if (activeTool == TOOL_BUBBLE && textSpec.getBubbleId() == 0) {
					showBubblePicker();
				}
			}
		});
		
		secondaryView = getLayoutInflater().inflate(R.layout.plugin_text_secondary, null);
		alignPanel = secondaryView.findViewById(R.id.secondary_toolbar_align);
		colorPanel = secondaryView.findViewById(R.id.secondary_toolbar_color);
		bubblePanel = secondaryView.findViewById(R.id.secondary_toolbar_bubble);
				
		// One slider is shared by the opacity and stroke-width tools; onProgressChanged and
		// updateTabs pick its meaning from activeTool.
		colorIntensityBar = (ToolSeekBar)colorPanel.findViewById(R.id.color_intensity);
		colorIntensityLabel = (TextView)colorPanel.findViewById(R.id.color_intensity_label);
		colorIntensityBar.setMax(100);
		colorIntensityBar.setOnSeekBarChangeListener(this);
		
		textColorView = (ColorPickerImageView)colorPanel.findViewById(R.id.text_color);
		textColorView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openColorPicker();
			}
		});
		
		alignPanel.findViewById(R.id.text_align_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTextAlign(0);
			}
		});
		alignPanel.findViewById(R.id.text_align_center).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTextAlign(1);
			}
		});
		alignPanel.findViewById(R.id.text_align_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTextAlign(2);
			}
		});
		
		
		bubblePanel.findViewById(R.id.text_bubble_shape).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBubblePicker();
			}
		});
		bubblePanel.findViewById(R.id.text_bubble_mirror).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirroring only flips a flag in the spec; refreshText renders the bitmap again to
				// show it.
				textSpec.setBubbleMirror(!textSpec.isBubbleMirror());
				refreshText();
			}
		});

		bubbleFillView = (ColorPickerImageView)bubblePanel.findViewById(R.id.bubble_color);
		bubbleFillView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorTarget = ColorTarget.FILL;
				openColorPicker();
			}
		});

		bubbleStrokeView = (ColorPickerImageView)bubblePanel.findViewById(R.id.bubble_stroke_color);
		bubbleStrokeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorTarget = ColorTarget.STROKE;
				openColorPicker();
			}
		});
		
		bubbleWidthBar = (ToolSeekBar)bubblePanel.findViewById(R.id.bubble_width);
		bubbleWidthBar.setMax(100);
		bubbleWidthBar.setOnSeekBarChangeListener(this);

		return toolbarView;
	}
	
	/**
	 * Resets the placement and content for each new session: no rotation, scale 1, aspect 1,
	 * centered, no bubble and placeholder text. The style kept in textSpec is reused. It needs
	 * createToolbarView to have run first, since it uses textSpec and the tab views.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getHost().showHelp(new int[] {R.layout.help_plugin_text_1}, null);

		setTouchMode(TouchMode.SINGLE_FINGER);
		
		rotation = 0;
		textScale = 1;
		textAspect = 1;
		// The bubble width factor and its slider value are reset together, so the slider matches
		// the spec.
		textSpec.setBubbleWidthFactor(1);
		bubbleWidthValue = (int) Interpolation.interpolate(0, 3, 1, 0, 100);

		textCenter.x = getScreenWidth() * 0.5f;
		textCenter.y = getScreenHeight() * 0.5f;
		
		// Bubble id 0 means no bubble; applyBubbleDefaults and the bubble tab both test for this
		// value.
		textSpec.setBubbleId(0);
		textSpec.setText( getString(R.string.textpicker_your_text_here));
		textRenderer = new TextRenderer(textSpec);
		refreshText();		
		
		colorTab.setChecked(false);
		strokeColorTab.setChecked(false);
		alignTab.setChecked(false);
		bubbleTab.setChecked(false);
		// The align tab stays hidden until the OK button in editText stores text that contains a
		// newline.
		alignTab.setVisibility(View.GONE);
		
		activeTool = TOOL_EDIT;
		
		previewX = getScreenWidth() - previewBitmap.getWidth() - DensityUtils.dpToPx(getContext(), 16);
		updatePreviewY(0);

	}
	
	/**
	 * Keeps the text centered and the same relative size after a layout change; for example, a
	 * width going from 1920 to 1080 multiplies textScale by 0.5625.
	 */
	@Override
	public void onLayoutChanged(int width, int height, int oldWidth, int oldHeight) {
		previewX = getScreenWidth() - previewBitmap.getWidth() - DensityUtils.dpToPx(getContext(), 16);
		updatePreviewY(0);
		if (textBitmap != null) {
			textCenter.x = getScreenWidth() * 0.5f;
			textCenter.y = getScreenHeight() * 0.5f;
			textScale = textScale * width / oldWidth; 
			updateQuads();
			updateHandles();
			updateHandleVisibility();
		}
	}
	
	/**
	 * Dismisses any open color or text dialog and drops the rendered bitmap; with textBitmap null,
	 * onDrawBelow draws nothing and updateHandleVisibility disables the handles.
	 */
	@Override
	public void clearState() {
		if (colorDialog != null) {
			colorDialog.dismiss();
			colorDialog = null;
		}
		
		textBitmap = null;	
		
		if (textDialog != null && textDialog.isShowing()) {
			textDialog.dismiss();
		}
		
		super.clearState();
	}
	
	/**
	 * Detaches the listeners set in createToolbarView, checking each view for null because the
	 * toolbar may never have been built.
	 */
	@Override
	public void onPause() {
		if (editTab != null) {
			editTab.setOnClickListener(null);
		}
		if (colorTab != null) {
			colorTab.setOnClickListener(null);
		}
		if (strokeColorTab != null) {
			strokeColorTab.setOnClickListener(null);
		}
		if (alignTab != null) {
			alignTab.setOnClickListener(null);
		}
		if (bubbleTab != null) {
			bubbleTab.setOnClickListener(null);
		}
		if (fontTab != null) {
			fontTab.setOnClickListener(null);
		}
		if (colorIntensityBar != null) {
			colorIntensityBar.setOnSeekBarChangeListener(null);
		}
		if (textColorView != null) {
			textColorView.setOnClickListener(null);
		}
		if (bubbleFillView != null) {
			bubbleFillView.setOnClickListener(null);
		}
		if (bubbleStrokeView != null) {
			bubbleStrokeView.setOnClickListener(null);
		}
		if (bubbleWidthBar != null) {
			bubbleWidthBar.setOnSeekBarChangeListener(null);
		}
		if (alignPanel != null) {
			alignPanel.findViewById(R.id.text_align_left).setOnClickListener(null);
			alignPanel.findViewById(R.id.text_align_center).setOnClickListener(null);
			alignPanel.findViewById(R.id.text_align_right).setOnClickListener(null);
		}
		if (bubblePanel != null) {
			bubblePanel.findViewById(R.id.text_bubble_shape).setOnClickListener(null);
			bubblePanel.findViewById(R.id.text_bubble_mirror).setOnClickListener(null);		
		}
		super.onPause();
	}	
	
	/**
	 * Draws the text overlay, the remove icon and the preview button above the image, and advances
	 * the remove animation one frame per call.
	 */
	@Override
	public void onDrawBelow(Canvas canvas) {
		if (animationStart > 0) {
			int animationLength = 200;
			// The animation runs for 200ms, shrinking the text to scale 0 while moving its center
			// onto the remove icon. At dt = 100 the scale is half the starting scale and the
			// center is halfway there. Each frame calls invalidateEditor to ask for the next one.
			int dt = (int) (System.currentTimeMillis() - animationStart);
			if (dt >= animationLength) {
				// When the animation is over the plugin is turned off, which ends the session with
				// no text applied, since removeText cleared the change flag.
				getHost().setPluginActive(false);
				animationStart = 0;
			} else {
				float localScale = Interpolation.interpolate(0, animationLength, dt, animationStartScale, 0);
				float cx = Interpolation.interpolate(0, animationLength, dt, removeStartCenter.x, removeX);
				float cy = Interpolation.interpolate(0, animationLength, dt, removeStartCenter.y, removeY);		
				textCenter.set(cx, cy);
				textScale = localScale;
				updateQuads();
				invalidateEditor();
			}
		}
		
		if (textBitmap != null) {
			// While the preview button is held the text is clipped to the image area, and the
			// remove icon is hidden so the result looks as it will once baked in.
			if (textPressed) {
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				getHost().setCropRect(visibleRect);
				canvas.clipRect(visibleRect);
			}
			drawText(canvas);
			if (textPressed) {
				canvas.restore();
			}
			if (!textPressed) {
				canvas.drawBitmap(removeBitmap, removeX, removeY, null);
			}
			canvas.drawBitmap(previewBitmap, previewX, previewY, null);
		}
	}

	/**
	 * Remembers the rotation at drag start, so rotateAndScale measures rotation relative to it and
	 * snapAngle can snap from there.
	 */
	@Override
	public void onHandleDragStart(DragHandle handle) {
		if (handle.getLabel().equals("scale")) {
			rotationStart = rotation;
			rotationDelta = 0.0f;
		}
	}
	
	/**
	 * Scale-handle drags rotate and scale around the text center; ratio-handle drags reshape the
	 * box through constrainToView. In both cases the quads and handles are rebuilt and any open
	 * secondary panel is closed.
	 */
	@Override
	public void onHandleDragged(DragHandle handle, float startX, float startY, float currentX, float currentY) {
		float cx = handle.getCenterX();
		float cy = handle.getCenterY();
		
		if (handle.getLabel().equals("scale")) {
			rotateAndScale(cx, cy, currentX, currentY);			
		} else if (handle.getLabel().equals("ratio")) {
			constrainToView(handle.getCenterX() - currentX,
					handle.getCenterY() - currentY);
		}
		
		updateQuads();
		updateHandles();
		resetToolbar();
	}
	
	

	/**
	 * Turns handles back on that earlier steps may have disabled.
	 */
	@Override
	public void onHandleDragEnd(DragHandle handle) {
		updateHandleVisibility();
	}
	
	
	
	/**
	 * Routes one touch stream between the preview button, the remove icon, the text and the image.
	 * A press on the text switches to TouchMode.ALL, so unhandled events reach the gesture
	 * detector for pan, pinch and rotate. Other move events inside the canvas pan the image. On
	 * release it stops the preview, removes the text, opens the editor for a tap, or resets the
	 * image.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean gestureHandled = false;
		boolean endInteraction = false;
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			gestureHandled = false; 
			moved = false;
			dragAccumX = 0;
			dragAccumY = 0;
			// The order of these checks sets priority: the preview button first, then the remove
			// icon, then the text area, which is inflated by touchAreaSize and may overlap the
			// icons.
			if (isOnPreviewButton(x, y)) {
				setTouchState(TouchState.PRESSED);
			} else if (isOnRemoveButton(x, y)) {
				pressingRemove = true;
				panningText = false;				
			} else if (isInsideTextRect(x, y)) {
				panningText = true;
				pressingRemove = false;
				setTouchMode(TouchMode.ALL);
			}
			touchDown.x = x;
			touchDown.y = y;
		} else if (action == MotionEvent.ACTION_MOVE) {
			// A move during a preview or remove press is used up here, so it neither pans the
			// image nor moves the text.
			if (textPressed || pressingRemove) {
				gestureHandled = true;
			} else if (panningText) {
				gestureHandled = false;
			} else if (isInsideCanvas(x, y)){
				gestureHandled = true;
				float dx = x - touchDown.x;
				float dy = y - touchDown.y;
				// The image is panned by the change since the last event, at an unchanged scale;
				// touchDown is then moved forward so the next move adds only the new distance.
				getHost().zoomAt(getImageScreenCenterX() + dx, 
						getImageScreenCenterY() + dy, 
						getImageScale());
				touchDown.x = x;
				touchDown.y = y;
				invalidateEditor();
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (textPressed) {
				gestureHandled = true;	
				setTouchState(TouchState.NOT_PRESSSED);
			} else if (pressingRemove && isOnRemoveButton(x, y)) {
				gestureHandled = true;
				removeText();
			} else if (!moved && isInsideTextRect(x, y)) {
				gestureHandled = true;
				editText();
			} else if (!panningText) {
				gestureHandled = true;
				getHost().resetImage();
			}
			pressingRemove = false;
			textPressed = false;
			panningText = false;
			endInteraction = true;
		}
		
		// The detector runs before the touch mode is set back, so it still receives the ACTION_UP
		// of the interaction that is ending.
		if (!gestureHandled && getTouchMode() == TouchMode.ALL) {
			gestureDetector.onTouchEvent(event);
		}
		
		if (endInteraction) {
			setTouchMode(TouchMode.SINGLE_FINGER);
		}
		return true;
	}

	/**
	 * Starts or ends the preview press; updateQuads clears the selection outline while pressed,
	 * and updateHandleVisibility hides the handles.
	 */
	private void setTouchState(TouchState touchState) {
		textPressed = touchState == TouchState.PRESSED;
		updateQuads();
		updateHandleVisibility();
		invalidateEditor();
	}

	
	/**
	 * Ignores touches within 10 pixels of any screen edge when panning the image.
	 */
	private boolean isInsideCanvas(float x, float y) {
		return x > 10 &&
				y > 10 && 
				x < getScreenWidth() - 10 &&
				y < getScreenHeight() - 10;
	}

	/**
	 * Places the preview button 16dp above the bottom edge, plus bottomMargin to clear an open
	 * secondary panel.
	 */
	private void updatePreviewY(int bottomMargin) {
		previewY = getScreenHeight() - previewBitmap.getHeight() - DensityUtils.dpToPx(getContext(), 16) - bottomMargin;
	}

	/**
	 * Bakes the text into the image pixels. It builds the same transform as drawText (center the
	 * bitmap on the origin, scale with aspect, rotate, move to textCenter) and then adds the
	 * host's screen-to-bitmap mapping, so the text lands where it was shown on screen.
	 */
	@Override
	public void onImageChanged() {		
		Bitmap imageBitmap = getImageBitmap();
		Canvas canvas = new Canvas(imageBitmap);
		matrix.reset();
		
		matrix.postTranslate(-textBitmap.getWidth() / 2, -textBitmap.getHeight() / 2);
		matrix.postScale(textScale, textScale * textAspect);
		matrix.postRotate(rotation);
		matrix.postTranslate(textCenter.x, textCenter.y);
		
		Matrix screenToBitmap = getHost().getScreenToBitmapMapping();
		matrix.postConcat(screenToBitmap);
		
		canvas.drawBitmap(textBitmap, matrix, null);
	}
	
	/**
	 * Records the image state before the text is applied, together with a copy of the spec and a
	 * placement that does not depend on screen size. Width is a fraction of image width, scale is
	 * divided by the current image scale, and the center is given as fractions of the image size.
	 * It returns null when the undo manager creates no image state.
	 */
	@Override
	public UndoState captureUndoState() {
		UndoState state = null;
		ImageState prevState = getHost().getUndoManager().createImageState(getImageBitmap(), getHost().getFrameId());
		if (prevState != null) {
			Matrix mapping = getHost().getScreenToBitmapMapping();
			float[] point = new float[] {textCenter.x, textCenter.y};
			mapping.mapPoints(point);
			TextSpec textSpecForUndo = textSpec.clone();
			// The hint is cleared on the copy only; the live spec keeps its hint for the text
			// dialog.
			textSpecForUndo.setHint(null);
			state = new TextImageState(prevState, 
					textSpecForUndo,
					(float)textBitmap.getWidth() / getImageWidth(),
					rotation, 
					textScale / getHost().getImageScale(), 
					point[0] / getImageWidth(), 
					point[1] / getImageHeight(),
					textAspect);
		}
		return state;
	}

	/**
	 * An open secondary panel is closed first and counts as dismissing the overlay; only when none
	 * is open does the base class handle the request.
	 */
	@Override
	public boolean dismissOverlay() {
		boolean dismissed = false;
		if (isSecondaryToolbarShown()) {
			activeTool = TOOL_EDIT;
			updateTabs();
			dismissed = true;
		} else {
			dismissed = super.dismissOverlay();
		}
		return dismissed;
	}

	/**
	 * One callback serves both sliders, and activeTool picks the meaning. Stroke maps 0..100 to
	 * 0..0.15 (50 gives 0.075), opacity goes through applyTextAlpha, and bubble maps 0..100 to a
	 * width factor of 0..3 (50 gives 1.5).
	 */
	@Override
	public void onProgressChanged(ToolSeekBar toolSeekBar, int value, boolean fromUser) {		
		if (activeTool == TOOL_STROKE_COLOR) {
			strokeWidthValue = value;
			textSpec.setRelativeStrokeWidth(value / 100.0f * 0.15f);
			refreshText();
		} else if (activeTool == TOOL_COLOR) {
			textAlpha = value;
			applyTextAlpha();
			refreshText();
		} else if (activeTool == TOOL_BUBBLE) {
			bubbleWidthValue = value;
			textSpec.setBubbleWidthFactor(Interpolation.interpolate(0, 100, value, 0, 3));
			refreshText();
		}
		invalidateEditor();
	}

	@Override
	public void onTouchStart(ToolSeekBar toolSeekBar) {
	}
	
	@Override
	public void onTouchEnd(ToolSeekBar toolSeekBar) {
	}
	
	
	public boolean isImageGestureEnabled() {
		return false;
	}
	
	/**
	 * Puts the text back after the host changes the image view. The center stored in bitmap
	 * coordinates is mapped back to the screen, and the scale follows the zoom; for example, with
	 * baseImageScale 0.5 and a current scale of 1.0, textScale doubles.
	 */
	@Override
	public void onEnter() {
		float[] imageMapped = new float[2];
		getHost().getImageOnScreenMapping().mapPoints(imageMapped, mappedPoint);
		textCenter.x = imageMapped[0];
		textCenter.y = imageMapped[1];
		textScale = textScale * getImageScale() / baseImageScale;
		updateQuads();
		updateHandles();
		invalidateEditor();
	}
	
	/**
	 * Sends a color picked in the dialog to the field that matches the active tool and updates the
	 * matching swatch; for the bubble tool, colorTarget picks fill or outline.
	 */
	private void applyColor(int color) {
		switch (activeTool) {
		case TOOL_COLOR:
			applyTextColor(color);
			textColorView.setColor(color);
			break;
		case TOOL_STROKE_COLOR:
			textSpec.setStrokeColor(color);
			textColorView.setColor(color);
			break;
		case TOOL_BUBBLE:
			if (colorTarget == ColorTarget.FILL) {
				textSpec.setBubbleColor(color);
				bubbleFillView.setColor(color);
			} else {
				textSpec.setBubbleStrokeColor(color);
				bubbleStrokeView.setColor(color);
			}
		}
		refreshText();
	}
	
	/**
	 * Opacity is applied again after every color pick, so the picked color's alpha is replaced by
	 * the opacity slider value.
	 */
	private void applyTextColor(int color) {
		textSpec.setTextColor(color);
		applyTextAlpha();
	}
	
	private void applyTextAlpha() {
		// Puts the 0..100 slider value into the top byte of the ARGB color; for example, 50 gives
		// 50 * 255 / 100 = 127 with integer division, so the color becomes 0x7F in alpha over the
		// same RGB.
		int alpha = Interpolation.clamp((textAlpha * 255 / 100), 0, 255);
		int color = textSpec.getTextColor() & 0x00FFFFFF;
		color = color | (alpha << 24);
		textSpec.setTextColor(color);
	}

	/**
	 * Opens the color dialog on the current color of the field that applyColor will change, so
	 * both use the same rule for picking the target.
	 */
	private void openColorPicker() {
		int color;
		if (activeTool == TOOL_COLOR) {
			color = textSpec.getTextColor();
		} else if (activeTool == TOOL_STROKE_COLOR){
			color = textSpec.getStrokeColor();
		} else {
			color = colorTarget == ColorTarget.FILL ? textSpec.getBubbleColor() : textSpec.getBubbleStrokeColor();
		}
		colorDialog = new ColorPickerDialog(getContext(), color, new ColorPickerDialog.ColorPickListener() {
			@Override
			public void onColorPicked(int color) {
				applyColor(color);
			}
		});
		colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// The reference is cleared on dismiss, so clearState does not dismiss a dialog
				// that is already closed.
				colorDialog = null;
			}
		});
		colorDialog.show();
	}

	/**
	 * Opens a dialog for typing the text. The placeholder text is treated as empty, so the field
	 * starts blank and shows the hint. The OK button is enabled only while the field is not empty.
	 */
	private void editText() {
		activeTool = TOOL_EDIT;
		updateTabs();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View textView = inflater.inflate(R.layout.plugin_text_dialog_input, null);
		builder.setView(textView);
		textEdit = (EditText)textView.findViewById(R.id.editText);
		
		String initialString = textSpec.getText();
		if (initialString.equals(
				getString(R.string.textpicker_your_text_here))) {
			initialString = null;
		}
		if (initialString != null) {
			textEdit.setText(initialString);
			// Existing text starts fully selected, so typing replaces it.
			textEdit.setSelection(0, initialString.length());
		}
		
		String hint = textSpec.getHint();
		if (hint != null) {
			textEdit.setHint(hint);
		}

		//show soft keyboard automatically
		AppEnvironment.showSoftKeyboard(getContext(), textEdit);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed before it is stored, and alignment is offered only
						// when the stored text spans more than one line.
						String text = textEdit.getText().toString().trim();
						textSpec.setText(text);
						refreshText();
						setHasChanges(true);
						alignTab.setVisibility(text.indexOf('\n') >= 0 ? View.VISIBLE : View.GONE);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		textDialog = builder.create();
		textDialog.show();
		// The button can only be fetched after show(); it starts disabled when there is no real
		// text to keep.
		textDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(initialString != null && initialString.length() > 0);
	
		textEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					AppEnvironment.hideSoftKeyboard(getContext(), textEdit);
				}
			}
		});
		
		textEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				textDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() != 0);
			}});
	}
	
	/**
	 * Syncs the tab check states, dimming, and the secondary panel with activeTool. Color and
	 * stroke share the color panel, and color and align use the medium height while bubble uses
	 * the large one. Switching between align and color animates with swapPanels. A switch to or
	 * from the bubble panel hides the toolbar and shows it again after a delay at the new height.
	 * The preview button moves up by the panel height.
	 */
	private void updateTabs() {
		colorTab.setChecked(activeTool == TOOL_COLOR);
		strokeColorTab.setChecked(activeTool == TOOL_STROKE_COLOR);
		alignTab.setChecked(activeTool == TOOL_ALIGN);
		fontTab.setChecked(activeTool == TOOL_FONT);
		bubbleTab.setChecked(activeTool == TOOL_BUBBLE);
		
		// While a tool is open, the tabs that are not checked are drawn dimmed.
		boolean dimmedWhenUnchecked = activeTool != TOOL_EDIT;
		
		editTab.setDimmedWhenNotChecked(dimmedWhenUnchecked);
		colorTab.setDimmedWhenNotChecked(dimmedWhenUnchecked);
		strokeColorTab.setDimmedWhenNotChecked(dimmedWhenUnchecked);
		alignTab.setDimmedWhenNotChecked(dimmedWhenUnchecked);
		bubbleTab.setDimmedWhenNotChecked(dimmedWhenUnchecked);
		fontTab.setDimmedWhenNotChecked(dimmedWhenUnchecked);
		
		if (activeTool == TOOL_EDIT) {
			editTab.setDimmed(false);
			colorTab.setDimmed(false);
			strokeColorTab.setDimmed(false);
			alignTab.setDimmed(false);
			bubbleTab.setDimmed(false);
			fontTab.setDimmed(false);
		}
		
		// The edit and font tools have no secondary panel; the font tool uses its own overlay from
		// showFontMenu.
		if (activeTool == TOOL_EDIT || activeTool == TOOL_FONT) {
			if (isSecondaryToolbarShown()) {
				hideSecondaryToolbar();
				updatePreviewY(0);
			}
		} else {
			int height = 0;
			if (activeTool == TOOL_COLOR || activeTool == TOOL_STROKE_COLOR) {
				colorPanel.setVisibility(View.VISIBLE);
				height = getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_medium);
				
				// Moving between the color and stroke tools keeps the color panel as it is, and
				// only its label, swatch and slider value below change.
				if (isSecondaryToolbarShown()) {
					if (alignPanel.getVisibility() == View.VISIBLE) {
						swapPanels(alignPanel, colorPanel);
					} else if (bubblePanel.getVisibility() == View.VISIBLE) {
						showSecondaryToolbarDelayed(height);
					}
				} else {
					showSecondaryToolbar(secondaryView, height);
				}
				updatePreviewY(height);
				alignPanel.setVisibility(View.GONE);
				bubblePanel.setVisibility(View.GONE);

				if (activeTool == TOOL_COLOR) {
					colorIntensityLabel.setText(R.string.opacity);	
					textColorView.setColor(textSpec.getTextColor());
					colorIntensityBar.setProgress(textAlpha);
				} else {
					textColorView.setColor(textSpec.getStrokeColor());
					colorIntensityBar.setProgress(strokeWidthValue);
					colorIntensityLabel.setText(R.string.text_stroke_width);	
				}
			} else if (activeTool == TOOL_ALIGN) {
				alignPanel.setVisibility(View.VISIBLE);
				height = getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_medium);
				
				if (isSecondaryToolbarShown()) {
					if (colorPanel.getVisibility() == View.VISIBLE) {
						swapPanels(colorPanel, alignPanel);
					} else if (bubblePanel.getVisibility() == View.VISIBLE) {
						showSecondaryToolbarDelayed(height);
					}
				} else {
					showSecondaryToolbar(secondaryView, height);
				}
				updatePreviewY(height);
				colorPanel.setVisibility(View.GONE);
				bubblePanel.setVisibility(View.GONE);
			} else if (activeTool == TOOL_BUBBLE) {
				bubblePanel.setVisibility(View.VISIBLE);
				height = getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_large);
				
				if (isSecondaryToolbarShown()) {
					if (alignPanel.getVisibility() == View.VISIBLE) {
						showSecondaryToolbarDelayed(height);
					} else if (colorPanel.getVisibility() == View.VISIBLE) {
						showSecondaryToolbarDelayed(height);
					}
				} else {
					showSecondaryToolbar(secondaryView, height);
				}
				updatePreviewY(height);
				alignPanel.setVisibility(View.GONE);
				colorPanel.setVisibility(View.GONE);
				bubbleFillView.setColor(textSpec.getBubbleColor());
				bubbleStrokeView.setColor(textSpec.getBubbleStrokeColor());
				bubbleWidthBar.setProgress(bubbleWidthValue);
			}
		}
	}
	
	/**
	 * Starts the shrink-to-icon animation handled in onDrawBelow and disables the handles. The
	 * change flag is cleared so the removed text is not applied.
	 */
	private void removeText() {
		AnalyticsProvider.getAnalytics().logEvent("pluginTextRemove");
		animationStart = System.currentTimeMillis();
		animationStartScale = textScale;
		removeStartCenter.set(textCenter);
		handles[0].setEnabled(false);
		handles[1].setEnabled(false);
		setHasChanges(false);
		invalidateEditor();
	}

	/**
	 * Slides the old panel up and out and the new one in from below over 200ms; both panels have
	 * the same height, so the toolbar does not need resizing.
	 */
	private void swapPanels(View from, View to) {
		final TranslateAnimation outAnimation = new TranslateAnimation(0, 0, 0, -from.getHeight());
		outAnimation.setDuration(200);
		from.startAnimation(outAnimation);
		from.setVisibility(View.GONE);
		
		final TranslateAnimation inAnimation = new TranslateAnimation(0, 0, from.getHeight(), 0);
		inAnimation.setDuration(200);		
		to.startAnimation(inAnimation);
		
	}

	/**
	 * Hides the toolbar and shows it again 120ms later with the new panel height, for switches
	 * between panels of different size.
	 */
	private void showSecondaryToolbarDelayed(final int height) {
		hideSecondaryToolbar();
		getHost().getView().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showSecondaryToolbar(secondaryView, height);
			}
		}, 120);
	}

	/**
	 * Alignment values 0, 1 and 2 are left, center and right as wired in createToolbarView;
	 * choosing one also closes the align panel.
	 */
	private void setTextAlign(int textAlign) {
		textSpec.setTextAlign(textAlign);
		refreshText();
		activeTool = TOOL_EDIT;
		updateTabs();
		invalidateEditor();
	}
	

	/**
	 * The font overlay is built once and reused. On first build it selects font 0, which sets the
	 * spec's font to the first name in the font list.
	 */
	private void showFontMenu() {
		if (fontsView == null) {
			fontsView = getLayoutInflater().inflate(R.layout.plugin_text_menu_fonts, null);
			
			fontAdapter = new FontListAdapter();
			
			ListView listView = (ListView) fontsView.findViewById(R.id.font_listview);
			listView.setAdapter(fontAdapter);
			
			final ImageButton boldButton = (ImageButton) fontsView.findViewById(R.id.fonts_bold_button);
			final ImageButton italicButton = (ImageButton) fontsView.findViewById(R.id.fonts_italic_button);
			
			selectFont(0, boldButton, italicButton);

			boldButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setSelected(!v.isSelected());
					selectFont(fontIndex, boldButton, italicButton);
				}
			});
			italicButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setSelected(!v.isSelected());
					selectFont(fontIndex, boldButton, italicButton);
				}
			});			
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectFont(position, boldButton, italicButton);				
				}
			});

			fontsView.findViewById(R.id.fonts_done_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The done button asks the host to refresh the preview.
					getHost().refreshPreview();
				}
			});
			fontsView.findViewById(R.id.add_more_fonts).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent fontPickerIntent = new DynamicFontPickerActivity.IntentBuilder(getContext())
					.build();
					// The added-fonts screen returns its result through onActivityResult, which
					// selects the returned font.
					getHost().handleIntent(fontPickerIntent);
				}
			});
		}
		showOverlay(fontsView, fontTab);
	}

	/**
	 * Applies the font at index and its bold and italic state. Each style button is enabled only
	 * when the font has that variant, and a selection the new font cannot show is dropped before
	 * the modifier is built. The list is then redrawn so the radio button and the style previews
	 * follow.
	 */
	private void selectFont(int index, View bold, View italic) {
		String fontName = fontManager.getFontNames().get(index);
		textSpec.setFontName(fontName);
		
		boolean boldEnabled = FontManager.getInstance().hasTypeface(fontName, FontModifier.BOLD);
		boolean italicEnabled = FontManager.getInstance().hasTypeface(fontName, FontModifier.ITALIC);
		
		bold.setEnabled(boldEnabled);
		italic.setEnabled(italicEnabled);
		
		bold.setSelected(bold.isSelected() && boldEnabled);
		italic.setSelected(italic.isSelected() && italicEnabled);
		
		FontModifier fontModifier = FontModifier.getFontModifier(bold.isSelected(), italic.isSelected());
		
		textSpec.setFontModifier(fontModifier);
	
		this.fontIndex = index;
		
		fontAdapter.notifyDataSetChanged();	
		refreshText();
	}
	
	
	/**
	 * Lists the font names from the font manager, each drawn in its own typeface with the current
	 * bold or italic modifier. The row at fontIndex is marked selected.
	 */
	private class FontListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return fontManager.getFontNames().size();
		}

		@Override
		public Object getItem(int position) {
			return fontManager.getFontNames().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String fontName = (String) getItem(position);
			if (fontName == null) {
				AppLog.error(TAG, "called with null fontName");
				convertView = null;
			} else {
				View rowView = null;
				// Rows are reused when the list passes an old view; a new one is inflated only
				// when there is nothing to reuse.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = rowView = vi.inflate(R.layout.plugin_text_font_list_view_row, null);
					if (convertView == null) {
						AppLog.error(TAG, "could not create view");
						rowView = null;
						convertView = null;
					}					
				} else {
					rowView = convertView;
				}
				
				if (rowView != null) {

					FontModifier fontModifier = textSpec.getFontModifier();
					
					Typeface typeface = fontManager.getTypeface(fontName, fontModifier);
					// If the font manager has no typeface for the name, the row falls back to the
					// default font with the same modifier, so the name still shows.
					if (typeface == null) { //no such font!?
						AppLog.reportError(fontName + " should have been registered by now");
						typeface = fontManager.getTypeface(
								fontManager.getDefaultFontName(),
								fontModifier);
					}
					TextView textView = (TextView) rowView.findViewById(R.id.font_row_text_view);
					textView.setTypeface(typeface);
					textView.setText(fontName);
					textView.setTextColor(Color.WHITE);
					
					RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.font_row_selected);
					radioButton.setChecked(position == fontIndex);					
				}
			}
			return convertView;
		}

	}
	/**
	 * Receives the font chosen on the added-fonts screen and sets it on the spec. When the font
	 * overlay exists, it also selects the font by its position in the list so the style buttons
	 * and the radio button follow.
	 */
	@Override
	public void onActivityResult(int type, Intent data) {
		if (type == Activity.RESULT_OK) {
			if (data != null) {
				String fontName = data.getStringExtra("esfn");
				textSpec.setFontName(fontName);

				if (fontsView != null) {
					final ImageButton boldButton = (ImageButton) fontsView.findViewById(R.id.fonts_bold_button);
					final ImageButton italicButton = (ImageButton) fontsView.findViewById(R.id.fonts_italic_button);
					selectFont(fontManager.getFontNames().indexOf(fontName), boldButton, italicButton);
				}
			}
		}
	}
	
	/**
	 * Closing the font overlay returns to TOOL_EDIT, which clears the font tab's checked state.
	 */
	public void onOverlayClosed() {
		activeTool = TOOL_EDIT;
		updateTabs();
	}
	
	/**
	 * Opens the bubble shape picker. A chosen shape first gets default colors (see
	 * applyBubbleDefaults) and is then stored and rendered; cancelling changes nothing.
	 */
	private void showBubblePicker() {
		BubblePickerDialog bubblePickerDialog = new BubblePickerDialog();
		
		bubblePickerDialog.setListener(new BubblePickerDialog.BubblePickerListener() {
			
			@Override
			public void onBubbleSelected(int bubbleId) {
				applyBubbleDefaults(bubbleId);
				textSpec.setBubbleId(bubbleId);
				refreshText();
			}
			
			@Override
			public void onCancelled() {
			}
		});
		
		getHost().showDialog(bubblePickerDialog);
	}
	
	private void applyBubbleDefaults(int bubbleId) {
		// Runs only when the first bubble is added (new id not 0, current id 0), so later shape
		// changes keep the user's colors.
		if (bubbleId != 0 && textSpec.getBubbleId() == 0) {
			// White text on a white bubble: switch the text to dark gray
			if (textSpec.getBubbleColor() == Color.WHITE 
					&& textSpec.getTextColor() == Color.WHITE
					&& (textSpec.getRelativeStrokeWidth() == 0 || textSpec.getStrokeColor() == Color.WHITE)) {
				textSpec.setTextColor(0xFF444444);
			}
		}
	}

	/**
	 * Starting style: white text with a black stroke at relative width 0.03, centered, padding 10,
	 * the default font, and the placeholder as hint.
	 */
	private TextSpec createDefaultSpec() {
		TextSpec spec = new TextSpec();
		spec.setStrokeColor(Color.BLACK);
		spec.setRelativeStrokeWidth(0.03f);
		spec.setTextColor(Color.WHITE);
		spec.setHint( getString(R.string.textpicker_your_text_here));
		spec.setFontName(FontManager.getInstance().getDefaultFontName());
		spec.setTextAlign(1);
		spec.setPadding(10);
		return spec;
	}
	
	/**
	 * Any move, scale or handle drag closes an open secondary panel and moves the preview button
	 * back down.
	 */
	private void resetToolbar() {
		if (isSecondaryToolbarShown()) {
			activeTool = TOOL_EDIT;
			hideSecondaryToolbar();
			updatePreviewY(0);
		}
		invalidateEditor();
	}

	private void moveText(float dx, float dy) {
		textCenter.x += dx;
		textCenter.y += dy;
	}
	
	
	/**
	 * Renders the text again at up to 60% of the screen width, then updates quads, handles and
	 * visibility to fit the new bitmap size. If the new bitmap would be taller than the screen at
	 * the current scale, the scale is cut so it fills 90% of the screen height; for example, a
	 * 2000-pixel-tall bitmap on a 1600-pixel-tall screen gets a scale of 0.72.
	 */
	private void refreshText() {
		int maxWidth = (int) (getScreenWidth() * 0.6f);
		textBitmap = textRenderer.renderBitmap(getContext(), maxWidth);
		if (textScale * textBitmap.getHeight() > getScreenHeight()) {
			textScale = getScreenHeight() * 0.9f / textBitmap.getHeight();
		}
		updateQuads();
		updateHandles();
		updateHandleVisibility();
		invalidateEditor();
	}
	
	/**
	 * Rebuilds textQuad and handleQuad from the bitmap size, scale, aspect, rotation and center.
	 * It places the remove icon centered on handleQuad's top-right corner and stores the text
	 * center in bitmap coordinates. It is called after every placement change, and it sets no
	 * outline while the preview is pressed.
	 */
	private void updateQuads() {
		float withAspect = textBitmap.getHeight() * textAspect;
		textQuad.setRect(0,0, textBitmap.getWidth(), withAspect);
		textQuad.scale(textScale);
		textQuad.rotate(rotation);
		textQuad.translate(textCenter.x - textBitmap.getWidth() / 2, 
					textCenter.y - withAspect / 2.0f);
		
		if (textPressed) {
			setSelectionPath(null);
		} else {
			setSelectionShape(new QuadOutline(textQuad));
		}
		
		handleQuad.setRect(0,0, textBitmap.getWidth(), withAspect);
		handleQuad.scale(textScale);
		handleQuad.inflate(removeBitmap.getWidth() * 0.6f, removeBitmap.getWidth() * 0.6f);
		handleQuad.rotate(rotation);
		handleQuad.translate(textCenter.x - textBitmap.getWidth() / 2, 
					textCenter.y - withAspect / 2.0f);
		
		removeX = (int) (handleQuad.getTopRight().x - removeBitmap.getWidth() / 2);
		removeY = (int) (handleQuad.getTopRight().y - removeBitmap.getHeight() / 2);

		updateMappedPoint();
	}

	/**
	 * Stores the current image scale with the mapped point, so onEnter can later rescale by the
	 * ratio of zoom levels.
	 */
	private void updateMappedPoint() {
		mappedPoint[0] = textCenter.x;
		mappedPoint[1] = textCenter.y;
		
		getHost().getScreenToBitmapMapping().mapPoints(mappedPoint);		
		baseImageScale = getImageScale();
	}
	
	private void updateHandles() {
		handles[0].setCenter(textQuad.getBottomRight());
		handles[1].setCenter(textQuad.getTopLeft());
	}
	
	/**
	 * Scales by the ratio of the first point's distance from the text center to the second
	 * point's, capped at 10. When the text is already smaller than minVisibleSize on either side,
	 * only growth is accepted. The rotation is the angle of the first point around the center,
	 * less the fixed angle of the corner handle in the unrotated box.
	 */
	private void rotateAndScale(float handleX, float handleY, float oppositeX, float oppositeY) {

		float originalLength = (float) Math.sqrt((oppositeX - textCenter.x) * (oppositeX - textCenter.x)
		+ (oppositeY - textCenter.y) * (oppositeY - textCenter.y));

		float currentLength = (float) Math.sqrt((handleX - textCenter.x) * (handleX - textCenter.x)
		+ (handleY - textCenter.y) * (handleY - textCenter.y));

		float scaleFactor = currentLength / originalLength;

		float possibleNewScale = textScale * scaleFactor;
		possibleNewScale = MathUtils.min(possibleNewScale, 10f);
		if (textBitmap.getWidth() * textScale < minVisibleSize
				|| textBitmap.getHeight() * textScale * textAspect < minVisibleSize) {
			if (scaleFactor > 1) {
				textScale = possibleNewScale;
			}
		} else {
			textScale = possibleNewScale;
		}

		Point2D rightCenter = new Point2D(textCenter.x + textBitmap.getWidth() * textScale / 2.0f, textCenter.y);
		Point2D bottomRight = new Point2D(textCenter.x + textBitmap.getWidth() * textScale / 2.0f, textCenter.y
				+ textBitmap.getHeight() * textAspect * textScale / 2.0f);
		Point2D touchPoint = new Point2D(handleX, handleY);
		// acos only gives 0..180 degrees, so the sign is taken from whether the point lies above
		// the text center.
		float offsetAngleDegrees = angleBetween(rightCenter, bottomRight, textCenter);
		float touchAngleDegrees = angleBetween(rightCenter, touchPoint, textCenter);

		float fullAngleDegrees = (handleY < textCenter.y) ? -touchAngleDegrees : touchAngleDegrees;
		float addedAngleDegrees = fullAngleDegrees - offsetAngleDegrees;

		rotationDelta = addedAngleDegrees - rotationStart;

		rotation = MultiTouchGestureDetector.snapAngle(rotationStart, rotationDelta);
	}
	
	private void updateHandleVisibility() {
		if (textBitmap == null || textPressed) {
			handles[0].setEnabled(false);
			handles[1].setEnabled(false);
		} else {
			handles[0].setEnabled(true);
			handles[1].setEnabled(true);
		}
	}
	
	// Angle at v3 in the triangle v1-v2-v3, in degrees
	private float angleBetween(Point2D v1, Point2D v2, Point2D v3) {
		double a = Math.sqrt(Math.pow(v3.x - v1.x, 2) + Math.pow(v3.y - v1.y, 2));
		double b = Math.sqrt(Math.pow(v3.x - v2.x, 2) + Math.pow(v3.y - v2.y, 2));
		double c = Math.sqrt(Math.pow(v2.x - v1.x, 2) + Math.pow(v2.y - v1.y, 2));
		
		// Law of cosines with a and b the sides meeting at v3; for example, v1 = (1,0), v2 =
		// (0,1), v3 = (0,0) give a = b = 1 and c = √2, so the cosine is 0 and the result is 90
		// degrees.
		return (float) Math.toDegrees(Math.acos((b*b + a*a - c*c) / (2 * a * b)));
	}
	
	/**
	 * Draws the bitmap with the same transform used in onImageChanged, but without the
	 * screen-to-bitmap step, then shades the screen outside the image.
	 */
	private void drawText(Canvas canvas) {
		matrix.reset();
		matrix.postTranslate(-textBitmap.getWidth() / 2, -textBitmap.getHeight() / 2);
		matrix.postScale(textScale, textScale * textAspect);
		matrix.postRotate(rotation);
		matrix.postTranslate(textCenter.x, textCenter.y);
	
		canvas.drawBitmap(textBitmap, matrix, null);
		
		drawOutsideArea(canvas);
	}

	/**
	 * Shades outside the image only when some corner of the text is outside it, so the part that
	 * would be cut off is marked. The top and bottom bands span the full width, and the side bands
	 * fit between them, so no area is shaded twice.
	 */
	private void drawOutsideArea(Canvas canvas) {
		getHost().setCropRect(visibleRect);
		if (!(visibleRect.contains(textQuad.getTopLeft().x, textQuad.getTopLeft().y)
				&& visibleRect.contains(textQuad.getTopRight().x, textQuad.getTopRight().y)
				&& visibleRect.contains(textQuad.getBottomRight().x, textQuad.getBottomRight().y)
				&& visibleRect.contains(textQuad.getBottomLeft().x, textQuad.getBottomLeft().y))){
			
			float left = 0;
			float top = 0;
			
			float right = getScreenWidth();
			float bottom = getScreenHeight();
			if (visibleRect.top > 0) {
				canvas.drawRect(left, top, right, visibleRect.top, shadePaint);
				top = visibleRect.top;
			}
			if (visibleRect.bottom < bottom) {
				canvas.drawRect(left, visibleRect.bottom, right, bottom, shadePaint);
				bottom = visibleRect.bottom;
			}
			
			if (visibleRect.left > 0) {
				canvas.drawRect(left, top, visibleRect.left, bottom, shadePaint);
			}
			if (visibleRect.right < right) {
				canvas.drawRect(visibleRect.right, top, right, bottom, shadePaint);
			}
		}
	}

	/**
	 * Tests against textQuad grown by touchAreaSize on each side, copied into touchQuad so
	 * textQuad keeps its own size.
	 */
	private boolean isInsideTextRect(float x, float y) {
		touchQuad.set(textQuad);
		touchQuad.inflate(touchAreaSize, touchAreaSize);
		return touchQuad.contains(x, y);
	}
	
	private boolean isOnRemoveButton(float x, float y) {
		return x >= removeX && y >= removeY && 
				x < removeX + removeBitmap.getWidth() && 
				y < removeY + removeBitmap.getHeight();
	}
	
	private boolean isOnPreviewButton(float x, float y) {
		return x >= previewX && y >= previewY && 
		 x < previewX + previewBitmap.getWidth() && 
		 y < previewY + previewBitmap.getHeight();
	}

	@Override
	public void onPanStart(MultiTouchGestureDetector detector, float dx, float dy) {
	}

	/**
	 * Ignores pan movement until it adds up to dragThreshold, so a small wobble still counts as a
	 * tap. Once past it, the text follows the pan and the open panel is closed.
	 */
	@Override
	public void onPan(MultiTouchGestureDetector detector, float dx, float dy) {
		if (!moved) {
			dragAccumX += dx;
			dragAccumY += dy;
			if (dragAccumX * dragAccumX + dragAccumY * dragAccumY >= dragThreshold * dragThreshold) {
				moved = true;
			} else {
				return;
			}
		}
		
		moveText(dx, dy);
		updateQuads();
		updateHandles();
		resetToolbar();
		invalidateEditor();

	}

	@Override
	public void onPanEnd(MultiTouchGestureDetector detector) {
	}

	@Override
	public void onScaleStart(MultiTouchGestureDetector detector) {
		rotationStart = rotation;
		rotationDelta = 0.0f;
	}

	/**
	 * Multiplies the scale by the pinch factor and adds the pinch angle to the rotation change. It
	 * marks the gesture as moved so lifting the fingers does not open the text dialog.
	 */
	@Override
	public void onScale(MultiTouchGestureDetector detector, float scaleX,
			float focusX, float focusY, float angle) {
		textScale *= scaleX;
		rotationDelta += angle;
		rotation = MultiTouchGestureDetector.snapAngle(rotationStart, rotationDelta);
		moved = true;
		updateQuads();
		updateHandles();
		updateHandleVisibility();
		resetToolbar();
		invalidateEditor();
	}

	@Override
	public void onScaleEnd(MultiTouchGestureDetector detector) {
	}

	@Override
	public boolean onInterceptTouch(MultiTouchGestureDetector detector, MotionEvent event) {
		return false;
	}
	
	/**
	 * Reshapes the box from the ratio handle while keeping the bottom-right corner fixed. The box
	 * is turned back to axis alignment, corner 0 is moved, and it is pushed out again if it shrank
	 * below minVisibleSize or crossed to within it of the fixed corner. It is then rotated back
	 * and translated so the bottom-right corner stays where it was. The new aspect and scale are
	 * read from the resulting quad.
	 */
	private void constrainToView(float dx, float dy) {
		if (textBitmap != null) {
			workQuad.set(textQuad);
			workQuad.rotate(-rotation);

			Point2D pivot = new Point2D(workQuad.getBottomRight());
			
			workQuad.set(textQuad);
			workQuad.moveCorner(0, dx, dy);
			workQuad.rotate(-rotation);
			
			float moveX = 0;
			float moveY = 0;

			if (workQuad.getWidth() < minVisibleSize
					|| workQuad.getTopLeft().x + minVisibleSize > pivot.x) {
				if (workQuad.getTopLeft().x > workQuad.getTopRight().x) {
					moveX = -workQuad.getWidth() - minVisibleSize;
				} else {
					moveX = workQuad.getWidth() - minVisibleSize;
				}
			}
			
			if (workQuad.getHeight() < minVisibleSize
					|| workQuad.getTopLeft().y + minVisibleSize > pivot.y) {
				if (workQuad.getTopLeft().y > workQuad.getBottomLeft().y) {
					moveY = -workQuad.getHeight() - minVisibleSize;
				} else {
					moveY = workQuad.getHeight() - minVisibleSize;
				}
			}
			
			if (moveX != 0 || moveY != 0) {
				workQuad.moveCorner(0, moveX, moveY);
			}
			
			workQuad.rotate(rotation);
			workQuad.translate(textQuad.getBottomRight().x - workQuad.getBottomRight().x, textQuad.getBottomRight().y
					- workQuad.getBottomRight().y);

			// The aspect is the bitmap's width/height ratio divided by the quad's; for example, a
			// 200x100 bitmap in a 400x100 quad gives an aspect of 2 / 4 = 0.5 and a scale of 2, so
			// the drawn height is 100 * 2 * 0.5 = 100.
			textAspect = (textBitmap.getWidth() / (float)textBitmap.getHeight()) / (workQuad.getWidth() / workQuad.getHeight());
			textScale = workQuad.getWidth() / textBitmap.getWidth();

			textCenter.set(workQuad.getCenter());
		}
	}
}
