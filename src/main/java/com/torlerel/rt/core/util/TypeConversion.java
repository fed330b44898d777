package com.torlerel.rt.core.util;

import java.io.DataInputStream;
import java.io.IOException;

public class TypeConversion {

    /**
     * The least significant byte is placed first in the byte array.
     */
    public static byte[] unsignedIntToLittleEndianByteArray(long value) {
        // Only the low 32 bits are used, e.g. 0x12345678 gives 78 56 34 12.
        byte[] byteArray = {(byte) (value & 0xFF),
                (byte) ((value & 0xFF00) >> 8),
                (byte) ((value & 0xFF0000) >> 16),
                (byte) ((value & 0xFF000000L) >> 24)};
        return byteArray;
    }

    public static byte[] unsignedIntToBigEndianByteArray(long value) {
        byte[] arr = {(byte) ((value & 0xFF000000L) >> 24),
                (byte) ((value & 0xFF0000) >> 16),
                (byte) ((value & 0xFF00) >> 8),
                (byte) ((value & 0xFF))};
        return arr;
    }

    /**
     * The least significant byte is placed first in the byte array.
     */
    public static byte[] unsignedShortToLittleEndianByteArray(int value) {
        byte[] byteArray = {(byte) (value & 0xFF),
                (byte) ((value & 0xFF00) >> 8)};
        return byteArray;
    }

    public static long readUnsignedIntLittleEndian(DataInputStream dataInput) throws IOException {
        // readUnsignedByte() throws EOFException at end of stream, so a short stream
        // gives an exception instead of 0xFF bytes. The upper bytes are widened to long so the
        // result stays within 0 to 0xFFFFFFFF.
        return (dataInput.readUnsignedByte()&0xFF) | ((dataInput.readUnsignedByte()&0xFF)<<8) |
                        ((long)(dataInput.readUnsignedByte()&0xFF)<<16) | ((long)(dataInput.readUnsignedByte()&0xFF)<<24);
    }

    public static int readUnsignedShortLittleEndian(DataInputStream dataInput) throws IOException {
        // Result ranges from 0 to 65535. At end of stream, readUnsignedByte() throws EOFException.
        return (dataInput.readUnsignedByte()&0xFF) | ((dataInput.readUnsignedByte()&0xFF)<<8);
    }



}
