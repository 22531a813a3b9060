/*
 * Provides the schedule event that stops a tenant's scheduled services by calling postStop of
 * ITenantScheduleBatchService in the DWSys module. Its static block registers one instance with
 * DWScheduleEventConfig when the schedule start property is "true". DWTenantScheduleController
 * then runs it after setting the service-context profile that this event forwards.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Configuration;

/**
 * 定时服务事件的实现类<br>
 * <br>
 */
@Configuration
public class DWScheduleEventImpl implements DWScheduleEvent {

	/**
	 * 日志类
	 */
	private static final Log _log = LogFactory.getLog(DWScheduleEventImpl.class);
	/**
	 * 日志用类别标签
	 */
	private static final String _CLASSTAG = "[DWScheduleEventImpl]";
	
	static {
		// if property's value = true，则类加载时会自动注册支持定时服务
		Properties quartzProperties = DWResourceUtils.getProperties("dw-schedule.quartz.properties");
		// A missing key defaults to "false", and only the exact lowercase "true" enables
		// registration, so "TRUE" does not.
		String startConfig = quartzProperties.getProperty("com.drarenor.app.schedule.start", "false");
		if(startConfig.equals("true")) {
			staticInitializer();
		}
	}
	
	/**
	 * 注册定时服务事件
	 */
	private static void staticInitializer() {
		try {
			DWScheduleEventConfig.register(new DWScheduleEventImpl());
		} catch (Exception e) {
			// Because it is thrown from a static initializer, this surfaces as
			// ExceptionInInitializerError when the class loads.
			throw new RuntimeException(_CLASSTAG + " register init event failed. check logs for details!", e);
		}
	}
	
	/**
	 * Entry point to start an event
	 */
	@Override
	public DWScheduleEventResult doInvoke(DWDefaultParameters parameters) throws Exception {
		return invokeScheduleStop(parameters);
	}
	
	/**
	 * to invoke schedule stop
	 */
	private DWScheduleEventResult invokeScheduleStop(DWDefaultParameters parameters) throws Exception {
		// 返回的结果信息
		String resultMsg = "";
		_log.debug(_CLASSTAG+" start");
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		// 由DWSys来执行定时服务的停用
		DWServiceResult reportObject = (DWServiceResult) DWContainerContext.getInstance().invoke("DWSys", "ITenantScheduleBatchService", "postStop", parameters, profile);
		_log.debug(_CLASSTAG+" end");
		Object data = reportObject.getData();
		// 组装调用结果
		DWScheduleEventResult eventResult = new DWScheduleEventResult(this, true, resultMsg, data);
		return eventResult;
	}

}
