package com.google.mlkit.vision.text.latin;

/**
 * Stand-in for ML Kit (not served here): the options of the Latin script text recognizer.
 */
public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
