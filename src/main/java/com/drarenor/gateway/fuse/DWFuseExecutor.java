/*
 * Runs a caller's task under the rate limiter and circuit breaker built by DWFuseDecorator and
 * turns the outcome into a response or a gateway exception. Every execute overload ends in one of
 * two methods that fill an ExecuteWrapper, build its runnable through DWFuseRunnable and pass it
 * to onExecute. onExecute wraps that runnable, runs it on the calling thread, waits for the
 * wrapper's done flag, then reads the wrapper's blocking queues: a queued throwable becomes an
 * exception, otherwise the result is taken. Breaker and limiter rejections become
 * DWBrokenCircuitException and DWOverLimitException carrying an HTTP status code.
 */
package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWFuseBusinessException;
import com.drarenor.gateway.fuse.exception.DWFuseRuntimeException;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;
import com.drarenor.gateway.fuse.execute.DWFuseBlockingQueue;
import com.drarenor.gateway.fuse.execute.DWFuseExecuteStatus;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;
import com.drarenor.gateway.fuse.execute.DWFuseRunnable;
import com.drarenor.gateway.fuse.execute.DWFuseVoidResponse;
import com.drarenor.gateway.fuse.execute.DecoratorWrapper;
import com.drarenor.gateway.fuse.execute.ExecuteWrapper;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.ratelimiter.RequestNotPermitted;
import io.vavr.control.Try;

import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWFuseExecutor {
	
	private static Log log = LogFactory.getLog(DWFuseExecutor.class);

	private static <T> DWFuseReturnResponse<T> onExecute(
			ExecuteWrapper<T> executeWrapper, 
			InboundConfig inboundConfig,
			OutboundConfig outboundConfig) 
					throws Exception, DWOverLimitException, DWBrokenCircuitException {

		DWFuseOption option = executeWrapper.getOption();
		boolean isCollectMetrics = option.isCollectMetrics();
		boolean isAutoFuseHttpStatusCode = option.isAutoFuseHttpStatusCode();
		
		Runnable runnable = executeWrapper.getRunnable();
		
		// The breaker is applied before the limiter so the limiter ends up outside and is checked
		// first; a null config skips its block, which leaves that side unguarded.
		if(outboundConfig != null) {

			// Overwrites the caller's config object with the option's metrics flag before the
			// guard is built from it.
			outboundConfig.setCollectMetrics(isCollectMetrics);
			
			DecoratorWrapper decoratorWrapper = DWFuseDecorator.get(runnable, outboundConfig);
			
			runnable = decoratorWrapper.getRunnable();
			
			// Stored even when the config is disabled, since DWFuseDecorator returns the guard in
			// both cases.
			executeWrapper.setDWCircuitBreaker(decoratorWrapper.getDWCircuitBreaker());
		}
		
        if (inboundConfig != null) {
        	
        	inboundConfig.setCollectMetrics(isCollectMetrics);
        	
        	DecoratorWrapper decoratorWrapper = DWFuseDecorator.get(runnable, inboundConfig);
        	
        	runnable = decoratorWrapper.getRunnable();
        	
        	executeWrapper.setDWRateLimiter(decoratorWrapper.getDWRateLimiter());
        	
        }

        // Try runs the runnable synchronously and runs this handler before returning, so on
        // failure the error is already queued when the wait loop starts. Business and runtime
        // wrapper exceptions are unwrapped so the caller gets the throwable they carry, while
        // limiter and breaker rejections are queued unchanged.
        Try.runRunnable(runnable)
        	.onFailure(e -> {
         
        		executeWrapper.getFuseExecuteStatus().setInterrupt(true);
        		executeWrapper.getFuseExecuteStatus().setDone(true);
        		
        		DWFuseBlockingQueue<T> fuseBlockingQueue = executeWrapper.getFuseBlockingQueue();
        		BlockingQueue<Throwable> exceptionBlockingQueue = fuseBlockingQueue.getExceptionBlockingQueue();
        		
        		if(e instanceof DWFuseBusinessException) {
        			exceptionBlockingQueue.add(((DWFuseBusinessException)e).getThrowable());
        			return;
        		}
        		
        		if(e instanceof DWFuseRuntimeException) {
        			exceptionBlockingQueue.add(((DWFuseRuntimeException)e).getThrowable());
        			return;
        		}	        		
        		
        		exceptionBlockingQueue.add(e);
        	 });


        boolean isDone = false;

        // Spins on the done flag. This method sets the flag only on failure, so on success it
        // relies on the runnable built by DWFuseRunnable having set it.
        while (!isDone) {
            
        	isDone = executeWrapper.getFuseExecuteStatus().isDone();
        	
        }

        DWFuseBlockingQueue<T> fuseBlockingQueue = executeWrapper.getFuseBlockingQueue();
        DWFuseExecuteStatus fuseExecuteStatus = executeWrapper.getFuseExecuteStatus();
        
        int remaining = executeWrapper.getRemaining();
        long reset = executeWrapper.getReset();
        
        boolean isXRateLimitHeaderOn = executeWrapper.getOption().isXRateLimitHeaderOn();
        
        // This runs before any rejection is thrown, so XRateLimitHeader.set is called for rejected
        // calls as well as successful ones.
        if(isXRateLimitHeaderOn) {
        	
        	boolean isIgnoreUnassignedXRateLimitHeader = executeWrapper.getOption().isIgnoreUnassignedXRateLimitHeader();
        	
        	XRateLimitHeader.set(isIgnoreUnassignedXRateLimitHeader, remaining, reset);
        }
        
        if(fuseExecuteStatus.isInterrupt()) {

            // take blocks until an element arrives; the failure handler has already queued one.
            Throwable throwable = fuseBlockingQueue.getExceptionBlockingQueue().take();
            
        	// The breaker throws this when it refuses a call, such as while it is open, so the
        	// task itself did not run.
        	if(throwable instanceof CallNotPermittedException) {
        		
                int outboundErrorHttpStatusCode = option.getOutboundErrorHttpStatusCode();
                
                // With auto status on, an error status is sent on the current HTTP response here,
                // and the same flag is copied onto the exception for callers.
                if(isAutoFuseHttpStatusCode) {
                    FuseHttpStatusCode.set(outboundErrorHttpStatusCode);
                }
                
        		if(outboundConfig != null) {
            		String key = outboundConfig.getKey();
            		log.warn("[Outbound] "+key);	
        		}
        		
        		
        		// Both the config key and the library's message are logged at warn before the
        		// exception is built.
        		String message = throwable.getMessage();
        		
        		log.warn("[Outbound] "+message);
        		
        		DWBrokenCircuitException brokenCircuitException = new DWBrokenCircuitException(message);
        		brokenCircuitException.setAutoFuseHttpStatusCode(isAutoFuseHttpStatusCode);
        		brokenCircuitException.setStatusCode(outboundErrorHttpStatusCode);
        		
        		throw brokenCircuitException;
        		 
        	}        	
        	
        	// The limiter throws this when no permit freed up within the configured wait; the
        	// remaining and reset values from the wrapper go onto the exception.
        	if(throwable instanceof RequestNotPermitted) {
        		

        		int inboundErrorHttpStatusCode = option.getInboundErrorHttpStatusCode();
        		
        		if(isAutoFuseHttpStatusCode) {
        			FuseHttpStatusCode.set(inboundErrorHttpStatusCode);
        		}
        		
        		if(inboundConfig != null) {
            		String key = inboundConfig.getKey();
            		log.warn("[Inbound] "+key);        			
        		}

        		String message = throwable.getMessage();
        		
        		log.warn("[Inbound] "+message);
        		
        		DWOverLimitException overLimitException = new DWOverLimitException(message);
        		overLimitException.setRemaining(remaining);
        		overLimitException.setReset(reset);
        		overLimitException.setAutoFuseHttpStatusCode(isAutoFuseHttpStatusCode);
        		overLimitException.setStatusCode(inboundErrorHttpStatusCode);

        		throw overLimitException;      		 
        		
        	}
        	
        	// Task exceptions are rethrown as they are; other throwables, such as errors, are
        	// wrapped in a plain Exception.
        	if(throwable instanceof Exception) {
        		throw (Exception)throwable;
        	}
        	
        	Exception exception = new Exception(throwable);
        	
    		throw exception;
        	

        }
        
        // Reached only when the run was not interrupted.
        DWFuseReturnResponse<T> fuseReturnResponse = new DWFuseReturnResponse<>();
        
        fuseReturnResponse.setRemaining(remaining);
        fuseReturnResponse.setReset(reset);

        // isNull returns without touching the result queue, where take would otherwise block until
        // a value arrives.
        if(fuseExecuteStatus.isNull()) {
        	fuseReturnResponse.setResponse(null);
        	return fuseReturnResponse;
        }
        
        T result = fuseBlockingQueue.getBlockingQueue().take();
		
		// DummyNull takes the place of a null result because a blocking queue cannot hold null; it
		// is turned back into null here so callers never see it.
		if(result instanceof DummyNull){
			fuseReturnResponse.setResponse(null);
			return fuseReturnResponse;
		}
        
        fuseReturnResponse.setResponse(result);
        return fuseReturnResponse;

    }		

	public static <T> DWFuseReturnResponse<T> execute(
			
			DWReturnFuse<T> returnFuse, 
			DWFuseParameter fuseParameter, 
			InboundConfig inboundConfig,
			OutboundConfig outboundConfig) 
					throws Exception, DWOverLimitException, DWBrokenCircuitException {
				
		// Overloads without an option use a default DWFuseOption, and those taking only one config
		// pass null for the other, which skips that guard.
		DWFuseOption option = new DWFuseOption();
		
		DWFuseReturnResponse<T> fuseReturnResponse = execute(returnFuse, fuseParameter, inboundConfig, outboundConfig, option);
		
		return fuseReturnResponse;	
	}
	
	public static <T> DWFuseReturnResponse<T> execute(
			
			DWReturnFuse<T> returnFuse, 
			DWFuseParameter fuseParameter, 
			InboundConfig inboundConfig,
			OutboundConfig outboundConfig,
			DWFuseOption option) 
					throws Exception, DWOverLimitException, DWBrokenCircuitException {

		// The wrapper is filled before DWFuseRunnable receives it, and is then given back the
		// runnable it produced, which onExecute reads and wraps.
		ExecuteWrapper<T> executeWrapper = new ExecuteWrapper<>();
		executeWrapper.setFuseParameter(fuseParameter);
		executeWrapper.setOption(option);
		executeWrapper.setReturnFuse(returnFuse);
		
		Runnable runnable = DWFuseRunnable.getReturnRunnable(executeWrapper);
		executeWrapper.setRunnable(runnable);
				
		DWFuseReturnResponse<T> fuseReturnResponse = onExecute(executeWrapper, inboundConfig, outboundConfig);
		
		return fuseReturnResponse;
	}
	
	public static <T> DWFuseReturnResponse<T> execute(
			
			DWReturnFuse<T> returnFuse, 
			DWFuseParameter fuseParameter, 
			InboundConfig inboundConfig)
					throws Exception, DWOverLimitException, DWBrokenCircuitException {
		
		DWFuseReturnResponse<T> fuseReturnResponse = execute(returnFuse, fuseParameter, inboundConfig, new DWFuseOption());
		
		return fuseReturnResponse;	
	}
	
	public static <T> DWFuseReturnResponse<T> execute(
			
			DWReturnFuse<T> returnFuse, 
			DWFuseParameter fuseParameter, 
			InboundConfig inboundConfig,
			DWFuseOption option)
					throws Exception, DWOverLimitException, DWBrokenCircuitException {
		
		DWFuseReturnResponse<T> fuseReturnResponse = execute(returnFuse, fuseParameter, inboundConfig, null, option);
		
		return fuseReturnResponse;	
	}	
	
	public static <T> DWFuseReturnResponse<T> execute(
			
			DWReturnFuse<T> returnFuse, 
			DWFuseParameter fuseParameter, 
			OutboundConfig outboundConfig)
					throws Exception, DWOverLimitException, DWBrokenCircuitException {
		
		DWFuseReturnResponse<T> fuseReturnResponse = execute(returnFuse, fuseParameter, outboundConfig, new DWFuseOption());
		
		return fuseReturnResponse;	
	}	
	
	public static <T> DWFuseReturnResponse<T> execute(
			
			DWReturnFuse<T> returnFuse, 
			DWFuseParameter fuseParameter, 
			OutboundConfig outboundConfig,
			DWFuseOption option)
					throws Exception, DWOverLimitException, DWBrokenCircuitException {
		
		DWFuseReturnResponse<T> fuseReturnResponse = execute(returnFuse, fuseParameter, null, outboundConfig, option);
		
		return fuseReturnResponse;
	}	
	
	public static DWFuseVoidResponse execute(
			
			DWVoidFuse voidFuse, 
			DWFuseParameter fuseParameter, 
			InboundConfig inboundConfig,
			OutboundConfig outboundConfig) 
					throws Exception, DWOverLimitException, DWBrokenCircuitException {
		
		DWFuseVoidResponse fuseVoidResponse = execute(voidFuse, fuseParameter, inboundConfig, outboundConfig, new DWFuseOption());
		
		return fuseVoidResponse;

		}

	public static DWFuseVoidResponse execute(
			
			DWVoidFuse voidFuse, 
			DWFuseParameter fuseParameter, 
			InboundConfig inboundConfig,
			OutboundConfig outboundConfig,
			DWFuseOption option) 
					throws Exception, DWOverLimitException, DWBrokenCircuitException {

		// Void tasks use DummyNull as the type parameter; the response value is dropped and only
		// remaining and reset are passed on.
		ExecuteWrapper<DummyNull> executeWrapper = new ExecuteWrapper<>();
		executeWrapper.setFuseParameter(fuseParameter);
		executeWrapper.setOption(option);
		executeWrapper.setVoidFuse(voidFuse);
		
		Runnable runnable = DWFuseRunnable.getVoidRunnable(executeWrapper);
		executeWrapper.setRunnable(runnable);
						
		DWFuseReturnResponse<DummyNull> fuseReturnResponse = onExecute(executeWrapper, inboundConfig, outboundConfig);
		
		DWFuseVoidResponse fuseVoidResponse = new DWFuseVoidResponse();
		
		fuseVoidResponse.setRemaining(fuseReturnResponse.getRemaining());
		fuseVoidResponse.setReset(fuseReturnResponse.getReset());
		
		return fuseVoidResponse;
	}

	public static DWFuseVoidResponse execute(
		
		DWVoidFuse voidFuse, 
		DWFuseParameter fuseParameter, 
		InboundConfig inboundConfig)
				throws Exception, DWOverLimitException, DWBrokenCircuitException {
	
    DWFuseVoidResponse fuseVoidResponse = execute(voidFuse, fuseParameter, inboundConfig, new DWFuseOption());
	
	return fuseVoidResponse;
	}

	public static DWFuseVoidResponse execute(
			
			DWVoidFuse voidFuse, 
			DWFuseParameter fuseParameter, 
			InboundConfig inboundConfig,
			DWFuseOption option)
					throws Exception, DWOverLimitException, DWBrokenCircuitException {
		
		DWFuseVoidResponse fuseVoidResponse = execute(voidFuse, fuseParameter, inboundConfig, null, option);
		
		return fuseVoidResponse;	
	}		

	public static DWFuseVoidResponse execute(
			
			DWVoidFuse voidFuse, 
			DWFuseParameter fuseParameter, 
			OutboundConfig outboundConfig)
					throws Exception, DWOverLimitException, DWBrokenCircuitException {
		
		DWFuseVoidResponse fuseVoidResponse = execute(voidFuse, fuseParameter, outboundConfig, new DWFuseOption());
		
		return fuseVoidResponse;	
	}	

	public static DWFuseVoidResponse execute(
			
			DWVoidFuse voidFuse, 
			DWFuseParameter fuseParameter, 
			OutboundConfig outboundConfig,
			DWFuseOption option)
					throws Exception, DWOverLimitException, DWBrokenCircuitException {
		
		DWFuseVoidResponse fuseVoidResponse = execute(voidFuse, fuseParameter, null, outboundConfig, option);
		
		return fuseVoidResponse;
	}

}
