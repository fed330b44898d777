package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

/**
 * Stand-in for ML Kit (not served here): reads the text in a picture.
 */
public interface TextRecognizer {
    Task<Text> process(InputImage image);

    /** Frees the detector; this stand-in holds nothing to free. */
    default void close() {
    }
}
