/*
 * Converts an IFvData tree to JSON text and back. Each node becomes an object with a single key,
 * made of a type prefix (l:, s:, u:, fp:) followed by the node's feature. A list's value is an
 * array of its children's objects, so the writers and the reader recurse through the same shape.
 * For example, a list A holding a string b with value c becomes {"l:A":[{"s:b":"c"}]}.
 */
package com.torlerel.android.util;

import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class FvDataJsonStreamer {
	/**
	 * Null input gives the empty string, as does a JSONException while writing.
	 */
	public static String stream(IFvData input) {
        if (input == null)
            return "";

		JSONStringer jstringer = new JSONStringer();
		try {
            // Node types other than the four handled here write nothing, both at the top and among
            // list children.
            if (input instanceof FvDataList) {
                streamList((FvDataList) input, jstringer);
            } else if (input instanceof FvDataString) {
                streamString((FvDataString) input, jstringer);
            } else if (input instanceof FvDataLong) {
                streamLong((FvDataLong) input, jstringer);
            } else if (input instanceof FvDataFloat) {
                streamFloat((FvDataFloat) input, jstringer);
            }
			return jstringer.toString();
		} catch(JSONException e) {
			return "";
		}
	}
	
	/**
	 * Opens the object and then the array before recursing, so children land inside this list's
	 * array; the end calls must follow in reverse order.
	 */
	static void streamList(FvDataList list, JSONStringer jstringer) throws JSONException {
        jstringer.object();
		jstringer.key("l:" + list.getFeature());
		jstringer.array();
        
        for (IFvData d : list) {
            if (d instanceof FvDataList) {
                streamList((FvDataList) d, jstringer);
            } else if (d instanceof FvDataString) {
                streamString((FvDataString) d, jstringer);
            } else if (d instanceof FvDataLong) {
                streamLong((FvDataLong) d, jstringer);
            } else if (d instanceof FvDataFloat) {
                streamFloat((FvDataFloat) d, jstringer);
            }
        }

		jstringer.endArray();
		jstringer.endObject();
	}

	static void streamString(FvDataString sstr, JSONStringer jstringer) throws JSONException {
		jstringer.object();
		jstringer.key("s:" + sstr.getFeature());
		jstringer.value(sstr.mValue);
		jstringer.endObject();
	}

	static void streamLong(FvDataLong ustr, JSONStringer jstringer) throws JSONException {
		jstringer.object();
		jstringer.key("u:" + ustr.getFeature());
		jstringer.value(ustr.mValue);
		jstringer.endObject();
	}

	private static void streamFloat(FvDataFloat fp, JSONStringer jstringer) throws JSONException {
		jstringer.object();
		jstringer.key("fp:" + fp.getFeature());
		jstringer.value(fp.mValue);
		jstringer.endObject();
	}

	/**
	 * Any failure, including malformed text, an empty object or a bad nested element, yields null
	 * for the whole input rather than a partial tree.
	 */
	public static IFvData unstream(String input) {
		try {
            JSONObject obj = new JSONObject(input);
			return unstream(obj);
        } catch (Exception je) {
			return null;
		}
	}
	
	private static IFvData unstream(JSONObject obj) throws JSONException {
        IFvData result;

		// Only the first key is read, since the writer puts exactly one key in each object.
		String key = obj.keys().next();

		if (key.startsWith("l:")) {
			result = new FvDataList(key.substring(2));
			unstreamList((FvDataList) result, obj.optJSONArray(key));
		} else if (key.startsWith("s:")) {
            result = new FvDataString(key.substring(2), obj.optString(key, ""));
		} else if (key.startsWith("u:")) {
            // optLong yields 0 when the value is missing or not a number.
            result = new FvDataLong(key.substring(2), obj.optLong(key));
		} else if (key.startsWith("fp:")) {
			// This prefix is three characters long, unlike the two-character ones above; the value
			// is read as a double and narrowed to float.
			result = new FvDataFloat(key.substring(3), (float) obj.optDouble(key));
		} else {
            // A key with no known prefix becomes a string node whose feature is the whole key.
            result = new FvDataString(key, obj.optString(key, ""));
		}
		
		return result;
	}
		
	private static void unstreamList(FvDataList l, JSONArray array) throws JSONException {
        if (array == null)
            return;
		
		// Each element must be an object; getJSONObject throws otherwise, which ends the whole
		// unstream with null.
		for(int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			IFvData v = unstream(obj);
			l.insertItem(v);
		}
		
	}
		
}
