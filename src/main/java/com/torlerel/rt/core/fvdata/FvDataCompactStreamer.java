/*
 * Parses the compact text form by recursive descent, sharing one read position across nested calls
 * through a one-element array. unstream fails unless the whole string is consumed, so trailing
 * text is an error.
 */
package com.torlerel.rt.core.fvdata;

import java.io.IOException;

/**
 * Reads FvData from its compact text form, the form toString() writes: a type letter (S string,
 * I long, F float, A hex bytes, L list), then ":feature:value"; a list's value is its items in
 * brackets, separated by ';'. Example: {@code L:Data:[S:Name:abc;I:Count:3]}.
 */
public class FvDataCompactStreamer {

    public static IFvData unstream(String compact) throws IOException, IllegalStateException {
        if (compact == null) {
            throw new IOException("no data");
        }
        int[] pos = {0};
        IFvData item = readItem(compact, pos);
        if (pos[0] != compact.length()) {
            throw new IllegalStateException("Unexpected data at " + pos[0] + ": " + compact);
        }
        return item;
    }

    private static IFvData readItem(String s, int[] pos) throws IOException {
        // An item needs at least its type letter followed by ':'; the feature then runs up to the
        // next ':'.
        if (pos[0] + 2 > s.length() || s.charAt(pos[0] + 1) != ':') {
            throw new IOException("Item expected at " + pos[0] + ": " + s);
        }
        char type = s.charAt(pos[0]);
        pos[0] += 2;
        int featureEnd = s.indexOf(':', pos[0]);
        if (featureEnd < 0) {
            throw new IOException("Feature not terminated: " + s);
        }
        String feature = s.substring(pos[0], featureEnd);
        pos[0] = featureEnd + 1;
        if (type == 'L') {
            if (pos[0] >= s.length() || s.charAt(pos[0]) != '[') {
                throw new IOException("List expected at " + pos[0] + ": " + s);
            }
            pos[0]++;
            FvDataList list = new FvDataList(feature);
            // Trace of L:Data:[S:Name:abc;I:Count:3]: after '[' the string item reads "abc" up to
            // ';' and the ';' is skipped. The long item then reads "3" up to ']', the loop stops
            // at ']', and the position moves past it to the end. An empty "[]" gives an empty
            // list.
            while (pos[0] < s.length() && s.charAt(pos[0]) != ']') {
                list.insertItem(readItem(s, pos));
                if (pos[0] < s.length() && s.charAt(pos[0]) == ';') {
                    pos[0]++;
                }
            }
            if (pos[0] >= s.length()) {
                throw new IOException("List not terminated: " + s);
            }
            pos[0]++;
            return list;
        }
        int end = pos[0];
        // A leaf value runs to the next ';', the next ']' or the end of the string, so the value
        // itself cannot contain those characters.
        while (end < s.length() && s.charAt(end) != ';' && s.charAt(end) != ']') {
            end++;
        }
        String value = s.substring(pos[0], end);
        pos[0] = end;
        try {
            switch (type) {
                case 'S':
                    return new FvDataString(feature, value);
                case 'I':
                    return new FvDataLong(feature, Long.parseLong(value));
                case 'F':
                    return new FvDataFloat(feature, Float.parseFloat(value));
                case 'A':
                    // Each pair of hex digits becomes one byte, so "0AFF" gives two bytes.
                    byte[] bytes = new byte[value.length() / 2];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
                    }
                    return new FvDataArray(feature, bytes);
                default:
                    // An unknown type letter ends parsing with IllegalStateException, while
                    // malformed numbers become IOException.
                    throw new IllegalStateException("Unknown data type " + type);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Bad value for " + feature + ": " + value);
        }
    }
}
