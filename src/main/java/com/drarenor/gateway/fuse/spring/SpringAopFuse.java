/*
 * Runs an intercepted method through the ProceedingJoinPoint stored under joinPoint in
 * DWFuseParameter, so fuse logic can wrap the call.
 */
package com.drarenor.gateway.fuse.spring;

import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 在熔斷/限流保護下繼續執行被切面攔截的方法 (DWFuseParameter 中的 "joinPoint")
 */
public class SpringAopFuse implements DWReturnFuse<Object> {

	@Override
	public Object execute(DWFuseParameter fuseParameter) throws Exception {
		ProceedingJoinPoint joinPoint = (ProceedingJoinPoint) fuseParameter.get("joinPoint");
		try {
			return joinPoint.proceed();
		} catch (Exception | Error e) {
			// 原樣拋出, 讓 DWFuseRunnable 辨識 DWBusinessException
			throw e;
		} catch (Throwable t) {
			// Any other Throwable is wrapped because execute declares only Exception.
			throw new Exception(t);
		}
	}
}
