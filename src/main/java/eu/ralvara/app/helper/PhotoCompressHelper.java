/*
 * Downscales a JPEG in place. It reads the EXIF orientation and decodes the image subsampled to
 * roughly 1000 px per side. It rotates the bitmap upright when EXIF reports a rotation, then
 * overwrites the same file with a quality-70 JPEG. executePhotoScalingTask returns the file's URI
 * string on success and null on any decode or write failure, using getRotation to map EXIF codes
 * to degrees.
 */
package eu.ralvara.app.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

/**
 * PhotoCompressHelper can compress a jpeg image
 */

public class PhotoCompressHelper {

    private static final String TAG = "PhotoCompress";

    public static String executePhotoScalingTask(File picture) {

        Bitmap bitmap = null;

        try {

            ExifInterface ei = new ExifInterface(picture.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Default is 1000px per side
            int maxSize = 1000;

            // subsample by factor relative to maxSize
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // sample factor is known before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picture.getAbsolutePath(), options);

            int w = options.outWidth;
            int h = options.outHeight;
            // Integer division: a 4000x3000 photo gives max(4, 3) = 4 and decodes at about
            // 1000x750. An image under 1000 px on both sides gives 0, which the decoder treats as
            // 1. The decoder may round the factor down to a power of two, so 3000x2000 (factor 3)
            // can come out at 1500x1000.
            int size = Math.max(w / maxSize, h / maxSize);

            options.inJustDecodeBounds = false;
            options.inSampleSize = size;
            bitmap = BitmapFactory.decodeFile(picture.getAbsolutePath(), options);
            Log.d(TAG, "Subsampling bitmap with factor "+size);

            // rotate bitmap if required
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED){
                int rotate = getRotation(orientation);
                if (rotate != 0){
                    Matrix m = new Matrix();
                    m.postRotate(rotate);
                    // The filtered copy is a new bitmap whose width and height are swapped for 90
                    // and -90 degrees.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    Log.d(TAG, "Bitmap was rotated");
                }
            }

        } catch (Exception exception) {
            Log.e(TAG, "Could not scale bitmap", exception);
            return null;
        }

        if (bitmap == null) {
            Log.e(TAG, "Could not decode bitmap");
            return null;
        }

        // save JPEG file (quality 70)
        FileOutputStream fout = null;
        try {
            try {
                // write data to file
                fout = new FileOutputStream(picture);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fout);
                fout.flush();

            } catch (Throwable throwable) {
                // close stream before passing on the failure
                if (fout != null) {
                    fout.close();
                }
                throw throwable;
            }
            fout.close();
            return Uri.fromFile(picture).toString();
        } catch (Exception exception) {
            Log.e(TAG, "Could not scale bitmap", exception);
            return null;
        }
    }

    private static int getRotation(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // A turn of -90 degrees ends in the same position as 270.
                return -90;
        }
        // Mirrored and transposed orientations fall through to 0, so those images are saved
        // unrotated.
        return 0;
    }

}
