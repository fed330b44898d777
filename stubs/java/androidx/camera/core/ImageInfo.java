package androidx.camera.core;

/**
 * Stand-in for CameraX (not served here): what is known of a frame besides its pixels.
 */
public interface ImageInfo {
    int getRotationDegrees();
}
