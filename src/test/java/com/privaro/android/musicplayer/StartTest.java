/*
 * Tests of the app's start sequence: privacy notice, USB detection, folder pick and check, licence
 * or login, and exit. Each test builds a Launcher with a drive folder and a device flag, and runs
 * it with a list of button presses. It then checks the log lines, exit flag and MainActivity
 * fields the run leaves behind.
 */
package com.privaro.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import app.media.FileHasher;

/** The start of the app (issue 2): privacy notice, USB detection, USB folder, root check, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStandIn.class)
public class StartTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The sample drive has a USB.config and, per rootCheckWithoutOptionIniGoesToLogin, leads to
	 * state 6 and the login screen.
	 */
	private static final File SAMPLE = new File("stubs/usb/sample");

	private static boolean logged(Launcher host, String prefix) {
		// Matches by prefix, so an entry such as "[dialog] title | message" can be checked by its
		// start.
		return host.log.stream().anyMatch(line -> line.startsWith(prefix));
	}

	/**
	 * Builds a drive in the temporary folder that always has the lesson folder. USB.config is
	 * copied only when config is true, and option.ini is written only when optionIni is non-null.
	 */
	private File drive(boolean config, String optionIni) throws Exception {
		File root = temp.newFolder("usb");
		Files.createDirectories(new File(root, "eMedia/Contents/Lesson 1").toPath());
		if (config)
			Files.copy(new File(SAMPLE, "USB.config").toPath(), new File(root, "USB.config").toPath());
		if (optionIni != null)
			Files.write(new File(root, "option.ini").toPath(), optionIni.getBytes());
		return root;
	}

	// job 1: keys copied from raw mykey, preset applied, then the privacy notice
	@Test
	public void startLoadsKeysAppliesPresetAndShowsPrivacy() {
		Launcher host = new Launcher(SAMPLE, true);
		// Set before run so that the start applies its preset, which turns on both flags checked
		// below.
		MainActivity.settings.localVersion = 16;
		host.run();
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "mykey.txt").exists());
		assertTrue(MainActivity.settings.local_m3u_apk && MainActivity.settings.m3u8_web);
		assertTrue(logged(host, "[dialog] Privacy notice | Privacy notice"));
	}

	// job 2: the notice in the device's language; OK goes to USB detection; the next run skips it
	@Test
	@Config(qualifiers = "zh-rTW")
	public void privacyOkGoesToUsbDetectionAndNextRunSkipsIt() {
		// The zh-rTW qualifier makes the notice title come out in that locale.
		Launcher host = new Launcher(SAMPLE, true).run("OK");
		assertTrue(logged(host, "[dialog] Privacy notice | 隱私權聲明"));
		assertTrue(logged(host, "[activity] USB (request 44)"));
		// A second Launcher with no presses must skip the notice, because the first run's OK was
		// kept.
		Launcher next = new Launcher(SAMPLE, true).run();
		assertFalse(logged(next, "[dialog] Privacy notice"));
		assertTrue(logged(next, "[activity] USB (request 44)"));
	}

	@Test
	public void privacyCancelDeletesNoticeAndExits() {
		Launcher host = new Launcher(SAMPLE, true).run("Cancel");
		assertTrue(host.exited);
		// Cancel removes the notice file from the cache before the app exits.
		assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "privacy_en.txt").exists());
	}

	// job 3: the dongle's serial, vendor and product ids reach licenseInfo
	@Test
	public void usbDeviceReachesLicenseInfo() {
		Launcher host = new Launcher(SAMPLE, true).run("OK");
		assertEquals(UsbStandIn.SERIAL, MainActivity.licenseInfo.fileName);
		// The dongle's vendor and product ids arrive as the four-digit strings asserted here.
		assertEquals("0781", MainActivity.licenseInfo.Vendor);
		assertEquals("5581", MainActivity.licenseInfo.Agent);
		assertTrue(logged(host, "[result] USB -> OK"));
	}

	@Test
	public void noUsbDeviceAlertsAndExits() {
		// The device flag is false, so no dongle is found. Two OKs dismiss the notice and then the
		// alert.
		Launcher host = new Launcher(SAMPLE, false).run("OK", "OK");
		assertTrue(logged(host, "[dialog] USB device not found. | A USB device is required."));
		assertTrue(host.exited);
	}

	// job 4: the picked folder is checked and fills MainActivity's documents
	@Test
	public void pickedUsbFolderIsCheckedAndFillsDocuments() {
		Launcher host = new Launcher(SAMPLE, true).run("OK");
		assertTrue(logged(host, "[activity] CheckRootUri (request 52)"));
		assertEquals("USB.config", MainActivity.configDocument.getName());
		assertEquals("Contents", MainActivity.usbDocument.getName());
	}

	@Test
	public void cancelledPickerOffersChoiceThenExits() {
		// A null folder cancels the picker. The second press, Cancel, declines the offered choice,
		// so the app exits.
		Launcher host = new Launcher(null, true).run("OK", "Cancel");
		assertTrue(logged(host, "[dialog] USB check | Could not set the USB folder."));
		assertTrue(host.exited);
	}

	@Test
	public void folderWithoutConfigRetriesThenPicksAgain() throws Exception {
		// With no USB.config, the root check returns CANCELED and the picker opens at least a
		// second time.
		Launcher host = new Launcher(drive(false, null), true).run("OK");
		assertTrue(logged(host, "[toast] Checking the USB folder"));
		assertTrue(logged(host, "[result] CheckRootUri -> CANCELED"));
		assertTrue(host.log.stream().filter(line -> line.startsWith("[picker]")).count() >= 2);
	}

	// job 5: no option.ini (state 6) goes to login; with option.ini (state 4) the licence check refuses
	@Test
	public void rootCheckWithoutOptionIniGoesToLogin() {
		Launcher host = new Launcher(SAMPLE, true).run("OK");
		assertEquals(6, MainActivity.deviceState.STATE_CODE);
		assertTrue(logged(host, "[activity] LoginActivity (request 45)"));
	}

	@Test
	public void licenceCheckWithoutKeyRefusesAndExits() throws Exception {
		// option.ini holds text that is not a valid licence, so state 4 is set and the check
		// refuses.
		Launcher host = new Launcher(drive(true, "bm90IGEgbGljZW5jZQ==\n"), true).run("OK", "OK");
		assertEquals(4, MainActivity.deviceState.STATE_CODE);
		assertTrue(logged(host, "[dialog] USB check | Licence check failed"));
		assertTrue(host.exited);
	}

	// the root check hashes option.ini and publish.ini; an empty one must not hang the start
	@Test(timeout = 20000)
	public void emptyIniFileIsHashed() throws Exception {
		// Hashing a zero-byte publish.ini must finish with the fixed value below. The 20 s timeout
		// catches a read loop that never sees the end of the stream.
		File empty = temp.newFile("publish.ini");
		assertEquals("d41d8cd98f00b204e9800998ecf8427e",
				new FileHasher(RuntimeEnvironment.getApplication(), DocumentFile.fromFile(empty)).hash);
	}

	// job 6: Back on MainActivity ends the app
	@Test(expected = Launcher.AppExit.class)
	public void backOnMainActivityExits() {
		// The Launcher is built before the activity, as every other test builds it before run.
		new Launcher(SAMPLE, true);
		// Turning off the privacy notice lets MainActivity come up directly. Back on it must throw
		// Launcher.AppExit.
		MainActivity.need_display_privacy = Boolean.FALSE;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
