/*
 * Stand-in for Google Play services sign-in (not served): only the members Login2Activity calls.
 * No account is ever signed in: sign-in results fail with ApiException 12500 (sign-in failed).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	private final Context context;

	GoogleSignInClient(Context context) {
		this.context = context;
	}

	/** The sign-in screen's intent (nothing on this machine answers it). */
	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.getPackageName());
	}

	/** Signs out: there is never an account, so it completes at once. */
	public Task<Void> r() {
		return new Task<Void>(null, null);
	}

	/** Revokes access: completes at once. */
	public Task<Void> q() {
		return new Task<Void>(null, null);
	}
}
