/*
 * Lays out a location field in a bit buffer for output. formatUnitOut writes a 2-bit resolution
 * code and a 4-bit shape code, then creates BitValue positions for the coordinates and parameters
 * that shape needs, and returns the bit after them. Only the codes, point counts and flag bits are
 * written here; coordinates, axes and angles are just positioned and keep whatever source holds
 * until written through the public BitValue fields. The point arrays are reused across calls, so
 * entries beyond the current layout keep older positions.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class LocationUnit {
    public static final int FLAG_HIGH_RESOLUTION = 2;
    public static final int FLAG_LOW_RESOLUTION = 1;

    public static final int MAX_NUM_POINTS_IN_CORRIDOR = 9;
    public static final int MAX_NUM_POINTS_IN_POLYGON = 255;

    public BitValue locationType;
    public BitValue areaType;

    /**
     * Sized for the longest case-8 run of points; the precision arrays hold one entry fewer
     * because the first point has no flag.
     */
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

    public LocationUnit() {
        minorAxis = new BitValue(null, 0, 0);
        phi = new BitValue(null, 0, 0);
        numberOfPoints = new BitValue(null, 0, 0);
        openClosedFlag = new BitValue(null, 0, 0);
        alpha = new BitValue(null, 0, 0);
    }

    public int formatUnitIn(ArrayList<Short> source, int startBit) {
        return startBit;
    }

    public int formatUnitOut(ArrayList<Short> source, int startBit, boolean highResolution, int shapeType, int arrayLength) {
        int bit = startBit;
        //2bity
        locationType = new BitValue(source, bit, 2);
        bit = locationType.getLastBit();
        locationType.setValue(highResolution ? FLAG_HIGH_RESOLUTION : FLAG_LOW_RESOLUTION);
        //4bity
        areaType = new BitValue(source, bit, 4);
        bit = areaType.getLastBit();
        areaType.setValue(shapeType);

        // Both widths come from the code read back from source, so it must be written first: high
        // resolution gives 26-bit full coordinates and 14-bit follow-up values, low resolution 20
        // and 10.
        int longLength = (locationType.getValue() == FLAG_HIGH_RESOLUTION) ? 26 : 20;
        int precision = (locationType.getValue() == FLAG_HIGH_RESOLUTION) ? 14 : 10;

        switch (shapeType) {
            case 0:
                longitude[0] = new BitValue(source, bit, longLength);
                bit = longitude[0].getLastBit();
                latitude[0] = new BitValue(source, bit, longLength);
                bit = latitude[0].getLastBit();
                break;
            // Example at low resolution with arrayLength 3: 1 + 16 header bits, 40 for the first
            // point, then two follow-up points of 2 × (1 + 10) bits, 101 bits after the shape
            // code.
            case 8:
                openClosedFlag = new BitValue(source, bit, 1);
                bit = openClosedFlag.getLastBit();
                numberOfPoints = new BitValue(source, bit, 16);
                bit = numberOfPoints.getLastBit();

                openClosedFlag.setValue(1); //vzdy nastavene na 1

                numberOfPoints.setValue(arrayLength);
                //prvy bod v plnej dlzke, dalsie body s dlzkou precision
                longitude[0] = new BitValue(source, bit, longLength);
                bit = longitude[0].getLastBit();
                latitude[0] = new BitValue(source, bit, longLength);
                bit = latitude[0].getLastBit();
                for (int i = 0; i < arrayLength - 1; i++) {
                    positionsPrecisionLongitude[i] = new BitValue(source, bit, 1);
                    bit = positionsPrecisionLongitude[i].getLastBit();
                    // The per-value flag is 1 at low resolution and 0 at high, tracking precision.
                    positionsPrecisionLongitude[i].setValue((precision == 10) ? 1 : 0);
                    longitude[i + 1] = new BitValue(source, bit, precision);
                    bit = longitude[i + 1].getLastBit();

                    positionsPrecisionLatitude[i] = new BitValue(source, bit, 1);
                    bit = positionsPrecisionLatitude[i].getLastBit();
                    positionsPrecisionLatitude[i].setValue((precision == 10) ? 1 : 0);
                    latitude[i + 1] = new BitValue(source, bit, precision);
                    bit = latitude[i + 1].getLastBit();
                }
                break;
            case 5:
                openClosedFlag = new BitValue(source, bit, 1);
                bit = openClosedFlag.getLastBit();
                numberOfPoints = new BitValue(source, bit, 4);
                bit = numberOfPoints.getLastBit();

                numberOfPoints.setValue(arrayLength);
                // The loop count is read back from the 4-bit field rather than taken from
                // arrayLength, so only as many points as the field holds are positioned.
                for (int i = 0; i < numberOfPoints.getValue(); i++) {
                    longitude[i] = new BitValue(source, bit, longLength);
                    bit = longitude[i].getLastBit();
                    latitude[i] = new BitValue(source, bit, longLength);
                    bit = latitude[i].getLastBit();
                }
                break;
            case 6:
                numberOfPoints = new BitValue(source, bit, 3);
                bit = numberOfPoints.getLastBit();

                // The field stores two fewer than the point count, so its 3 bits cover 2 to 9
                // points, the size of majorAxis; arrayLength 4 stores 2 and positions four points
                // of 2 × longLength + 7 bits each.
                numberOfPoints.setValue(arrayLength - 2);
                for (int i = 0; i < numberOfPoints.getValue() + 2; i++) {
                    longitude[i] = new BitValue(source, bit, longLength);
                    bit = longitude[i].getLastBit();
                    latitude[i] = new BitValue(source, bit, longLength);
                    bit = latitude[i].getLastBit();
                    majorAxis[i] = new BitValue(source, bit, 7);
                    bit = majorAxis[i].getLastBit();
                }
                break;
            default:
                longitude[0] = new BitValue(source, bit, longLength);
                bit = longitude[0].getLastBit();
                latitude[0] = new BitValue(source, bit, longLength);
                bit = latitude[0].getLastBit();
                majorAxis[0] = new BitValue(source, bit, 7);
                bit = majorAxis[0].getLastBit();

                // The shape code is read back from source here; codes 2 and 4 add a 7-bit
                // minorAxis and a 9-bit phi, code 7 adds 9-bit phi and alpha, and any other code
                // ends after majorAxis.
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

}
