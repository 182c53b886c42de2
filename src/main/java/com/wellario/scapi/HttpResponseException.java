/*
 * Carries an HTTP status code with the answer body as its message, as BBUtils.request throws for
 * any status of 300 or above.
 */
package com.wellario.scapi;

public class HttpResponseException extends Exception {

	private final int mStatusCode;

	public HttpResponseException(int statusCode, String message) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

}
