package com.google.mlkit.vision.common;

import android.media.Image;

/**
 * Stand-in for ML Kit (not served here): a camera picture given to a detector, with the rotation
 * that makes it upright.
 */
public class InputImage {

    private final Image mMediaImage;
    private final int mRotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        mMediaImage = mediaImage;
        mRotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image, rotationDegrees);
    }

    public Image getMediaImage() {
        return mMediaImage;
    }

    public int getRotationDegrees() {
        return mRotationDegrees;
    }

    public int getWidth() {
        return mMediaImage.getWidth();
    }

    public int getHeight() {
        return mMediaImage.getHeight();
    }
}
