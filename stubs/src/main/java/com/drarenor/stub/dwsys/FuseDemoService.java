/*
 * Stand-in module DWSys (stubs/): service methods guarded by the fuse (a rate-limited greeting and an outbound
 * call that fails when its address does not answer); registered as DWSys/IFuseDemoService in dw-module-DWSys-fuse.xml.
 */
package com.drarenor.stub.dwsys;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.gateway.fuse.annotation.FuseInbound;
import com.drarenor.gateway.fuse.annotation.FuseOutbound;
import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class FuseDemoService {

    /**
     * 限流: 每分钟 2 次, 不等候 (fuse.yml 可改写额度)
     */
    @AllowAnonymous
    @FuseInbound(key = "DWSys.fuseDemo.greet", limit = 2, resetNanoSec = 60_000_000_000L, maxWaitSec = 0)
    public String greet(String name) throws DWOverLimitException {
        return "hi " + name;
    }

    /**
     * 熔断: 取得 url 的内容 (须 token); 最近 2 次调用有一半失败即熔断 30 秒
     */
    @FuseOutbound(key = "DWSys.fuseDemo.fetch", failureRate = 50, closeCalculateSize = 2, halfOpenCalculateSize = 1, openSec = 30)
    public String fetch(String url) throws IOException, DWBrokenCircuitException {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
