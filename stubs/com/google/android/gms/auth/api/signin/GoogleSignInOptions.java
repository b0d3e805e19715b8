/*
 * Stand-in for Google Play services sign-in (not served): only the members Login2Activity calls.
 * No account is ever signed in: sign-in results fail with ApiException 12500 (sign-in failed).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	/** The default sign-in options. */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static class Builder {
		/**
		 * Ignores options; Play services' Builder copies them as its start.
		 */
		public Builder(GoogleSignInOptions options) {
		}

		/** Asks for the e-mail address too. */
		public Builder requestEmail() {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
