/*
 * Stand-in for Google Play services sign-in (not served): only the members Login2Activity calls.
 * No account is ever signed in: sign-in results fail with ApiException 12500 (sign-in failed).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity);
	}

	/** No account is signed in. */
	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return null;
	}

	/** The sign-in screen never returns an account. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		// Ignores data; Play services reads the account from the sign-in result it carries.
		return new Task<GoogleSignInAccount>(null, new ApiException(12500));
	}
}
