/*
 * Carries everything one fuse run needs: the fuse to call, its parameters, the optional rate
 * limiter and circuit breaker, the options and the task Runnable. It also holds the queue bundle
 * and status object that DWFuseRunnable fills in when that Runnable runs. Each instance creates
 * its own queues and status, so a wrapper describes a single run, and DWFuseRunnable reads the
 * return fuse or the void fuse depending on which Runnable it built. It can also report the rate
 * limiter's remaining permits and wait time when resilience4j's atomic metrics are available.
 */
package com.drarenor.gateway.fuse.execute;

import com.drarenor.gateway.fuse.DWCircuitBreaker;
import com.drarenor.gateway.fuse.DWRateLimiter;
import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.DWVoidFuse;

import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.internal.AtomicRateLimiter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecuteWrapper<T> {
	private static Log log = LogFactory.getLog(ExecuteWrapper.class);
	
	/**
	 * Created per instance and exposed only through getters, so the worker and whoever waits for
	 * the result share these same objects.
	 */
	private DWFuseBlockingQueue<T> fuseBlockingQueue = new DWFuseBlockingQueue<T>();
	private DWFuseExecuteStatus fuseExecuteStatus = new DWFuseExecuteStatus();
	private DWReturnFuse<T> returnFuse;
	private DWVoidFuse voidFuse;
	private DWFuseParameter fuseParameter;
	private DWRateLimiter dwRateLimiter;
	private DWCircuitBreaker dwCircuitBreaker;
	private Runnable runnable;
	/**
	 * Starts as a fresh DWFuseOption with field defaults, not the static default option, until
	 * setOption replaces it.
	 */
	private DWFuseOption option = new DWFuseOption();
	
	public DWFuseBlockingQueue<T> getFuseBlockingQueue() {
		return fuseBlockingQueue;
	}
	
	public DWFuseExecuteStatus getFuseExecuteStatus() {
		return fuseExecuteStatus;
	}
	
	public DWReturnFuse<T> getReturnFuse() {
		return returnFuse;
	}
	
	public void setReturnFuse(DWReturnFuse<T> returnFuse) {
		this.returnFuse = returnFuse;
	}
	
	public DWVoidFuse getVoidFuse() {
		return voidFuse;
	}
	
	public void setVoidFuse(DWVoidFuse voidFuse) {
		this.voidFuse = voidFuse;
	}
	
	public DWFuseParameter getFuseParameter() {
		return fuseParameter;
	}
	
	public void setFuseParameter(DWFuseParameter fuseParameter) {
		this.fuseParameter = fuseParameter;
	}

	public void setDWRateLimiter(DWRateLimiter dwRateLimiter) {
		this.dwRateLimiter = dwRateLimiter;
	}
	
	public void setDWCircuitBreaker(DWCircuitBreaker dwCircuitBreaker) {
		this.dwCircuitBreaker = dwCircuitBreaker;
	}
	
	/**
	 * Returns null instead of throwing in three cases: no rate limiter was set (the resulting
	 * exception is caught), the limiter or metrics lookup fails, or the metrics are not the
	 * AtomicRateLimiter type.
	 */
	private AtomicRateLimiter.AtomicRateLimiterMetrics getRateLimiterMetrics() {
		try {
			RateLimiter rateLimiter = this.dwRateLimiter.getRateLimiter();
			RateLimiter.Metrics metrics = rateLimiter.getMetrics();
			if(metrics instanceof AtomicRateLimiter.AtomicRateLimiterMetrics) {
				AtomicRateLimiter.AtomicRateLimiterMetrics rateMetrics = (AtomicRateLimiter.AtomicRateLimiterMetrics)metrics;
				return rateMetrics;
			}
			
		}catch(Exception e) {
			log.debug("[Metrics] " + e.getMessage());
		}
		return null;
	}
	
	//-1 means don't get atomic rateLimiter metrics correctly
	public int getRemaining() {
		int remaining = -1;
		
		AtomicRateLimiter.AtomicRateLimiterMetrics rateMetrics = getRateLimiterMetrics();
	    if(rateMetrics != null) {
	    	// Permits left in the current refresh period, as reported by the limiter.
	    	remaining = rateMetrics.getAvailablePermissions();
	    }
	    return remaining;
	}
	
	//-1 means don't get atomic rateLimiter metrics correctly
	public long getReset() {
		long reset = -1;
		
		AtomicRateLimiter.AtomicRateLimiterMetrics rateMetrics = getRateLimiterMetrics();
	    if(rateMetrics != null) {
	    	// A duration in nanoseconds until a permission becomes available, not a timestamp.
	    	reset = rateMetrics.getNanosToWait();
	    }
	    return reset;	    
	}

	public Runnable getRunnable() {
		return runnable;
	}
	
	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	public DWFuseOption getOption() {
		return option;
	}

	public void setOption(DWFuseOption option) {
		this.option = option;
	}
}
