package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit (not served here): the barcode formats a scanner reads (Barcode.FORMAT_*
 * flags).
 */
public class BarcodeScannerOptions {

    private final int mFormats;

    private BarcodeScannerOptions(int formats) {
        mFormats = formats;
    }

    public int getFormats() {
        return mFormats;
    }

    public static class Builder {
        private int mFormats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            mFormats = format;
            for (int f : moreFormats) {
                mFormats |= f;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(mFormats);
        }
    }
}
