/*
 * Mutable record of how one fuse run ended, with all three flags false until set; DWFuseRunnable
 * sets done on both paths, interrupt when the call threw, and null when no value came back.
 */
package com.drarenor.gateway.fuse.execute;

public class DWFuseExecuteStatus {
	private boolean isInterrupt;
	private boolean isNull;
	private boolean isDone;
	
	public DWFuseExecuteStatus() {
		isInterrupt = false;
		isNull = false;
		isDone = false;
	}

	public boolean isInterrupt() {
		return isInterrupt;
	}

	public void setInterrupt(boolean isInterrupt) {
		this.isInterrupt = isInterrupt;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	public boolean isDone() {
		return isDone;
	}

	public void setDone(boolean isDone) {
		this.isDone = isDone;
	}	
}
