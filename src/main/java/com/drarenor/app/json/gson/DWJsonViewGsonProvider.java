/*
 * Turns objects into JSON text with the shared Gson from DWGsonProvider, and keeps the service
 * method recorded by initCurrentViewInfo for each thread.
 */
package com.drarenor.app.json.gson;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * 服务结果转 JSON(以 DWGsonProvider 的 Gson)；记下当前线程所调用的服务方法作为 JSON 视图信息
 */
public class DWJsonViewGsonProvider {

    /**
     * Each thread has its own slot, so concurrent requests each keep their own method. The value
     * stays set on a pooled thread until it is overwritten.
     */
    private static final ThreadLocal<Method> currentViewMethod = new ThreadLocal<>();

    public static void initCurrentViewInfo(Method method) {
        currentViewMethod.set(method);
    }

    public static String toJson(Object src) {
        return DWGsonProvider.getGson().toJson(src);
    }

    public static String toJson(Object src, Type typeOfSrc) {
        return DWGsonProvider.getGson().toJson(src, typeOfSrc);
    }
}
