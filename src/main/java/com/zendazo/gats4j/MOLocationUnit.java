/*
 * Reads or lays out a single-point location field in a bit buffer: a 2-bit resolution code, a
 * 4-bit shape code, one coordinate pair and, for nonzero shapes, axis and angle fields.
 * formatUnitIn derives the layout from codes already in source. formatUnitOut writes the codes
 * first and then derives the same layout from them, so both give the same end bit for the same
 * codes. setCoordinate scales a value into a positioned coordinate field, using the resolution
 * code an earlier format call placed.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class MOLocationUnit {
    private static final double COORD_HIGH_RES_DIVIDER = 7.62939453125E-6;
    private static final double COORD_LOW_RES_DIVIDER = 0.00048828125;

    public static final int FLAG_HIGH_RESOLUTION = 2;
    public static final int FLAG_LOW_RESOLUTION = 1;

    public static final int MAX_NUM_POINTS_IN_CORRIDOR = 9;
    /**
     * With one point, both precision arrays have length 0 and only index 0 of the coordinate
     * arrays is used.
     */
    public static final int MAX_NUM_POINTS_IN_POLYGON = 1;

    public BitValue locationType;
    public BitValue areaType;

    public BitValue[] longitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON];
    public BitValue[] latitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON];
    public BitValue[] positionsPrecisionLongitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON - 1];
    public BitValue[] positionsPrecisionLatitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON - 1];
    public BitValue[] majorAxis = new BitValue[MAX_NUM_POINTS_IN_CORRIDOR];
    public BitValue minorAxis;
    public BitValue phi;
    public BitValue numberOfPoints;
    public BitValue openClosedFlag;
    public BitValue alpha;

    public MOLocationUnit() {
        minorAxis = new BitValue(null, 0, 0);
        phi = new BitValue(null, 0, 0);
        numberOfPoints = new BitValue(null, 0, 0);
        openClosedFlag = new BitValue(null, 0, 0);
        alpha = new BitValue(null, 0, 0);
    }

    public int formatUnitIn(ArrayList<Short> source, int startBit) {
        int bit = startBit;
        //2bity
        locationType = new BitValue(source, bit, 2);
        bit = locationType.getLastBit();
        //4bity
        areaType = new BitValue(source, bit, 4);
        bit = areaType.getLastBit();

        // Exactly 2 in the 2-bit code selects 26 bits; 1 and any other value select 20.
        int longLength = (locationType.getValue() == FLAG_HIGH_RESOLUTION) ? 26 : 20;

        switch ((int) areaType.getValue()) {
            case 0:
                longitude[0] = new BitValue(source, bit, longLength);
                bit = longitude[0].getLastBit();
                latitude[0] = new BitValue(source, bit, longLength);
                bit = latitude[0].getLastBit();
                break;
            // Every nonzero shape code is read as one point plus a 7-bit majorAxis, even codes
            // that carry several points in LocationUnit. Example at high resolution with code 2:
            // 26 + 26 + 7 + 7 + 9 = 75 bits after the code bits.
            default:
                longitude[0] = new BitValue(source, bit, longLength);
                bit = longitude[0].getLastBit();
                latitude[0] = new BitValue(source, bit, longLength);
                bit = latitude[0].getLastBit();
                majorAxis[0] = new BitValue(source, bit, 7);
                bit = majorAxis[0].getLastBit();

                switch ((int) areaType.getValue()) {
                    case 2:
                    case 4:
                        minorAxis = new BitValue(source, bit, 7);
                        bit = minorAxis.getLastBit();
                        phi = new BitValue(source, bit, 9);
                        bit = phi.getLastBit();
                        break;
                    case 7:
                        phi = new BitValue(source, bit, 9);
                        bit = phi.getLastBit();
                        alpha = new BitValue(source, bit, 9);
                        bit = alpha.getLastBit();
                        break;
                    default:
                        break;
                }
                break;
        }

        return bit;
    }

    public int formatUnitOut(ArrayList<Short> source, int startBit, boolean highResolution, int shapeType) {
        int bit = startBit;

        //2bity
        locationType = new BitValue(source, bit, 2);
        bit = locationType.getLastBit();
        //4bity
        areaType = new BitValue(source, bit, 4);
        bit = areaType.getLastBit();

        // Written before longLength is computed, because the width is read back from source.
        locationType.setValue(highResolution ? FLAG_HIGH_RESOLUTION : FLAG_LOW_RESOLUTION);

        int longLength = (locationType.getValue() == FLAG_HIGH_RESOLUTION) ? 26 : 20;
        areaType.setValue(shapeType);

        switch ((int) areaType.getValue()) {
            case 0:
                longitude[0] = new BitValue(source, bit, longLength);
                bit = longitude[0].getLastBit();
                latitude[0] = new BitValue(source, bit, longLength);
                bit = latitude[0].getLastBit();
                break;

            default:
                longitude[0] = new BitValue(source, bit, longLength);
                bit = longitude[0].getLastBit();
                latitude[0] = new BitValue(source, bit, longLength);
                bit = latitude[0].getLastBit();
                majorAxis[0] = new BitValue(source, bit, 7);
                bit = majorAxis[0].getLastBit();

                switch ((int) areaType.getValue()) {
                    case 2:
                    case 4:
                        minorAxis = new BitValue(source, bit, 7);
                        bit = minorAxis.getLastBit();
                        phi = new BitValue(source, bit, 9);
                        bit = phi.getLastBit();
                        break;
                    case 7:
                        phi = new BitValue(source, bit, 9);
                        bit = phi.getLastBit();
                        alpha = new BitValue(source, bit, 9);
                        bit = alpha.getLastBit();
                        break;
                    default:
                        break;
                }
                break;
        }

        return bit;
    }


    void setCoordinate(BitValue coordinate, double value) {
        // Requires locationType to be positioned by a format call first. The value is divided by
        // the resolution step and truncated toward zero: 1.0 gives 131072 at high resolution and
        // 2048 at low, and -1.0 at low gives -2048, passed on as its unsigned 32-bit
        // two's-complement form.
        int scaled = (int)((value) / ((locationType.getValue() == FLAG_HIGH_RESOLUTION) ? COORD_HIGH_RES_DIVIDER : COORD_LOW_RES_DIVIDER));
        coordinate.setValue(scaled & 0xFFFFFFFFL);
    }
}
