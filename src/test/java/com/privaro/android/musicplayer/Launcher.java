/*
 * The host that runs the app as a user meets it, under Robolectric (README's start command runs it through Start:
 *   mvn -B test -Dtest=Start -Dpress=OK,OK [-Dusb=stubs/usb/sample] [-Ddevice=none]).
 * It starts MainActivity, starts each activity the app asks for and hands its result back, answers the
 * folder picker with the stand-in USB folder (stubs/usb), attaches the stand-in USB device (UsbStandIn),
 * prints each dialog's and toast's text, saves each screen as target/screens/NN-<name>.png, and presses
 * the dialog buttons it is given (OK = positive, Cancel = negative), in order.
 * Tests use the same host (new Launcher(folder, device).run(presses)).
 */
package com.privaro.android.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import usb.FolderDocumentsProvider;

/**
 * Activities run as a stack of controllers. start() pushes one and sets it up, and step() handles
 * one event per call, popping a finished activity to hand its result to the one below. resume()
 * repeats step() until the app goes quiet, waits on a dialog, or exits.
 */
public class Launcher {
	/** Thrown in place of System.exit, so the host sees the app end. */
	public static class AppExit extends SecurityException {
		/**
		 * As a SecurityException it can be thrown from checkExit to refuse the exit, so
		 * System.exit unwinds with it instead of stopping the JVM; resume() looks for it along the
		 * cause chain.
		 */
		AppExit(int status) {
			super("System.exit(" + status + ")");
		}
	}

	/**
	 * Pairs an activity's controller with the request code it was started under, so its result
	 * reaches the parent under that code; MainActivity gets 0, which start() leaves out of the
	 * log.
	 */
	private static class Running {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		Running(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	/**
	 * Every printed line, in order; tests look for whole lines with contains.
	 */
	public final List<String> log = new ArrayList<>();
	/**
	 * Set once an AppExit is seen and never cleared, so later resume() calls return at once.
	 */
	public boolean exited;
	/**
	 * The top is the activity the app waits in; the bottom one, MainActivity, is never popped.
	 */
	private final Deque<Running> stack = new ArrayDeque<>();
	File screens;
	/**
	 * toastCount is how many toasts were already printed, compared with the shadow's running
	 * total.
	 */
	private int screenCount, toastCount;
	/**
	 * Remembered so that each dialog is printed once, and so that a showing dialog with no presses
	 * left stops resume().
	 */
	private AlertDialog lastDialog;
	/** "account,password" to type into the login screen once it shows (null: none). */
	public String login;

	/** Serves usbFolder (null: the picker is cancelled) and attaches the USB device if device is true. */
	public Launcher(File usbFolder, boolean device) {
		// Every permission check passes; only exits are checked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// An exit is refused when any frame belongs to a class in the app's package other
				// than this manager's own anonymous class; every other exit goes ahead.
				for (StackTraceElement frame : new Throwable().getStackTrace())
					if (frame.getClassName().startsWith("com.privaro.android.musicplayer.")
							&& !frame.getClassName().equals(getClass().getName()))
						throw new AppExit(status);
			}
		});
		// the app keeps its state in statics; start from the first commit's values
		MainActivity.settings = new MainActivity.AppSettings();
		MainActivity.deviceState = new MainActivity.DeviceState();
		MainActivity.need_display_privacy = Boolean.TRUE;
		MainActivity.licenseInfo = null;
		MainActivity.rootUri = null;
		MainActivity.configUri = null;
		MainActivity.configDocument = MainActivity.optionDocument = MainActivity.usbDocument = null;
		// USB's static retryCount is reset through reflection so a count does not carry over from
		// an earlier run.
		ReflectionHelpers.setStaticField(USB.class, "retryCount", 0);
		// A null folder makes answer() cancel the folder picker.
		FolderDocumentsProvider.folder = usbFolder == null ? null : usbFolder.getAbsoluteFile();
		if (usbFolder != null) {
			// Registering the provider under AUTHORITY lets the app's document Uris resolve to
			// files in the served folder.
			ProviderInfo info = new ProviderInfo();
			info.authority = FolderDocumentsProvider.AUTHORITY;
			info.exported = true;
			Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
		}
		if (device)
			UsbStandIn.attach(org.robolectric.RuntimeEnvironment.getApplication());
	}

	private void print(String line) {
		System.out.println(line);
		log.add(line);
	}

	/** Runs the app from MainActivity, pressing the given buttons in order; returns when it ends or waits. */
	public Launcher run(String... presses) {
		// Request code 0 marks the bottom activity, which has no parent to receive its result.
		start(Robolectric.buildActivity(MainActivity.class), 0);
		return resume(presses);
	}

	/** The activity on top of the host (the one the app waits in). */
	public Activity top() {
		// Before run() the stack is empty, and this throws.
		return stack.peek().controller.get();
	}

	/** Goes on from where run() stopped (hands results back, presses buttons), without starting MainActivity again. */
	public Launcher resume(String... presses) {
		// Works on a copy: presses are taken from the front, one for each showing dialog, without
		// touching the caller's array.
		LinkedList<String> buttons = new LinkedList<>(Arrays.asList(presses));
		try {
			// Stops after 20 quiet steps in a row, 400 steps in all, or an exit. Each quiet step
			// costs 25 ms of real time and 500 ms of looper time, so 20 of them wait 0.5 s real
			// and 10 s on the looper.
			for (int quiet = 0, steps = 0; quiet < 20 && steps < 400 && !exited; steps++) {
				boolean busy = step(buttons);
				if (!busy) {
					Thread.sleep(25); // real time for the stand-in servers' replies
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
					// A toast shown during the idle counts as activity, so the next step prints
					// it.
					busy = ShadowToast.shownToastCount() > toastCount;
				}
				quiet = busy ? 0 : quiet + 1;
				// Leaves with the dialog still showing, so a later resume() with presses can
				// answer it.
				if (lastDialog != null && lastDialog.isShowing() && buttons.isEmpty()) {
					print("[wait] a dialog waits for a button: give -Dpress=OK or -Dpress=Cancel");
					break;
				}
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		} catch (RuntimeException e) {
			// AppExit may arrive wrapped, so the whole cause chain is checked. Any other runtime
			// exception is printed as a crash, ends this resume() and is not rethrown.
			for (Throwable t = e; t != null; t = t.getCause())
				exited |= t instanceof AppExit;
			if (!exited)
				print("[crash] " + e);
		}
		if (exited)
			print("[exit] the app ended (System.exit)");
		return this;
	}

	private void start(ActivityController<? extends Activity> controller, int requestCode) {
		stack.push(new Running(controller, requestCode));
		// controller.get() already returns the built activity, so this line is logged before
		// setup() runs create, start and resume.
		print("[activity] " + controller.get().getClass().getSimpleName()
				+ (requestCode != 0 ? " (request " + requestCode + ")" : ""));
		controller.setup();
		screen(controller.get().getClass().getSimpleName(), controller.get().getWindow().getDecorView());
	}

	/** One host step: toasts, dialog, started activity, finished activity. Returns true if something happened. */
	private boolean step(LinkedList<String> buttons) {
		// Checks run in order: toasts, then a dialog, then login, then a started activity, then a
		// finished one. A button press returns at once, so its effects are handled in the next
		// step.
		boolean busy = false;
		if (ShadowToast.shownToastCount() > toastCount) {
			toastCount = ShadowToast.shownToastCount();
			print("[toast] " + ShadowToast.getTextOfLatestToast());
			busy = true;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			if (dialog != lastDialog) {
				lastDialog = dialog;
				ShadowAlertDialog shadow = shadowOf(dialog);
				print("[dialog] " + shadow.getTitle() + " | " + shadow.getMessage());
				screen("dialog", dialog.getWindow().getDecorView());
				busy = true;
			}
			if (!buttons.isEmpty()) {
				String name = buttons.removeFirst();
				// Any name other than Cancel, in any letter case, presses the positive button.
				Button button = dialog.getButton(name.equalsIgnoreCase("Cancel") ? AlertDialog.BUTTON_NEGATIVE
						: AlertDialog.BUTTON_POSITIVE);
				print("[press] " + name);
				button.performClick();
				// Runs the click's posted work before the next step looks again.
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		Running top = stack.peek();
		Activity activity = top.controller.get();
		ShadowActivity shadow = shadowOf(activity);
		if (login != null && activity instanceof LoginActivity) {
			// The limit of 2 keeps commas in the password, so "a,b,c" types a and b,c. A value
			// without a comma throws, which resume() prints as a crash; login is cleared so it is
			// typed only once.
			String[] typed = login.split(",", 2);
			login = null;
			((EditText) activity.findViewById(R.id.login_account)).setText(typed[0]);
			((EditText) activity.findViewById(R.id.login_password)).setText(typed[1]);
			print("[login] " + typed[0]);
			activity.findViewById(R.id.login_button).performClick();
			return true;
		}
		// One started intent is taken per step, so several starts are answered one at a time.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (started != null) {
			answer(activity, started);
			return true;
		}
		// A finished activity is popped only when it has a parent, so a finishing MainActivity
		// stays on the stack.
		if (activity.isFinishing() && stack.size() > 1) {
			stack.pop();
			int code = shadow.getResultCode();
			Intent data = shadow.getResultIntent();
			// Extras appear in Bundle's own text, such as "Bundle[{PLAYSTATE=HOME}]", which tests
			// match word for word.
			print("[result] " + activity.getClass().getSimpleName() + " -> " + (code == Activity.RESULT_OK ? "OK"
					: code == Activity.RESULT_CANCELED ? "CANCELED" : String.valueOf(code))
					+ (data != null && data.getExtras() != null ? " " + data.getExtras() : ""));
			// The child goes through pause, stop and destroy before its result reaches the parent.
			top.controller.pause().stop().destroy();
			Activity parent = stack.peek().controller.get();
			shadowOf(parent).callOnActivityResult(top.requestCode, code, data);
			return true;
		}
		return busy;
	}

	/** Android's part: starts the app's own activity, or answers the system pickers. */
	private void answer(Activity from, ShadowActivity.IntentForResult started) {
		Intent intent = started.intent;
		// An explicit component is one of the app's activities, built with the intent so it sees
		// the extras; an unknown class ends as IllegalStateException, which resume() prints as a
		// crash.
		if (intent.getComponent() != null) {
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				start(Robolectric.buildActivity(cls, intent), started.requestCode);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		} else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())
				&& FolderDocumentsProvider.folder != null) {
			// Only the folder picker is answered, with the provider's tree Uri, and only while a
			// folder is served; every other implicit intent, ACTION_OPEN_DOCUMENT included, is
			// cancelled below.
			print("[picker] folder -> " + FolderDocumentsProvider.folder);
			shadowOf(from).callOnActivityResult(started.requestCode, Activity.RESULT_OK,
					new Intent().setData(FolderDocumentsProvider.treeUri()));
		} else {
			print("[picker] " + intent.getAction() + " -> cancelled");
			shadowOf(from).callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		}
	}

	private void screen(String name, View root) {
		if (screens == null)
			return;
		try {
			// A width of 0 means the view was never laid out, so it is first sized 480 wide and up
			// to 800 tall.
			if (root.getWidth() == 0) {
				root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
				root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
			}
			// createBitmap rejects a zero size, so the bitmap is at least 1 by 1.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The counter rises before use, so the first file is 01-MainActivity.png and later
			// ones follow in the order shown.
			File file = new File(screens, String.format("%02d-%s.png", ++screenCount, name));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			print("[screen] " + file);
		} catch (Exception e) {
			print("[screen] not saved: " + e);
		}
	}
}
