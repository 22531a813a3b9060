/*
 * Runs once after the Spring context has started and calls every container service method that
 * carries the DWOnLoad annotation. It walks each header from the DWHeaderRepository bean and each
 * method list in that header's map. Each annotated method goes to excuteService, which forwards it
 * to the injected container context together with the current service profile.
 */
package com.drarenor.gateway;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWHeaderRepository;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWOnLoad;
import com.drarenor.app.service.DWServiceContext;

import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * Application初始化
 * 
 */
@Component
public class ApplicationStartup implements CommandLineRunner {
	
	@Autowired
	private DWContainerContext containerContext;

	@Override
	public void run(String... args) throws Exception {
		
		// The repository is looked up by bean name rather than injected, and the cast throws if
		// the bean registered under that name is of another type.
		DWHeaderRepository headerRepository = (DWHeaderRepository)SpringContextUtils.getBean("DWHeaderRepository");
		List<DWHeader> dwHeaders = headerRepository.getAllHeader();
		for(DWHeader dwHeader : dwHeaders) {
        	Map<String, List<DWMethod>> methodMap = dwHeader.getDWMethods();
        	for(String key : methodMap.keySet()) {
        		if(null == methodMap.get(key)) {
        			continue;
        		}
        		List<DWMethod> methodList = methodMap.get(key);
        		for(DWMethod method : methodList) {
        			// Null entries and methods without DWOnLoad are skipped, so only annotated
        			// methods run at startup.
        			if(null == method ||
    						null == method.getMethod().getAnnotationsByType(DWOnLoad.class) ||
    						!(method.getMethod().getAnnotationsByType(DWOnLoad.class).length > 0)
    						) {
    					continue;
    				}

        			// Every declared parameter is present as a key with a null value. Reflection
        			// yields the source names only when they are kept in the class file; otherwise
        			// the keys are arg0, arg1 and so on.
        			DWDefaultParameters defaultParameters = new DWDefaultParameters();
        			for(Parameter param : method.getMethod().getParameters()) {
        				defaultParameters.put(param.getName(), null);
        			}
        			excuteService(dwHeader.getModuleName(), dwHeader.getServiceName(), method.getMethodName(), defaultParameters);
        		}
        	}
        }
	}
	
	public Object excuteService(String moduleName, String serviceName, String methodName, DWDefaultParameters defaultParameters) throws Exception {
		// A missing profile is replaced by an empty map, so invoke always receives a non-null
		// profile.
		Map<String,Object> profile = DWServiceContext.getContext().getProfile();
		if(profile == null) {
			profile = Collections.emptyMap();
		}
		
		//invoke java method
		Object result = this.containerContext.invoke(moduleName, serviceName, methodName, defaultParameters, profile);
		
		return result;
	}
	
}
