/*
 * Controller advice that catches the over-limit and broken-circuit exceptions raised by the fuse
 * during controller calls and answers each one with a null return value.
 */
package com.drarenor.gateway.fuse.spring;

import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class FuseExceptionHandler {
	
	@ExceptionHandler(DWOverLimitException.class)
	public Object overLimitException(DWOverLimitException e) {
		return null;
	}

	@ExceptionHandler(DWBrokenCircuitException.class)
	public Object brokenCircuitException(DWBrokenCircuitException e) {
		return null;
	}
}
