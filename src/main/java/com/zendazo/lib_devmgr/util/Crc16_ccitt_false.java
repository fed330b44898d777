package com.zendazo.lib_devmgr.util;

/**
 * Bitwise CRC-16, msb first, with no reflection and no final XOR.
 */
public class Crc16_ccitt_false {

    private final int polynomial;
    private final short initialValue;


    /**
     * Constructs the CRC-16 calculation class using the provided
     * polynomial and initial value.
     *
     * @param polynomial
     * @param initialValue
     */
    public Crc16_ccitt_false(int polynomial, short initialValue) {
        super();
        this.polynomial = polynomial;
        this.initialValue = initialValue;
    }

    /**
     * Calculate the crc of an array or part of an array.
     *
     * @param ary
     * @param start starting position
     * @param size how many bytes to calculate
     * @return crc
     */
    public int calc(final byte[ ] ary, int start, int size) {
        // Masking keeps a negative short initial value from sign-extending past 16 bits.
        int crc = initialValue & 0xffff;
        for (int i = start; i < start + size; i++) {
            // The mask drops the sign extension of negative bytes. Bits above 16 build up in the
            // loop but never reach the low 16, and the final mask removes them.
            crc ^= (ary[i] << 8) & 0xff00;
            // process the 8 bits of the byte, msb first
            for (int bit = 0; bit < 8; bit++) {
                if ((0x8000 & crc) != 0) {
                    crc = (crc << 1) ^ polynomial;
                } else {
                    crc <<= 1;
                }
            }
        }

        return crc & 0xffff;
    }
}
