/*
 * Stand-in for Google Play services sign-in (not served): only the members Login2Activity calls.
 * No account is ever signed in: sign-in results fail with ApiException 12500 (sign-in failed).
 */
package com.google.android.gms.auth.api.signin;

/** A signed-in account: the stand-in never has one. */
public abstract class GoogleSignInAccount {
	/** Id. */
	public abstract String f();

	/** E-mail. */
	public abstract String c();

	/** Display name. */
	public abstract String b();
}
