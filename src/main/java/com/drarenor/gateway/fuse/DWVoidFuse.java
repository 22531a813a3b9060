/*
 * Callback that DWFuseExecutor runs under its guards; it returns nothing.
 */
package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.execute.DWFuseParameter;

public interface DWVoidFuse {

	public void execute(DWFuseParameter fuseParameter) throws Exception;
	
}
