package com.zendazo.gats4j;

import java.util.ArrayList;

/**
 * Unit 1 carries the message itself: 8-bit macro, 8-bit status, 1-bit update flag, then the text
 * unit (see BaseTextUnit).
 */
public class FleetUnit1 {

//	fleetUnit_1 ::=
//    SEQUENCE {
//        macro        INTEGER (0..255),
//        status       INTEGER (0..255),
//        updateFlag   INTEGER (0..1),
//        textUnit     textUnit
//    }

    public BitValue macro;
    public BitValue status;
    public BitValue updateFlag;
    public TextUnit textUnit;

    public FleetUnit1() {
        macro = new BitValue(null, 0, 0);
        status = new BitValue(null, 0, 0);
        updateFlag = new BitValue(null, 0, 0);
        textUnit = new TextUnit();
    }

    private int formatHeader(ArrayList<Short> source, int startBit) {
        int bit = startBit;
        macro = new BitValue(source, bit, 8);
        bit = macro.getLastBit();
        status = new BitValue(source, bit, 8);
        bit = status.getLastBit();
        updateFlag = new BitValue(source, bit, 1);
        bit = updateFlag.getLastBit();
        return bit;
    }

    public int formatUnitIn(ArrayList<Short> source, int startBit) {
        int bit = formatHeader(source, startBit);
        textUnit = new TextUnit();
        return textUnit.formatUnitIn(source, bit);
    }

    /**
     * Lays out the unit for content (one text entry per byte) in the given representation and
     * writes the text bytes; macro, status and update flag are set by the caller.
     */
    public int formatUnitOut(ArrayList<Short> source, int startBit, byte[] content, int contentType) {
        int bit = formatHeader(source, startBit);
        textUnit = new TextUnit();
        int len = (content != null) ? content.length : 0;
        bit = textUnit.formatUnitOut(source, bit, len, contentType);
        for (int i = 0; i < textUnit.text.size(); i++) {
            textUnit.text.get(i).setValue(content[i]);
        }
        return bit;
    }
}
