package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for CameraX (not served here): the process' one camera. It has no sensor: the frames
 * it gives are those handed to {@link #showFrame(ImageProxy)} (a picture held in front of it),
 * passed to the frame analysis use cases bound while their owner is not destroyed.
 */
public final class ProcessCameraProvider {

    private static final ProcessCameraProvider sInstance = new ProcessCameraProvider();

    private final List<UseCase> mBound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return sInstance;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return sInstance;
            }
        };
    }

    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        final List<UseCase> cases = new ArrayList<>();
        for (UseCase useCase : useCases) {
            cases.add(useCase);
        }
        mBound.addAll(cases);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                synchronized (ProcessCameraProvider.this) {
                    mBound.removeAll(cases);
                }
            }
        });
    }

    /**
     * The camera sees this frame: each bound frame analysis gets it. Returns whether one took it.
     */
    public static boolean showFrame(ImageProxy frame) {
        List<UseCase> bound;
        synchronized (sInstance) {
            bound = new ArrayList<>(sInstance.mBound);
        }
        for (UseCase useCase : bound) {
            if (useCase instanceof ImageAnalysis && ((ImageAnalysis) useCase).deliver(frame)) {
                return true;
            }
        }
        return false;
    }
}
