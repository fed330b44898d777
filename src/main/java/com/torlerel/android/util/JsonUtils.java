/*
 * Converts a JSON object tree to FvData by recursion. JsonToFvGeneric names the root list "JSON".
 * objectToFv adds one item per key, named by that key, and valueToFv picks the FvData type of each
 * value, recursing into nested objects and arrays. Items keep the order given by json.keys() and
 * by the array indices.
 */
package com.torlerel.android.util;

import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Plain JSON to FvData: an object or array becomes a list (array items named by their index),
 * whole numbers FvDataLong, other numbers FvDataFloat, everything else (text, booleans) FvDataString.
 * JSON null values are left out.
 */
public class JsonUtils {

    public static FvDataList JsonToFvGeneric(JSONObject json) {
        return objectToFv("JSON", json);
    }

    private static FvDataList objectToFv(String feature, JSONObject json) {
        FvDataList list = new FvDataList(feature);
        // A null object gives an empty list of that name rather than null.
        if (json == null) {
            return list;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A null item means a JSON null, so that key is dropped.
            IFvData item = valueToFv(key, json.opt(key));
            if (item != null) {
                list.insertItem(item);
            }
        }
        return list;
    }

    private static IFvData valueToFv(String feature, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return objectToFv(feature, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            FvDataList list = new FvDataList(feature);
            for (int i = 0; i < array.length(); i++) {
                // Items are named by their index, so a null leaves a gap: [5, null, 7] gives items
                // "0" and "2".
                IFvData item = valueToFv(Integer.toString(i), array.opt(i));
                if (item != null) {
                    list.insertItem(item);
                }
            }
            return list;
        } else if (value instanceof Integer || value instanceof Long) {
            return new FvDataLong(feature, ((Number) value).longValue());
        } else if (value instanceof Number) {
            return new FvDataFloat(feature, ((Number) value).floatValue());
        }
        // Strings and booleans end here; true becomes the text "true".
        return new FvDataString(feature, value.toString());
    }
}
