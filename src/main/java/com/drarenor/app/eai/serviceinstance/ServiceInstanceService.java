/*
 * Lists the service instances available to run asynchronous EAI tasks.
 */
package com.drarenor.app.eai.serviceinstance;

import java.util.List;

/**
 * 执行 EAI 异步任务的服务实例(可选的扩展点 dwEaiServiceInstanceService，本程序未提供实现)
 */
public interface ServiceInstanceService {

    List<ServiceInstanceVo> getServiceInstances();
}
