/*
 * Holds a per-thread annotation map that DWContainerContext.invoke sets before each reflective
 * call, so code on the same thread can read it back.
 */
package com.drarenor.app.container;

import java.util.Map;

/**
 * 保存当前线程所调用服务方法的注解信息(methodAnnotations)
 */
public class AnnotaionUtils {

    private static final ThreadLocal<Map<String, Object>> annotationHolder = new ThreadLocal<>();

    public static Map<String, Object> getAnnotation() {
        return annotationHolder.get();
    }

    public static void setAnnotation(Map<String, Object> annotation) {
        annotationHolder.set(annotation);
    }
}
