/*
 * Robolectric tests for the PlayerV2 screen, run the way the main screen launches it: protected
 * media is decoded, licensed, played and driven from the control panel. setUp resets
 * MainActivity's static playback state and builds a temporary drive that FolderDocumentsProvider
 * serves. The mp4, trailer and maskedMp4 helpers write a file whose moov is AES-masked and which
 * ends in a licence trailer. start() fills MainActivity's playlist statics, launches the activity
 * and feeds it a surface. Tests then advance the main looper with idle() and check the shadowed
 * MediaPlayer state, dialogs and the PLAYSTATE result. A media file must be written before start()
 * is called on it.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;


import android.os.Looper;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import usb.FolderDocumentsProvider;

/** Version-2 files (issue 6): PlayerV2 started as MainActivity's PLAYBACK_START starts it, behind isAllowed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerV2Test.PlayerWithSpeed.class)
public class PlayerV2Test {
	/** Robolectric's MediaPlayer shadow leaves the native playback parameters (speed) out; they hold a value here. */
	@Implements(MediaPlayer.class)
	public static class PlayerWithSpeed extends ShadowMediaPlayer {
		/**
		 * Starts at speed 1 so a read before any set still returns parameters. setPlaybackParams
		 * replaces the whole object, so the speed the panel sets can be read back through
		 * getPlaybackParams.
		 */
		private PlaybackParams params = new PlaybackParams().setSpeed(1f);

		@Implementation
		protected PlaybackParams getPlaybackParams() {
			return params;
		}

		@Implementation
		protected void setPlaybackParams(PlaybackParams params) {
			this.params = params;
		}
	}

	/**
	 * Gives each test a fresh folder that is removed afterwards, so setUp's newFolder("usb") never
	 * meets one left by another test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * VENDOR is 16 characters, so its bytes serve directly as the 16-byte AES IV. VENDOR+AGENT
	 * gives the 19 bytes the trailer XORs. UUID has the 13 characters of the trailer's UUID form.
	 */
	private static final String VENDOR = "VND0123456789ABC", AGENT = "AG1", UUID = "UUID000000042";
	private final Context context = RuntimeEnvironment.getApplication();
	private File lesson;
	/**
	 * Reassigned by the create listener to the most recently created MediaPlayer, so after a
	 * second start() the state() and position checks see the newest screen's player.
	 */
	private MediaPlayer player;
	/**
	 * Controller of the activity from the latest start(); destroying it ends that screen and its
	 * player.
	 */
	private ActivityController<PlayerV2> controller;
	/**
	 * Rebuilt for every test, because one test rewrites a box size in it before masking.
	 */
	private byte[] plainMp4;
	/**
	 * Byte offsets of the moov box within plainMp4, set by mp4(): 20 and 236.
	 */
	private long moovStart, moovEnd;

	@Before
	public void setUp() throws Exception {
		// MainActivity keeps its playback inputs in static fields that outlive a test in the same
		// JVM. Each one is reset here so that no test sees another test's playlist, licence,
		// repeat mode or saved position.
		MainActivity.settings = new MainActivity.AppSettings();
		MainActivity.deviceState = new MainActivity.DeviceState();
		MainActivity.controlConfig = new MainActivity.ControlConfig();
		MainActivity.licenseInfo = new MainActivity.LicenseInfo();
		MainActivity.licenseInfo.label = "SERIAL-1";
		MainActivity.byteRanges.clear();
		// A negative value means no remembered play position; periodOfTimeComesBeforePlayTime sets
		// a real one.
		MainActivity.lastPosition = -1;
		MainActivity.lastPlayEnabled = Boolean.TRUE;
		MainActivity.autoPlay = Boolean.FALSE;
		MainActivity.repeatMode = MainActivity.RepeatMode.ALL;
		MainActivity.watermarkStyle = null;
		MainActivity.pendingTitle = null;
		MainActivity.allowedCustomerId.clear();
		MainActivity.playerItem.clear();
		MainActivity.selectedIndices.clear();
		MainActivity.currentIndex = 0;

		// the USB drive: USB.config, option.ini (the licence of states 4/5) and a lesson folder
		File root = temp.newFolder("usb");
		lesson = new File(root, "eMedia/Contents/Lesson 1");
		lesson.mkdirs();
		// The path is relative, so the tests must run with the module root as working directory.
		Files.copy(new File("stubs/usb/sample/USB.config").toPath(), new File(root, "USB.config").toPath());
		Files.write(new File(root, "option.ini").toPath(), "[option]\nname=test\n".getBytes());
		// The provider is registered under its authority with the documents permission. This lets
		// DocumentFile.fromTreeUri in document() and the DiskContentLoader below resolve files
		// through it.
		FolderDocumentsProvider.folder = root;
		ProviderInfo info = new ProviderInfo();
		info.authority = FolderDocumentsProvider.AUTHORITY;
		info.exported = info.grantUriPermissions = true;
		info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
		Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
		// Created only after USB.config and option.ini exist. playMp4 uses this loader's
		// optionIniText as the masking key.
		MainActivity.usbSource = new DiskContentLoader(context, FolderDocumentsProvider.treeUri());

		// Every data source reports a 60000 ms duration and no preparation delay, so prepare
		// completes at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		plainMp4 = mp4();
	}

	/** ftyp, moov (size - 9 not a multiple of 16), mdat. */
	private byte[] mp4() throws Exception {
		// The file is written with big-endian ints: a 20-byte ftyp, a 216-byte moov and a 408-byte
		// mdat, 644 bytes in all.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(20);
		data.writeBytes("ftypisom");
		data.writeInt(0x200);
		data.writeBytes("isom");
		moovStart = out.size();
		// 8 + 9 + 192 + 7 = 216. maskedMp4 skips 9 bytes past the box start, leaving 207 bytes, of
		// which 192 (12 AES blocks) are masked and the last 15 stay plain.
		int moovSize = 8 + 9 + 16 * 12 + 7;
		data.writeInt(moovSize);
		data.writeBytes("moov");
		// Body bytes are i*7 truncated to a byte, unlike the mdat's i*13, so a window served from
		// the wrong place shows up in the comparison.
		for (int i = 8; i < moovSize; i++)
			data.write(i * 7);
		moovEnd = out.size();
		data.writeInt(8 + 400);
		data.writeBytes("mdat");
		for (int i = 0; i < 400; i++)
			data.write(i * 13);
		return out.toByteArray();
	}

	/** The v2 trailer FileInfo reads: CPTK, version 2, vendor and agent XOR 0xE1, UUID (13) or MD5 (32), size. */
	private static byte[] trailer(String id) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeBytes("CPTK");
		data.writeInt(2);
		for (byte b : (VENDOR + AGENT).getBytes())
			data.write(b ^ 0xE1);
		data.writeBytes(id);
		// The last int is the byte count written before it: 4 + 4 + 19 + 13 = 40 for a UUID, 4 + 4
		// + 19 + 32 = 59 for an MD5.
		data.writeInt(out.size());
		return out.toByteArray();
	}

	/** Masks the moov as Mp4HeaderParser unmasks it (AES/CBC/NoPadding, key = MD5 text, IV = vendor) and adds the trailer. */
	private File maskedMp4(String name, String md5) throws Exception {
		byte[] file = plainMp4.clone();
		// With moovStart 20 and moovEnd 236: from = 29 and length = 207 / 16 * 16 = 192. NoPadding
		// needs whole 16-byte blocks, hence the rounding.
		int from = (int) moovStart + 9, length = (int) (moovEnd - from) / 16 * 16;
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// The key is the 32 bytes of the MD5 text, so this is AES-256. The IV is VENDOR's 16
		// bytes.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.getBytes(), "AES"), new IvParameterSpec(VENDOR.getBytes()));
		// The ciphertext overwrites the plain bytes in place, so every box keeps its offset and
		// size.
		System.arraycopy(cipher.doFinal(file, from, length), 0, file, from, length);
		File media = new File(lesson, name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(file);
		// With an MD5 id the trailer is 63 bytes, so the masked file is 644 + 63 = 707 bytes.
		out.write(trailer(md5));
		Files.write(media.toPath(), out.toByteArray());
		return media;
	}

	private static DocumentFile document(File file) {
		// Walks down from the tree root one name at a time. findFile returns null for a missing
		// name, and the next step then fails with a NullPointerException.
		DocumentFile doc = DocumentFile.fromTreeUri(RuntimeEnvironment.getApplication(), FolderDocumentsProvider.treeUri());
		// The path is relative to the provider root, for example "eMedia/Contents/Lesson 1/a.mp4".
		String path = FolderDocumentsProvider.folder.toPath().relativize(file.toPath()).toString();
		for (String name : path.split("/"))
			doc = doc.findFile(name);
		return doc;
	}

	/** What PLAYBACK_START does for a version-2 file in the given state, then the surface appears. */
	private PlayerV2 start(int state, File media, File cover, File... subtitles) {
		// Per the tests, state 4 takes its licence from option.ini and state 6 from
		// allowedCustomerId.
		MainActivity.deviceState.STATE_CODE = state;
		MainActivity.PlaylistEntry entry = new MainActivity.PlaylistEntry();
		entry.info = document(media);
		entry.cover = cover == null ? null : document(cover);
		for (File srt : subtitles) {
			MainActivity.SubtitleFile subtitle = new MainActivity.SubtitleFile();
			subtitle.file = document(srt);
			// "a.en.srt" gives "en". A name without a dot would throw
			// ArrayIndexOutOfBoundsException.
			subtitle.language = srt.getName().split("\\.")[1];
			entry.srt.add(subtitle);
		}
		MainActivity.playerItem.add(entry);
		MainActivity.selectedIndices.add(MainActivity.playerItem.size() - 1);
		// currentIndex counts positions in selectedIndices, not in playerItem. A second start()
		// appends, so it points at the new entry.
		MainActivity.currentIndex = MainActivity.selectedIndices.size() - 1;
		MainActivity.playerV2Info = new MediaItem(context, entry);
		// setup() runs create, start and resume. The surface is then supplied by hand because
		// Robolectric never creates one.
		controller = Robolectric.buildActivity(PlayerV2.class, new Intent(context, PlayerV2.class)).setup();
		PlayerV2 activity = controller.get();
		surface(activity);
		return activity;
	}

	/** The surface appears once the layout is set (initViews may wait for the 49/50 answer). */
	private static void surface(PlayerV2 activity) {
		SurfaceView view = activity.findViewById(R.id.surfaceView);
		// A null view means the layout is not set yet, while the saved-position question is still
		// open. The test must call surface() again after answering it.
		if (view == null)
			return;
		activity.surfaceCreated(view.getHolder());
		// Reports a 480x800 surface. idle(0) then runs the work this posts for the current moment.
		activity.surfaceChanged(view.getHolder(), 0, 480, 800);
		idle(0);
	}

	private static void idle(long ms) {
		// Moves the main looper's clock forward and runs every task due within that time. This is
		// how the tests let playback, subtitle timing and periodic checks progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private ShadowMediaPlayer.State state() {
		return ((ShadowMediaPlayer) Shadow.extract(player)).getState();
	}

	private static void click(PlayerV2 activity, int id) {
		// panelView is private and read by reflection, so renaming that field breaks every click.
		View panel = ReflectionHelpers.getField(activity, "panelView");
		panel.findViewById(id).performClick();
		idle(0);
	}

	private static AlertDialog press(String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(message, dialog);
		// Only the start of the message is compared, so longer texts with details still match.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(message));
		dialog.getButton(button).performClick();
		idle(0);
		return dialog;
	}

	private static String returned(Activity activity, int code) {
		// The screen must already be finishing before its result code and PLAYSTATE extra are
		// read.
		assertTrue(activity.isFinishing());
		assertEquals(code, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra("PLAYSTATE");
	}

	private static byte[] read(HeaderMediaDataSource source, long position, int amount) {
		byte[] buffer = new byte[amount];
		// readAt's count is ignored here. Bytes it did not fill stay zero, which makes any array
		// comparison fail.
		source.readAt(position, buffer, 0, amount);
		return buffer;
	}

	private PlayerV2 playMp4() throws Exception {
		// Masked with the drive's own option.ini text, so the state-4 licence check accepts the
		// file.
		return start(4, maskedMp4("a.mp4", MainActivity.usbSource.optionIniText), null);
	}

	// job 1: the moov is served unmasked, the rest as it is; the player is prepared and started
	@Test
	public void maskedMp4PlaysWithItsMoovUnmasked() throws Exception {
		// The expected endTime is 60 because the media-info provider reports 60000 ms.
		PlayerV2 activity = playMp4();
		assertEquals(ShadowMediaPlayer.State.STARTED, state());
		assertEquals(MainActivity.PlayState.PLAYING, MainActivity.playState);
		assertEquals(60, MainActivity.endTime);
		HeaderMediaDataSource source = ReflectionHelpers.getField(activity, "mediaSource");
		// Reads all 644 media bytes from offset 0. The moov must come back unmasked and the rest
		// unchanged, while the trailer lies past this range.
		byte[] served = read(source, 0, plainMp4.length);
		assertArrayEquals(plainMp4, served);
		controller.destroy(); // the system ends the screen: the player goes with it
		assertEquals(ShadowMediaPlayer.State.END, state());
	}

	@Test
	public void fileOfAnotherLicenceIsRefused() throws Exception {
		// This MD5 is not the drive's option.ini text. The player is created but never given a
		// source, so it stays IDLE.
		start(4, maskedMp4("a.mp4", "0123456789abcdef0123456789abcdef"), null);
		assertEquals(ShadowMediaPlayer.State.IDLE, state());
		assertEquals(MainActivity.PlayState.STOP, MainActivity.playState);
		controller.destroy(); // the system ends the refused screen: the player goes with it
		assertEquals(ShadowMediaPlayer.State.END, state());
	}

	// windows across the moov's start, inside it and across its end give the plain bytes
	@Test
	public void windowsAcrossTheMoovArePlain() throws Exception {
		maskedMp4("a.mp4", MainActivity.usbSource.optionIniText);
		MainActivity.PlaylistEntry entry = new MainActivity.PlaylistEntry();
		entry.info = document(new File(lesson, "a.mp4"));
		MediaItem item = new MediaItem(context, entry);
		// The windows start at 24 (crossing into the masked part at 29), at 60 (inside it) and at
		// 233 (crossing moovEnd 236 into the mdat), each 64 bytes long.
		for (long from : new long[] { moovStart + 4, moovStart + 40, moovEnd - 3 }) {
			// Robolectric's Os.lseek only records the offset, and the JVM's FileInputStream.close
			// closes the descriptor: each read gets its own source, positioned as lseek does on a device.
			HeaderMediaDataSource source = new HeaderMediaDataSource(context, item);
			new FileInputStream(source.fileDescriptor).getChannel().position(from);
			assertArrayEquals("from " + from, Arrays.copyOfRange(plainMp4, (int) from, (int) from + 64), read(source, from, 64));
		}
	}

	// a provider that streams the file (short reads and skips, no way back) and a last box of size 0 (to the end)
	@Test(timeout = 20000)
	public void moovOfAStreamedFileWithAnOpenEndedLastBoxIsPlain() throws Exception {
		// Writing 0 as the mdat size at offset 236 makes the last box run to the end of the file.
		// Because plainMp4 itself is changed, it stays the expected output.
		ByteBuffer.wrap(plainMp4).putInt((int) moovEnd, 0);
		MainActivity.PlaylistEntry entry = new MainActivity.PlaylistEntry();
		entry.info = document(maskedMp4("a.mp4", MainActivity.usbSource.optionIniText));
		MediaItem item = new MediaItem(context, entry);
		byte[] file = Files.readAllBytes(new File(lesson, "a.mp4").toPath());
		// Each open of the URI gets a fresh stream over the same bytes. Reads and skips return at
		// most 64 bytes, so the source must loop, and the timeout fails a loop that never ends.
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(entry.info.getUri(), () -> new ByteArrayInputStream(file) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 64));
			}

			@Override
			public synchronized long skip(long n) {
				return super.skip(Math.min(n, 64));
			}
		});
		assertArrayEquals(plainMp4, read(new HeaderMediaDataSource(context, item), 0, plainMp4.length));
	}

	// a read across the end of the file gives the bytes left; one at the end gives the end of the stream (-1)
	@Test
	public void readsStopAtTheEndOfTheFile() throws Exception {
		File media = maskedMp4("a.mp4", MainActivity.usbSource.optionIniText);
		MainActivity.PlaylistEntry entry = new MainActivity.PlaylistEntry();
		entry.info = document(media);
		MediaItem item = new MediaItem(context, entry);
		// 707 bytes, which counts the trailer, so reads are measured against the full file length.
		long size = media.length();
		HeaderMediaDataSource source = new HeaderMediaDataSource(context, item);
		new FileInputStream(source.fileDescriptor).getChannel().position(size - 10);
		// From 697, only 10 of the 64 requested bytes remain.
		assertEquals(10, source.readAt(size - 10, new byte[64], 0, 64));
		// A fresh source is used because reading at exactly the file length must report the end of
		// the stream.
		assertEquals(-1, new HeaderMediaDataSource(context, item).readAt(size, new byte[64], 0, 64));
	}

	// job 2: a v2 MP3 (UUID licence, state 6) plays as it is, with the folder's cover in the panel
	@Test
	public void v2Mp3PlaysFromTheUsbFolder() throws Exception {
		// 3000 bytes: "ID3", zeros up to byte 9, then (i*31) as a byte from index 10 on.
		byte[] mp3 = new byte[3000];
		System.arraycopy("ID3".getBytes(), 0, mp3, 0, 3);
		for (int i = 10; i < mp3.length; i++)
			mp3[i] = (byte) (i * 31);
		File media = new File(lesson, "song.mp3");
		Files.write(media.toPath(), mp3);
		// Appends a 44-byte trailer (4 + 4 + 19 + 13 + 4) carrying the UUID after the audio.
		Files.write(media.toPath(), trailer(UUID), java.nio.file.StandardOpenOption.APPEND);
		File cover = new File(lesson, "cover.png");
		Files.copy(new File("src/main/res/raw/video_cover.png").toPath(), cover.toPath());
		// Puts the trailer's UUID in allowedCustomerId, which is what lets the state-6 licence
		// check pass.
		MainActivity.allowedCustomerId.add(UUID);
		PlayerV2 activity = start(6, media, cover);
		assertEquals(ShadowMediaPlayer.State.STARTED, state());
		HeaderMediaDataSource source = ReflectionHelpers.getField(activity, "mediaSource");
		// Only the first 3000 bytes are compared, so the trailer stays out of the check.
		assertArrayEquals(mp3, read(source, 0, mp3.length));
		View panel = ReflectionHelpers.getField(activity, "panelView");
		assertNotNull(((ImageButton) panel.findViewById(R.id.ImageButton_Thumbnail)).getDrawable());
	}

	// job 3: the panel acts on the player; Home asks 14/83 and returns HOME
	@Test
	public void panelDrivesThePlayerAndHomeReturns() throws Exception {
		PlayerV2 activity = playMp4();
		click(activity, R.id.ImageButton_PlayPause);
		assertEquals(ShadowMediaPlayer.State.PAUSED, state());
		ControlPanel panel = ReflectionHelpers.getField(activity, "controlPanel");
		// fromUser true makes the callback act as a user drag made while playback is paused.
		shadowOf(panel.seekBar).getOnSeekBarChangeListener().onProgressChanged(panel.seekBar, 10, true); // a drag while paused
		click(activity, R.id.ImageButton_PlayPause);
		assertEquals(ShadowMediaPlayer.State.STARTED, state());
		idle(5000);
		click(activity, R.id.ImageButton_Forward);
		assertTrue(player.getCurrentPosition() >= 19000);
		click(activity, R.id.ImageButton_Speed);
		// One press of the speed button takes the speed from 1 to 1.2, read back through
		// PlayerWithSpeed.
		assertEquals(1.2f, player.getPlaybackParams().getSpeed(), 0.001f);
		click(activity, R.id.ImageButton_Sound);
		assertEquals(0, ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(activity, R.id.ImageButton_Home);
		// Home pauses the player before it asks whether to leave.
		assertEquals(ShadowMediaPlayer.State.PAUSED, state());
		press("Leave playback?", AlertDialog.BUTTON_POSITIVE);
		assertEquals("HOME", returned(activity, Activity.RESULT_OK));
	}

	@Test
	public void hiddenBarLeavesWithoutAskingAndHomeInAutoPlayExits() throws Exception {
		// With the bar hidden, Next and Home leave without asking.
		MainActivity.controlConfig.hideControlBarAlt = true;
		PlayerV2 activity = playMp4();
		click(activity, R.id.ImageButton_Next);
		assertEquals("NEXT", returned(activity, Activity.RESULT_OK));
		MainActivity.autoPlay = true;
		// Reuses the a.mp4 already on disk. With autoPlay on, Home returns EXIT with result code 1
		// instead of RESULT_OK.
		activity = start(4, new File(lesson, "a.mp4"), null);
		click(activity, R.id.ImageButton_Home);
		assertEquals("EXIT", returned(activity, 1));
	}

	// job 4: captions of the .srt beside the media, a ".png" caption shows that image; the last of 10 shows too
	@Test
	public void subtitlesBesideTheMediaShowTextAndImages() throws Exception {
		StringBuilder srt = new StringBuilder();
		// Cue i runs from i s to i.9 s, for example "00:00:03,000 --> 00:00:03,900". The
		// single-digit second field works only because there are 10 cues.
		for (int i = 0; i < 10; i++)
			srt.append(i + 1).append("\n00:00:0").append(i).append(",000 --> 00:00:0").append(i).append(",900\n")
					.append(i == 9 ? "pic.png" : "line " + i).append("\n\n");
		File subtitles = new File(lesson, "a.en.srt");
		Files.write(subtitles.toPath(), srt.toString().getBytes());
		Files.copy(new File("src/main/res/raw/music_cover.png").toPath(), new File(lesson, "pic.png").toPath());
		PlayerV2 activity = start(4, maskedMp4("a.mp4", MainActivity.usbSource.optionIniText), null, subtitles);
		idle(3500);
		TextView text = activity.findViewById(R.id.subtitleText);
		assertEquals("line 3", text.getText().toString());
		// At 9.5 s playback is in the last cue, whose text names the pic.png copied beside the
		// media.
		idle(6000);
		ImageView image = activity.findViewById(R.id.coverImage);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());
		// Turning captions off clears the text view.
		click(activity, R.id.ImageButton_CC);
		assertEquals("", text.getText().toString());
	}

	// job 4: the watermark is the account (or serial) text placed by the configured style over the video
	@Test
	public void watermarkTextFollowsTheConfiguredStyle() throws Exception {
		MainActivity.deviceState.SHOW_FLAG_A = true;
		MainActivity.pendingTitle = "account-7";
		MainActivity.watermarkStyle = new WatermarkStyle(1, 1, 0.5f,
				Arrays.asList(new WatermarkSpec(new TextStyle(255, 0, 0, 255), 40)));
		PlayerV2 activity = playMp4();
		FrameLayout video = activity.findViewById(R.id.video);
		int before = video.getChildCount();
		// After 2.5 s exactly one TextView holding the title has been added to the video frame, at
		// index before.
		idle(2500);
		assertEquals(before + 1, video.getChildCount());
		assertEquals("account-7", ((TextView) video.getChildAt(before)).getText().toString());
		// leaving stops the placement: no row is removed or added any more
		MainActivity.controlConfig.hideControlBarAlt = true;
		click(activity, R.id.ImageButton_Home);
		for (int i = 0; i < 8; i++) {
			idle(500);
			assertEquals(before + 1, video.getChildCount());
		}
	}

	@Test
	public void watermarkImageOfTheUsbShowsInPlaceOfText() throws Exception {
		MainActivity.deviceState.SHOW_FLAG_A = true;
		File mark = new File(lesson, "watermark.png");
		Files.copy(new File("src/main/res/raw/music_cover.png").toPath(), mark.toPath());
		// When the drive supplies a watermark image, it is shown in coverView and infoView is
		// hidden.
		MainActivity.usbSource.watermarkDoc = document(mark);
		PlayerV2 activity = playMp4();
		assertNotNull(((ImageView) activity.findViewById(R.id.coverView)).getDrawable());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.infoView).getVisibility());
	}

	// job 5: the position is saved on leaving; the next start offers it (49/50) and OK resumes there
	@Test
	public void savedPositionIsOfferedAgain() throws Exception {
		PlayerV2 activity = playMp4();
		// Plays 7 s so that leaving saves a position of at least 6000 ms.
		idle(7000);
		click(activity, R.id.ImageButton_Home);
		press("Leave playback?", AlertDialog.BUTTON_POSITIVE);
		activity = start(4, new File(lesson, "a.mp4"), null);
		// No media source exists while the resume question is open.
		assertNull(ReflectionHelpers.getField(activity, "mediaSource"));
		press("Continue from where you stopped", AlertDialog.BUTTON_POSITIVE);
		// The surface is supplied again because the layout was only set after the answer.
		surface(activity);
		assertTrue(player.getCurrentPosition() >= 6000);
	}

	// an empty pos.tmp (a write cut short) starts from 0 without asking
	@Test
	public void emptySavedPositionFileStartsFromZero() throws Exception {
		// pos.tmp in the cache directory is the saved-position file. A zero-length one must not
		// trigger the resume question.
		Files.write(new File(context.getCacheDir(), "pos.tmp").toPath(), new byte[0]);
		playMp4();
		assertEquals(ShadowMediaPlayer.State.STARTED, state());
		assertTrue(player.getCurrentPosition() < 1000);
	}

	@Test
	public void periodOfTimeComesBeforePlayTime() throws Exception {
		MainActivity.TimeRange range = new MainActivity.TimeRange();
		// A time range's startOffset of 30000 wins over lastPosition 12000. After the ranges are
		// cleared, the next start uses 12000.
		range.startOffset = 30000;
		MainActivity.byteRanges.add(range);
		MainActivity.lastPosition = 12000;
		playMp4();
		assertEquals(30000, player.getCurrentPosition());
		MainActivity.byteRanges.clear();
		start(4, new File(lesson, "a.mp4"), null);
		assertEquals(12000, player.getCurrentPosition());
	}

	@Test
	public void endLoopsOnRepeatOneElseReturnsNext() throws Exception {
		MainActivity.repeatMode = MainActivity.RepeatMode.ONE;
		PlayerV2 activity = playMp4();
		idle(4000);
		((ShadowMediaPlayer) Shadow.extract(player)).invokeCompletionListener();
		assertFalse(activity.isFinishing());
		assertTrue(player.getCurrentPosition() < 1000);
		MainActivity.repeatMode = MainActivity.RepeatMode.ALL;
		((ShadowMediaPlayer) Shadow.extract(player)).invokeCompletionListener();
		assertEquals("NEXT", returned(activity, Activity.RESULT_OK));
		// Leaving at the end of the track removes the saved position instead of keeping it.
		assertFalse(new File(context.getCacheDir(), "pos.tmp").exists());
	}

	// job 6: a recorder app pauses playback, 59 lists it, and either answer returns ERROR (the app exits)
	@Test
	public void recorderPausesAndEndsWithError() throws Exception {
		MainActivity.controlConfig.hideControlBarAlt = true;
		// This first screen leaves at once. Its recorder check must end with it and must add no
		// dialog later.
		click(playMp4(), R.id.ImageButton_Next); // an earlier track of the same start: its check ends with it
		PlayerV2 activity = start(4, new File(lesson, "a.mp4"), null);
		PackageInfo recorder = new PackageInfo();
		recorder.packageName = "com.rec.screen";
		recorder.applicationInfo = new ApplicationInfo();
		recorder.applicationInfo.packageName = recorder.packageName;
		recorder.applicationInfo.nonLocalizedLabel = "Rec Screen";
		// The recorder is installed after playback starts, and the 4100 ms idle lets the periodic
		// check find it.
		shadowOf(context.getPackageManager()).installPackage(recorder);
		idle(4100);
		assertEquals(ShadowMediaPlayer.State.PAUSED, state());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("(1) Rec Screen"));
		// Exactly one dialog was shown in the whole test, so the earlier screen's check raised
		// none.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals("ERROR", returned(activity, 1));

		// left between the finding and its message: the closed player tells nothing
		new File(context.getCacheDir(), "pos.tmp").delete();
		// pos.tmp has just been deleted, so this start plays at once instead of asking about a
		// saved position.
		activity = start(4, new File(lesson, "a.mp4"), null);
		// 3.5 s stays under the 4100 ms after which the recorder was reported. Leaving now and
		// idling 1 s more must raise no second dialog.
		idle(3500);
		click(activity, R.id.ImageButton_Next);
		assertEquals("NEXT", returned(activity, Activity.RESULT_OK));
		idle(1000);
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}
}
