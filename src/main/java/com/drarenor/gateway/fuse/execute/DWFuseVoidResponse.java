/*
 * Response type for fuses that return nothing; it adds no state to DWFuseResponse.
 */
package com.drarenor.gateway.fuse.execute;

public class DWFuseVoidResponse extends DWFuseResponse {

	public DWFuseVoidResponse() {
	
	}
}
