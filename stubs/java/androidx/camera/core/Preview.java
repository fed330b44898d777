package androidx.camera.core;

/**
 * Stand-in for CameraX (not served here): the preview use case; the camera stand-in draws no
 * picture, it only keeps the surface provider it is given.
 */
public final class Preview extends UseCase {

    public interface SurfaceProvider {
    }

    private SurfaceProvider mSurfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        mSurfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
