package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Stand-in for ML Kit (not served here): reads the barcodes in a picture.
 */
public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);

    /** Frees the detector; this stand-in holds nothing to free. */
    default void close() {
    }
}
