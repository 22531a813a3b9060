/*
 * Captures a service object with its module and service names. At construction it indexes the
 * callable methods by name, so all overloads share one list for getAPI to choose from.
 */
package com.drarenor.app.container;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.ClassUtils;

/**
 * 模块服务的注册信息：模块名、服务名与服务实体，及其可调用的方法(以方法名为键)
 */
public class DWHeader {

    private String moduleName;

    private String serviceName;

    private Object service;

    private Map<String, List<DWMethod>> methods = new HashMap<>();

    public DWHeader(String moduleName, String serviceName, Object service) {
        this.moduleName = moduleName;
        this.serviceName = serviceName;
        this.service = service;
        // 服务实体可能是代理类，取其原始类的public方法
        for (Method method : ClassUtils.getUserClass(service).getMethods()) {
            // Object's own methods and static methods are dropped, so only public instance methods
            // can be invoked.
            if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            // Overloads and bridge methods with the same name collect in one list in reflection
            // order. That order is unspecified, and it decides ties in getAPI.
            this.methods.computeIfAbsent(method.getName(), name -> new ArrayList<>()).add(new DWMethod(method));
        }
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Object getService() {
        return service;
    }

    public Map<String, List<DWMethod>> getDWMethods() {
        return methods;
    }
}
