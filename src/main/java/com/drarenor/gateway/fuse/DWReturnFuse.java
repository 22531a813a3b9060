/*
 * Callback that DWFuseExecutor runs under its guards; it returns a value.
 */
package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.execute.DWFuseParameter;

public interface DWReturnFuse<T> {
	
	public T execute(DWFuseParameter fuseParameter) throws Exception;

}
