package androidx.camera.core;

import android.media.Image;

/**
 * Stand-in for CameraX (not served here): one camera frame handed to an analyzer; it must be
 * closed before the next frame comes.
 */
public interface ImageProxy extends AutoCloseable {

    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
