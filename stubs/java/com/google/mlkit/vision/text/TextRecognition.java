package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;

/**
 * Stand-in for ML Kit (not served here): a text recognizer without a recognition model; it finds
 * no text in any picture.
 */
public class TextRecognition {

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> Tasks.forResult(new Text("", new ArrayList<>()));
    }
}
