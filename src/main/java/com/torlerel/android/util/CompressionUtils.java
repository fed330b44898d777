package com.torlerel.android.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * Helpers for the container format read by decompressMacro125Data and for raw zlib streams.
 */
public class CompressionUtils {

    /**
     *
     * contains the return values for {@link #decompressMacro125Data(byte[])}
     */
    public static class ComprData {
        public boolean mSuccess = false;
        public byte [] mUnpackedData;  //if container type is 123, the byte array starts directly with the payload
        public byte mPayloadType = PayloadType.UNKNOWN;
        /**
         * if equal to or higher than 2, indicates where the data begins in byte array mUnpackedData
         */
        public int mDataIndex = 0;  //may be set, if container type is == 0
    }

    //ID for the container format or the compression algorithm used to generate the byte array.
    //If ContainerOrCompression is 0 (uncompressed), the payload data starts at index 2.
    public static class ContainerOrCompression
    {
        public static final byte UNCOMPRESSED = 0;
        public static final byte ZLIB = 1;
        public static final byte OLD_UNCOMPRESSED_JSON_WITHOUT_HEADER = 0x7b; //{ -> we treat it as JSON payload starting at index 0
    }

    public static class PayloadType {
        public static final byte UNKNOWN = 0;
        public static final byte JSON = 1;
    }

    /**
     *
     * decompresses the byte array according to the "overall structure":
     * first byte is the container or compression type, second byte the payload type.
     */
    public static ComprData decompressMacro125Data( byte[] mUnpackedData ) {
        ComprData comprData = new ComprData();

        // Null or inputs shorter than two bytes give mSuccess false, mUnpackedData null and
        // payload type UNKNOWN.
        if (mUnpackedData == null || mUnpackedData.length < 2) {
            return comprData;
        }

        // Read before the switch so unknown container types still report byte 1; the 0x7b case
        // overwrites it because there byte 1 is part of the JSON text.
        comprData.mPayloadType = mUnpackedData[1];

        switch( mUnpackedData[0] ) {
            case ContainerOrCompression.OLD_UNCOMPRESSED_JSON_WITHOUT_HEADER:
            {
                //here the byte array starts directly with the payload, without first byte for container and second byte for
                //payload type.
                comprData.mUnpackedData = mUnpackedData;
                comprData.mPayloadType = PayloadType.JSON;  //see description above
                comprData.mSuccess = true;
            } break;
            case ContainerOrCompression.UNCOMPRESSED: {
                comprData.mUnpackedData = mUnpackedData;
                // mUnpackedData is the input array itself, header included, so readers must start
                // at index 2.
                comprData.mDataIndex = 2;
                comprData.mSuccess = true;
            } break;
            case ContainerOrCompression.ZLIB: {
                // The two header bytes are skipped: a 10-byte input inflates bytes 2..9 (length
                // 8). The result holds only payload, so mDataIndex stays 0.
                comprData.mUnpackedData = decompressZlib(mUnpackedData, 2, mUnpackedData.length - 2);
                comprData.mSuccess = (comprData.mUnpackedData == null) ? false : true;
            } break;
            // An unknown container byte leaves mSuccess false and mUnpackedData null.
            default:
                break;
        }

        return comprData;
    }

    /**
     * Returns null on malformed zlib data; errors are printed, never thrown.
     */
    public static byte[] decompressZlib(byte [] compressedData, int offset, int length) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InflaterOutputStream ios = new InflaterOutputStream(baos);

        byte [] retData = null;

        try {
            ios.write(compressedData, offset, length);
            // finish() pushes the last inflated bytes into baos; reading baos before it can return
            // truncated output.
            ios.finish();
            retData = baos.toByteArray();
        } catch( Exception e ) {
            e.printStackTrace();
            retData = null;
        } finally {
            try {
                ios.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retData;
    }

    /**
     * Produces a bare zlib stream without the two-byte container header; callers add it
     * themselves.
     */
    public static byte[] compressZlib(byte [] rawData, int offset, int length) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(baos);
        byte [] retData = null;

        try {
            dos.write(rawData, offset, length);
            dos.finish();
            retData = baos.toByteArray();
        } catch( Exception e ) {
            e.printStackTrace();
            retData = null;
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retData;
    }
}
