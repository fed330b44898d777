package androidx.camera.core;

/**
 * Stand-in for CameraX (not served here): what a camera use case is, for binding to the camera
 * stand-in.
 */
public abstract class UseCase {
}
