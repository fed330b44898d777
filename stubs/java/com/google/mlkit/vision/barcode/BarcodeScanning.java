/*
 * Unlike ML Kit, whose detector can report several barcodes in one picture and uses the picture's
 * rotation, this stub ignores the rotation and passes the frame's luma plane to zxing.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ML Kit (not served here): its barcode scanner hands the picture's brightness plane
 * (the Y plane of a YUV camera frame) on to zxing, restricted to the formats the options name.
 */
public class BarcodeScanning {

    private static final int[] FLAGS = {Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93,
            Barcode.FORMAT_CODABAR, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_ITF, Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E,
            Barcode.FORMAT_PDF417, Barcode.FORMAT_AZTEC};
    private static final BarcodeFormat[] ZXING = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FLAGS.length; i++) {
            if ((options.getFormats() & FLAGS[i]) != 0) {
                formats.add(ZXING[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return image -> read(image, hints);
    }

    private static Task<List<Barcode>> read(InputImage image, Map<DecodeHintType, Object> hints) {
        List<Barcode> barcodes = new ArrayList<>();
        Image media = image.getMediaImage();
        if (media == null || media.getFormat() != ImageFormat.YUV_420_888) {
            return Tasks.forException(new IllegalArgumentException("no YUV_420_888 picture"));
        }
        Image.Plane luma = media.getPlanes()[0];
        ByteBuffer buffer = luma.getBuffer().duplicate();
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        int rowStride = luma.getRowStride();
        int dataHeight = data.length / rowStride;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, rowStride, dataHeight, 0, 0,
                media.getWidth(), Math.min(media.getHeight(), dataHeight), false);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            // zxing's decode stops at the first barcode it finds, so the list holds at most one
            // barcode even when the frame shows more.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            barcodes.add(new Barcode(result.getText()));
        } catch (NotFoundException e) {
            // no barcode in this picture
        }
        return Tasks.forResult(barcodes);
    }
}
