/*
 * Adds a typed result to DWFuseResponse; the result is null unless a default is passed to the
 * constructor or setResponse is called later.
 */
package com.drarenor.gateway.fuse.execute;

public class DWFuseReturnResponse<T> extends DWFuseResponse {
	private T response;
	
	public DWFuseReturnResponse() {
		this.response = null;
	}

	public DWFuseReturnResponse(T defaultResponse) {
		this.response = defaultResponse;
	}
	
	public T getResponse() {
		return response;
	}

	public void setResponse(T response) {
		this.response = response;
	}
}
