package androidx.camera.core;

/**
 * Stand-in for CameraX (not served here): chooses the lens; the camera stand-in has one.
 */
public final class CameraSelector {

    public static final int LENS_FACING_BACK = 1;

    private final Integer mLensFacing;

    private CameraSelector(Integer lensFacing) {
        mLensFacing = lensFacing;
    }

    public static final class Builder {
        private Integer mLensFacing;

        public Builder requireLensFacing(int lensFacing) {
            mLensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(mLensFacing);
        }
    }
}
