/*
 * Handles scheduler shutdown for a gateway that starts no Quartz scheduler. shutdown only writes
 * one info log line and stops nothing.
 */
package com.drarenor.app.schedule.quartz;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 排程器的生命周期. 本网关不启动 Quartz 排程器 (排程由平台经停用/启用事件通知),
 * 关闭时只需记录没有排程器要停止.
 */
public class DWQuartz {
    private static Log log = LogFactory.getLog(DWQuartz.class);

    public static void shutdown() {
        log.info("[DWQuartz] no Quartz scheduler runs in this gateway, nothing to shut down");
    }
}
