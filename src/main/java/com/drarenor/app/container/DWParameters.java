/*
 * Supplies the name-to-value map that the container binds to method parameters.
 */
package com.drarenor.app.container;

import java.util.Map;

/**
 * 服务调用参数：以参数名为键的参数值
 */
public interface DWParameters {

    Map<String, Object> getPararmeters();
}
