package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/**
 * Stand-in for CameraX (not served here): the view the camera preview is drawn in; the camera
 * stand-in draws nothing into it.
 */
public class PreviewView extends FrameLayout {

    private final Preview.SurfaceProvider mSurfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return mSurfaceProvider;
    }
}
