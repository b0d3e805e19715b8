/*
 * Maps numeric message and label ids to fixed texts and shows them in non-cancelable AlertDialogs.
 * The many public show, confirm and report methods are aliases. Those that take an int message id
 * look the text up with getText, and those that take a String show it as given. All of them end in
 * showInfo (one OK button with an optional CompletionListener) or showConfirm (OK and Cancel with
 * a required TaskListener). The constructor only picks the language code from the default Locale;
 * the texts are static and do not depend on it.
 */
package app.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Locale;

/**
 * Numbered messages and labels of the app, and the dialogs that show them.
 * language: 1 = Traditional Chinese, 2 = Simplified Chinese, 3 = English (from the device locale);
 * the texts themselves are English.
 * Two-button dialogs: the positive button (OK) calls TaskListener.onSuccess(), the negative one (Cancel) onFailure().
 */
public class Controller {
	/**
	 * Indexed by message id. getText returns the entry itself, so an empty slot such as 12 yields
	 * an empty string rather than the id. Adding a message at the end keeps every existing id;
	 * inserting one shifts all later ids.
	 */
	private static final String[] MESSAGES = {
			/* 0 */ "", "Wrong password.", "Error", "USB check", "Licence check failed for this USB device.",
			/* 5 */ "Cannot play this audio file.", "Cannot play this video file.", "USB device not found.",
			"The new passwords do not match.", "Password",
			/* 10 */ "Could not save the new password.", "Password changed.", "", "Exit the app?", "Notice",
			/* 15 */ "Enter a new password.", "", "", "", "",
			/* 20 */ "", "", "", "", "This audio file is not licensed for this device.",
			/* 25 */ "This video file is not licensed for this device.", "", "This file type is not allowed.", "",
			"Not allowed",
			/* 30 */ "No media file selected.", "Enter your account and password.", "Server reply", "Logged in.",
			"Please check the USB drive.",
			/* 35 */ "USB device found.", "", "USB permission denied.", "The licence file option.ini was not found.",
			"Checking the USB folder",
			/* 40 */ "", "The password file was not found on the USB drive.", "No permission for this content.", "",
			"This MP3 file is not allowed.",
			/* 45 */ "This MP4 file is not allowed.", "Could not set the USB folder. OK: choose again, Cancel: exit.",
			"", "", "Playback",
			/* 50 */ "Continue from where you stopped last time?", "Error", "Unsupported file format.",
			"This PDF file is not allowed.", "",
			/* 55 */ "", "", "Please select a file.", "Playback error",
			"Screen recording or remote control apps are running; close them to play:",
			/* 60 */ "This version is not supported.", "Version error", "USB folder check failed.", "Up one level",
			"A USB device is required. The app will close.",
			/* 65 */ "Downloading...", "Please wait, still loading.", "Device check",
			"This account is playing on another device. OK: play here, Cancel: go back.",
			"Cannot reach the server.",
			/* 70 */ "Could not register this device.", "Select only one PDF file.",
			"Do not select PDF and media files together.", "Cannot read the media: ",
			"Playback stopped while loading.",
			/* 75 */ "This file is not encrypted.", "Signing in with Google...", "Sign in with Google",
			"Google sign-in was cancelled.", "Google sign-in is already in progress.",
			/* 80 */ "Google sign-in failed.", "Google sign-in is not set up for this app.", "Privacy notice",
			"Leave playback?" };
	/**
	 * Indexed by label id through getLabel, which uses the same out-of-range rule as getText.
	 */
	private static final String[] LABELS = { "Log in", "Exit", "Password", "New password", "Confirm new password",
			"Change password", "", "Account" };

	private final Context context;
	/**
	 * Public and not final, so callers may overwrite the value chosen in the constructor;
	 * getLanguage reports it as text, for example "3".
	 */
	public int language;

	public Controller(Context context) {
		this.context = context;
		Locale locale = Locale.getDefault();
		// Non-Chinese locales give 3. Chinese gives 1 for the Hant script or the TW, HK and MO
		// regions, and 2 otherwise. For example, en_US gives 3, zh_TW gives 1, zh_CN gives 2, and
		// zh with no region or script gives 2.
		if (!"zh".equals(locale.getLanguage()))
			language = 3;
		else if ("Hant".equals(locale.getScript()) || "TW".equals(locale.getCountry())
				|| "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry()))
			language = 1;
		else
			language = 2;
	}

	public String getText(int id) {
		// Out-of-range ids, negative or past the end, come back as their decimal text (200 gives
		// "200"), so a bad id shows up in the dialog instead of throwing.
		return id >= 0 && id < MESSAGES.length ? MESSAGES[id] : String.valueOf(id);
	}

	public String getMessage(int id) { return getText(id); }

	public String getString(int id) { return getText(id); }

	public String getLabel(int id) {
		return id >= 0 && id < LABELS.length ? LABELS[id] : String.valueOf(id);
	}

	public String getLanguage() { return String.valueOf(language); }

	/** One-button dialog; the listener (may be null) runs after OK. */
	public void showInfo(int titleId, String text, final CompletionListener listener) {
		// Not cancelable, so back and outside taps leave it open and the listener runs only from
		// OK. show() needs a Context that can host a window, such as an Activity, and must be
		// called on the main thread.
		new AlertDialog.Builder(context).setTitle(getText(titleId)).setMessage(text).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onComplete();
					}
				}).show();
	}

	/** Two-button dialog: OK -> onSuccess(), Cancel -> onFailure(). */
	public void showConfirm(int titleId, String text, final TaskListener listener) {
		new AlertDialog.Builder(context).setTitle(getText(titleId)).setMessage(text).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// There is no null check here, unlike showInfo: a null TaskListener throws
						// when either button is tapped.
						listener.onSuccess();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onFailure();
					}
				}).show();
	}

	/**
	 * The int-id overloads below look the text up with getText, and the String overloads show the
	 * text unchanged; every one-button form ends in showInfo.
	 */
	public void showAlert(int titleId, int msgId, CompletionListener listener) { showInfo(titleId, getText(msgId), listener); }

	public void showAlert(int titleId, int msgId) { showInfo(titleId, getText(msgId), null); }

	public void showMessage(int titleId, int msgId, CompletionListener listener) { showAlert(titleId, msgId, listener); }

	public void showMessage(int titleId, int msgId) { showAlert(titleId, msgId); }

	public void showAlertWithCallback(int titleId, int msgId, CompletionListener listener) { showAlert(titleId, msgId, listener); }

	public void reportCode(int titleId, int msgId, CompletionListener listener) { showAlert(titleId, msgId, listener); }

	public void showDialog(int titleId, int msgId, CompletionListener listener) { showAlert(titleId, msgId, listener); }

	public void showDialog(int titleId, String text, CompletionListener listener) { showInfo(titleId, text, listener); }

	public void showMessageText(int titleId, String text, CompletionListener listener) { showInfo(titleId, text, listener); }

	public void showAlertText(int titleId, String text) { showInfo(titleId, text, null); }

	public void showError(int titleId, String text) { showInfo(titleId, text, null); }

	public void logCode(int titleId, String text) { showError(titleId, text); }

	public void reportError(int titleId, String text) { showError(titleId, text); }

	/**
	 * Two-button aliases: each one ends in showConfirm with the same TaskListener.
	 */
	public void showChoice(int titleId, int msgId, TaskListener listener) { showConfirm(titleId, getText(msgId), listener); }

	/**
	 * Calls showChoice, which calls the String overload of showConfirm, so the two int overloads
	 * do not loop into each other.
	 */
	public void showConfirm(int titleId, int msgId, TaskListener listener) { showChoice(titleId, msgId, listener); }

	public void confirm(int titleId, int msgId, TaskListener listener) { showChoice(titleId, msgId, listener); }

	public void confirmExit(int titleId, int msgId, TaskListener listener) { showChoice(titleId, msgId, listener); }

	public void request(int titleId, int msgId, TaskListener listener) { showChoice(titleId, msgId, listener); }

	public void confirmText(int titleId, String text, TaskListener listener) { showConfirm(titleId, text, listener); }

	public void showPrompt(int titleId, String text, TaskListener listener) { showConfirm(titleId, text, listener); }

	public void submit(int titleId, String text, TaskListener listener) { showConfirm(titleId, text, listener); }
}
