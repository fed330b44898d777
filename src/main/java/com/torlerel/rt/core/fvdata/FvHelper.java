/*
 * Builds display text for items, recursing into lists, with one variant for parameters and one for
 * signals.
 */
package com.torlerel.rt.core.fvdata;

public class FvHelper {

    /**
     * Prefixes "feature: " unless skipFeature is set. A list nests its items together with their
     * features, so a list L holding numbers x=5 and y=6 gives "L: [  x: 5, y: 6 ]". Other classes,
     * FvDataArray among them, replace the whole text, prefix included, with toString().
     */
    public static String translateParamFvValue(IFvData item, boolean skipFeature) {
        String dispValue = "";

        if (!skipFeature) {
            dispValue = item.getFeature() + ": ";
        }

        if (item instanceof FvDataLong) {
            dispValue += Long.toString(((FvDataLong) item).mValue);

        } else if (item instanceof FvDataString) {
            dispValue += item.getValue();

        } else if (item instanceof FvDataFloat) {
            dispValue += Float.toString(((FvDataFloat) item).mValue);

        } else if (item instanceof FvDataList) {
            dispValue += "[ ";

            for (int i = 0; i < ((FvDataList) item).getNumItems(); i++) {
                dispValue += (i == 0 ? " " : ", ");
                dispValue += translateParamFvValue(((FvDataList) item).getItemAt(i), false);
            }
            dispValue += " ]";
        } else {
            dispValue = item.toString();
        }

        return dispValue;
    }


    public static String translateSignalFvValue(IFvData item, boolean skipFeature) {
        String dispValue = "";

        if (!skipFeature) {
            dispValue = item.getFeature() + ": ";
        }

        if (item instanceof FvDataLong) {
            // The number is cast to int, so only its low 32 bits are shown, as a signed value:
            // 4294967295 appears as -1.
            dispValue += Integer.toString((int)((FvDataLong) item).mValue);

        } else if (item instanceof FvDataString) {
            dispValue += item.getValue();

        } else if (item instanceof FvDataFloat) {
            dispValue += Float.toString(((FvDataFloat) item).mValue);

        } else if (item instanceof FvDataList) {
            dispValue += "[ ";

            for (int i = 0; i < ((FvDataList) item).getNumItems(); i++) {
                dispValue += (i == 0 ? " " : ", ");
                dispValue += translateSignalFvValue(((FvDataList) item).getItemAt(i), false);
            }
            dispValue += " ]";
        } else if (item instanceof FvDataArray) {
            // Each byte is shown as a space and two uppercase hex digits, so {0x0A, 0xFF} gives "[
            // 0A FF ]".
            dispValue += "[";

            for (int i = 0; i < ((FvDataArray) item).mValue.length; i++) {
                dispValue += String.format(" %02X", ((FvDataArray) item).mValue[i] & 0xFF);
            }
            dispValue += " ]";
        } else {
            dispValue = item.toString();
        }

        return dispValue;
    }
}
