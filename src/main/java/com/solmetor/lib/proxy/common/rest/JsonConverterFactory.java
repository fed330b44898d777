/*
 * Lets Retrofit return org.json types by reading the whole body as a string and parsing it as a
 * JSONObject or a JSONArray, matched by the exact declared return type; any other type is left to
 * the next registered factory.
 */
package com.solmetor.lib.proxy.common.rest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter for org.json bodies: JSONObject and JSONArray responses.
 */
public class JsonConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type == JSONObject.class) {
            return (Converter<ResponseBody, JSONObject>) value -> {
                try {
                    return new JSONObject(value.string());
                } catch (org.json.JSONException e) {
                    // Retrofit converters may throw only IOException, so a parse error surfaces as
                    // a failed call like a network error.
                    throw new java.io.IOException(e);
                } finally {
                    // The body is closed even when reading or parsing fails.
                    value.close();
                }
            };
        }
        if (type == JSONArray.class) {
            return (Converter<ResponseBody, JSONArray>) value -> {
                try {
                    return new JSONArray(value.string());
                } catch (org.json.JSONException e) {
                    throw new java.io.IOException(e);
                } finally {
                    value.close();
                }
            };
        }
        // null tells Retrofit this factory does not handle the type.
        return null;
    }
}
