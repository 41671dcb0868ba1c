/*
 * Lets the user place a rotatable four-cornered crop selection over the on-screen image, then
 * draws the selected region into a new bitmap. onStart zooms the image to fit and, once the zoom
 * animation ends, selectRatio builds the first rectangle. Two-finger gestures from the
 * TransformGestureDetector rotate, scale and move cropRect. Dragging the single handle at its
 * bottom-right corner resizes it. After each gesture or drag, initSelectionPaints pulls cropRect
 * back inside the image. onImageChanged maps cropRect from screen to image pixels, fills the
 * scale, offset and rotation fields that captureUndoState records, and renders the rotated crop.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.TransformGestureDetector;
import com.ixneren.common.android.undo.CropImageState;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.geometry.Bounds;
import com.ixneren.common.math.LineSegment;
import com.ixneren.common.math.Point2D;
import com.ixneren.common.math.Quad;
import com.ixneren.photosuite.editor.FloatTweener;
import com.ixneren.photosuite.resources.R;

public class CropPlugin extends EditorPlugin implements TransformGestureDetector.GestureListener{
	/**
	 * While true, the selection is not drawn and touch events are consumed without effect; it is
	 * true during the opening zoom animation and while a layout change rebuilds cropRect.
	 */
	private boolean hidden = true;
	
	/**
	 * Pairs a toolbar icon with a width-to-height ratio; a ratio of 0 means free-form, which
	 * selectRatio and onHandleDragged handle separately from fixed ratios.
	 */
	class CropRatio {
		int iconRes;
		float aspectRatio;
		
		public CropRatio(int iconRes, float aspectRatio) {
			this.iconRes = iconRes;
			this.aspectRatio = aspectRatio;
		}
	}
	/**
	 * Order matches the toolbar icons, so an icon click index selects the entry directly; entry 0
	 * is the free-form entry that onStart selects.
	 */
	private CropRatio[] cropRatios = new CropRatio[] {
			new CropRatio(R.drawable.crop_rect, 0),
			new CropRatio(R.drawable.crop_rect_1_1, 1),
			new CropRatio(R.drawable.crop_rect_2_3, 2.0f/3),
			new CropRatio(R.drawable.crop_rect_3_2, 3.0f/2),
			new CropRatio(R.drawable.crop_rect_3_4, 3.0f/4),
			new CropRatio(R.drawable.crop_rect_4_3, 4.0f/3),
			new CropRatio(R.drawable.crop_rect_16_9, 16.0f/9),
	};
	
	private int handleSize;
	private int minSize;
	
	/**
	 * The only drag handle; createExecutor keeps it on cropRect's bottom-right corner.
	 */
	private DragHandle sizeLabel;

	/**
	 * True while a transform gesture is in progress, so only its first event resets gestureStart.
	 */
	private boolean initialized;
	
	/**
	 * Crop result relative to the source bitmap, set by onImageChanged and read by
	 * captureUndoState: target size over source size, crop centre as a fraction of source width
	 * and height, and rotation in degrees within [-180, 180].
	 */
	private float scaleX = 0;
	private float scaleY = 0;
	private float offsetX = 0;
	private float offsetY = 0;
	private float rotationDegrees = 0;

	private int selectedIndex;

	private TransformGestureDetector gestureDetector;
	private Matrix imageMatrix = new Matrix();
	
	/**
	 * Detector values already applied to cropRect, in the order translateX, translateY, scale,
	 * rotation; each transform event applies only the difference from these.
	 */
	private float[] gestureStart = new float[4]; 
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint dimPaint = new Paint();
	/**
	 * The selection in screen coordinates; it can be rotated, so width and height are measured
	 * along its own sides.
	 */
	private Quad cropRect = new Quad();
	private Quad tempRect = new Quad();
	private Path dimPath = new Path();
	private Path fullPath = new Path();
	private Point2D tempPointA = new Point2D();
	private Point2D tempPointB = new Point2D();
	private LineSegment guideLineA = new LineSegment();
	private LineSegment guideLineB = new LineSegment();

	private HorizontalIconListView iconList;

	@Override
	public void onResume() {
		Context context = getContext();
		gestureDetector = new TransformGestureDetector(context,this);
		
		this.setUndoEnabled(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		dimPaint.setColor(getContext().getResources().getColor(R.color.photosuite_editor_indicator_color));
		
		handleSize = (int) DensityUtils.dpToPx(context, 32);
		// At minimum size the handleSize-long corner marks drawn from each end of a side meet
		// exactly.
		minSize = handleSize*2;
		// The initial position is a placeholder; createExecutor moves the handle to cropRect's
		// bottom-right corner whenever the rectangle changes.
		sizeLabel = addHandle(0, 0);
		sizeLabel.setEnabled(true);
	}
	
	@Override
	public View createToolbarView() {
		View toolbarView = getLayoutInflater().inflate(R.layout.plugin_crop, null);
		
		iconList = (HorizontalIconListView) toolbarView.findViewById(R.id.palette_shapes);
		
		int[] icons = new int[cropRatios.length];
		for (int i = 0; i < cropRatios.length; i++){
		    icons[i] = cropRatios[i].iconRes;
		}
		iconList.setIcons(icons);		
		iconList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {

			@Override
			public void onIconClick(int index) {
				selectRatio(index);				
			}
		});
		iconList.setSelectedColor(getContext().getResources().getColor(R.color.photosuite_editor_background_toolbar_selected));
		iconList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.RECT);
		return toolbarView;
	}

	
	
	
	@Override
	public void onStart() {
		super.onStart();

		getHost().showHelp(new int[] { R.layout.help_plugin_crop_1}, null);
		
		setTouchMode(TouchMode.ALL);
		
		hidden = true;
		selectedIndex = -1;
		
		// The ratio is chosen only after the zoom finishes, because selectRatio sizes cropRect
		// from the image's on-screen size at that moment.
		float scale = getFitScale(24);
				
		getHost().animateTo(getScreenWidth()/2, getScreenHeight()/2, scale, new FloatTweener.FinishCallback() {
			
			@Override
			public void onFinished() {
				// hidden is still true here, so free-form entry 0 resets cropRect to cover the
				// whole image; setHasChanges(false) then cancels the change flag that selectRatio
				// raised.
				selectRatio(0);
				setHasChanges(false);
				hidden = false;
				invalidateEditor();
			}
		});
	}	
		
	@Override
	public UndoState captureUndoState() {
		// Without an image state from the undo manager no crop state is produced either.
		ImageState imageState = getHost().getUndoManager().createImageState(getImageBitmap(), getHost().getFrameId());
		if (imageState == null) {
			return null;
		}
		
		return new CropImageState(imageState, scaleX, scaleY, offsetX, offsetY, rotationDegrees);
	}


	@Override
	public void clearState() {
		if (hasChanges()){
			// Only after a crop was applied is the view recentred and refitted to the new image
			// before the base class clears its state.
			float scale = getFitScale(12);
			getHost().moveBy(getScreenWidth()/2, getScreenHeight()/2, scale);			
		}
		super.clearState();
	}


	@Override
	public void onPause() {
		if (iconList != null) {
			iconList.setOnIconClickListener(null);
		}
		super.onPause();
	}


	@Override
	public void onDrawBelow(Canvas canvas) {
		if (!hidden){		
			drawSelection(canvas);
		}
	}
	
	@Override
	public void onImageChanged() {
		Bitmap src = getImageBitmap();
		
		//creating a bitmap with the crop rect size, in image pixels
		int w = (int) (cropRect.getWidth()/getImageScale());
		int h = (int) (cropRect.getHeight()/getImageScale());
		
		Bitmap target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Corners of the target that the rotated source does not cover stay white.
		target.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(target);
		
		//offset from the crop rect center to the image center, in bitmap pixel units
		float toCenterX = (getImageScreenCenterX() - cropRect.getCenter().x)/getImageScale();
		float toCenterY = (getImageScreenCenterY() - cropRect.getCenter().y)/getImageScale();

		scaleX = (float)target.getWidth() / src.getWidth();
		scaleY = (float)target.getHeight() / src.getHeight();
		rotationDegrees = cropRect.getRotation();
		
		//auto-converting the rotation to the range [-180, 180]
		rotationDegrees = ((rotationDegrees%360)+360)%360;
		if (rotationDegrees>180){
			rotationDegrees = rotationDegrees - 360;
			
		}
		// A crop centred on the image gives 0.5, 0.5; a crop whose centre is 100 image pixels
		// right of the image centre gives 0.5 + 100/width.
		offsetX = 0.5f-toCenterX/src.getWidth();
		offsetY = 0.5f-toCenterY/src.getHeight();

		// The steps put the source centre at the origin, shift so the crop centre sits there,
		// rotate by the opposite of the crop angle about that centre, and move it to the target
		// centre.
		imageMatrix.reset();
		imageMatrix.postTranslate(-src.getWidth()/2, -src.getHeight()/2);
		imageMatrix.postTranslate(toCenterX, toCenterY);
		imageMatrix.postRotate(-cropRect.getRotation());
		imageMatrix.postTranslate(target.getWidth()/2, target.getHeight()/2);
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(src, imageMatrix , paint);
		
		setImageBitmap(target);
	}	
	
	@Override
	public void onHandleDragged(DragHandle dragHandle, float x, float y,
			float lastX, float lastY) {
		
		// The handle's centre is already the new position, so the delta is the movement since the
		// previous event.
		float deltaX = dragHandle.getCenterX() - lastX;
		float deltaY = dragHandle.getCenterY() - lastY;
		
		boolean updated = false;
		
		// Free-form resizes by moving corner 2. Fixed ratios scale by the change in distance from
		// the centre, move only when scaleCrop refuses, and always rotate by the angle swept
		// around the centre.
		if (cropRatios[selectedIndex].aspectRatio == 0) {
			updated = this.constrainedMove(deltaX, deltaY);
			
		} else {
			float angle = this.angleDelta(dragHandle.getCenterX(), dragHandle.getCenterY(), lastX, lastY);		
			float edgeFraction = edgeFraction(dragHandle.getCenterX(), dragHandle.getCenterY(), lastX, lastY);
			updated |= this.scaleCrop(edgeFraction);
			if (!updated) {
				updated |= this.translateCrop(deltaX, deltaY);
			}
			updated |= this.rotateCrop(angle);
		}
		// Keeps the handle on the corner after cropRect changes.
		createExecutor();
		
		if (updated) {
			setHasChanges(true);
		}
	}

	@Override
	public void onHandleDragEnd(DragHandle dragHandle) {
		initSelectionPaints();
	}
	
	private void initSelectionPaints() {
		// When a corner lies outside the image, cropRect is first shrunk so its bounding box fits:
		// a box 1200 wide over an 800-wide image, with height fitting, gives factor 2/3. It is
		// then shifted back separately on each axis.
		if (!isInsideBounds(cropRect)){
		
			//scaling down the rect to fit inside bounds
			Bounds bounds = new Bounds();
			cropRect.getBounds(bounds);

			float scaleFactor=1;
			
			if (bounds.getWidth()>this.getImageScreenWidth() || bounds.getHeight()>this.getImageScreenHeight()){
				scaleFactor = Math.min(getImageScreenWidth()/bounds.getWidth(), getImageScreenHeight()/bounds.getHeight());
			}
			
			// A factor of 1 leaves the size unchanged when only the position is out of bounds.
			cropRect.scale(scaleFactor);
			cropRect.getBounds(bounds);
			if (bounds.left<getImageScreenLeft()){
				cropRect.translate(getImageScreenLeft()-bounds.left, 0);
			} else if (bounds.right>getImageScreenRight()){
				cropRect.translate(getImageScreenRight()-bounds.right, 0);
			}
			
			if (bounds.top<getImageScreenTop()){
				cropRect.translate(0, getImageScreenTop()-bounds.top);
			} else if (bounds.bottom>getImageScreenBottom()){
				cropRect.translate(0, getImageScreenBottom()-bounds.bottom);
			}
			
			createExecutor();
			invalidateEditor();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed but ignored while cropRect is being set up.
		if (hidden){
			return true;
		}
		
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onGestureTransform(TransformGestureDetector gestureDetector) {
		
		
		// New gesture: the baseline is zero translation, scale 1 and zero rotation. onGestureEnd
		// clears the flag.
		if (!initialized){
			initialized = true;
			
			gestureStart[0] = 0;
			gestureStart[1] = 0;
			gestureStart[2] = 1;
			gestureStart[3] = 0;
		}

		// Detector values are cumulative for the gesture; the difference, or the quotient for
		// scale, from the last applied values is the step: detector scale 1.2 after 1.1 was
		// applied gives about 1.09.
		float moveX = gestureDetector.getTranslateX() - gestureStart[0];
		float moveY = gestureDetector.getTranslateY() - gestureStart[1];
		float scale = gestureDetector.getScale()/gestureStart[2];
		float rotation = gestureDetector.getRotation() - gestureStart[3];
		
		// Below 1% scale, 1 pixel of movement and 0.5 degrees nothing changes, and gestureStart is
		// not updated, so small changes build up until one passes its limit.
		if (Math.abs(1-scale)<0.01f && Math.abs(moveX)<1 && Math.abs(moveY)<1 && Math.abs(rotation)<0.5){
			return;
		}

		
		// Each part updates its own baseline only when it passes its limit, so the parts below
		// their limit keep building up.
		if (Math.abs(rotation)>=0.5){
			gestureStart[3] = gestureDetector.getRotation();
			
			if (rotateCrop(rotation)) {
				createExecutor();
			}
		}

		
		if (Math.abs(1-scale)>0.01f){
			gestureStart[2] = gestureDetector.getScale();
			
			if (scaleCrop(scale)){
				createExecutor();
			}
		}		

		if (Math.abs(moveX)>=1 || Math.abs(moveY)>=1){
			gestureStart[0] = gestureDetector.getTranslateX();
			gestureStart[1] = gestureDetector.getTranslateY();
			if (translateCrop(moveX, moveY)){
				createExecutor();
			}
		}
		invalidateEditor();
		
	}
		
	private boolean translateCrop(float offsetX, float offsetY) {
		cropRect.translate(offsetX, offsetY);		
		return true;
	}

	/**
	 * Refuses to shrink once either side is under minSize and to grow once either side exceeds the
	 * screen size; a factor of exactly 1 always passes. onHandleDragged uses the result to decide
	 * whether to move instead.
	 */
	private boolean scaleCrop(float scaleFactor){
		if (scaleFactor<1){
			//preventing shrinking to tiny size using min size (width or height)
			if (cropRect.getWidth()<minSize || cropRect.getHeight()< minSize){
				return false;
			}
		} else if (scaleFactor>1){
			//preventing getting to big using screen size
			if (cropRect.getWidth()>getScreenWidth() || cropRect.getHeight()> getScreenHeight()){
				return false;
			}
		}
		
		cropRect.scale(scaleFactor);				
		return true;
	}
	
	private boolean rotateCrop(float degrees){
		cropRect.rotate(degrees);
		return true;
	}	

	
	@Override
	public void onGestureEnd(TransformGestureDetector gestureDetector) {
		initSelectionPaints();
		initialized = false;
		setHasChanges(true);
		invalidateEditor();
	}

	/**
	 * Tries the move on a copy first; an axis whose side would drop under minSize gets a zero
	 * delta, so the other axis can still move. Always returns true.
	 */
	private boolean constrainedMove(float alongSideDeltaX, float alongSideDeltaY){
		tempRect.set(cropRect);
		tempRect.moveCorner(2, alongSideDeltaX, alongSideDeltaY);
		if (tempRect.getWidth()< minSize || tempRect.getHeight()<minSize){
			//one (or both) sizes are too small
			if (tempRect.getWidth()<minSize){
				alongSideDeltaX = 0;
			}
			
			if (tempRect.getHeight()<minSize){
				alongSideDeltaY = 0;
			}
		}
		
		cropRect.moveCorner(2, alongSideDeltaX, alongSideDeltaY);
		
		return true;
	}
	
	@Override
	public boolean hasUndoState() {
		// Reports true only while no changes are flagged.
		return !hasChanges();
	}
	
	@Override
	public void onLayoutChanged(int w, int h, int ow, int oh) {
		super.onLayoutChanged(w, h, ow, oh);
		// Setting hidden around the call makes the free-form entry also reset cropRect to the new
		// image size, and keeps the selection hidden meanwhile.
		hidden = true;
		selectRatio(selectedIndex);
		hidden = false;
	}

	/**
	 * For a fixed ratio, builds the largest rectangle of that shape inside the image's screen size
	 * and centres it on the screen. Example: a 1000 by 800 image at 16/9 gives an expected height
	 * of 562, which fits, so the result is 1000 by 562.
	 */
	private void selectRatio(int ratioIndex) {
		selectedIndex = ratioIndex;
		// Needs createToolbarView to have run, since that sets iconList.
		iconList.setSelectedIndex(selectedIndex);
		setHasChanges(true);
		
		
		CropRatio ratio = cropRatios[selectedIndex];
		float aspect = ratio.aspectRatio;
		// Choosing free-form while the selection is visible keeps the current cropRect; only while
		// hidden is it reset to the whole image.
		if (aspect!=0){
			int selectionWidth = (int) getImageScreenWidth();
			int selectionHeight = (int) getImageScreenHeight();
			
			int maxWidth = (int)getImageScreenWidth();
			int maxHeight = (int)getImageScreenHeight();
			int expectedHeight = (int) (maxWidth/aspect);
			if (expectedHeight>maxHeight) {
				selectionWidth = (int) (maxHeight*aspect);
			} else {
				selectionHeight = expectedHeight;
			}
			
			cropRect.setRect(0, 0, selectionWidth, selectionHeight);
			float moveX = getScreenWidth()/2 - cropRect.getCenter().x;
			float moveY = getScreenHeight()/2 - cropRect.getCenter().y;
			cropRect.translate(moveX,moveY);
		} else if (hidden){
			//DEFAULT SIZE
			int defaultSize = (int) getImageScreenWidth();
			int defaultHeight = (int) getImageScreenHeight();
			cropRect.setRect(0, 0, defaultSize, defaultHeight);			
			float moveX = getScreenWidth()/2 - cropRect.getCenter().x;
			float moveY = getScreenHeight()/2 - cropRect.getCenter().y;
			cropRect.translate(moveX,moveY);			
		}
		createExecutor();
		invalidateEditor();
	}

	@Override
	public boolean isAvailable() {
		//always unavailable
		return false;
	}
	
	private void createExecutor() {
		sizeLabel.setCenter(cropRect.getBottomRight().x, (int)cropRect.getBottomRight().y);
	}

	private void drawSelection(Canvas canvas){
		
		// Adding the full-canvas rectangle and the crop outline to one even-odd path fills only
		// the area outside the crop.
		dimPath.reset();
		
		dimPath.moveTo(cropRect.getTopLeft().x, cropRect.getTopLeft().y);
		dimPath.lineTo(cropRect.getTopRight().x, cropRect.getTopRight().y);
		dimPath.lineTo(cropRect.getBottomRight().x, cropRect.getBottomRight().y);
		dimPath.lineTo(cropRect.getBottomLeft().x, cropRect.getBottomLeft().y);
		dimPath.close();

		fullPath.reset();
		fullPath.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), Path.Direction.CW);
		fullPath.addPath(dimPath);
		fullPath.setFillType(Path.FillType.EVEN_ODD);
		
        canvas.drawPath(fullPath, dimPaint);
        
        borderPaint.setColor(getContext().getResources().getColor(R.color.photosuite_editor_indicator_color_secondary));
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 0.5f));
        canvas.drawPath(dimPath, borderPaint);
		
        //horizontal guide lines
        float offset = borderPaint.getStrokeWidth()*0.3f;
        
		// Points one third and two thirds along the left and right sides are joined to give the
		// horizontal guides.
		float step = cropRect.getHeight()/3;
        guideLineA.set(cropRect.getTopLeft().x, cropRect.getTopLeft().y, cropRect.getBottomLeft().x, cropRect.getBottomLeft().y);
        guideLineB.set(cropRect.getTopRight().x, cropRect.getTopRight().y, cropRect.getBottomRight().x, cropRect.getBottomRight().y);
        drawGuideLine(canvas, offset, step);        
        drawGuideLine(canvas, offset, step*2);
        
        //vertical guide lines
		step = cropRect.getWidth()/3;
        guideLineA.set(cropRect.getTopLeft().x, cropRect.getTopLeft().y, cropRect.getTopRight().x, cropRect.getTopRight().y);
        guideLineB.set(cropRect.getBottomLeft().x, cropRect.getBottomLeft().y, cropRect.getBottomRight().x, cropRect.getBottomRight().y);
        drawGuideLine(canvas, offset, step);        
        drawGuideLine(canvas, offset, step*2);
        
        // Corner marks use a thicker white stroke than the border and guides.
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 2));
        borderPaint.setColor(Color.WHITE);
		drawCornerMarks(canvas, cropRect.getTopLeft(), cropRect.getTopRight());
		drawCornerMarks(canvas, cropRect.getTopRight(), cropRect.getBottomRight());
		drawCornerMarks(canvas, cropRect.getBottomRight(), cropRect.getBottomLeft());
		drawCornerMarks(canvas, cropRect.getBottomLeft(), cropRect.getTopLeft());
	}
	
	private void drawGuideLine(Canvas canvas, float offset, float step){
		guideLineA.pointAlong(step, tempPointA, false);
		guideLineB.pointAlong(step, tempPointB, false);
		
		borderPaint.setColor(Color.GRAY);
		canvas.drawLine(tempPointA.x+offset, tempPointA.y+offset, tempPointB.x+offset, tempPointB.y+offset, borderPaint);
		
		borderPaint.setColor(Color.WHITE);
		canvas.drawLine(tempPointA.x, tempPointA.y, tempPointB.x, tempPointB.y, borderPaint);		
	}
	
	/**
	 * Draws handleSize-long strokes inward from both ends of one side; called once for each side,
	 * so each corner gets two strokes forming an L.
	 */
	private void drawCornerMarks(Canvas canvas, Point2D start, Point2D end){
		guideLineA.set(start.x, start.y, end.x, end.y);
		guideLineA.pointAlong(handleSize, tempPointA, false);
		guideLineA.pointAlong(guideLineA.length() - handleSize, tempPointB, false);
		
		canvas.drawLine(start.x, start.y, tempPointA.x, tempPointA.y, borderPaint);
		canvas.drawLine(end.x, end.y, tempPointB.x, tempPointB.y, borderPaint);
	}	
	
	/**
	 * Measures each point's angle from the top-right corner's direction around the centre and
	 * subtracts them. angleBetween has no sign, so the sign only shows which point lies farther
	 * from that direction.
	 */
	private float angleDelta(float x, float y, float lastX, float lastY) {
		Point2D o = cropRect.getCenter();
		Point2D j = new Point2D(cropRect.getTopRight().x, cropRect.getTopRight().y);
		
		Point2D a = new Point2D(lastX, lastY);
		Point2D b = new Point2D(x, y);
		
		float ang1 =  angleBetween(j, a, o);
		float ang2 = angleBetween(j, b, o);
		
		return ang2 - ang1;
	}
	
	/**
	 * Ratio of the new distance from the centre to the old one: moving from 100 to 110 pixels away
	 * gives 1.1, which onHandleDragged passes to scaleCrop.
	 */
	private float edgeFraction(float x, float y, float lastX, float lastY){
	    
	    Point2D center = cropRect.getCenter();
	    float originalDiagonal = (float)Math.sqrt((lastX-center.x)*(lastX-center.x) + (lastY-center.y)*(lastY-center.y));
	    float newDiagonal = (float)Math.sqrt((x-center.x)*(x-center.x) + (y-center.y)*(y-center.y));
	    	    
	    return newDiagonal/originalDiagonal;
	}	
	
	private boolean isInsideBounds(Quad rect) {
		// All four corners must lie within the image's screen rectangle; a corner exactly on the
		// edge counts as inside.
		for (int i=0; i<4; i++){
			Point2D point = rect.getCorner(i);
			if (point.x<getImageScreenLeft() || point.x>getImageScreenRight() || point.y<getImageScreenTop() || point.y>getImageScreenBottom()){
				return false;
			}
		}
		
		return true;
	}	
	
	//angle at center between the directions to start and end, in degrees
	private static float angleBetween(Point2D start, Point2D end, Point2D center){
		double a = Math.sqrt( Math.pow((center.x - start.x), 2) + Math.pow(center.y - start.y,2));
		double b = Math.sqrt( Math.pow((center.x - end.x), 2) + Math.pow(center.y - end.y,2));
		double c = Math.sqrt( Math.pow((end.x - start.x), 2) + Math.pow(end.y - start.y,2));
		// Law of cosines, with a and b the distances from the centre to each point and c the
		// distance between the points; acos limits the result to 0 through 180 degrees.
		return (float) Math.toDegrees(Math.acos((a*a+b*b-c*c)/(2*a*b)));
	}	

}
