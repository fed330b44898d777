/*
 * Lets Picasso load images from URIs whose scheme is "base64" by decoding the URI path into a
 * bitmap.
 */
package eu.ralvara.app.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class Base64RequestHandler extends RequestHandler {

    @Override
    public boolean canHandleRequest(Request data) {
        if (data == null)
            return false;

        if (data.uri == null)
            return false;

        if (data.uri.getScheme() == null)
            return false;

        return data.uri.getScheme().equals("base64");
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // The URI path holds the encoded bytes. If they are not an image, decodeByteArray returns
        // a null bitmap. The result is reported as loaded from disk.
        byte[] decoded = Base64.decode(request.uri.getPath(), Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
