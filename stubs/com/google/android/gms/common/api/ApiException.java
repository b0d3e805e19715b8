/*
 * Stand-in for Google Play services sign-in (not served): only the members Login2Activity calls.
 * No account is ever signed in: sign-in results fail with ApiException 12500 (sign-in failed).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
	private final int statusCode;

	/**
	 * Play services' constructor takes a Status instead.
	 */
	public ApiException(int statusCode) {
		super(statusCode + ": no account signed in");
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
