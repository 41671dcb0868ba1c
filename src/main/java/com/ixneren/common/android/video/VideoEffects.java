/*
 * Describes how one visual item is animated over a millisecond span [startTime, endTime).
 * Position, scale, three rotations, alpha, volume and a color matrix each live in a track that
 * maps a 0..1 fraction to a value. A track holds a start and end value with an optional
 * Interpolator, optionally refined by time-ordered keyframes found by binary search; PointTrack
 * can follow a Path instead. Setters configure the tracks, several also forwarding to children,
 * and fadeTo turns a timestamp into a fraction and appends an alpha keyframe. applyTransform
 * evaluates every track for one timestamp, writes a 4x4 model matrix plus a split color matrix,
 * and folds in the parent's result when the parent is active.
 */
package com.ixneren.common.android.video;

import android.graphics.ColorMatrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.animation.Interpolator;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.math.Interpolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class VideoEffects implements Cloneable {

    /**
     * Pairs a TileMask layer with the millisecond it starts at; getItemAt treats it as covering
     * startFrame up to startFrame plus the layer's duration.
     */
    static class ItemRange {
        private TileMask layer;
        private int startFrame;

        public TileMask getLayer() {
            return layer;
        }

        public int getStartFrame() {
            return startFrame;
        }
    }

    /**
     * A ripple effect whose start and end bounds are both inclusive when getEffectAt matches a
     * timestamp.
     */
    static class EffectRange {
        private RippleType effect;
        private int start;
        private int end;

        public RippleType getEffect() {
            return effect;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        @Override
        public String toString() {
            return "Effect:[" + effect.toString() + " "+ start + "-" + end + "]";
        }
    }

    /**
     * Ripple variants, each carrying a numeric code exposed through getValue.
     */
    public enum RippleType {
        RIPPLE(1),
        LINEAR_RIPPLE(2)
        ;

        private int value;

        RippleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Animates a 2D point in one of three modes: a fixed point (start equals end), a straight line
     * from start to end eased by the interpolator, or a walk along a Path measured with
     * PathMeasure. A keyframe list, when present, replaces the straight line with piecewise
     * segments. setPath refuses to combine with keyframes.
     */
    private static class PointTrack {
        private float startX = 0;
        private float endX = 0;
        private float startY = 0;
        private float endY = 0;
        private Interpolator interpolator;
        private Path path = null;

        /**
         * Cached path length, plus the scratch arrays PathMeasure writes position and tangent
         * into; they are built only in setPath and reused by every evaluate.
         */
        private float pathLength;
        private PathMeasure pathMeasure;
        private float[] pathPos;
        private float[] pathTan;

        private List<PointKeyframe> keyframes;

        @SuppressWarnings("unused")
		@Override
        public Object clone() {
            return copy();
        }


        public PointTrack(float x, float y) {
            setValue(x,y);
        }

        public PointTrack(float startX, float startY, float endX, float endY,
                Interpolator interpolator) {
            setRange(startX, startY, endX, endY, interpolator);
        }

        public PointTrack(Path path, Interpolator interpolator) {
            setPath(path, interpolator);
        }

        public void setValue(float x, float y) {
            // Start and end are made equal, so evaluate returns this point directly; the
            // interpolator is cleared because it would have no effect.
            startX = endX = x;
            startY = endY = y;
            interpolator = null;
        }

        public void setRange(float startX, float startY, float endX, float endY,
                Interpolator interpolator) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.interpolator = interpolator;
        }

        public void setPath(Path path, Interpolator interpolator) {
        	AppLog.check(keyframes == null, "Can not mix intermediates and path");
            this.path = path;
            this.interpolator = interpolator;

            // forceClosed is false, so the length is measured along the open path as drawn.
            this.pathMeasure = new PathMeasure(path, false);
            this.pathLength = pathMeasure.getLength();
            pathPos = new float[2];
            pathTan = new float[2];

        }

        /**
         * Writes x into outxy[0] and y into outxy[1]. A Path takes priority over keyframes, and
         * keyframes take priority over the start/end pair.
         */
        public void evaluate(float factor, float[] outxy) {
            float x, y;
            if (path == null) {
                if (keyframes != null) {
                    int lowIndex = 0;
                    int highIndex = keyframes.size() - 1;

                    PointKeyframe middleFrame;
                    int foundIndex = -1;
                    PointKeyframe foundFrame = null;

                    // Binary search for the first keyframe whose time is >= factor. A hit moves
                    // the upper bound left and records the frame; a miss restores foundFrame so it
                    // keeps the last hit. Example with times 0.25, 0.5, 0.75 and factor 0.6: index
                    // 1 misses, index 2 hits, so foundIndex is 2.
                    while (lowIndex <= highIndex) {
                        final int middleIndex = (lowIndex + highIndex) / 2;
                        middleFrame = keyframes.get(middleIndex);
                        if (middleFrame.time >= factor) {
                            highIndex = middleIndex - 1;
                            foundIndex = middleIndex;
                        } else {
                            lowIndex = middleIndex + 1;
                            middleFrame = foundFrame;
                        }
                        foundFrame = middleFrame;
                    }


                    float startTime;
                    float startX;
                    float startY;
                    float endTime;
                    float endX;
                    float endY;
                    Interpolator interpolator;

                    // No keyframe at or after factor, so the segment runs from the last keyframe
                    // to the track's end point, placed at time 1.0 and never eased.
                    if (foundFrame == null) {
                        // after last
                        PointKeyframe last = keyframes.get(keyframes.size()-1);

                        startX = last.x;
                        startY = last.y;
                        startTime = last.time;
                        endX = this.endX;
                        endY = this.endY;
                        endTime = 1.0f;
                        interpolator = null;
                    } else if (foundIndex == 0) {
                        // before of first
                        startX = this.startX;
                        startY = this.startY;
                        startTime = 0;

                        interpolator = foundFrame.interpolator;
                        endX = foundFrame.x;
                        endY = foundFrame.y;
                        endTime = foundFrame.time;
                    } else {
                        // between two
                        PointKeyframe previousFrame = keyframes.get(foundIndex-1);

                        startX = previousFrame.x;
                        startY = previousFrame.y;
                        startTime = previousFrame.time;

                        interpolator = foundFrame.interpolator;
                        endX = foundFrame.x;
                        endY = foundFrame.y;
                        endTime = foundFrame.time;
                    }

                    // Maps factor into the chosen segment. With the example above, segment
                    // 0.5..0.75 and factor 0.6 give (0.6 - 0.5) / 0.25 = 0.4, which that segment's
                    // interpolator may then reshape.
                    float factorInR = (factor - startTime)/(endTime-startTime);

                    if (interpolator != null) {
                        factorInR = interpolator.getInterpolation(factorInR);
                    }

                    x = startX + factorInR * (endX - startX);
                    y = startY + factorInR * (endY - startY);

                } else if (endX == startX && endY == startY) {
                    x = startX;
                    y = startY;
                } else {
                    // Without keyframes, the interpolator eases the whole fraction before the
                    // straight-line blend between start and end.
                    if (interpolator != null) {
                        factor = interpolator.getInterpolation(factor);
                    }

                    x = startX + (factor * (endX - startX));
                    y = startY + (factor * (endY - startY));
                }
            } else {
                if (interpolator != null) {
                    factor = interpolator.getInterpolation(factor);
                }

                // Distance along the path is clamped, so an interpolator that overshoots 0..1
                // still yields a point on the path; e.g. a path 200 long at eased factor 1.1 stops
                // at 200.
                float pathDistance = Interpolation.clamp(pathLength * factor, 0, pathLength);

                pathMeasure.getPosTan(pathDistance, pathPos, pathTan);
                x = pathPos[0];
                y = pathPos[1];
            }
            outxy[0] = x;
            outxy[1] = y;
        }

        /**
         * Keyframes are copied one by one, so edits to the copy's list do not reach this track. In
         * path mode the same Path object is passed on and a new PathMeasure is built from it.
         */
        public PointTrack copy() {
            PointTrack n;
            if (path == null) {
                n = new PointTrack(startX, startY, endX, endY, interpolator);
                if (keyframes != null) {
                	n.keyframes = new ArrayList<>(keyframes.size());
                	for (PointKeyframe frame : keyframes) {
                		n.keyframes.add(new PointKeyframe(frame));
                	}
                }
            } else {
                n = new PointTrack(path, interpolator);
            }

            return n;
        }

    }

	/**
	 * A point reached at a time fraction; its interpolator eases the segment that ends at this
	 * keyframe.
	 */
	private static class PointKeyframe {
		private float time;
		private float x;
		private float y;
		private Interpolator interpolator;
		
		public PointKeyframe(PointKeyframe other) {
			this.time = other.time;
			this.x = other.x;
			this.y = other.y;
			this.interpolator = other.interpolator;
		}
	}
	
	/**
	 * A float value reached at a time fraction in 0..1; its interpolator eases the segment that
	 * ends at this keyframe.
	 */
	private static class FloatKeyframe {
		private float time;
		private float value;
		private Interpolator interpolator;
		
		public FloatKeyframe(float time, float value, Interpolator interpolator) {
			this.time = time;
			this.value = value;
			this.interpolator = interpolator;
		}
		
		public FloatKeyframe(FloatKeyframe other) {
			this.time = other.time;
			this.value = other.value;
			this.interpolator = other.interpolator;
		}
	}

	/**
	 * A color matrix reached at a time fraction, with the interpolator easing the segment that
	 * ends here.
	 */
	private static class ColorMatrixKeyframe {
		private float time;
		private ColorMatrix matrix;
		private Interpolator interpolator;
		
		public ColorMatrixKeyframe(ColorMatrixKeyframe other) {
			this.time = other.time;
			// The matrix is duplicated, so later changes to either keyframe's matrix do not reach
			// the other.
			this.matrix = new ColorMatrix(other.matrix);
			this.interpolator = other.interpolator;
		}
	}
	
    /**
     * Color-matrix counterpart of FloatTrack: it blends the 20 entries of two 4x5 ColorMatrix
     * values element by element, using the same keyframe search.
     */
    private static class ColorMatrixTrack {
        private ColorMatrix start;
        private ColorMatrix end;
        private Interpolator interpolator;

        private List<ColorMatrixKeyframe> keyframes;

        @SuppressWarnings("unused")
		@Override
        public Object clone() {
            return copy();
        }

        public ColorMatrixTrack(ColorMatrix cm) {
            setMatrix(cm);
        }

        public ColorMatrixTrack(ColorMatrix start, ColorMatrix end,
                Interpolator interpolator) {
            setMatrices(start, end, interpolator);
        }

        public void setMatrix(ColorMatrix cm) {
            setMatrices(cm, cm, null);
        }

        public void setMatrices(ColorMatrix start, ColorMatrix end,
                Interpolator interpolator) {
            this.start = start;
            this.end = end;
            this.interpolator = interpolator;
        }

        /**
         * Returns 20 floats in ColorMatrix row order, with keyframes taking priority over the
         * start/end pair.
         */
        public float[] evaluate(float factor) {
            float[] f;
            if (keyframes != null) {
                int lowIndex = 0;
                int highIndex = keyframes.size() - 1;

                ColorMatrixKeyframe middleFrame;
                int foundIndex = -1;
                ColorMatrixKeyframe foundFrame = null;

                while (lowIndex <= highIndex) {
                    final int middleIndex = (lowIndex + highIndex) / 2;
                    middleFrame = keyframes.get(middleIndex);
                    if (middleFrame.time >= factor) {
                        highIndex = middleIndex - 1;
                        foundIndex = middleIndex;
                    } else {
                        lowIndex = middleIndex + 1;
                        middleFrame = foundFrame;
                    }
                    foundFrame = middleFrame;
                }

                
                float startTime;
                ColorMatrix startColorMatrix;
                float endTime;
                ColorMatrix endColorMatrix;
                Interpolator interpolator;

                if (foundFrame == null) {
                    // after last
                    ColorMatrixKeyframe last = keyframes.get(keyframes.size()-1);

                    startColorMatrix = last.matrix;
                    startTime = last.time;
                    endColorMatrix = this.end;
                    endTime = 1.0f;
                    interpolator = null;
                } else if (foundIndex == 0) {
                    // before of first
                    startColorMatrix = start;
                    startTime = 0;

                    interpolator = foundFrame.interpolator;
                    endColorMatrix = foundFrame.matrix;
                    endTime = foundFrame.time;
                } else {
                    // between two
                    ColorMatrixKeyframe previousFrame = keyframes.get(foundIndex-1);

                    startColorMatrix = previousFrame.matrix;
                    startTime = previousFrame.time;

                    interpolator = foundFrame.interpolator;
                    endColorMatrix = foundFrame.matrix;
                    endTime = foundFrame.time;
                }

                float factorInR;
                // A zero-length segment, which repeated keyframe times can produce, would divide
                // by zero, so the segment's end matrix is used outright.
                if (endTime > startTime) {
                	factorInR = (factor - startTime)/(endTime-startTime);
                } else {
                	factorInR = 1.0f;
                }
                
                if (interpolator != null) {
                    factorInR = interpolator.getInterpolation(factorInR);
                }
                f = new float[20];

                float[] cmArr1 = startColorMatrix.getArray();
                float[] cmArr2 = endColorMatrix.getArray();

                // Each of the 20 entries moves linearly, e.g. an entry going from 1 to 0 at
                // factorInR 0.25 gives 0.75.
                for (int i = 0; i < 20; i++) {
                    f[i] = cmArr1[i] +  (factorInR * (cmArr2[i] - cmArr1[i]));
                }
            } else if (isConstant()) {
                // In this branch the start matrix's getArray result is returned rather than a
                // newly built array; fillMatrices only reads from it.
                f = start.getArray();
            } else {
                if (interpolator != null) {
                    factor = interpolator.getInterpolation(factor);
                }


                f = new float[20];

                float[] cmArr1 = start.getArray();
                float[] cmArr2 = end.getArray();

                for (int i = 0; i < 20; i++) {
                    f[i] = cmArr1[i] +  (factor * (cmArr2[i] - cmArr1[i]));
                }
            }
            return f;
        }

        public boolean isConstant() {
            // The keyframe condition only matters for distinct but element-wise equal matrices;
            // evaluate tests keyframes before calling this.
            return start == end || (Arrays.equals(start.getArray(), end.getArray()) && keyframes == null);
        }

        public ColorMatrixTrack copy() {
            // The start and end ColorMatrix objects are shared with the copy, while each keyframe
            // gets its own duplicated matrix.
            ColorMatrixTrack n = new ColorMatrixTrack(start, end, interpolator);
            if (keyframes != null) {
            	n.keyframes = new ArrayList<>(keyframes.size());
            	for (ColorMatrixKeyframe frame : keyframes) {
            		n.keyframes.add(new ColorMatrixKeyframe(frame));
            	}
            }
            return n;
        }
    }

    /**
     * A float animated over a 0..1 fraction: a constant, a start-to-end range with optional
     * easing, or start, then time-ordered keyframes, then end at time 1.
     */
    private static class FloatTrack {

        private float start;
        private float end;
        private Interpolator interpolator;
        
        private List<FloatKeyframe> keyframes;

        @SuppressWarnings("unused")
		@Override
        public Object clone() {
            return copy();
        }

        public FloatTrack(float value) {
            setConstant(value);
        }

        public FloatTrack(float start, float end, Interpolator interpolator) {
            setRangeEased(start, end, interpolator);
        }
        
        public void setConstant(float value) {
            setRangeEased(value, value, null);
        }

        public void setRange(float start, float end) {
            setRangeEased(start, end, null);
        }

        public void setRangeEased(float start, float end,
                Interpolator interpolator) {
            this.start = start;
            this.end = end;
            this.interpolator = interpolator;
        }

        /**
         * Keyframe mode uses the same search for the first keyframe with time >= factor as
         * PointTrack. Example: start 1, keyframe (0.5, 0), end 1. Factor 0.25 falls before the
         * first keyframe and gives 1 + 0.5 * (0 - 1) = 0.5. Factor 0.75 falls after the last and
         * gives 0 + 0.5 * (1 - 0) = 0.5.
         */
        public float valueAt(float factor) {
            float r;
            if (keyframes != null) {
                int lowIndex = 0;
                int highIndex = keyframes.size() - 1;

                FloatKeyframe middleFrame;
                int foundIndex = -1;
                FloatKeyframe foundFrame = null;

                while (lowIndex <= highIndex) {
                    final int middleIndex = (lowIndex + highIndex) / 2;
                    middleFrame = keyframes.get(middleIndex);
                    if (middleFrame.time >= factor) {
                        highIndex = middleIndex - 1;
                        foundIndex = middleIndex;
                    } else {
                        lowIndex = middleIndex + 1;
                        middleFrame = foundFrame;
                    }
                    foundFrame = middleFrame;
                }

                
                float startTime;
                float startValue;
                float endTime;
                float endValue;
                Interpolator interpolator;

                if (foundFrame == null) {
                    // after last
                    FloatKeyframe last = keyframes.get(keyframes.size()-1);

                    startValue = last.value;
                    startTime = last.time;
                    endValue = this.end;
                    endTime = 1.0f;
                    interpolator = null;
                } else if (foundIndex == 0) {
                    // before of first
                    startValue = start;
                    startTime = 0;

                    interpolator = foundFrame.interpolator;
                    endValue = foundFrame.value;
                    endTime = foundFrame.time;
                } else {
                    // between two
                    FloatKeyframe previousFrame = keyframes.get(foundIndex-1);

                    startValue = previousFrame.value;
                    startTime = previousFrame.time;

                    interpolator = foundFrame.interpolator;
                    endValue = foundFrame.value;
                    endTime = foundFrame.time;
                }

                float factorInR;
                // A zero-length segment sets the factor to 1, so the value is that segment's end
                // value.
                if (endTime > startTime) {
                	factorInR = (factor - startTime)/(endTime-startTime);
                } else {
                	factorInR = 1.0f;
                }
                
                if (interpolator != null) {
                    factorInR = interpolator.getInterpolation(factorInR);
                }
                r = startValue + factorInR * (endValue - startValue);
            } else if (end == start) {
                r = start;
            } else {
                float factorInR;
                
                if (interpolator != null) {
                    factorInR = interpolator.getInterpolation(factor);
                } else {
                	factorInR = factor;
                }
                
                r = start + (factorInR * (end - start));
            }
            return r;
        }

        public boolean isConstant() {
            // Keyframes make a track non-constant even when start equals end, which getMaxScale
            // relies on to include keyframe values.
            return start == end && keyframes == null;
        }

        /**
         * Times must lie in 0..1 and must not go below the previous keyframe's time, otherwise
         * IllegalArgumentException is thrown. An equal time is reported to ErrorReporter with both
         * values, but the new keyframe is still appended after the earlier one.
         */
        public void addKeyframe(float time, float value, Interpolator interpolator) {
        	if (time < 0 || time > 1) {
        		throw new IllegalArgumentException("Time factor must be in range (0,1) " + time);
        	}
            if (keyframes == null) {
            	// The first keyframe has nothing to compare with, so the ordering checks start
            	// from the second.
            	keyframes = new ArrayList<>();
            } else {
            	FloatKeyframe last = keyframes.get(keyframes.size() - 1);
            	if (time < last.time) {
            		throw new IllegalArgumentException("Time factor " + time + " can not be < last " + last.time);
            	}
            	if (time == last.time) {
            		String msg = "Time factor " + time + " must be > last " + last.time;
            		if (value == last.value) {
            			msg += " Same value [" + value + "]";
            		} else {
            			msg += " Old value [" + last.value + "]" + " New value [" + value + "]";
            		}
            		ErrorReporter.getInstance().report(new IllegalStateException(msg));
            	}            	
            }
            keyframes.add(new FloatKeyframe(time, value, interpolator));
        }
        
        public FloatTrack copy() {
            // Start and end are primitives and keyframes are copied one by one, so the copy shares
            // only the Interpolator objects.
            FloatTrack n = new FloatTrack(start, end, interpolator);
            if (keyframes != null) {
            	n.keyframes = new ArrayList<>(keyframes.size());
            	for (FloatKeyframe frame : keyframes) {
            		n.keyframes.add(new FloatKeyframe(frame));
            	}
            }
            return n;
        }
    }

    /**
     * Track defaults: at the origin, fully opaque, no rotation, volume 0, an identity color
     * matrix, and X scale 0.5 with a Y factor of 1.
     */
    private PointTrack position = new PointTrack(0,0);
    private FloatTrack alpha = new FloatTrack(1);
    private FloatTrack rotationX = new FloatTrack(0);
    private FloatTrack rotationY = new FloatTrack(0);
    private FloatTrack rotationZ = new FloatTrack(0);
    /**
     * Pivots for Z and X rotation. When both coordinates of a pivot are 0, the rotation runs about
     * the origin with no extra translations.
     */
    private float rotationZPivotX = 0;
    private float rotationZPivotY = 0;
    
    private float rotationXPivotY = 0;
    private float rotationXPivotZ = 0;


    
    private RectF bounds = null;
    private ColorMatrixTrack colorMatrix =
        new ColorMatrixTrack(new ColorMatrix());

    /**
     * items and effects are scanned in list order by getItemAt and getEffectAt, so the first
     * matching entry wins when ranges overlap.
     */
    private List<ItemRange> items = new ArrayList<ItemRange>();
    /**
     * Null when there are no children; every setter that forwards values checks for null first.
     */
    private List<VideoEffects> children = null;
    private List<EffectRange> effects = new ArrayList<EffectRange>();

    private FloatTrack volume = new FloatTrack(0);  
    /**
     * Set when this item is a child; applyTransform composes this item's transform with the
     * parent's when the parent is active.
     */
    private VideoEffects parent = null;

    /**
     * Scratch buffers reused on every applyTransform call for the parent's matrix, color matrix
     * and offset column, and (tmpPosition) for the evaluated position. All calls on one instance
     * therefore share them.
     */
    private float[] childMatrix = new float[16];

    private float[] childPosition = new float[4];
    private float[] tmpMatrix = new float[16];

    private FloatTrack scaleX = new FloatTrack(0.5f);
    private FloatTrack scaleY = new FloatTrack(1.0f);

    private boolean mirrored = false;

    private float[] tmpPosition = new float[2];

    /**
     * Active span in milliseconds, start inclusive and end exclusive; the constructor raises
     * negative values to 0.
     */
    private int startTime;

    private int endTime;

    VideoEffects(int startTime, int endTime) {
        this.startTime = Math.max(0, startTime);
        this.endTime = Math.max(0, endTime);
    }

    /**
     * Sets the position track's start and end to one point on this item and, recursively, on every
     * child.
     */
    public VideoEffects setPosition(float x, float y) {
        this.position.setValue(x, y);
        if (children != null) {
            for (VideoEffects child : children) {
                child.setPosition(x,y);
            }
        }
        return this;
    }

    /**
     * Sets a constant X scale and resets the Y factor to 1, so applyTransform's Y scale becomes
     * |value|. Children get the same values written directly rather than through their own
     * setScale, so grandchildren are untouched.
     */
    public VideoEffects setScale(float value) {
        this.scaleX.setConstant(value);
        this.scaleY.setConstant(1.0f);
        if (children != null) {
            for (VideoEffects child : children) {
                child.scaleX.setConstant(value);
                child.scaleY.setConstant(1.0f);
            }
        }
        return this;
    }

    public VideoEffects setAlpha(float alpha) {
        return setAlpha(alpha, alpha);
    }

    /**
     * Scales from scaleStart to scaleEnd over the item's span; Y follows |value| as in setScale.
     */
    public VideoEffects setScale(float scaleStart, float scaleEnd) {
        // Unlike the single-value setScale, this leaves children as they are.
        this.scaleX.setRange(scaleStart, scaleEnd);
        this.scaleY.setConstant(1.0f);
        return this;
    }

    public VideoEffects animatePosition(float startX, float startY, float endX, float endY) {
        return animatePosition(startX, startY, endX, endY, null);
    }

    /**
     * Moves from the start to the end point over the item's span, eased by the interpolator.
     */
    public VideoEffects animatePosition(float startX, float startY, float endX, float endY, Interpolator interpolator) {
        this.position.setRange(startX, startY, endX, endY, interpolator);
        return this;
    }

    /**
     * Mirrors the item horizontally.
     */
    public VideoEffects setFlipped(boolean flipped) {
        this.mirrored = flipped;
        return this;
    }

    /**
     * Writes the same range straight into each direct child's alpha track without recursing
     * further. Any keyframes already on these tracks are kept.
     */
    public VideoEffects setAlpha(float alphaStart, float alphaEnd) {
        this.alpha.setRange(alphaStart, alphaEnd);
        if (children != null) {
            for (VideoEffects child : children) {
                child.alpha.setRange(alphaStart, alphaEnd);
            }
        }
        return this;
    }

    public VideoEffects fadeTo(int endAt, float endAlpha) {
        return fadeTo(endAt, endAlpha, null);
    }

    /**
     * Converts endAt to a fraction of this item's span and appends an alpha keyframe there, on
     * this item and on each direct child at this item's fraction. Example: span 0..4000 and
     * fadeTo(1000, 0) add keyframe (0.25, 0), so alpha eases from its start to 0 by 1000 ms, then
     * moves linearly toward the track's end by 4000. Fades must be added in time order, or
     * addKeyframe throws.
     */
    public VideoEffects fadeTo(int endAt, float endAlpha, Interpolator interpolator) {
        float factor = fractionAt(endAt);
        addKeyframe(this.alpha, factor, endAlpha, interpolator);
        if (children != null) {
            for (VideoEffects child : children) {
                addKeyframe(child.alpha, factor, endAlpha, interpolator);
            }
        }
        return this;
    }
    
    public VideoEffects setRotation(float rotationZStart, float rotationZEnd) {
        return setRotation(rotationZStart, rotationZEnd, null);
    }

    public VideoEffects setRotation(float rotationZ) {
        return setRotation(rotationZ, rotationZ, null);
    }

    /**
     * Angles are in degrees, as applyTransform passes them to Matrix.rotateM; direct children get
     * the same range written directly.
     */
    public VideoEffects setRotation(float rotationZStart, float rotationZEnd, Interpolator interpolator) {
        this.rotationZ.setRangeEased(rotationZStart, rotationZEnd, interpolator);
        if (children != null) {
            for (VideoEffects child : children) {
                child.rotationZ.setRangeEased(rotationZStart, rotationZEnd, interpolator);
            }
        }
        return this;
    }
    

    private static void addKeyframe(FloatTrack track, float factor, float value, Interpolator interpolator) {
    	track.addKeyframe(factor, value, interpolator);
    }

    RectF getBounds() {
        return bounds;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }
    
    /**
     * Half-open: a timestamp equal to endTime is inactive, so an item whose start equals its end
     * is never active.
     */
    public boolean isActiveAt(long timestampMs) {
    	return timestampMs >= startTime && timestampMs < endTime;
    }


    /**
     * Largest X scale the track can reach, taken from start, end and any keyframe values; it
     * ignores interpolator overshoot and the Y factor. Example: range 1 to 1.5 with a keyframe at
     * 2 gives 2.
     */
    public float getMaxScale() {
        float maxScale;
        if (scaleX.isConstant()) {
            maxScale = scaleX.start;
        } else {
            maxScale = Math.max(scaleX.start, scaleX.end);
            if (scaleX.keyframes != null) {
            	for (FloatKeyframe keyframe : scaleX.keyframes) {
            		maxScale = keyframe.value > maxScale ? keyframe.value : maxScale;
            	}
            }
        }

        return maxScale;
    }

    protected float scaleXAt(float factor) {
        return scaleX.valueAt(factor);
    }

    protected float scaleYAt(float factor) {
        return scaleY.valueAt(factor);
    }

    /**
     * Unclamped, unlike fractionAt: timestamps before or after the span give values below 0 or
     * above 1.
     */
    protected float progressAt(long timestampMs) {
        return (float) (timestampMs - startTime)/(float) (endTime-startTime);
    }
    
    /**
     * Volume track evaluated at the clamped fraction for this timestamp; it stays 0 unless the
     * track is changed.
     */
    public float volumeAt(int timestampMs) {
    	float factor = fractionAt(timestampMs);
        return this.volume.valueAt(factor);

    }

    /**
     * The fraction is passed to the position track as given, without clamping.
     */
    protected void writePosition(float fraction, float[] positionOut) {
        position.evaluate(fraction, positionOut);
    }


    /**
     * Returns the first item whose range contains timestamp, or null when none does.
     */
    public ItemRange getItemAt(int timestamp) {
        for (ItemRange r : items) {
            if (r.getStartFrame() <= timestamp
                    && r.getStartFrame() + r.getLayer().getDurationMs() > timestamp) {
                
                return r;
            }
        }

        return null;
    }

    public List<ItemRange> getItems() {
        return items;
    }

    /**
     * Both ends are inclusive, so an effect ending exactly at timestamp still matches; returns
     * null when nothing matches.
     */
    public RippleType getEffectAt(int timestamp) {
        for (EffectRange r : effects) {
            if (r.getStart() <= timestamp && r.getEnd() >= timestamp) {
                return r.getEffect();
            }
        }

        return null;
    }

    public VideoEffects getParent() {
        return parent;
    }

    /**
     * Maps a timestamp to 0..1 over the span, clamping outside it, and returns 1 for an empty or
     * inverted span. Example: span 1000..3000 gives 500 / 2000 = 0.25 at 1500, 0 at 500 and 1 at
     * 3000.
     */
    private float fractionAt(int timestampMs) {
        float f = 1.0f;
        if (endTime > startTime) {
        	if (timestampMs <= startTime) {
        		f = 0.0f;
        	} else if (timestampMs < endTime) {
        		f = (float)(timestampMs - startTime) / (float)(endTime - startTime);
        	}
        }
        return f;
    }
    
    /**
     * When the item is inactive, the output arrays are left exactly as the caller passed them, so
     * callers cannot rely on them being reset.
     */
    void applyTransform(float[] matrix, float[] colorMatrix,
            float[] colorMatrixColumnAdditions, float fraction, int timestampMs) {
    	
    	if (!isActiveAt(timestampMs)) {
    		return;
    	}
    	
        // Each Matrix call post-multiplies, so vertices are rotated about X, then Y, then Z, then
        // scaled, then translated.
        Matrix.setIdentityM(matrix, 0);
        Matrix.setIdentityM(colorMatrix, 0);
        float factor = fractionAt(timestampMs);
        // fillMatrices overwrites all 16 color entries, so the identity set just above only
        // matters for the model matrix; alpha is folded in afterwards.
        fillMatrices(colorMatrix, colorMatrixColumnAdditions, factor);
        position.evaluate(factor, tmpPosition);
        // The position track's X is negated before translating, while Y is used unchanged.
        Matrix.translateM(matrix, 0, -tmpPosition[0], tmpPosition[1], 0);
        float scaleX = this.scaleX.valueAt(factor);
        // Y scale is the magnitude of X times the Y track, so setScale(-2) gives X -2 and Y 2;
        // mirroring flips only the X sign.
        float scaleY = Math.abs(scaleX) * this.scaleY.valueAt(factor);
        Matrix.scaleM(matrix, 0, mirrored ? -scaleX : scaleX , scaleY, 1);
        float rotationZ = this.rotationZ.valueAt(factor);
        if (rotationZ != 0) {
        	// When mirrored, the Z angle is negated together with the X scale.
        	rotationZ = mirrored ? -rotationZ : rotationZ;
            // A non-zero pivot places the rotation between opposite translations by the pivot, so
            // it turns about a point other than the origin.
            if (rotationZPivotX != 0 || rotationZPivotY != 0) {
                Matrix.translateM(matrix, 0, -rotationZPivotX, -rotationZPivotY, 0);                
                Matrix.rotateM(matrix, 0, rotationZ, 0, 0, 1);
                Matrix.translateM(matrix, 0, rotationZPivotX, rotationZPivotY, 0);
            } else {
                Matrix.rotateM(matrix, 0, rotationZ, 0, 0, 1);
            }
        }
        float rotationY = this.rotationY.valueAt(factor);
        if (rotationY != 0) {
            Matrix.rotateM(matrix, 0, rotationY, 0, 1, 0);
        }
        float rotationX = this.rotationX.valueAt(factor);
        if (rotationX != 0) {
            if (rotationXPivotY != 0 || rotationXPivotZ != 0) {
                Matrix.translateM(matrix, 0, 0, -rotationXPivotY, -rotationXPivotZ);                
                Matrix.rotateM(matrix, 0, rotationX, 1, 0, 0);
                Matrix.translateM(matrix, 0, 0, rotationXPivotY, rotationXPivotZ);
            } else {
                Matrix.rotateM(matrix, 0, rotationX, 1, 0, 0);
            }
        }

        // Index 15 holds the alpha row's alpha coefficient (ColorMatrix entry 18), so it is scaled
        // by alpha clamped to 0..1; e.g. alpha 0.5 on an identity matrix gives 0.5.
        colorMatrix[15] = Interpolation.clamp(alpha.valueAt(factor), 0, 1) * colorMatrix[15];

        // The parent applies its own parent inside this recursive call, so a chain of active
        // ancestors all compose. An inactive parent stops the chain there, leaving only this
        // item's transform.
        if (parent != null && parent.isActiveAt(timestampMs)) {
            parent.applyTransform(childMatrix, tmpMatrix, childPosition, fraction, timestampMs);
            // Matrix.multiplyMM's result must not overlap its inputs, so the item's matrix is
            // copied first. The product parent x item applies the item's transform to vertices
            // before the parent's.
            float[] dup = Arrays.copyOf(matrix, matrix.length);
            Matrix.multiplyMM(matrix, 0, childMatrix, 0, dup, 0);
            // Only alpha is inherited from the parent's color matrix, by multiplication; the
            // parent's other entries and offsets are not used.
            colorMatrix[15] = tmpMatrix[15] * colorMatrix[15];
        }
    }


    /**
     * Each row of the 4x5 ColorMatrix fills indices 4*row to 4*row+3 of colorMatrix, and its fifth
     * entry goes to colorMatrixColumnAdditions. The identity matrix yields 1 at indices 0, 5, 10
     * and 15 with zero offsets.
     */
    private void fillMatrices(float[] colorMatrix, float[] colorMatrixColumnAdditions,
            float fraction) {
        float[] array = this.colorMatrix.evaluate(fraction);
        // Splits the 4x5 color matrix into a 4x4 matrix and its offset column (scaled by 1/256).
        colorMatrix[0] = array[0];
        colorMatrix[1] = array[1];
        colorMatrix[2] = array[2];
        colorMatrix[3] = array[3];

        colorMatrix[4] = array[5];
        colorMatrix[5] = array[6];
        colorMatrix[6] = array[7];
        colorMatrix[7] = array[8];

        colorMatrix[8] = array[10];
        colorMatrix[9] = array[11];
        colorMatrix[10] = array[12];
        colorMatrix[11] = array[13];

        colorMatrix[12] = array[15];
        colorMatrix[13] = array[16];
        colorMatrix[14] = array[17];
        colorMatrix[15] = array[18];


        // An offset of 128 becomes 0.5.
        colorMatrixColumnAdditions[0] = array[4] / 256.0f;
        colorMatrixColumnAdditions[1] = array[9] / 256.0f;
        colorMatrixColumnAdditions[2] = array[14] / 256.0f;
        colorMatrixColumnAdditions[3] = array[19] / 256.0f;
    }
}
