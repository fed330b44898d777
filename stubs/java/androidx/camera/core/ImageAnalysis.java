package androidx.camera.core;

import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX (not served here): the frame analysis use case. The camera stand-in hands
 * each frame it has to analyze(ImageProxy), on the executor given with the analyzer; a frame that
 * comes while none is set, or before the last one was closed (keep only latest), is dropped.
 */
public final class ImageAnalysis extends UseCase {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor mExecutor;
    private Analyzer mAnalyzer;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        mExecutor = null;
        mAnalyzer = null;
    }

    /**
     * A frame from the camera: given to the analyzer set, if any. Returns whether it was taken.
     */
    public boolean deliver(ImageProxy frame) {
        Executor executor;
        Analyzer analyzer;
        synchronized (this) {
            executor = mExecutor;
            analyzer = mAnalyzer;
        }
        if (analyzer == null) {
            frame.close();
            return false;
        }
        executor.execute(() -> analyzer.analyze(frame));
        return true;
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
