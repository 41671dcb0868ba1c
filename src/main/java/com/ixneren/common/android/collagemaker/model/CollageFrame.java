package com.ixneren.common.android.collagemaker.model;

/**
 * Model class for a collage frame.
 * 
 */
public class CollageFrame {

    private float weight;
    /**
     * -1 is not a valid list position, so it cannot be mistaken for a real index.
     */
    private int imageIndex = -1;
    private int textureIndex = -1;

    public float getWeight() {
	return weight;
    }

}
