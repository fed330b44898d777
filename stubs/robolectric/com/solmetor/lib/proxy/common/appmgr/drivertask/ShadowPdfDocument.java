package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A stand-in for the native PDF writer behind android.graphics.pdf.PdfDocument, which the host
 * (Robolectric) lacks: pages are counted and writeTo writes a minimal PDF naming their number.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private int mPages;

    @Implementation
    protected long nativeCreateDocument() {
        return 1L;
    }

    @Implementation
    protected static long nativeStartPage(long nativeDocument, int pageWidth, int pageHeight,
                                          int contentLeft, int contentTop, int contentRight, int contentBottom) {
        // a raster canvas of the host to draw the page on
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeFinishPage(long nativeDocument) {
        mPages++;
    }

    @Implementation
    protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws IOException {
        out.write(("%PDF-1.4\n% pages " + mPages + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long nativeDocument) {
    }
}
