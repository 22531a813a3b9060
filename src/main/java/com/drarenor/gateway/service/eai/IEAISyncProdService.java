package com.drarenor.gateway.service.eai;

/**
 * syncProd 的 doSrvProcess/doSrvTest 所调用的服务(bean 名设于 dw-eai.properties)
 */
public interface IEAISyncProdService {

    /**
     * Returns the response vo. Any exception from the bean goes straight to the caller.
     */
    SyncProdServiceVo execute(SyncProdServiceVo request) throws Exception;
}
