/*
 * Drives the app end to end under Robolectric through Launcher, on a drive built in a temporary
 * folder. drive() writes USB.config and a DES-encrypted option.ini and keeps option.ini's MD5, and
 * protect() appends a CPTK trailer bound to that MD5 or to a customer id. lessons() and media()
 * lay out the files, so drive() must run before them and before start(). Each test taps list rows
 * by label, finishes the top activity with a chosen result, resumes the host, then checks its log
 * lines and MainActivity's static playlist state. Expected dialogs are compared through text(id)
 * in the form "title | message".
 */
package com.privaro.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.media.Controller;
import app.media.DesCrypto;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;

import stubserver.StubServer;
import usb.FolderDocumentsProvider;

/** Choosing content and starting playback (issue 4), from MainActivity's start on a licensed stand-in drive. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { UsbStandIn.class, PdfRendererStandIn.class, PdfRendererStandIn.PageStandIn.class })
public class BrowseTest {
	// A fresh folder tree for each test becomes the drive root, and it is removed after the test.
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	// MainActivity's fixed USB.config "Type" lines, copied as they are: STANDARD (case 0) and NETWORK (case 4, compare mode)
	private static final String STANDARD = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB2mFYp3+KCGzRiheDA+THVjBkevgWQZOBlwhgCVxMQ73Q==\" />";
	private static final String NETWORK = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWJTZN8aB78Wk4m9y3NYXt2VxcyX4DoGIBiT7/6QI3dl9w==\" />";
	// A minimal PDF text with a catalog, a page tree whose Count is 2, two page objects and a
	// trailer naming the catalog, but no cross-reference table. It is used bare as the plain PDF
	// and as the body of the protected ones.
	private static final String TWO_PAGES = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
			+ "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
			+ "3 0 obj <</Type /Page /Parent 2 0 R>> endobj\n4 0 obj <</Type /Page /Parent 2 0 R>> endobj\n"
			+ "trailer <</Root 1 0 R>>\n%%EOF\n";

	// Set by drive(); contents always names eMedia/Contents under root, even when that folder was
	// not created.
	private File root, contents;
	// Lowercase hex MD5 of option.ini's exact bytes, 32 characters long; the two-argument
	// protect() writes it into trailers, which binds those files to this drive's option.ini.
	private String optionMd5;

	// MainActivity keeps these lists and the repeat mode in statics that outlive a test, so each
	// test starts with empty lists, no rendered pages and repeat ALL; Launcher's constructor
	// resets the other statics.
	@Before
	public void reset() {
		PdfRendererStandIn.rendered.clear();
		MainActivity.flagAllowDIR.clear();
		MainActivity.allowedCustomerId.clear();
		MainActivity.repeatMode = MainActivity.RepeatMode.ALL;
	}

	/** A licensed drive (state 4 with Contents, 5 without) for the stand-in dongle, keyed with the test's DES key. */
	private void drive(String type, boolean withContents) throws Exception {
		// Each call makes a new root, so later writes go to the latest one and drive() must come
		// before start().
		root = temp.newFolder();
		contents = new File(root, "eMedia/Contents");
		// Without Contents only eMedia is created, and contents then points at a folder that does
		// not exist.
		if (withContents)
			contents.mkdirs();
		else
			new File(root, "eMedia").mkdirs();
		// The config holds the given Type line and a fontColor of ff0000, which the browser test
		// reads back as the text colour 0xffff0000.
		write("USB.config", ("<configuration>\n" + type + "\n    <add key=\"fontColor\" value=\"ff0000\" />\n</configuration>\n")
				.getBytes());
		// Both arrays are eight bytes, the DES key and IV sizes; the app reads these statics, so
		// option.ini below decrypts with the same pair.
		MainActivity.keyA = "k3yA-t5t".getBytes();
		MainActivity.keyB = "iv-B-t5t".getBytes();
		// The encrypted text carries UsbStandIn.SERIAL between two fixed fields. The newline is
		// added after encryption, so it is part of both the file and its MD5.
		byte[] option = (DesCrypto.encrypt("5581," + UsbStandIn.SERIAL + ",0781", MainActivity.keyA, MainActivity.keyB)
				+ "\n").getBytes();
		write("option.ini", option);
		StringBuilder hex = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, and %02x keeps leading zeros, so 16
		// bytes always give 32 characters.
		for (byte b : MessageDigest.getInstance("MD5").digest(option))
			hex.append(String.format("%02x", b));
		optionMd5 = hex.toString();
	}

	// Paths are relative to the current root; missing parent folders are created, and an existing
	// file is overwritten.
	private void write(String path, byte[] data) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** body followed by a CPTK trailer bound to this drive's option.ini (version 1 or 2; 0 = no trailer). */
	private byte[] protect(byte[] body, int version) throws Exception {
		return protect(body, version, optionMd5);
	}

	/** body followed by a CPTK trailer carrying id: an MD5 (32 characters) or a customer UUID (13). */
	private static byte[] protect(byte[] body, int version, String id) throws Exception {
		// Trailer layout after the body: "CPTK", then for version 2 a four-byte 2, then nineteen
		// code bytes each XORed with 0xE1, then the id's bytes, and last a four-byte length;
		// ByteBuffer writes big-endian.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(body);
		// Version 0 returns the body untouched; any version other than 0 and 2 gets the version-1
		// layout.
		if (version == 0)
			return out.toByteArray();
		out.write("CPTK".getBytes());
		if (version == 2)
			out.write(ByteBuffer.allocate(4).putInt(2).array());
		byte[] codes = "VENDOR0123456789ABC".getBytes();
		for (int i = 0; i < codes.length; i++)
			codes[i] ^= 0xE1;
		out.write(codes);
		out.write(id.getBytes());
		// The last int counts the trailer bytes before it: 4 + 19 + id length for version 1, plus
		// 4 for version 2. With an MD5 id that is 23 + 32 = 55 or 27 + 32 = 59, and with a
		// 13-character id it is 23 + 13 = 36.
		out.write(ByteBuffer.allocate(4).putInt((version == 2 ? 27 : 23) + id.length()).array());
		return out.toByteArray();
	}

	// Every media file is 200 zero bytes plus a trailer bound to this drive, so files differ only
	// by name and trailer version.
	private void media(String path, int version) throws Exception {
		write(path, protect(new byte[200], version));
	}

	/** The test drive's lessons: a covered v1 video, a v2 video, a protected and a plain PDF, a unit with an MP3. */
	private void lessons() throws Exception {
		// Contents gets six entries: Lesson 1 to Lesson 4, Unit A holding Lesson 5, and the empty
		// Unit B.
		media("eMedia/Contents/Lesson 1/lesson1.mp4", 1);
		// The cover is read from the source tree by a relative path, so the test must run from the
		// project folder; the browser test expects its pixel (1,1) to be 0xff2e7d32.
		write("eMedia/Contents/Lesson 1/cover.png", Files.readAllBytes(new File("src/main/res/raw/text.png").toPath()));
		media("eMedia/Contents/Lesson 2/lesson2.mp4", 2);
		write("eMedia/Contents/Lesson 3/notes.pdf", protect(TWO_PAGES.getBytes(), 1));
		write("eMedia/Contents/Lesson 4/plain.pdf", TWO_PAGES.getBytes());
		media("eMedia/Contents/Unit A/Lesson 5/talk.mp3", 1);
		new File(contents, "Unit B").mkdirs();
	}

	// A new Controller on the test application supplies the numbered texts, so expected titles and
	// messages follow whatever strings it holds.
	private static String text(int id) {
		return new Controller(RuntimeEnvironment.getApplication()).getText(id);
	}

	// Joins title and message with " | ", the same form as Launcher's "[dialog]" lines; both calls
	// read the latest dialog, which must exist.
	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " | "
				+ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private static ListView list(Activity browser) {
		ListView list = browser.findViewById(R.id.audio_library);
		// Measuring 480 wide and up to 2000 tall, then laying out, gives the list a size before
		// its rows are read or clicked; callers fetch it again after each tap.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		return list;
	}

	private static int row(ListView list, String name) {
		// Rows are built fresh through the adapter, with no recycled view, and compared by their
		// full text. The first match wins, and a missing name fails with that name.
		for (int i = 0; i < list.getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(name))
				return i;
		throw new AssertionError("no row " + name);
	}

	private static void tap(Activity browser, String name) {
		ListView list = list(browser);
		int position = row(list, name);
		// The item id passed is the position itself.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static int iconColor(ListView list, String name) {
		TextView row = (TextView) list.getAdapter().getView(row(list, name), null, list);
		// The row's left compound drawable must be a BitmapDrawable; pixel (1,1) is enough to tell
		// the cover from the movie and audio icons.
		return ((BitmapDrawable) row.getCompoundDrawables()[0]).getBitmap().getPixel(1, 1);
	}

	/** Starts the app on the drive, agrees to the privacy notice and waits where the app waits. */
	private Launcher start() {
		// Only one press is given, so any later dialog makes resume() stop and leaves that dialog
		// to the test.
		Launcher host = new Launcher(root, true).run("OK");
		return host;
	}

	private static void finishWith(Launcher host, int resultCode, String key, String value) {
		Activity top = host.top();
		// Only sets the result and finishes. The next resume() pops the activity and delivers the
		// result to its parent under the request code it was started with.
		top.setResult(resultCode, new Intent().putExtra(key, value));
		top.finish();
	}

	// job 1: FileBrowser lists the lessons with covers, icons and the config's font colour; folders open and close;
	// a media row plays that folder's item; another type is refused (51/52); Back asks 14/13
	@Test
	public void browserListsLessonsAndPlaysTheTappedRow() throws Exception {
		drive(STANDARD, true);
		lessons();
		Launcher host = start();
		// This drive has no eMedia/initial.mp4, so the run goes straight to FileBrowser; the intro
		// test shows the opposite case.
		assertFalse(host.log.toString().contains("PlayInitial"));
		Activity browser = host.top();
		assertTrue(browser instanceof FileBrowser);
		ListView list = list(browser);
		// Six rows, one for each entry lessons() put directly under Contents, found by labels such
		// as "lesson1".
		assertEquals(6, list.getCount());
		TextView lesson = (TextView) list.getAdapter().getView(row(list, "lesson1"), null, list);
		assertEquals(0xffff0000, lesson.getCurrentTextColor());
		assertEquals(0xff2e7d32, iconColor(list, "lesson1")); // its cover
		assertEquals(0xffc62828, iconColor(list, "lesson2")); // the movie icon

		// Unit A shows two rows: talk, and the back row labelled with text 63, whose tap returns
		// the list to six rows.
		tap(browser, "Unit A");
		list = list(browser);
		assertEquals(2, list.getCount());
		assertEquals(0xff1e6fd9, iconColor(list, "talk")); // the audio icon
		tap(browser, text(63));
		assertEquals(6, list(browser).getCount());

		// Back asks 14/13; the negative button keeps the browser open once the main looper has run
		// the click.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(14) + " | " + text(13), dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(browser.isFinishing());

		// The browser returns CANCELED with EXIT "DOES NOT SUPPORT"; after the OK press the app
		// shows 51/52 and opens a new FileBrowser.
		finishWith(host, Activity.RESULT_CANCELED, "EXIT", "DOES NOT SUPPORT");
		host.resume("OK");
		assertTrue(host.log.contains("[dialog] " + text(51) + " | " + text(52)));
		browser = host.top();
		assertTrue(browser instanceof FileBrowser);

		// Cutting four characters drops ".mp4" or ".pdf" to give the row label. Each tap sets the
		// current playlist item at once, but nothing is resumed between taps, so only the last
		// one, lesson2, is started.
		for (String name : new String[] { "lesson1.mp4", "notes.pdf", "plain.pdf", "lesson2.mp4" }) { // folder rows between them
			tap(browser, name.substring(0, name.length() - 4));
			assertEquals(name, MainActivity.playerItem.get(MainActivity.selectedIndices.get(MainActivity.currentIndex)).info.getName());
		}
		host.resume();
		assertTrue(host.log.contains("[result] FileBrowser -> OK"));
		assertTrue(host.log.contains("[activity] PlayerV2 (request 47)"));
		// The playing item is found in two steps: currentIndex indexes selectedIndices, whose
		// value indexes playerItem.
		int index = MainActivity.selectedIndices.get(MainActivity.currentIndex);
		assertEquals("lesson2.mp4", MainActivity.playerItem.get(index).info.getName());
	}

	/** A documents-provider Uri of a file on the drive, as the system picker returns it. */
	private static Uri picked(String path) {
		// The document id is "root/" plus the path inside the drive, under
		// FolderDocumentsProvider.AUTHORITY.
		return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/" + path);
	}

	// job 2: the picker's files become the playlist with their .srt attached by name; no media 51/30,
	// two PDFs 51/71, PDF with media 51/72; a cancelled picker asks 14/13
	@Test
	public void pickedFilesBecomeThePlaylist() throws Exception {
		// Without Contents the app reaches state 5 and shows 14/13 with no press left, so
		// MainActivity stays on top.
		drive(STANDARD, false);
		media("pick/a.pdf", 1);
		media("pick/b.pdf", 1);
		media("pick/c.mp4", 1);
		write("pick/c.srt", "1\n00:00:01,000 --> 00:00:02,000\nhello\n".getBytes());
		media("pick/d.mp3", 1);
		Launcher host = start();
		assertEquals(5, MainActivity.deviceState.STATE_CODE);
		assertTrue(host.log.contains("[dialog] " + text(14) + " | " + text(13)));
		Activity main = host.top();

		// Results are fed straight to MainActivity with request 51, bypassing the host; a lone
		// .srt holds no media and gives 51/30.
		shadowOf(main).callOnActivityResult(51, Activity.RESULT_OK, new Intent().setData(picked("pick/c.srt")));
		assertEquals(text(51) + " | " + text(30), dialog());
		Intent two = new Intent();
		// Several picks arrive as ClipData items rather than as the intent's data; two PDFs give
		// 51/71, and a PDF with an MP3 gives 51/72.
		two.setClipData(new ClipData("files", new String[] { "*/*" }, new ClipData.Item(picked("pick/a.pdf"))));
		two.getClipData().addItem(new ClipData.Item(picked("pick/b.pdf")));
		shadowOf(main).callOnActivityResult(51, Activity.RESULT_OK, two);
		assertEquals(text(51) + " | " + text(71), dialog());
		Intent mixed = new Intent();
		mixed.setClipData(new ClipData("files", new String[] { "*/*" }, new ClipData.Item(picked("pick/a.pdf"))));
		mixed.getClipData().addItem(new ClipData.Item(picked("pick/d.mp3")));
		shadowOf(main).callOnActivityResult(51, Activity.RESULT_OK, mixed);
		assertEquals(text(51) + " | " + text(72), dialog());

		Intent several = new Intent();
		several.setClipData(new ClipData("files", new String[] { "*/*" }, new ClipData.Item(picked("pick/c.srt"))));
		several.getClipData().addItem(new ClipData.Item(picked("pick/c.mp4")));
		several.getClipData().addItem(new ClipData.Item(picked("pick/d.mp3")));
		shadowOf(main).callOnActivityResult(51, Activity.RESULT_OK, several);
		// Three picks give two items: the .srt is attached to c.mp4 instead of becoming an item,
		// and c.mp4 becomes the current item.
		assertEquals(2, MainActivity.playerItem.size());
		assertEquals("c.mp4", MainActivity.playerItem.get(MainActivity.selectedIndices.get(MainActivity.currentIndex)).info.getName());
		assertEquals("c.srt", MainActivity.playerItem.get(0).srt.get(0).file.getName());
		assertEquals(0, MainActivity.playerItem.get(1).srt.size());
		// getNextStartedActivityForResult takes the started intent off the queue, so later checks
		// see only newer starts.
		assertEquals(PlayLocal.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// state 16 local files: after the PDF viewer one picked file plays; PLAY LOCAL goes back to the portal
		MainActivity.deviceState.STATE_CODE = 16;
		MainActivity.settings.playLocal = true;
		shadowOf(main).callOnActivityResult(50, Activity.RESULT_OK, null);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		shadowOf(main).callOnActivityResult(51, Activity.RESULT_OK, new Intent().setData(picked("pick/d.mp3")));
		assertEquals(PlayLocal.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Request 47 carries the player's result; PLAYSTATE "PLAY LOCAL" makes the app start
		// WebActivity.
		shadowOf(main).callOnActivityResult(47, Activity.RESULT_OK, new Intent().putExtra("PLAYSTATE", "PLAY LOCAL"));
		assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	// job 3: a recorder app blocks playback (59, exit); compare mode refuses names outside flagAllowDIR (29/45);
	// a version-1 file starts PlayLocal (version 2 PlayerV2 and PDFs: jobs 1 and 6)
	@Test
	public void playbackStartChecksThenStartsThePlayer() throws Exception {
		// NETWORK brings up LoginActivity first. The test fills flagAllowDIR itself and ends the
		// login with OK and a null URL extra.
		drive(NETWORK, true);
		lessons();
		Launcher host = start();
		assertTrue(host.top() instanceof LoginActivity);
		MainActivity.flagAllowDIR.add("lesson1"); // as the login fills it
		finishWith(host, Activity.RESULT_OK, "URL", null);
		host.resume();
		// lesson2 is not in flagAllowDIR, so after OK the app shows 29/45. lesson1 is allowed and,
		// being version 1, starts PlayLocal.
		tap(host.top(), "lesson2");
		host.resume("OK");
		assertTrue(host.log.contains("[dialog] " + text(29) + " | " + text(45)));
		tap(host.top(), "lesson1");
		host.resume();
		assertTrue(host.log.contains("[activity] PlayLocal (request 47)"));

		// Once a package with this fixed name and label is installed, the next playback start
		// shows text 59 with a message beginning "(1) ". The app then ends through System.exit,
		// which Launcher records in exited.
		PackageInfo recorder = new PackageInfo();
		recorder.packageName = "com.rsupport.mvagent";
		recorder.applicationInfo = new ApplicationInfo();
		recorder.applicationInfo.packageName = recorder.packageName;
		recorder.applicationInfo.name = "Mobizen";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(recorder);
		finishWith(host, Activity.RESULT_OK, "PLAYSTATE", "HOME");
		host.resume();
		tap(host.top(), "lesson1");
		host.resume("OK");
		assertTrue(host.log.toString().contains("[dialog] " + text(59) + " | (1) "));
		assertTrue(host.exited);
	}

	// job 4: the player's PLAYSTATE moves through the folder's playlist by the repeat mode; NOTENCRYPTED alerts 51/75
	@Test
	public void playerResultsContinueThePlaylist() throws Exception {
		drive(STANDARD, true);
		media("eMedia/Contents/Lesson 1/a.mp4", 1);
		media("eMedia/Contents/Lesson 2/b.mp4", 1);
		Launcher host = start();
		tap(host.top(), "a");
		host.resume();
		// The start index is not assumed; with two items, 1 - first is the other one either way.
		int first = MainActivity.currentIndex;
		finishWith(host, Activity.RESULT_OK, "PLAYSTATE", "NEXT");
		host.resume();
		assertEquals(1 - first, MainActivity.currentIndex);
		assertTrue(host.top() instanceof PlayLocal);
		// With repeat ONE, PREVIOUS keeps the same index; with OFF, the next NEXT returns to
		// FileBrowser instead of starting another player.
		MainActivity.repeatMode = MainActivity.RepeatMode.ONE;
		finishWith(host, Activity.RESULT_OK, "PLAYSTATE", "PREVIOUS");
		host.resume();
		assertEquals(1 - first, MainActivity.currentIndex);
		MainActivity.repeatMode = MainActivity.RepeatMode.OFF;
		finishWith(host, Activity.RESULT_OK, "PLAYSTATE", "NEXT");
		host.resume();
		assertTrue(host.top() instanceof FileBrowser);

		tap(host.top(), "b");
		host.resume();
		// A CANCELED NOTENCRYPTED result makes the app show 51/75 and keep FileBrowser after OK.
		finishWith(host, Activity.RESULT_CANCELED, "PLAYSTATE", "NOTENCRYPTED");
		host.resume("OK");
		assertTrue(host.log.contains("[dialog] " + text(51) + " | " + text(75)));
		assertTrue(host.top() instanceof FileBrowser);
	}

	// job 5: eMedia/initial.mp4 plays full screen once it is prepared, then the app goes on to the browser
	@Test
	public void introPlaysThenTheAppGoesOn() throws Exception {
		drive(STANDARD, true);
		lessons();
		// 100 zero bytes are enough because the shadow player takes its timing from the info
		// provider below, not from the file.
		write("eMedia/initial.mp4", new byte[100]);
		// Every source reports a 1500 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		Launcher host = start();
		Activity intro = host.top();
		assertTrue(intro instanceof PlayInitial);
		SurfaceView surface = intro.findViewById(R.id.surfaceview);
		// The fake holder does not call its callbacks itself, so the test sends surface creation
		// by hand.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		Thread.sleep(1300); // not prepared yet: the end-of-video monitor must not end the intro
		assertFalse(intro.isFinishing());
		// to the background and back: the first player is released, a new one plays
		MediaPlayer first = ReflectionHelpers.getField(intro, "mediaPlayer");
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(surface.getHolder());
			callback.surfaceCreated(surface.getHolder());
		}
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// Polls for up to 200 rounds, 5 s of real sleep in all, each also advancing the main
		// looper by 50 ms, until the intro finishes.
		for (int i = 0; i < 200 && !intro.isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		host.resume();
		assertTrue(host.log.contains("[result] PlayInitial -> OK Bundle[{PLAYSTATE=HOME}]"));
		assertTrue(host.top() instanceof FileBrowser);
	}

	// job 6: a protected PDF is shown page by page and Back returns to the browser; a plain one is refused (51/75)
	@Test
	public void pdfViewerShowsProtectedPagesOnly() throws Exception {
		drive(STANDARD, true);
		lessons();
		Launcher host = start();
		// notes.pdf carries a trailer, so BaseActivity opens and renders page 0 at once.
		tap(host.top(), "notes");
		host.resume();
		Activity viewer = host.top();
		assertTrue(viewer instanceof BaseActivity);
		assertEquals(java.util.Arrays.asList(0), PdfRendererStandIn.rendered);
		// The page view is the content view's first child; laid out at 480 by 800, a touch-up at x
		// 400 lands on its right side.
		View page = ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		page.layout(0, 0, 480, 800);
		// Two taps on a two-page file add page 1 only once, so the list stays [0, 1].
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 300, 0));
		assertEquals(java.util.Arrays.asList(0, 1), PdfRendererStandIn.rendered);
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.resume();
		assertTrue(host.log.contains("[result] BaseActivity -> OK"));
		assertTrue(host.top() instanceof FileBrowser);

		// The plain PDF has no trailer: the viewer returns CANCELED with NOTENCRYPTED, and the app
		// shows 51/75.
		tap(host.top(), "plain");
		host.resume("OK");
		assertTrue(host.log.contains("[result] BaseActivity -> CANCELED Bundle[{PLAYSTATE=NOTENCRYPTED}]"));
		assertTrue(host.log.contains("[dialog] " + text(51) + " | " + text(75)));
		assertTrue(host.top() instanceof FileBrowser);
	}

	// the portal PDF (state 16): fetched whole from the portal, checked and shown; a failed fetch returns ERROR
	@Test
	public void portalPdfIsFetchedThenShown() throws Exception {
		// The portal file is bound to a 13-character customer id instead of a drive MD5, so its
		// trailer's length field is 23 + 13 = 36.
		byte[] pdf = protect(TWO_PAGES.getBytes(), 1, "AB12345678901");
		StubServer.handle("/browse/notes.pdf", exchange -> {
			exchange.sendResponseHeaders(200, pdf.length);
			exchange.getResponseBody().write(pdf);
			exchange.close();
		});
		StubServer.handle("/browse/gone.pdf", exchange -> {
			// Status 404 with length -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// Statics are filled directly instead of through a login: state 16, an allowed customer id
		// equal to the trailer's, and two portal items that share the PDF's size.
		MainActivity.deviceState.STATE_CODE = 16;
		MainActivity.allowedCustomerId.add("AB12345678901"); // as the login fills it
		MainActivity.mediaItems.clear();
		for (String name : new String[] { "notes.pdf", "gone.pdf" }) {
			MainActivity.MediaItem item = new MainActivity.MediaItem();
			item.url = StubServer.BASE + "browse/" + name;
			item.size = pdf.length;
			MainActivity.mediaItems.add(item);
		}
		// Both items are selected, and currentIndex chooses which one the next viewer opens.
		MainActivity.selectedIndices.clear();
		MainActivity.selectedIndices.add(0);
		MainActivity.selectedIndices.add(1);
		MainActivity.currentIndex = 0;
		// setup() runs the viewer up to resume, and the fetch and first-page render are done by
		// the time it returns.
		Activity viewer = Robolectric.buildActivity(SecondBaseActivity.class).setup().get();
		assertFalse(viewer.isFinishing());
		assertEquals(java.util.Arrays.asList(0), PdfRendererStandIn.rendered);

		MainActivity.currentIndex = 1;
		viewer = Robolectric.buildActivity(SecondBaseActivity.class).setup().get();
		// The 404 item makes the viewer finish at once with PLAYSTATE ERROR.
		assertTrue(viewer.isFinishing());
		assertEquals("ERROR", shadowOf(viewer).getResultIntent().getStringExtra("PLAYSTATE"));
	}
}
