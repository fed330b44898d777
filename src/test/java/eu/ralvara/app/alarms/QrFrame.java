/*
 * Draws the QR code for a text with ZXing into a square grayscale pixel array and exposes it
 * through the CameraX ImageProxy interface, so a test can push a readable code into the camera
 * path. Only a luminance plane is filled: dark modules become 0 and light ones 255. The frame
 * records whether whoever consumed it called close().
 */
package eu.ralvara.app.alarms;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;

/**
 * A camera frame (YUV_420_888, upright) that shows a QR code of the given text, as the camera
 * would hand it to the scan view.
 */
class QrFrame implements ImageProxy {

    private final Image mImage;
    /**
     * Set only by close(); tests read it to check that the consumer released the frame.
     */
    boolean closed;

    QrFrame(String text) {
        BitMatrix qr;
        try {
            // 240 by 240 is the requested size; the loops below use the width read back from the
            // matrix, so the luma array matches whatever size the writer returned.
            qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        int size = qr.getWidth();
        byte[] luma = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Row-major layout, index y * size + x, so a pixel at x=3, y=2 in a 240-wide image
                // lands at 483; a set module is dark, hence 0.
                luma[y * size + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        Image.Plane yPlane = new Image.Plane() {
            @Override
            public int getRowStride() {
                // Rows are packed with no padding, so the row stride equals the width, and each
                // byte is one pixel.
                return size;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                // ByteBuffer.wrap makes a new buffer over the same array on each call, so every
                // reader starts at position 0.
                return ByteBuffer.wrap(luma);
            }
        };
        mImage = new Image() {
            @Override
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return size;
            }

            @Override
            public int getHeight() {
                return size;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                return new Plane[] {yPlane};
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public Image getImage() {
        return mImage;
    }

    @Override
    public ImageInfo getImageInfo() {
        // Reports 0, in line with the frame being upright.
        return () -> 0;
    }

    @Override
    public void close() {
        // Only flags the frame; the wrapped Image's close() does nothing, so the pixels stay
        // readable afterwards.
        closed = true;
    }
}
