/*
 * Drives MainActivity under Robolectric into its two login screens and checks what each login path
 * leaves behind. Each test builds a drive folder with drive(), which LoginService (started before
 * every test) answers for, then launches it through Launcher and waits with await. await polls in
 * real time and idles the main looper between polls, because replies come from the server's own
 * thread. logIn fills the fields, clicks, and waits until the screen finishes or a new dialog
 * appears. The tests then read MainActivity's static results (allowedCustomerId, flagAllowDIR,
 * deviceState, strWebUrl) and the lines Launcher logs. The @Before and @After methods reset those
 * statics so that no test sees another's values.
 */
package com.privaro.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import app.media.DesCrypto;
import app.media.FileHasher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.LoginService;
import stubserver.StubServer;

/** The login screens (issue 3) as MainActivity starts them, against the stand-in sign-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStandIn.class)
public class LoginTest {
	/**
	 * Each test gets a fresh folder, removed afterwards, so drives never share files.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	// two of MainActivity's fixed USB.config "Type" lines, copied as they are: NETWORK (case 4) and ADVANCED (case 1)
	private static final String NETWORK = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWJTZN8aB78Wk4m9y3NYXt2VxcyX4DoGIBiT7/6QI3dl9w==\" />";
	private static final String ADVANCED = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB0ijIwxK68iyaeHOGLT5hyBkZahITX4Vt2fewKS9AVlHg==\" />";

	/**
	 * Runs before every test. The lists are cleared because a successful login adds to them, and
	 * the assertions compare them with exact one-item lists.
	 */
	@Before
	public void serve() throws Exception {
		LoginService.start();
		MainActivity.allowedCustomerId.clear();
		MainActivity.flagAllowDIR.clear();
		// Cleared so that MainActivity does not reuse a drive file left by an earlier test.
		MainActivity.primaryFile = null;
	}

	@After
	public void dropKeys() {
		// drive(null, ...) never sets the keys, so without this reset a test with no licence would
		// inherit another test's keys.
		MainActivity.keyA = MainActivity.keyB = null;
	}

	/** A drive with its Contents folder; type != null adds the licence (test keys) and that USB.config type. */
	private File drive(String type, String password) throws Exception {
		File root = temp.newFolder();
		// The "Lesson 1" folder under Contents is what networkLoginFillsAllowedPrefixes allows
		// through flagAllowDIR.
		Files.createDirectories(new File(root, "eMedia/Contents/Lesson 1").toPath());
		// USB.config is always written. With type null it holds only the empty configuration
		// element, which puts MainActivity in state 6 instead of the licence check.
		Files.write(new File(root, "USB.config").toPath(), ("<configuration>\n" + (type == null ? "" : type + "\n")
				+ "</configuration>\n").getBytes());
		if (type != null) {
			// The keys must be in place before encrypt reads keyA and keyB.
			useKeys();
			// option.ini is one encrypted line of three comma-separated fields, with
			// UsbStandIn.SERIAL in the middle, so the licence matches the serial that the USB
			// shadow reports.
			Files.write(new File(root, "option.ini").toPath(), (DesCrypto.encrypt("5581," + UsbStandIn.SERIAL
					+ ",0781", MainActivity.keyA, MainActivity.keyB) + "\n").getBytes());
		}
		// The password file is encrypted with whatever keys are set. It is written with a CRLF
		// ending, in the same path that MainActivity checks in ADVANCED mode.
		if (password != null)
			Files.write(new File(root, "eMedia/setting.sss").toPath(),
					(DesCrypto.encrypt(password, MainActivity.keyA, MainActivity.keyB) + "\r\n").getBytes());
		return root;
	}

	/** The test's own DES key and IV (the app ships none). */
	private static void useKeys() {
		// Both values are exactly 8 bytes, the size DES takes for a key and for a CBC IV.
		MainActivity.keyA = "k3yA-t5t".getBytes();
		MainActivity.keyB = "iv-B-t5t".getBytes();
	}

	/** Starts the app on the drive, agrees to the privacy notice and waits in the login screen. */
	private static Launcher start(File drive) {
		// run("OK") answers the privacy notice. Which login activity follows depends on the state
		// that USB.config gives.
		Launcher host = new Launcher(drive, true).run("OK");
		await(() -> host.top() instanceof LoginActivity || host.top() instanceof Login2Activity);
		return host;
	}

	/** Waits (real time, for the stand-in server) until done holds, running the main thread's work. */
	private static void await(BooleanSupplier done) {
		// At most 400 rounds of 25 ms, about 10 s. The sleep gives the server thread time to
		// reply, and idle then runs whatever it posted to the main thread.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a timeout fails the test with "timed out" instead
		// of passing silently.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Types account and password (null: leave as is) and clicks the button; waits for a reply: a dialog or the end. */
	private static Activity logIn(Launcher host, int accountId, String account, int passwordId, String password, int buttonId) {
		// The latest dialog is captured before the click, so the wait can tell a new dialog from
		// one already on screen, such as the one pressOk just closed.
		Activity screen = host.top();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A null account leaves the field untouched. The ADVANCED screen has only a password
		// field, so its callers pass 0 and null.
		if (account != null)
			((EditText) screen.findViewById(accountId)).setText(account);
		((EditText) screen.findViewById(passwordId)).setText(password);
		screen.findViewById(buttonId).performClick();
		await(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before);
		return screen;
	}

	/**
	 * Uses LoginActivity's ids. Login2Activity's fields and button need the six-argument form.
	 */
	private static Activity logIn(Launcher host, String account, String password) {
		return logIn(host, R.id.login_account, account, R.id.login_password, password, R.id.login_button);
	}

	private static void pressOk() {
		// Idling after the click lets the button's listener and anything it posts run before the
		// test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialog() {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Joined as "title | message", the same form the assertions and Launcher's "[dialog]" log
		// lines use.
		return dialog.getTitle() + " | " + dialog.getMessage();
	}

	private static boolean logged(Launcher host, String line) {
		// Launcher records lines such as "[activity] FileBrowser (request 46)" and "[dialog] title
		// | message".
		return host.log.contains(line);
	}

	// job 1: states 6/7 log in at `login`; the ids fill allowedCustomerId and MainActivity goes on to select
	@Test
	public void accountLoginFillsAllowedIdsAndGoesToSelect() throws Exception {
		// The third value is the id that a successful login returns into allowedCustomerId.
		LoginService.addAccount("alice", "secret1", "AB12345678901");
		Launcher host = start(drive(null, null));
		// No type line in USB.config gives state 6.
		assertEquals(6, MainActivity.deviceState.STATE_CODE);
		logIn(host, "alice", "secret1");
		// resume hands LoginActivity's result back to MainActivity. Only then does it fill the
		// list and start FileBrowser.
		host.resume();
		assertEquals(Arrays.asList("AB12345678901"), MainActivity.allowedCustomerId);
		assertTrue(logged(host, "[activity] FileBrowser (request 46)"));
	}

	@Test
	public void refusedOrEmptyLoginAlertsAndStays() throws Exception {
		LoginService.addAccount("bob", "secret2", "all");
		Launcher host = start(drive(null, null));
		// Read before the tap, so the difference counts only the requests this one tap made.
		int refusals = LoginService.refusals.get();
		Activity screen = logIn(host, "bob", "wrong");
		assertEquals("Server reply | Wrong account or password", dialog());
		assertEquals("one request a tap", refusals + 1, LoginService.refusals.get());
		pressOk();
		// With an empty password, the screen answers with its own prompt and not the server's
		// refusal.
		logIn(host, "bob", "");
		assertEquals("Enter your account and password. | Enter your account and password.", dialog());
		assertFalse(screen.isFinishing());
		assertTrue(MainActivity.allowedCustomerId.isEmpty());
	}

	// job 2: behind the licence check (state 4), NETWORK logs in at `login_admin` and fills flagAllowDIR
	@Test
	public void networkLoginFillsAllowedPrefixes() throws Exception {
		// The allowed value equals the folder name drive() created under Contents.
		LoginService.addAccount("carol", "secret3", "Lesson 1");
		// The NETWORK type line puts MainActivity in state 4, where option.ini is checked before
		// any login.
		File root = drive(NETWORK, null);
		Launcher host = start(root);
		assertEquals(4, MainActivity.deviceState.STATE_CODE);
		// MainActivity keeps the FileHasher digest of the same option.ini file.
		assertEquals(new FileHasher(RuntimeEnvironment.getApplication(),
				DocumentFile.fromFile(new File(root, "option.ini"))).hash, MainActivity.optionFileHash);
		logIn(host, "carol", "secret3");
		host.resume();
		assertEquals(Arrays.asList("Lesson 1"), MainActivity.flagAllowDIR);
		assertTrue(logged(host, "[activity] FileBrowser (request 46)"));
	}

	@Test
	public void advancedChecksPasswordAgainstSettingFile() throws Exception {
		// The setting file holds "usbpass", so only that password passes.
		Launcher host = start(drive(ADVANCED, "usbpass"));
		// The ADVANCED screen has no account field. Its password is compared with the decrypted
		// setting file.
		Activity screen = logIn(host, 0, null, R.id.login_password, "wrong", R.id.login_button);
		assertEquals("Error | Wrong password.", dialog());
		pressOk();
		logIn(host, 0, null, R.id.login_password, "usbpass", R.id.login_button);
		// A right password ends the screen directly, without a dialog.
		assertTrue(screen.isFinishing());
		host.resume();
		assertTrue(logged(host, "[activity] FileBrowser (request 46)"));
	}

	// job 3: after a login the account and password are kept in the USB's cache file and filled in next time
	@Test
	public void loginIsRememberedForTheNextStart() throws Exception {
		// drive(null, null) leaves keyA and keyB null, so they are set here before the login that
		// stores the account.
		useKeys();
		LoginService.addAccount("dave", "secret4", "all");
		File drive = drive(null, null);
		logIn(start(drive), "dave", "secret4");
		// The cache file is named after the drive's serial, so a second start on the same drive
		// finds it.
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), UsbStandIn.SERIAL).isFile());
		// A second launch on the same drive: its login screen should come up already filled in.
		Activity next = start(drive).top();
		assertEquals("dave", ((TextView) next.findViewById(R.id.login_account)).getText().toString());
		assertEquals("secret4", ((TextView) next.findViewById(R.id.login_password)).getText().toString());
	}

	// job 4: Exit (after its confirm) and Back return ERROR=EXIT, which MainActivity turns into STOP
	@Test
	public void exitButtonAndBackEndTheApp() throws Exception {
		File drive = drive(null, null);
		Launcher host = start(drive);
		// Exit asks first. resume("OK") confirms that prompt, and the app then ends.
		host.top().findViewById(R.id.exit_button).performClick();
		assertTrue(host.resume("OK").exited);
		assertTrue(logged(host, "[dialog] Notice | Exit the app?"));
		host = start(drive);
		// Back needs no confirmation: the next resume already ends the app.
		host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.resume().exited);
	}

	@Test
	public void missingSettingFileReturnsMessage41() throws Exception {
		// No password argument means no setting.sss on the drive.
		Launcher host = start(drive(ADVANCED, null));
		logIn(host, 0, null, R.id.login_password, "any", R.id.login_button);
		assertTrue(host.resume("OK").exited);
		assertTrue(logged(host, "[dialog] Error | The password file was not found on the USB drive."));
	}

	// job 5: a refused login with tempCheckEnabled asks tempCheck.php; the stand-in never passes, so the error stays
	@Test
	public void tempCheckRefusesSoLoginErrorStays() throws Exception {
		LoginService.addAccount("erin", "secret5", "all");
		Launcher host = start(drive(NETWORK, null));
		// Set after start but before the tap, so only the login's refusal path sees it.
		MainActivity.settings.tempCheckEnabled = true;
		Activity screen = logIn(host, "erin", "wrong");
		assertEquals("Server reply | Wrong account or password", dialog());
		assertFalse(screen.isFinishing());
		assertTrue(MainActivity.flagAllowDIR.isEmpty());
	}

	/** localVersion 18 (customer web) on the sample drive. */
	private Launcher startCustomerWeb() throws Exception {
		// The Launcher is built but not run yet, so localVersion is already 18 when MainActivity
		// starts.
		Launcher host = new Launcher(drive(null, null), true);
		MainActivity.settings.localVersion = 18;
		host.run("OK");
		// Waits also for the login view, not only for the activity type, so the fields exist
		// before the test types into them.
		await(() -> host.top() instanceof Login2Activity && host.top().findViewById(R.id.login) != null);
		return host;
	}

	// job 6: Login2 gets key and session, logs in at mcmServer and returns URL, which MainActivity opens
	@Test
	public void login2ReturnsPortalUrlWhichMainOpens() throws Exception {
		LoginService.addAccount("frank", "secret6", "all");
		Launcher host = startCustomerWeb();
		// Login2Activity's own field and button ids, in place of the LoginActivity ones.
		logIn(host, R.id.adminInput, "frank", R.id.key, "secret6", R.id.login);
		host.resume();
		assertEquals(18, MainActivity.deviceState.STATE_CODE);
		// The opened URL is the portal menu under StubServer.BASE, with a token appended.
		assertTrue(MainActivity.strWebUrl.startsWith(StubServer.BASE + "home/index.php/gethtml/menu?token="));
		assertTrue(logged(host, "[activity] WebActivity (request 49)"));
	}

	@Test
	public void login2RefusalShowsServerText() throws Exception {
		Activity screen = startCustomerWeb().top();
		((EditText) screen.findViewById(R.id.adminInput)).setText("nobody");
		((EditText) screen.findViewById(R.id.key)).setText("x");
		screen.findViewById(R.id.login).performClick();
		// Login2Activity reports a refusal in its status view and not in a dialog, so the wait
		// watches that text.
		await(() -> ((TextView) screen.findViewById(R.id.status)).length() > 0);
		assertEquals("Wrong account or password", ((TextView) screen.findViewById(R.id.status)).getText().toString());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void noPublicKeyStopsWithGetPublicKey() throws Exception {
		// A 503 with length -1 sends headers and no body, so fetching the public key fails.
		StubServer.handle("/getPublicKey", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		Launcher host = new Launcher(drive(null, null), true);
		MainActivity.settings.localVersion = 18;
		host.run("OK");
		// Waits until Login2Activity is gone or finishing, whichever the failure leads to.
		await(() -> !(host.top() instanceof Login2Activity) || host.top().isFinishing());
		assertTrue(host.resume("OK").exited);
		assertTrue(logged(host, "[dialog] Server reply | GET_PUBLIC_KEY"));
	}

	@Test
	public void googleButtonReportsNoAccount() throws Exception {
		Launcher host = new Launcher(drive(null, null), true);
		MainActivity.settings.localVersion = 18;
		// The flag is set before run so Login2Activity shows its sign-in button. Robolectric has
		// no account to sign in with, so the attempt fails.
		MainActivity.settings.useGoogleSignIn = true;
		host.run("OK");
		await(() -> host.top() instanceof Login2Activity && host.top().findViewById(R.id.login) != null);
		Activity screen = host.top();
		screen.findViewById(R.id.sign_in_button).performClick();
		host.resume();
		// The failure is reported in the status view, and the screen stays open.
		assertEquals("Google sign-in failed.", ((TextView) screen.findViewById(R.id.status)).getText().toString());
	}
}
