/*
 * Reads or lays out a text field in a bit buffer: a 2-bit representation code, then, only when
 * that code is nonzero, a 10-bit length that escapes to an extra 17-bit length when it holds
 * 0x03FF, then the text handled by subclasses in formatUnitText. Each method returns the bit just
 * past what it covered.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public abstract class BaseTextUnit {

    public BitValue textRepresentation;
    public BitValue length = new BitValue(null, 0, 0);

    public int formatUnitIn(ArrayList<Short> source, int startBit) {
        int bit = startBit;
        //bity 0 a 1 su textRepresentation
        textRepresentation = new BitValue(source, bit, 2);
        bit = textRepresentation.getLastBit();
        bit = formatUnitTextLength(source, bit);
        bit = formatUnitText(source, bit);
        return bit;
    }

    public int formatUnitOut(ArrayList<Short> source, int startBit, int len, int textRep) {
        int bit = startBit;

        textRepresentation = new BitValue(source, bit, 2);
        bit = textRepresentation.getLastBit();
        textRepresentation.setValue(textRep);
        if (textRep != 0) {
            // The escape must be written before formatUnitTextLength, which picks the 17-bit field
            // by reading the 10 bits back; len 2000 starts text 29 bits after startBit, len 50
            // starts it 12 bits after.
            if (len >= 0x03FF) {
                new BitValue(source, bit, 10).setValue(0x03FF);
            }
            bit = formatUnitTextLength(source, bit);
            length.setValue(len);
            bit = formatUnitText(source, bit);
        }
        return bit;
    }

    private int formatUnitTextLength(ArrayList<Short> source, int bit) {
        int ret = bit;
        if (textRepresentation.getValue() != 0) {
            length = new BitValue(source, ret, 10);
            ret = length.getLastBit();
            //Je length = 0x03FF, v takom pripade nasleduje extended length (17 bitov)
            if (length.getValue() == 0x03FF) {
                length = new BitValue(source, ret, 17);
                ret = length.getLastBit();
            }
        }
        return ret;
    }

    protected abstract int formatUnitText(ArrayList<Short> source, int bit);

    public abstract String getText(String errVal);
}
