package com.drarenor.gateway.event;

/**
 * 事件接口类
 *
 */
public interface DWEvent<T, Z> {

}
