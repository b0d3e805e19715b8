/*
 * Robolectric tests that drive PlayLocal through local playback after a passed licence check. Each
 * test resets MainActivity's shared statics, writes media into a temporary folder, and masks the
 * media with the app's own OffsetMediaDataSource. It queues the media as a playlist entry, starts
 * the activity, and feeds it surface callbacks. Then it pumps the main looper, so the loader
 * thread and posted work move forward together. Results are read back from the player's fields,
 * the shown dialogs, the result intent's PLAYSTATE extra, and the bytes the loader serves.
 */
package com.privaro.android.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import app.media.Controller;
import app.subtitle.SubtitleFile;
import app.subtitle.SubtitleParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import usb.FolderDocumentsProvider;

/**
 * Local v1 playback (issue 5): PlayLocal started as MainActivity starts it (request 47, no extras), behind the
 * licence check: the statics are those MainActivity holds after a passed USB check (state 4, MD5 ids, the
 * option.ini hash). Media sit in a folder standing for the USB drive; masked fixtures are made by the app's own
 * OffsetMediaDataSource (the XOR masking is its own inverse).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerV2Test.PlayerWithSpeed.class)
public class PlayLocalTest {
	/**
	 * Thirty-two hex characters used both as MainActivity.optionFileHash and as the hash in a
	 * trailer, so a file with this trailer matches the licence; any other hash is refused.
	 */
	static final String OPTION_HASH = "0123456789abcdef0123456789abcdef";

	/**
	 * A fresh folder per test, so files written by one test never appear in another's folder
	 * listing.
	 */
	@Rule
	public TemporaryFolder usb = new TemporaryFolder();
	Application app;
	/**
	 * Both fields are reassigned on every start(), so after a restart they always point at the
	 * newest activity.
	 */
	PlayLocal player;
	ActivityController<PlayLocal> controller;

	/**
	 * MainActivity's fields are static and outlive each test in the same JVM, so every one is set
	 * again here before PlayLocal reads them.
	 */
	@Before
	public void passedLicenceCheck() {
		app = RuntimeEnvironment.getApplication();
		// Every fake media source reports 60000 ms, so seek-bar percentages and skip steps in the
		// tests map to fixed positions; for example, 50 % is 30000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Removes any saved position left by an earlier test, so the resume dialog appears only
		// where a test saves one.
		new File(app.getCacheDir(), "pos.tmp").delete();

		MainActivity.appContext = app;
		MainActivity.settings = new MainActivity.AppSettings();
		MainActivity.deviceState = new MainActivity.DeviceState();
		// State 4 with MD5 ids, together with the option hash, is the state the class comment
		// describes after a passed USB check.
		MainActivity.deviceState.STATE_CODE = 4;
		MainActivity.deviceState.ID_TYPE = MainActivity.IdType.MD5;
		MainActivity.optionFileHash = OPTION_HASH;
		MainActivity.advancedFileHash = null;
		MainActivity.controlConfig = new MainActivity.ControlConfig();
		MainActivity.playState = MainActivity.PlayState.STOP;
		MainActivity.onOffState = MainActivity.OnOffState.ON;
		MainActivity.repeatMode = MainActivity.lastRepeatMode = MainActivity.RepeatMode.OFF;
		MainActivity.lastPosition = -1;
		MainActivity.byteRanges.clear();
		MainActivity.lastPlayEnabled = true;
		MainActivity.watermarkStyle = null;
		MainActivity.watermarkDocument = null;
		MainActivity.pendingTitle = null;
		MainActivity.licenseInfo = null;
		MainActivity.blockedApps = new MainActivity.BlockedAppFlags();
		MainActivity.playerItem.clear();
		MainActivity.selectedIndices.clear();
		// One entry selected at index 0, so each test only needs to add a single playlist entry
		// through select().
		MainActivity.selectedIndices.add(0);
		MainActivity.currentIndex = 0;
	}

	// ---- fixtures ----

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * Builds a 59-byte trailer: "CPTK" at 0–3, the vendor-agent string XOR 0xE1 at 4–22, the hash
	 * text at 23–54, bytes 55–57 left zero, and a fixed value in the last byte.
	 */
	static byte[] trailer(String md5) {
		byte[] t = new byte[59];
		System.arraycopy("CPTK".getBytes(StandardCharsets.US_ASCII), 0, t, 0, 4);
		byte[] vendorAgent = "VendorKey1234567AGT".getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < vendorAgent.length; i++)
			t[4 + i] = (byte) (vendorAgent[i] ^ 0xE1);
		// The hash must be exactly 32 ASCII characters, or arraycopy runs past the 59-byte array
		// or leaves part of the slot zero.
		System.arraycopy(md5.getBytes(StandardCharsets.US_ASCII), 0, t, 23, 32);
		t[58] = 55;
		return t;
	}

	/** An ID3v2 header (empty tag), then MPEG-1 Layer III frames of 417 bytes (128 kbps, 44.1 kHz). */
	static byte[] plainMp3(int frames) {
		// Seeded by the frame count, so plainMp3(12) yields the same bytes in every test that asks
		// for it.
		Random random = new Random(frames);
		byte[] id3 = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 };
		byte[] audio = new byte[frames * 417];
		random.nextBytes(audio);
		for (int i = 0; i < frames; i++) {
			// Each frame starts with FF FB 90 00, written over the random bytes; random data
			// elsewhere could still contain FF bytes, but the frame walk starts at each known
			// header.
			audio[i * 417] = (byte) 0xFF;
			audio[i * 417 + 1] = (byte) 0xFB;
			audio[i * 417 + 2] = (byte) 0x90;
			audio[i * 417 + 3] = 0;
		}
		return concat(id3, audio);
	}

	/**
	 * A box is a 4-byte big-endian size, which includes its own 8-byte header, then the
	 * 4-character type and the body; for example, box("mdat", 710 bytes) is 718 bytes long.
	 */
	static byte[] box(String type, byte[]... parts) {
		byte[] body = concat(parts);
		return concat(ByteBuffer.allocate(8).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).array(), body);
	}

	static byte[] ints(int... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	/**
	 * One chunk holds every sample of the track: stsc maps chunk 1 to sizes.length samples, stsz
	 * has sample size 0 so every size is listed, and stco gives the single chunk offset.
	 */
	static byte[] track(String handler, int chunkOffset, int[] sizes) {
		int[] stsz = new int[3 + sizes.length];
		stsz[1] = 0;
		stsz[2] = sizes.length;
		System.arraycopy(sizes, 0, stsz, 3, sizes.length);
		byte[] stbl = box("stbl", box("stsc", ints(0, 1, 1, sizes.length, 1)), box("stsz", ints(stsz)),
				box("stco", ints(0, 1, chunkOffset)));
		// In mdhd, the timescale is 1000 and the duration is 60000, so the track lasts 60 s; the
		// MP4 test reads this back as endTime 60.
		return box("trak", box("tkhd", new byte[84]),
				box("mdia", box("mdhd", ints(0, 0, 0, 1000, 60000, 0)),
						box("hdlr", ints(0, 0), handler.getBytes(StandardCharsets.US_ASCII), new byte[13]),
						box("minf", stbl)));
	}

	/** ftyp, mdat (one video chunk of 3 samples, one sound chunk of 4), then a plain moov. */
	static byte[] plainMp4() {
		// ftyp is 8 + 4 + 4 = 16 bytes long.
		byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0x200));
		int[] video = { 300, 120, 90 }, sound = { 50, 60, 70, 80 };
		byte[] payload = new byte[300 + 120 + 90 + 50 + 60 + 70 + 80];
		new Random(4).nextBytes(payload);
		byte[] mdat = box("mdat", payload);
		// The mdat payload starts after the 16-byte ftyp and the 8-byte mdat header, so videoAt =
		// 24. Sound follows the three video samples, so soundAt = 24 + 300 + 120 + 90 = 534.
		int videoAt = ftyp.length + 8, soundAt = videoAt + 510;
		// moov comes after mdat, so the offsets above already hold when the moov boxes are built.
		byte[] moov = box("moov", box("mvhd", new byte[100]), track("vide", videoAt, video), track("soun", soundAt, sound));
		return concat(ftyp, mdat, moov);
	}

	/**
	 * Looks up a file in the folder by name through DocumentFile, the same way the app's playlist
	 * entries refer to media.
	 */
	DocumentFile document(String name) {
		return DocumentFile.fromFile(usb.getRoot()).findFile(name);
	}

	/** Writes plain media with a trailer under name, masked by the app's own data source. */
	DocumentFile masked(String name, byte[] plain, String md5) throws Exception {
		// The masked file ends with the trailer as well, because the trailer is written before the
		// whole file is passed through the data source.
		File file = new File(usb.getRoot(), name);
		byte[] withTrailer = concat(plain, trailer(md5));
		Files.write(file.toPath(), withTrailer);
		DocumentFile doc = document(name);
		// readFileInfo is called on the plain file with its trailer before the source is loaded,
		// so the data source sees this file's info.
		MainActivity.currentFileInfo = MainActivity.readFileInfo(doc);
		OffsetMediaDataSource source = loaded(doc);
		byte[] masked = new byte[withTrailer.length];
		// One read of the whole length: the source XORs what it reads, so plain bytes come out
		// masked. Because the masking is its own inverse, later loads of the masked file serve the
		// plain bytes.
		assertEquals(masked.length, source.readAt(0, masked, 0, masked.length));
		// Shows that the read really changed the data, so the tests below are not just passing
		// unmasked files through.
		assertFalse(Arrays.equals(withTrailer, masked));
		Files.write(file.toPath(), masked);
		return doc;
	}

	/** A fresh data source with its chunk table loaded (each readAt needs its own under Robolectric). */
	OffsetMediaDataSource loaded(DocumentFile doc) throws InterruptedException {
		// Loading runs off the test thread, so progress is polled up to 500 times at 10 ms (about
		// 5 s) until it reports 100. After that the source is returned even if loading is not
		// done.
		OffsetMediaDataSource source = new OffsetMediaDataSource(doc, app);
		source.startLoading();
		for (int i = 0; i < 500 && source.getProgress() != 100; i++)
			Thread.sleep(10);
		return source;
	}

	void select(DocumentFile media, DocumentFile cover) {
		MainActivity.PlaylistEntry entry = new MainActivity.PlaylistEntry();
		entry.info = media;
		entry.cover = cover;
		MainActivity.playerItem.add(entry);
	}

	// ---- driving ----

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts PlayLocal as MainActivity does (request 47, no extras). */
	void start() {
		// setup() runs create, start and resume, but the surface does not exist yet; the tests
		// call surface() before playback can begin.
		controller = Robolectric.buildActivity(PlayLocal.class, new Intent(app, PlayLocal.class)).setup();
		player = controller.get();
	}

	/** What the device does once the window is up: the surface is created, then sized. */
	void surface() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(player.surfaceView).getFakeSurfaceHolder();
		// Loops over a copy of the callback list, so a callback that adds or removes callbacks
		// while it runs does not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 1080, 1920);
		}
	}

	/** Waits for the loader thread and lets the main looper run until playback starts. */
	void untilPlaying() throws InterruptedException {
		// Each pass gives the loader thread 10 ms of real time and then runs the main looper 100
		// ms ahead; after 300 passes the assertion reports the failure.
		for (int i = 0; i < 300 && !(player.mediaPlayer != null && player.mediaPlayer.isPlaying()); i++) {
			Thread.sleep(10);
			idle(100);
		}
		assertTrue(player.mediaPlayer.isPlaying());
	}

	/** The player's position once its pending seek is done (no time passes). */
	int position() {
		// idle(0) runs the posted seek without moving the clock, and the raw position does not add
		// elapsed play time, so skip steps compare exactly.
		idle(0);
		return shadowOf(player.mediaPlayer).getCurrentPositionRaw();
	}

	String dialogText() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Returns null when no dialog exists or the latest one is hidden, so polling loops can
		// wait on this value.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Lets the handlers posted by the click run before the test checks state.
		idle(10);
	}

	String playState() {
		Intent result = shadowOf(player).getResultIntent();
		// PlayLocal reports why it ended through this extra, for example "HOME", "NEXT",
		// "PREVIOUS", "ERROR" or "NOTENCRYPTED".
		return result == null ? null : result.getStringExtra("PLAYSTATE");
	}

	String text(int id) {
		// Expected dialog messages are looked up by id through the app's Controller, so the tests
		// compare against the same text the player shows.
		return new Controller(app).getText(id);
	}

	// ---- job 1: masked MP3 / MP4 from the USB folder, licence refusal, no trailer ----

	@Test
	public void playsMaskedMp3FromItsFrameTable() throws Exception {
		// a header with the reserved layer after the last frame ends the frame walk
		byte[] plain = concat(plainMp3(12), new byte[] { (byte) 0xFF, (byte) 0xF9, (byte) 0x90, 0 });
		// The four bytes after the last frame stop the frame walk there, so exactly 12 chunks are
		// found.
		select(masked("song.mp3", plain, OPTION_HASH), null);
		start();
		surface();
		untilPlaying();

		assertEquals(12, player.loader.chunks.length);
		byte[] served = new byte[(int) player.loader.getSize()];
		assertEquals(served.length, player.loader.readAt(0, served, 0, served.length));
		// The served bytes are plain: the loader unmasks every frame and passes the trailer
		// through as it is.
		assertArrayEquals(concat(plain, trailer(OPTION_HASH)), served);
		assertEquals(MainActivity.PlayState.PLAYING, MainActivity.playState);
		controller.destroy(); // the system ends the screen: the player goes with it
		assertNull(player.mediaPlayer);
	}

	// without an ID3 tag the first frame is at byte 0 (masked here frame by frame, not by the app)
	@Test
	public void playsMaskedMp3WithoutAnId3Tag() throws Exception {
		// Drops the 10-byte ID3 header, so the first frame sits at byte 0.
		byte[] plain = Arrays.copyOfRange(plainMp3(12), 10, 10 + 12 * 417);
		byte[] masked = plain.clone();
		for (int at = 0; at < masked.length; at += 417)
			PlayHttpTest.mask(masked, at, 417);
		Files.write(new File(usb.getRoot(), "song.mp3").toPath(), concat(masked, trailer(OPTION_HASH)));
		select(document("song.mp3"), null);
		start();
		surface();
		untilPlaying();

		assertEquals(12, player.loader.chunks.length);
		byte[] served = new byte[(int) player.loader.getSize()];
		assertEquals(served.length, player.loader.readAt(0, served, 0, served.length));
		assertArrayEquals(concat(plain, trailer(OPTION_HASH)), served);
	}

	@Test
	public void playsMaskedMp4FromItsSampleTables() throws Exception {
		byte[] plain = plainMp4();
		select(masked("clip.mp4", plain, OPTION_HASH), null);
		start();
		surface();
		untilPlaying();

		// Each stsz sample becomes one chunk: 3 video samples and 4 sound samples.
		assertEquals(3, player.loader.videoChunks.length);
		assertEquals(4, player.loader.soundChunks.length);
		byte[] served = new byte[(int) player.loader.getSize()];
		assertEquals(served.length, player.loader.readAt(0, served, 0, served.length));
		assertArrayEquals(concat(plain, trailer(OPTION_HASH)), served);
		assertEquals(60, MainActivity.endTime);

		// picked from a provider whose content URI, like a media store's, carries no name: typed by its name
		controller.destroy();
		// The provider below answers every URI with this one file, so the document URI with id "7"
		// needs no file name. The player must still treat it as video (isVideo) and find the same
		// 3 video chunks.
		NumberedDocument.name = "clip.mp4";
		// The provider reads files from the test folder, so it serves the same masked clip.mp4
		// written above.
		FolderDocumentsProvider.folder = usb.getRoot();
		Robolectric.setupContentProvider(NumberedDocument.class, "numbered");
		MainActivity.playerItem.clear();
		select(DocumentFile.fromSingleUri(app, DocumentsContract.buildDocumentUri("numbered", "7")), null);
		start();
		surface();
		untilPlaying();
		assertTrue(player.isVideo);
		assertEquals(3, player.loader.videoChunks.length);
	}

	/** Serves one file of the drive under the id "7". */
	public static class NumberedDocument extends FolderDocumentsProvider {
		static String name;

		/**
		 * Every request is sent to the document id "root/" plus the chosen name under the
		 * inherited authority, whatever id the caller asked for.
		 */
		static Uri named() {
			return DocumentsContract.buildDocumentUri(AUTHORITY, "root/" + name);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The query result describes the named file, so the display name seen for the "7" URI
			// is clip.mp4.
			return super.query(named(), projection, selection, selectionArgs, sortOrder);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return super.openFile(named(), mode);
		}
	}

	// compare mode with the original's picker cancelled plays as outside compare mode
	@Test
	public void compareModeWithoutAnOriginalPlaysAsWithout() throws Exception {
		byte[] plain = plainMp3(4);
		select(masked("song.mp3", plain, OPTION_HASH), null);
		// Compare mode is on but no original was picked, so served bytes must match the plain file
		// exactly, as outside compare mode.
		MainActivity.settings.compare_mode = true;
		MainActivity.originalFile = null;
		start();
		surface();
		untilPlaying();
		byte[] served = new byte[(int) player.loader.getSize()];
		assertEquals(served.length, player.loader.readAt(0, served, 0, served.length));
		assertArrayEquals(concat(plain, trailer(OPTION_HASH)), served);
	}

	@Test
	public void refusesAFileOfAnotherLicenceAndGoesHome() throws Exception {
		// The trailer hash differs from OPTION_HASH, so this file belongs to another licence.
		select(masked("song.mp3", plainMp3(4), "ffffffffffffffffffffffffffffffff"), null);
		start();
		surface();
		// Waits up to about 100 rounds for the refusal dialog, letting the loader thread and the
		// looper run in turn.
		for (int i = 0; i < 100 && dialogText() == null; i++) {
			Thread.sleep(10);
			idle(100);
		}
		assertEquals(text(24), dialogText());
		// The refusal comes before playback, so the player exists but is not playing.
		assertFalse(player.mediaPlayer.isPlaying());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("HOME", playState());
		assertTrue(player.isFinishing());

		// left before the refusal is told: the closed player tells nothing
		MainActivity.controlConfig.hideControlBarAlt = true;
		start();
		surface();
		// Waits until statusCode becomes 5, then leaves through home. After 4 s of looper time, no
		// new dialog may have been shown.
		for (int i = 0; i < 100 && player.statusCode != 5; i++) {
			Thread.sleep(10);
			idle(100);
		}
		player.controlPanel.homeButton.performClick();
		int shown = ShadowAlertDialog.getShownDialogs().size();
		idle(4000);
		assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void endsWithNotEncryptedForAFileWithoutTrailer() throws Exception {
		// No masking and no trailer are written, so the file is treated as not encrypted.
		Files.write(new File(usb.getRoot(), "plain.mp3").toPath(), plainMp3(4));
		select(document("plain.mp3"), null);
		// No surface() call is needed: the player ends during start with RESULT_CANCELED and
		// NOTENCRYPTED.
		start();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
		assertEquals("NOTENCRYPTED", playState());
		assertTrue(player.isFinishing());
	}

	@Test
	public void backWhileLoadingGoesHome() throws Exception {
		select(masked("song.mp3", plainMp3(8), OPTION_HASH), null);
		start();
		surface();
		// Back is pressed before loading ends and asks for confirmation; the positive button
		// leaves with HOME.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(AlertDialog.BUTTON_POSITIVE);
		idle(1000);
		assertEquals("HOME", playState());

		// the system ends the screen while it loads: the load ends and nothing plays afterwards
		start();
		surface();
		controller.destroy();
		// Gives the loader thread real time to notice the destroy. The looper then runs, so any
		// work posted late would run before the checks that nothing is left.
		Thread.sleep(300);
		idle(1000);
		assertNull(player.mediaPlayer);
		assertNull(player.loader);
	}

	// ---- job 2: the control panel ----

	@Test
	public void controlPanelDrivesThePlayerAndGoesHomeAfterConfirm() throws Exception {
		// With next disabled, the panel hides the next button instead of only disabling it.
		MainActivity.controlConfig.disableNext = true;
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume starts at 7, so the mute-and-unmute steps below have a known level to restore.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		select(masked("song.mp3", plainMp3(8), OPTION_HASH), null);
		start();
		surface();
		untilPlaying();
		ControlPanel panel = player.controlPanel;
		assertEquals(View.GONE, panel.nextButton.getVisibility());

		panel.playPauseButton.performClick();
		assertEquals(MainActivity.PlayState.PAUSE, MainActivity.playState);
		assertFalse(player.mediaPlayer.isPlaying());
		// A drag while paused must not keep the player from resuming on the next click.
		shadowOf(panel.seekBar).getOnSeekBarChangeListener().onProgressChanged(panel.seekBar, 10, true); // a drag while paused
		panel.playPauseButton.performClick();
		assertTrue(player.mediaPlayer.isPlaying());

		// 50 % of 60000 ms is 30000. Forward adds 15000 to reach 45000, a second forward would
		// reach 60000 at the end and is ignored, and backward returns to 30000.
		shadowOf(panel.seekBar).getOnSeekBarChangeListener().onProgressChanged(panel.seekBar, 50, true);
		assertEquals(30000, position());
		panel.forwardButton.performClick();
		assertEquals(45000, position());
		panel.forwardButton.performClick(); // 60 s would pass the end: ignored
		assertEquals(45000, position());
		panel.backwardButton.performClick();
		assertEquals(30000, position());

		// The first speed click moves from normal speed to 1.2×. The rate, the player params and
		// the button icon must all agree.
		panel.speedButton.performClick();
		assertEquals(MainActivity.SpeedRate.RATE_12, MainActivity.playbackRate);
		assertEquals(1.2f, player.mediaPlayer.getPlaybackParams().getSpeed(), 0.001f);
		assertEquals(R.drawable.ic_speed_120, shadowOf(panel.speedButton.getDrawable()).getCreatedFromResId());

		// Focus alone must not change the volume; only a click mutes it or brings it back.
		panel.soundButton.getOnFocusChangeListener().onFocusChange(panel.soundButton, true); // focus alone keeps the volume
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		panel.soundButton.performClick();
		assertEquals(MainActivity.OnOffState.OFF, MainActivity.onOffState);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		panel.soundButton.performClick();
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // 7 of 15 -> 46 % -> 6

		// Repeat cycles ONE, ALL, OFF and is kept in a static, so the mode survives the panel
		// being rebuilt by surfaceChanged.
		panel.repeatButton.performClick();
		assertEquals(MainActivity.RepeatMode.ONE, MainActivity.repeatMode);
		SurfaceHolder holder = shadowOf(player.surfaceView).getFakeSurfaceHolder();
		player.surfaceChanged(holder, 0, 100, 100); // the panel is rebuilt, as on rotation
		assertFalse(player.controlPanel.prevButton.isEnabled());
		player.controlPanel.repeatButton.performClick();
		assertEquals(MainActivity.RepeatMode.ALL, MainActivity.repeatMode);
		player.controlPanel.repeatButton.performClick();
		assertEquals(MainActivity.RepeatMode.OFF, MainActivity.repeatMode);

		player.controlPanel.homeButton.performClick();
		// Home asks for confirmation first; confirming returns RESULT_OK with HOME.
		assertEquals(text(83), dialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("HOME", playState());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
	}

	// ---- job 3: subtitles beside the media ----

	@Test
	public void showsEachCueAtItsTimeAndAPngCueAsImage() throws Exception {
		// Cue 1 runs from 1 s to 3 s with two text lines. Cue 2 runs from 4 s to 6 s, and its only
		// line names an image in the same folder.
		String srt = "1\r\n00:00:01,000 --> 00:00:03,000\r\nHello\r\nWorld\r\n\r\n"
				+ "2\r\n00:00:04,000 --> 00:00:06,000\r\npic.png\r\n";
		Files.write(new File(usb.getRoot(), "song.srt").toPath(), srt.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(usb.getRoot(), "song.en.srt").toPath(), srt.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(usb.getRoot(), "pic.png").toPath(), pngOf(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		DocumentFile media = masked("song.mp3", plainMp3(8), OPTION_HASH);
		select(media, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		// Subtitle discovery is run through MainActivity's own private lookup, which finds both
		// song.srt and song.en.srt beside the media.
		MainActivity.playerItem.get(0).srt = ReflectionHelpers.callInstanceMethod(main, "findVideoSubtitle",
				ReflectionHelpers.ClassParameter.from(DocumentFile.class, media));
		assertEquals(2, MainActivity.playerItem.get(0).srt.size());
		start();
		surface();
		untilPlaying();
		assertEquals(View.VISIBLE, player.controlPanel.ccButton.getVisibility());

		// About 1.5 s into playback, cue 1 shows, with the CRLF line break turned into "\n".
		idle(1500);
		assertEquals(View.VISIBLE, player.subtitleView.getVisibility());
		assertEquals("Hello\nWorld", player.subtitleView.getText().toString());
		// At about 4.5 s the image cue shows in coverView, and the text view is hidden.
		idle(3000);
		assertEquals(View.VISIBLE, player.coverView.getVisibility());
		assertEquals(View.INVISIBLE, player.subtitleView.getVisibility());

		String first = player.subtitleTracks.get(0).language, second = player.subtitleTracks.get(1).language;
		// The first cc click switches to the second track and puts its language in brackets after
		// the title. The second click turns subtitles off and clears the text.
		player.controlPanel.ccButton.performClick();
		assertEquals("song.mp3【" + second + "】", player.controlPanel.titleText.getText().toString());
		player.controlPanel.ccButton.performClick();
		assertEquals("song.mp3", player.controlPanel.titleText.getText().toString());
		assertEquals("", player.subtitleView.getText().toString());
		assertFalse(first.equals(second));
	}

	// ---- job 4: watermark ----

	@Test
	public void watermarkIsTheImageElseTheAccountPlacedByStyleOrBlinking() throws Exception {
		// The watermark is tried in three forms: an image document, plain account text, and text
		// rows placed by a style.
		DocumentFile media = masked("song.mp3", plainMp3(4), OPTION_HASH);
		select(media, null);
		Files.write(new File(usb.getRoot(), "watermark.png").toPath(), pngOf(Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888)));
		MainActivity.watermarkDocument = document("watermark.png");
		start();
		// The image goes to the poster view, and the text overlay is not created.
		assertNotNull(player.posterView.getDrawable());
		assertNull(player.subtitleOverlay);
		controller.destroy();

		MainActivity.watermarkDocument = null;
		MainActivity.pendingTitle = "alice";
		start();
		TextView overlay = player.overlayText;
		assertEquals("alice", overlay.getText().toString());
		// The account text is still visible at 10.5 s and gone by 15.5 s, which shows that it
		// blinks.
		idle(10500);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		idle(5000);
		assertEquals(View.GONE, overlay.getVisibility());
		controller.destroy();

		List<WatermarkSpec> rows = new ArrayList<>();
		// One row in opaque red, so the added TextView's colour can be checked as 0xFFFF0000.
		rows.add(new WatermarkSpec(new TextStyle(255, 0, 0, 255), 40));
		MainActivity.watermarkStyle = new WatermarkStyle(1, 2, 0.5f, rows);
		MainActivity.deviceState.SHOW_FLAG_A = false; // the style alone asks for the rows
		start();
		FrameLayout container = (FrameLayout) player.findViewById(R.id.control_container);
		int before = container.getChildCount();
		idle(2500);
		// The row is added as the first child after those present at start, about 2.5 s in.
		TextView row = (TextView) container.getChildAt(before);
		assertEquals("alice", row.getText().toString());
		assertEquals(0xFFFF0000, row.getCurrentTextColor());
		player.exitWith(PlayLocal.ExitReason.HOME); // leaving stops the placement
		// For 4 s after the exit, the child count stays at one added row, so no further rows are
		// placed.
		for (int i = 0; i < 8; i++) {
			idle(500);
			assertEquals(before + 1, container.getChildCount());
		}
	}

	/**
	 * Encodes at quality 100; PNG ignores quality, so the output is lossless.
	 */
	static byte[] pngOf(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	// ---- job 5: resume ----

	@Test
	public void savesThePositionAndOffersItNextTimeWhileWebStartPointsWin() throws Exception {
		MainActivity.controlConfig.hideControlBarAlt = true; // exits without confirm
		// An empty store file must count as no saved position, so the first start shows no resume
		// dialog.
		new File(app.getCacheDir(), "pos.tmp").createNewFile(); // an empty store is no saved position
		select(masked("song.mp3", plainMp3(8), OPTION_HASH), null);
		start();
		surface();
		untilPlaying();
		// After 5 s of looper time, the saved position is at least 4000 ms; some of the time may
		// pass before playback begins.
		idle(5000);
		long stoppedAt = player.playPosition;
		assertTrue(stoppedAt >= 4000);
		player.controlPanel.homeButton.performClick();
		assertEquals("HOME", playState());
		controller.destroy();

		start();
		// The second start finds the saved position and asks whether to resume before playing.
		assertEquals(text(50), dialogText());
		press(AlertDialog.BUTTON_POSITIVE); // resume
		surface();
		untilPlaying();
		assertTrue(player.mediaPlayer.getCurrentPosition() >= stoppedAt);
		player.controlPanel.prevButton.performClick();
		assertEquals("PREVIOUS", playState());
		controller.destroy();

		// A start point given by the web (lastPosition) skips the dialog and is used directly.
		MainActivity.lastPosition = 7000;
		start();
		assertNull(dialogText());
		assertEquals(7000, player.playPosition);
		MainActivity.TimeRange range = new MainActivity.TimeRange();
		// A byte-range start offset of 20000 wins over lastPosition 7000.
		range.startOffset = 20000;
		MainActivity.byteRanges.add(range);
		controller.destroy();
		start();
		assertEquals(20000, player.playPosition);
	}

	// ---- job 6: recorder guard ----

	@Test
	public void anInstalledRecorderPausesShowsTheListAndExitsWithError() throws Exception {
		PackageInfo recorder = new PackageInfo();
		recorder.packageName = "com.rsupport.mvagent";
		recorder.applicationInfo = new ApplicationInfo();
		recorder.applicationInfo.packageName = recorder.packageName;
		recorder.applicationInfo.nonLocalizedLabel = "Mobizen";
		select(masked("song.mp3", plainMp3(8), OPTION_HASH), null);
		start();
		surface();
		untilPlaying();
		// The first run's check ends with its exit, so only the later run's check can show a
		// dialog; the dialog count below proves it.
		player.exitWith(PlayLocal.ExitReason.NEXT); // an earlier track of the same start: its check ends with it
		// The recorder package is installed only after the first run, so only the second run can
		// detect it.
		shadowOf(app.getPackageManager()).installPackage(recorder);
		start();
		surface();
		untilPlaying();

		// The check fires after about 4 s of play. It pauses playback and lists each found app as
		// "(n) label" followed by CRLF.
		idle(4100);
		assertFalse(player.mediaPlayer.isPlaying());
		assertEquals("(1) Mobizen\r\n", dialogText());
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		// The negative button leaves with ERROR and RESULT_FIRST_USER.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("ERROR", playState());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(player).getResultCode());
	}

	// ---- job 7: audio cover ----

	@Test
	public void audioShowsTheFolderCoverElseTheDefault() throws Exception {
		Files.write(new File(usb.getRoot(), "cover.png").toPath(), pngOf(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
		select(masked("song.mp3", plainMp3(4), OPTION_HASH), document("cover.png"));
		start();
		surface();
		// The folder cover is shown at its own width of 20 px and is not copied into the cache.
		assertEquals(20, ((BitmapDrawable) player.controlPanel.thumbnail.getDrawable()).getBitmap().getWidth());
		assertFalse(new File(app.getCacheDir(), "cover.png").exists());
		controller.destroy();

		MainActivity.playerItem.clear();
		// Without a folder cover, the bundled default image is written to the cache as cover.png,
		// byte for byte.
		select(document("song.mp3"), null);
		start();
		surface();
		assertNotNull(player.controlPanel.thumbnail.getDrawable());
		byte[] bundled = readAll(app.getResources().openRawResource(R.drawable.cover_audio));
		assertArrayEquals(bundled, Files.readAllBytes(new File(app.getCacheDir(), "cover.png").toPath()));
	}

	static byte[] readAll(java.io.InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read() returns -1 at the end of the stream; with a non-empty buffer it never returns 0,
		// so the loop stops only at the end.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	// ---- rules the jobs rest on ----

	@Test
	public void subtitleParserKeysCaptionsByStartAndKeepsLines() throws Exception {
		File srt = usb.newFile("a.srt");
		// A leading BOM must not break the first cue number. Both cues start at 1 min 2.003 s,
		// which is 62003 ms.
		Files.write(srt.toPath(), ("\uFEFF1\n00:01:02,003 --> 00:01:04,000\nA\nB\n\n2\n00:01:02,003 --> 00:01:05,000\nC\n")
				.getBytes(StandardCharsets.UTF_8));
		SubtitleFile file = new SubtitleParser().parse(app, android.net.Uri.fromFile(srt));
		// The second caption with the same start is stored one millisecond later (62004), so
		// neither overwrites the other and the keys stay in order.
		assertEquals(Arrays.asList(62003, 62004), new ArrayList<>(file.captions.keySet()));
	}

	@Test
	public void theLastOfMoreThanAHundredCuesShows() throws Exception {
		StringBuilder srt = new StringBuilder();
		for (int i = 0; i < 100; i++)
			srt.append(String.format("%d\n00:00:%02d,%03d --> 00:00:%02d,%03d\ncue %d\n\n", i + 1, i / 5, i % 5 * 200, i / 5, i % 5 * 200 + 100, i));
		// Cue 101 runs from 20 s to 50 s, so about 25 s into playback it must be the text shown,
		// even after more than 100 earlier cues.
		srt.append("101\n00:00:20,000 --> 00:00:50,000\nlast\n");
		Files.write(new File(usb.getRoot(), "song.srt").toPath(), srt.toString().getBytes(StandardCharsets.UTF_8));
		select(masked("song.mp3", plainMp3(8), OPTION_HASH), null);
		MainActivity.SubtitleFile subtitle = new MainActivity.SubtitleFile();
		subtitle.file = document("song.srt");
		subtitle.language = "en";
		MainActivity.playerItem.get(0).srt.add(subtitle);
		start();
		surface();
		untilPlaying();
		idle(25000);
		assertEquals("last", player.subtitleView.getText().toString());
	}

	@Test
	public void dataSourceStopsAtTheEndOfTheFile() throws Exception {
		// Three frames give 10 + 3 × 417 = 1261 plain bytes. With the 59-byte trailer that makes
		// 1320, so one 4096-byte read covers the whole file.
		byte[] plain = plainMp3(3);
		DocumentFile doc = masked("song.mp3", plain, OPTION_HASH);
		OffsetMediaDataSource source = loaded(doc);
		long size = source.getSize();
		byte[] buffer = new byte[4096];
		// one read per instance under Robolectric: its lseek does not move the shared descriptor
		assertEquals(size, source.readAt(0, buffer, 0, buffer.length));
		assertArrayEquals(concat(plain, trailer(OPTION_HASH)), Arrays.copyOf(buffer, (int) size));
		// A read starting exactly at the size returns -1, on a freshly loaded source because of
		// the one-read limit noted above.
		assertEquals(-1, loaded(doc).readAt(size, buffer, 0, 16));
	}
}
