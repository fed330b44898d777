package com.torlerel.android.comp.filesend;

import com.torlerel.rt.core.fvdata.FvDataArray;

import java.nio.ByteBuffer;

/**
 * Splits file bytes into backend fragments, each carrying a 7 byte header plus the file name.
 */
public class FileSendMgrHelper {

    /**
     * Gets the byte array for the file fragment to be sent to backend
     *
     * @param data          file bytes
     * @param fileNameBytes file name bytes
     * @param idx           index of the file fragment
     * @param num           total number of fragments
     * @param fragSize      size of the fragment per array (without header)
     * @param totSize       size of the whole file
     * @return byte[1+2+2+2+file name length+fragment size], or null on invalid input
     */
    public static FvDataArray getFragmentByteArray(final byte[] data, final byte[] fileNameBytes, final int idx, final int num, final int fragSize, final int totSize) {
        FvDataArray retVal = null;

        if ((data != null) && (fileNameBytes != null) && idx >= 0) {
            // The last fragment carries the remainder. A remainder of 0 means the file divides
            // evenly, so a full fragment is used: totSize 2000 with fragSize 1000 gives idx 1 a
            // size of 1000.
            final int size = (idx == num - 1 ? totSize % fragSize : fragSize);
            final int realSize = (size != 0 ? size : fragSize);
            final ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + 2 + 2 + realSize + fileNameBytes.length);        // msgType + index + numFragments + fileNameLen + payloadSize + fileName
            buffer.put((byte) 0x12);                                                                                // message type
            // The shorts are written big-endian, as ByteBuffer does by default. Values above 32767
            // do not fit.
            buffer.putShort((short) idx);                                                                           // current index of fragment
            buffer.putShort((short) num);                                                                           // total number of fragments
            buffer.putShort((short) fileNameBytes.length);                                                          // length of file name
            buffer.put(fileNameBytes);                                                                              // file name
            // This requires idx < num and data to hold totSize bytes. Otherwise the copy throws.
            buffer.put(data, idx * fragSize, realSize);                                                             // payload
            retVal = new FvDataArray("Binary", buffer.array());
        }

        return retVal;
    }

    public static int getFragmentSize2Use(final byte[] fileNameBytes, final int fragSizeMax) {
        int retVal = 0;
        // At least one payload byte must fit. Example: max 900 with a 20 byte name gives 900 - 7 -
        // 20 = 873.
        if ((fileNameBytes != null) && (fragSizeMax > 7 + fileNameBytes.length)) {
            retVal = fragSizeMax - (2 + 2 + 2 + 1) - fileNameBytes.length;             // Decrement size by msgType, num, idx and fileNameLen and by fileNameLength
        }
        return retVal;
    }


}
