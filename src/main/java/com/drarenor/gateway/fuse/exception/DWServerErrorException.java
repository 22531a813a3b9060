/*
 * Checked exception holding an HTTP status code and response body, both also folded into the
 * message; status 503 with body x gives "status code: 503, body: x".
 */
package com.drarenor.gateway.fuse.exception;

public class DWServerErrorException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private int statusCode;
	private String body;
	
	public DWServerErrorException(int statusCode, String body) {
		super("status code: " + statusCode + ", body: " + body);
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getResponseStatusCode() {
		return statusCode;
	}
	
	public String getResponseBody() {
		return body;
	}	
}
