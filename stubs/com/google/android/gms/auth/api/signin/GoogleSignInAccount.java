/*
 * Stand-in for Google Play services sign-in (not served): only the members Login2Activity calls.
 * No account is ever signed in: sign-in results fail with ApiException 12500 (sign-in failed).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String id, email, displayName;

	GoogleSignInAccount(String id, String email, String displayName) {
		this.id = id;
		this.email = email;
		this.displayName = displayName;
	}

	/** Id. */
	public String f() {
		return id;
	}

	/** E-mail. */
	public String c() {
		return email;
	}

	/** Display name. */
	public String b() {
		return displayName;
	}
}
