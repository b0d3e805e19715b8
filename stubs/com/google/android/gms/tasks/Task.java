/*
 * Stand-in for Google Play services sign-in (not served): only the members Login2Activity calls.
 * No account is ever signed in: sign-in results fail with ApiException 12500 (sign-in failed).
 */
package com.google.android.gms.tasks;

import android.app.Activity;

/** An already completed task: a result, or the exception it failed with. */
public class Task<T> {
	private final T result;
	private final Exception exception;

	public Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
		if (exceptionType.isInstance(exception)) {
			throw exceptionType.cast(exception);
		}
		return result;
	}

	public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
		// Calls the listener immediately; Play services calls it later on the main thread.
		listener.onComplete(this);
		return this;
	}
}
