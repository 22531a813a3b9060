/*
 * Turns an ExecuteWrapper into a Runnable that calls the wrapped fuse once with the wrapper's
 * parameters and reports back through the wrapper's own queue bundle and status object. On success
 * the outcome goes into a one-slot queue and the status is marked done; a null result is signalled
 * by a DummyNull in the separate null queue. On any throwable the status is marked done and
 * interrupted, and the error is rethrown unchecked: as DWFuseBusinessException when the error or
 * its direct cause is exactly the business exception class, otherwise as DWFuseRuntimeException.
 * The return and void variants follow the same steps.
 */
package com.drarenor.gateway.fuse.execute;

import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.DWVoidFuse;
import com.drarenor.gateway.fuse.DummyNull;
import com.drarenor.gateway.fuse.exception.DWFuseBusinessException;
import com.drarenor.gateway.fuse.exception.DWFuseRuntimeException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWFuseRunnable {
	private static Log log = LogFactory.getLog(DWFuseRunnable.class);
	
	/**
	 * The wrapper's return fuse and parameters are read only when the returned Runnable runs, not
	 * when it is built, so they can still be set after this call.
	 */
	public static <T> Runnable getReturnRunnable(ExecuteWrapper<T> executeWrapper) {
		Consumer<ExecuteWrapper<T>> consumer = getReturnConsumer();
		Runnable runnable = () -> consumer.accept(executeWrapper);
		return runnable;
	}
	
	public static Runnable getVoidRunnable(ExecuteWrapper<DummyNull> executeWrapper) {
		Consumer<ExecuteWrapper<DummyNull>> consumer = getVoidConsumer();
		Runnable runnable = () -> consumer.accept(executeWrapper);
		return runnable;
	}
	
	private static <T> Consumer<ExecuteWrapper<T>> getReturnConsumer() {
		Consumer<ExecuteWrapper<T>> returnConsumer = (executeWrapper) -> {
			DWFuseBlockingQueue<T> fuseBlockingQueue = executeWrapper.getFuseBlockingQueue();
			DWFuseExecuteStatus fuseExecuteStatus = executeWrapper.getFuseExecuteStatus();
			DWReturnFuse<T> returnFuse = executeWrapper.getReturnFuse();
			DWFuseParameter fuseParameter = executeWrapper.getFuseParameter();
			try {				
				T result = returnFuse.execute(fuseParameter);
				// A null result is recorded as a DummyNull in the null queue and leaves the value
				// queue empty, so a reader must check both queues. Each queue is filled before the
				// status flags are set.
				if(result == null) {
					fuseBlockingQueue.getNullBlockingQueue().add(new DummyNull());
					fuseExecuteStatus.setNull(true);					
				}else {
					fuseBlockingQueue.getBlockingQueue().add(result);
					fuseExecuteStatus.setNull(false);	
				}
				
				fuseExecuteStatus.setInterrupt(false);
				fuseExecuteStatus.setDone(true);
				
			}catch(Throwable t) {
				// Catches every Throwable, including errors, and records the failure before
				// rethrowing; no queue receives anything on this path, not even the exception
				// queue.
				fuseExecuteStatus.setInterrupt(true);
				fuseExecuteStatus.setNull(false);
				fuseExecuteStatus.setDone(true);
				
				try {
					// The class is loaded by name at run time; if loading fails, the
					// ClassNotFoundException handler below wraps the original throwable as
					// DWFuseRuntimeException.
					Class<?> businessExceptionClass = Class.forName("com.drarenor.app.container.exceptions.DWBusinessException");
					Class<?> throwableClass = t.getClass();
					Class<?> throwableCauseClass = null;
					if(t.getCause() != null) {
						throwableCauseClass = t.getCause().getClass();
					}
					
					// Classes are compared with equals, so only that exact class matches, not a
					// subclass, and only one cause level is checked. A RuntimeException caused by
					// the business exception gives DWFuseBusinessException, but one nested two
					// levels deep gives DWFuseRuntimeException. With no cause, throwableCauseClass
					// stays null and the second test is false.
					if(businessExceptionClass.equals(throwableClass) || businessExceptionClass.equals(throwableCauseClass)) {
						// Both wrappers are unchecked and leave this try, because the catch below
						// handles only ClassNotFoundException; they end the Runnable with that
						// exception.
						throw new DWFuseBusinessException(t);
					}else {
						throw new DWFuseRuntimeException(t);
					}
					
				} catch (ClassNotFoundException e) {
					// Writes the lookup failure's stack trace into a string so it can be logged at
					// debug level beside its message.
					StringWriter stringWriter = new StringWriter();
		    	    PrintWriter printWriter = new PrintWriter (stringWriter);
		    	    e.printStackTrace (printWriter);
		    	    String stackTrace = stringWriter.toString();
		    	    
		    	    log.debug("[ReturnConsumer] " + e.getMessage());
			        log.debug("[ReturnConsumer] " + stackTrace);
			        
			        throw new DWFuseRuntimeException(t);
				}
			}
		};
		
		return returnConsumer;
	}
	
	private static Consumer<ExecuteWrapper<DummyNull>> getVoidConsumer() {
		// Same flow as the return consumer, except that a void fuse has no value: on success it
		// puts a DummyNull in the value queue, not the null queue, and marks the status as null.
		Consumer<ExecuteWrapper<DummyNull>> voidConsumer = (executeWrapper) -> {
			DWFuseBlockingQueue<DummyNull> fuseBlockingQueue = executeWrapper.getFuseBlockingQueue();
			DWFuseExecuteStatus fuseExecuteStatus = executeWrapper.getFuseExecuteStatus();
			DWVoidFuse voidFuse = executeWrapper.getVoidFuse();
			DWFuseParameter fuseParameter = executeWrapper.getFuseParameter();
			try {
				voidFuse.execute(fuseParameter);
				fuseBlockingQueue.getBlockingQueue().add(new DummyNull());

				fuseExecuteStatus.setInterrupt(false);
				fuseExecuteStatus.setNull(true);
				fuseExecuteStatus.setDone(true);
				
			}catch(Throwable t) {
				fuseExecuteStatus.setInterrupt(true);
				fuseExecuteStatus.setNull(false);
				fuseExecuteStatus.setDone(true);
				
				try {
					Class<?> businessExceptionClass = Class.forName("com.drarenor.app.container.exceptions.DWBusinessException");
					Class<?> throwableClass = t.getClass();
					Class<?> throwableCauseClass = null;
					if(t.getCause() != null) {
						throwableCauseClass = t.getCause().getClass();
					}
					
					if(businessExceptionClass.equals(throwableClass) || businessExceptionClass.equals(throwableCauseClass)) {
						throw new DWFuseBusinessException(t);
					}else {
						throw new DWFuseRuntimeException(t);
					}
					
				} catch (ClassNotFoundException e) {
					StringWriter stringWriter = new StringWriter();
		    	    PrintWriter printWriter = new PrintWriter (stringWriter);
		    	    e.printStackTrace (printWriter);
		    	    String stackTrace = stringWriter.toString();
		    	    
		    	    log.debug("[VoidConsumer] " + e.getMessage());
			        log.debug("[VoidConsumer] " + stackTrace);
			        
			        throw new DWFuseRuntimeException(t);
				}
			}
		};
		
		return voidConsumer;
	}
	
}
