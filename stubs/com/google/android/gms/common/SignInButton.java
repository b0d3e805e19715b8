/*
 * Stand-in for Google Play services sign-in (not served): only the members Login2Activity calls.
 * No account is ever signed in: sign-in results fail with ApiException 12500 (sign-in failed).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
	public static final int SIZE_WIDE = 1;
	public static final int COLOR_DARK = 0;

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView text = new TextView(context);
		text.setText("Google");
		addView(text);
	}

	/**
	 * Empty, unlike Play services, whose setSize changes the button's size.
	 */
	public void setSize(int size) {
	}

	public void setColorScheme(int colorScheme) {
	}
}
