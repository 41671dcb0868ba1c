/*
 * Mutable model of one collage: its layout, background, hole and floating images, border and
 * spacing factors, and sound, animation and title. A layout is known either as an attached object
 * or only by id. getLayoutId prefers the attached layout's id, and setLayoutId drops the
 * attachment. clone deep-copies the layout, background and every image, so edits to a copy never
 * reach the original.
 */
package com.ixneren.common.android.collagemaker.model;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.math.Interpolation;

import java.util.ArrayList;
import java.util.List;

/**
 * A data model class for a collage.
 * 
 */
public class Collage implements Proguard.Keep {
    /**
     * clone calls background.clone(), so this must stay non-null.
     */
    private Background background = new Background();
    private Layout layout;
    private String layoutId;
    /**
     * The list position follows filling order; addImageInHole appends to the next hole.
     */
    private List<Image> imagesInHoles = new ArrayList<Image>();
    private List<Image> floatingImages = new ArrayList<Image>();
    private String soundId;
    private String animationId;
    private float marginFactor = 0f;
    private float areaShrinkFactor = 0f;
    private float roundCornerFactor = 0f;
    private float borderWidthRatio = 0.015f;
    private int borderColor = 0xFFFFFFFF;
    private String title;

    private boolean fromTemplate = false;

    public Collage(String layoutId) {
	this.layoutId = layoutId;
    }

    public Collage() {
	// With no layout given, the id is "0".
	this("0");
    }

    public Background getBackground() {
	return background;
    }

    public void setLayoutId(String layoutId) {
	this.layoutId = layoutId;
	// Dropping the attached layout lets getLayoutId return the new id instead of the stale
	// layout's id.
	layout = null;
    }

    public void setLayout(Layout layout) {
	this.layout = layout;
	// layout must be non-null; its id is mirrored so getLayoutId stays consistent.
	this.layoutId = layout.getId();
    }

    public void setTitle(String title) {
	this.title = title;
    }

    public String getTitle() {
	return title;
    }

    public void setBackground(Background background) {
	this.background = background;
    }

    public List<Image> getImagesInHoles() {
	// The live list is returned, so callers' changes alter the collage itself.
	return imagesInHoles;
    }

    public void clearImagesInHoles() {
	imagesInHoles.clear();
    }

    /**
     * Add an image into the next hole of this collage
     */
    public void addImageInHole(Image image) {
	imagesInHoles.add(image);
    }

    /**
     * Remove the image from a hole
     */
    public void removeImageInHole(Image image) {
	// Removes the first equal image; later images each move one position earlier, into the
	// previous hole.
	imagesInHoles.remove(image);
    }

    public List<Image> getFloatingImages() {
	return floatingImages;
    }

    public void clearFloatingImages() {
	floatingImages.clear();
    }

    public void addFloatingImage(Image image) {
	floatingImages.add(image);
    }

    public String getLayoutId() {
	// For example, after setLayout of a layout with id "7", this returns "7" even if layoutId was
	// changed by reflection or cloning.
	return layout != null ? layout.getId() : layoutId;
    }

    public Layout getLayout() {
	return layout;
    }

    public void setMarginFactor(float newValue) {
	// Out-of-range values are clamped: 1.5 becomes 1 and -0.2 becomes 0.
	marginFactor = Interpolation.clamp(newValue, 0f, 1f);
    }

    public float getMarginFactor() {
	return marginFactor;
    }

    public void setAreaShrinkFactor(float newShrinkFactor) {
	// The upper bound is 0.25, so 0.4 is stored as 0.25.
	areaShrinkFactor = Interpolation.clamp(newShrinkFactor, 0f, .25f);
    }

    public float getAreaShrinkFactor() {
	return areaShrinkFactor;
    }

    public float getRoundCornerFactor() {
	return roundCornerFactor;
    }

    public void setRoundCornerFactor(float roundCornerFactor) {
	this.roundCornerFactor = Interpolation.clamp(roundCornerFactor, 0f, 1f);
    }

    public int getBorderColor() {
	return borderColor;
    }

    public void setBorderColor(int borderColor) {
	this.borderColor = borderColor;
    }

    public float getBorderWidthRatio() {
	return borderWidthRatio;
    }

    public void setBorderWidthRatio(float borderWidthRatio) {
	// Unlike the other factors, this value is stored without clamping.
	this.borderWidthRatio = borderWidthRatio;
    }

    public String getSoundId() {
	return soundId;
    }

    public void setSoundId(String soundId) {
	this.soundId = soundId;
    }

    public boolean isFromTemplate() {
	return fromTemplate;
    }

    public void setFromTemplate(boolean fromTemplate) {
	this.fromTemplate = fromTemplate;
    }

    public String getAnimationId() {
	return animationId;
    }

    public void setAnimationId(String animationId) {
	this.animationId = animationId;
    }

    @Override
    public Collage clone() {
	// Passing getLayoutId keeps the clone's id equal to the attached layout's id when one exists.
	Collage clone = new Collage(getLayoutId());
	if (layout != null) {
	    clone.layout = layout.clone();
	}
	clone.background = background.clone();

	clone.borderColor = borderColor;
	clone.borderWidthRatio = borderWidthRatio;

	for (Image image : imagesInHoles) {
	    // Each image is cloned, so moving an image in the copy leaves the original's image
	    // untouched.
	    clone.imagesInHoles.add(image.clone());
	}

	for (Image image : floatingImages) {
	    clone.floatingImages.add(image.clone());
	}
	clone.marginFactor = marginFactor;
	clone.soundId = soundId;

	clone.animationId = animationId;
	clone.title = title;
	clone.fromTemplate = fromTemplate;
	clone.areaShrinkFactor = areaShrinkFactor;
	clone.roundCornerFactor = roundCornerFactor;

	return clone;
    }
}
