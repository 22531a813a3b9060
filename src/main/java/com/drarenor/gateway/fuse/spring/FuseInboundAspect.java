/*
 * Around advice for methods marked FuseInbound. It merges the annotation with fuse.yml through
 * ConfigDecider, attaches the Prometheus registry if one exists as a bean, and runs the method
 * through DWFuseExecutor with a SpringAopFuse and the join point. Highest precedence places it
 * outside the outbound aspect. A method that carries both annotations is passed straight through
 * here, so the outbound aspect applies both configs in a single execution. The executor's response
 * object is unwrapped and returned as the method result.
 */
package com.drarenor.gateway.fuse.spring;

import com.drarenor.gateway.fuse.DWFuseExecutor;
import com.drarenor.gateway.fuse.annotation.FuseInbound;
import com.drarenor.gateway.fuse.annotation.FuseOutbound;
import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;
import com.drarenor.gateway.fuse.spring.pojo.FuseConfig;

import io.prometheus.client.CollectorRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE)
@Component
public class FuseInboundAspect {

	private static Log log = LogFactory.getLog(FuseInboundAspect.class);
	
	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private FuseConfig fuseConfig;
	
	@Around("@annotation(com.drarenor.gateway.fuse.annotation.FuseInbound)")
	public Object inbound(ProceedingJoinPoint joinPoint) throws Throwable {
		
		log.debug("[Aspect] FuseInbound");

		//Aspect的標籤可能出現在inbound或outbound類別, 若出現在outbound類別, 直接轉換, 跳過execute
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method method = signature.getMethod();
		
		FuseInbound fuseInbound = method.getAnnotation(FuseInbound.class);
		FuseOutbound fuseOutbound = method.getAnnotation(FuseOutbound.class);

		// Without this pass-through, a method with both annotations would go through the executor
		// twice, once per aspect.
		if (fuseOutbound != null) {
			Object proceed = joinPoint.proceed();
			return proceed;
		}
		
		//inbound設定參數
		InboundConfig inboundConfig = ConfigDecider.get(fuseConfig, fuseInbound);
		
		//執行內部method的方法
		DWFuseParameter fuseParameter = new DWFuseParameter();
		// The join point travels inside the parameter under this name, so whatever proceeds the
		// method has to read the same key.
		fuseParameter.set("joinPoint", joinPoint);
		SpringAopFuse aspectProceed = new SpringAopFuse();
		
		//回應結果
		DWFuseReturnResponse<Object> fuseReturnResponse = new DWFuseReturnResponse<>();
		
		//讀取applicationContext, 實例化CollectorRegistry, 各別設定至Config物件中, 若取失敗則使用null值
		CollectorRegistry collectorRegistry = null;
		
		// getBean throws when there is no CollectorRegistry bean. The registry then stays null and
		// the failure is logged only at debug level, so metrics are optional.
		try {
			collectorRegistry = applicationContext.getBean(CollectorRegistry.class);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
		    e.printStackTrace(pw);
		    String sStackTrace = sw.toString(); // stack trace as a string
		    log.debug("[Aspect] FuseInbound collectorRegistry: " + e.getMessage());
		    log.debug("[Aspect] FuseInbound collectorRegistry: " + sStackTrace);
		}
		
		inboundConfig.setCollectorRegistry(collectorRegistry);
		// Options come from the global FuseConfig and not from the annotation, so every inbound
		// method shares them.
		Map<String, String> optionMap = fuseConfig.toOptionMap();
		DWFuseOption option = new DWFuseOption(optionMap);
		log.debug("[Aspect] FuseInbound option: " + option);
		
		
		//繼續執行內部method的方法
		try {

			fuseReturnResponse = DWFuseExecutor.execute(aspectProceed, fuseParameter, inboundConfig, option);

		} catch (Exception e) {

			throw e;

		}

		Object result = fuseReturnResponse.getResponse();
		return result;
	}
}
