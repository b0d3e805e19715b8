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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import usb.FolderDocumentsProvider;

/** Choosing content and starting playback (issue 4), from MainActivity's start on a licensed stand-in drive. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { UsbStandIn.class, WebActivityTest.TreeQueries.class, PdfRendererStandIn.class,
		PdfRendererStandIn.PageStandIn.class })
public class BrowseTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	// MainActivity's fixed USB.config "Type" lines, copied as they are: STANDARD (case 0) and NETWORK (case 4, compare mode)
	private static final String STANDARD = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB2mFYp3+KCGzRiheDA+THVjBkevgWQZOBlwhgCVxMQ73Q==\" />";
	private static final String NETWORK = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWJTZN8aB78Wk4m9y3NYXt2VxcyX4DoGIBiT7/6QI3dl9w==\" />";
	private static final String TWO_PAGES = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
			+ "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
			+ "3 0 obj <</Type /Page /Parent 2 0 R>> endobj\n4 0 obj <</Type /Page /Parent 2 0 R>> endobj\n"
			+ "trailer <</Root 1 0 R>>\n%%EOF\n";

	private File root, contents;
	private String optionMd5;

	@Before
	public void reset() {
		PdfRendererStandIn.rendered.clear();
		MainActivity.flagAllowDIR.clear();
		MainActivity.allowedCustomerId.clear();
		MainActivity.repeatMode = MainActivity.RepeatMode.ALL;
	}

	/** A licensed drive (state 4 with Contents, 5 without) for the stand-in dongle, keyed with the test's DES key. */
	private void drive(String type, boolean withContents) throws Exception {
		root = temp.newFolder();
		contents = new File(root, "eMedia/Contents");
		if (withContents)
			contents.mkdirs();
		else
			new File(root, "eMedia").mkdirs();
		write("USB.config", ("<configuration>\n" + type + "\n    <add key=\"fontColor\" value=\"ff0000\" />\n</configuration>\n")
				.getBytes());
		MainActivity.keyA = "k3yA-t5t".getBytes();
		MainActivity.keyB = "iv-B-t5t".getBytes();
		byte[] option = (DesCrypto.encrypt("5581," + UsbStandIn.SERIAL + ",0781", MainActivity.keyA, MainActivity.keyB)
				+ "\n").getBytes();
		write("option.ini", option);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(option))
			hex.append(String.format("%02x", b));
		optionMd5 = hex.toString();
	}

	private void write(String path, byte[] data) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** body followed by a CPTK trailer bound to this drive's option.ini (version 1 or 2; 0 = no trailer). */
	private byte[] protect(byte[] body, int version) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(body);
		if (version == 0)
			return out.toByteArray();
		out.write("CPTK".getBytes());
		if (version == 2)
			out.write(ByteBuffer.allocate(4).putInt(2).array());
		byte[] codes = "VENDOR0123456789ABC".getBytes();
		for (int i = 0; i < codes.length; i++)
			codes[i] ^= 0xE1;
		out.write(codes);
		out.write(optionMd5.getBytes());
		out.write(ByteBuffer.allocate(4).putInt(version == 2 ? 59 : 55).array());
		return out.toByteArray();
	}

	private void media(String path, int version) throws Exception {
		write(path, protect(new byte[200], version));
	}

	/** The test drive's lessons: a covered v1 video, a v2 video, a protected and a plain PDF, a unit with an MP3. */
	private void lessons() throws Exception {
		media("eMedia/Contents/Lesson 1/lesson1.mp4", 1);
		write("eMedia/Contents/Lesson 1/cover.png", Files.readAllBytes(new File("src/main/res/raw/text.png").toPath()));
		media("eMedia/Contents/Lesson 2/lesson2.mp4", 2);
		write("eMedia/Contents/Lesson 3/notes.pdf", protect(TWO_PAGES.getBytes(), 1));
		write("eMedia/Contents/Lesson 4/plain.pdf", TWO_PAGES.getBytes());
		media("eMedia/Contents/Unit A/Lesson 5/talk.mp3", 1);
		new File(contents, "Unit B").mkdirs();
	}

	/** Waits (real time) until done holds, running the main thread's work. */
	private static void await(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private static String text(int id) {
		return new Controller(RuntimeEnvironment.getApplication()).getText(id);
	}

	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " | "
				+ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private static ListView list(Activity browser) {
		ListView list = browser.findViewById(R.id.audio_library);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		return list;
	}

	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(name))
				return i;
		throw new AssertionError("no row " + name);
	}

	private static void tap(Activity browser, String name) {
		ListView list = list(browser);
		int position = row(list, name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static int iconColor(ListView list, String name) {
		TextView row = (TextView) list.getAdapter().getView(row(list, name), null, list);
		return ((BitmapDrawable) row.getCompoundDrawables()[0]).getBitmap().getPixel(1, 1);
	}

	/** Starts the app on the drive, agrees to the privacy notice and waits where the app waits. */
	private Launcher start() {
		Launcher host = new Launcher(root, true).run("OK");
		return host;
	}

	private static void finishWith(Launcher host, int resultCode, String key, String value) {
		Activity top = host.top();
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
		assertFalse(host.log.toString().contains("PlayInitial"));
		Activity browser = host.top();
		assertTrue(browser instanceof FileBrowser);
		ListView list = list(browser);
		assertEquals(6, list.getCount());
		TextView lesson = (TextView) list.getAdapter().getView(row(list, "lesson1"), null, list);
		assertEquals(0xffff0000, lesson.getCurrentTextColor());
		assertEquals(0xff2e7d32, iconColor(list, "lesson1")); // its cover
		assertEquals(0xffc62828, iconColor(list, "lesson2")); // the movie icon

		tap(browser, "Unit A");
		list = list(browser);
		assertEquals(2, list.getCount());
		assertEquals(0xff1e6fd9, iconColor(list, "talk")); // the audio icon
		tap(browser, text(63));
		assertEquals(6, list(browser).getCount());

		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(14) + " | " + text(13), dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(browser.isFinishing());

		finishWith(host, Activity.RESULT_CANCELED, "EXIT", "DOES NOT SUPPORT");
		host.resume("OK");
		assertTrue(host.log.contains("[dialog] " + text(51) + " | " + text(52)));
		browser = host.top();
		assertTrue(browser instanceof FileBrowser);

		tap(browser, "lesson2");
		host.resume();
		assertTrue(host.log.contains("[result] FileBrowser -> OK"));
		assertTrue(host.log.contains("[activity] PlayerV2 (request 47)"));
		int index = MainActivity.selectedIndices.get(MainActivity.currentIndex);
		assertEquals("lesson2.mp4", MainActivity.playerItem.get(index).info.getName());
	}
}
