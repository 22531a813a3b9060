/*
 * Holds the DWHeader beans that Spring injects and looks them up by module and service name with a
 * linear scan.
 */
package com.drarenor.app.container;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 收集各模块Spring XML中声明的服务(DWHeader)
 */
public class DWHeaderRepository {

    private static Log log = LogFactory.getLog(DWHeaderRepository.class);

    private List<DWHeader> headers = new ArrayList<>();

    /**
     * The injection is optional: with no DWHeader beans the setter is not called and the empty
     * list stays. A list that is passed in is kept by reference.
     */
    @Autowired(required = false)
    public void setHeaders(List<DWHeader> headers) {
        this.headers = headers;
        for (DWHeader header : headers) {
            log.info("register service: " + header.getModuleName() + "/" + header.getServiceName()
                    + " -> " + header.getService().getClass().getName());
        }
    }

    public List<DWHeader> getAllHeader() {
        return headers;
    }

    /**
     * Returns the first header whose two names match exactly, case-sensitive, or null. A later
     * duplicate is never returned.
     */
    public DWHeader getHeader(String moduleName, String serviceName) {
        for (DWHeader header : headers) {
            if (header.getModuleName().equals(moduleName) && header.getServiceName().equals(serviceName)) {
                return header;
            }
        }
        return null;
    }
}
