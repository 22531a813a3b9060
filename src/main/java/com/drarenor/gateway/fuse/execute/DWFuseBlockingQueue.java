/*
 * Bundles three separate single-capacity queues: one for a result value, one for a throwable and
 * one for a DummyNull marker, because a blocking queue cannot hold null. In DWFuseRunnable the
 * return consumer puts a non-null result in the value queue or a DummyNull in the null queue, and
 * the void consumer puts a DummyNull in the value queue.
 */
package com.drarenor.gateway.fuse.execute;

import com.drarenor.gateway.fuse.DummyNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DWFuseBlockingQueue<T> {
	private BlockingQueue<T> blockingQueue;
	private BlockingQueue<Throwable> exceptionBlockingQueue;
	private BlockingQueue<DummyNull> nullBlockingQueue;
	
	public DWFuseBlockingQueue() {
		// With capacity one, a second add on a full queue throws IllegalStateException, so each
		// queue carries at most one hand-off.
		this.blockingQueue = new ArrayBlockingQueue<T>(1);
		this.exceptionBlockingQueue = new ArrayBlockingQueue<Throwable>(1);
		this.nullBlockingQueue = new ArrayBlockingQueue<DummyNull>(1);
	}

	public BlockingQueue<T> getBlockingQueue() {
		return this.blockingQueue;
	}
	
	public BlockingQueue<Throwable> getExceptionBlockingQueue() {
		return this.exceptionBlockingQueue;
	}
	
	public BlockingQueue<DummyNull> getNullBlockingQueue() {
		return this.nullBlockingQueue;
	}
}
