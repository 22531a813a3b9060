/*
 * Holds one Gson instance, built once and shared by every caller. It writes null fields and leaves
 * HTML characters unescaped.
 */
package com.drarenor.app.json.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 共用的Gson
 */
public class DWGsonProvider {

    private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static Gson getGson() {
        return gson;
    }
}
