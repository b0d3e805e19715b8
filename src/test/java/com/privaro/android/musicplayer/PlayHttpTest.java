/*
 * Tests PlayHttp and BufferedMediaDataSource streaming a portal item from PortalService, and
 * compares what the data source hands the player with the unmasked bytes. The helpers build
 * byte-exact media: mp4, soundOnlyMp4 and mp3 generate files from seeded randoms, mask scrambles
 * each sample or frame, and withTrailer appends the 40-byte trailer that readURLInfo parses. serve
 * writes a file into PortalService.folder and adds its MediaItem. setUp rebuilds MainActivity's
 * statics for state 16 with UUID ids. Tests start the activity through start(). Their await
 * advances the looper clock and also sleeps in real time, so server threads get to answer.
 */
package com.privaro.android.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;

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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.media.PlaybackListener;

import stubserver.PortalService;
import stubserver.StubServer;

/** PlayHttp (issue 7): a portal item streamed by ranges from the stand-in, as PLAYBACK_START starts it in state 16. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerV2Test.PlayerWithSpeed.class)
public class PlayHttpTest {
	/**
	 * PortalService.folder points at this folder, so every file a test writes here can be served.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The lengths matter to withTrailer: VENDOR has 16 characters and UUID has 13.
	 */
	static final String VENDOR = "VND0123456789ABC", UUID = "UUID000000042";
	/**
	 * mask XORs every masked byte with a value derived from KEY.
	 */
	static final byte KEY = 'V';

	@Before
	public void setUp() throws IOException {
		PortalService.start();
		// Set after start so the server reads this test's fresh folder.
		PortalService.folder = temp.getRoot();
		MainActivity.settings = new MainActivity.AppSettings();
		MainActivity.deviceState = new MainActivity.DeviceState();
		// Fresh state objects, then state 16 with UUID ids, so each test starts like
		// PLAYBACK_START in that state.
		MainActivity.deviceState.STATE_CODE = 16;
		MainActivity.deviceState.ID_TYPE = MainActivity.IdType.UUID;
		MainActivity.controlConfig = new MainActivity.ControlConfig();
		MainActivity.licenseInfo = new MainActivity.LicenseInfo();
		MainActivity.playState = MainActivity.PlayState.STOP;
		MainActivity.repeatMode = MainActivity.RepeatMode.ALL;
		MainActivity.watermarkStyle = null;
		MainActivity.pendingTitle = null;
		MainActivity.mediaItems.clear();
		MainActivity.selectedIndices.clear();
		// Only the first item is selected, and playback starts at it.
		MainActivity.selectedIndices.add(0);
		MainActivity.currentIndex = 0;
		MainActivity.allowedCustomerId.clear();
		// Every MediaPlayer source reports 60000 ms, so seekTo(30000) lands inside the media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Serves bytes as /m/name and lists it as getInfo.php would; returns the item. */
	static MainActivity.MediaItem serve(File folder, String name, byte[] bytes) throws IOException {
		Files.write(new File(folder, name).toPath(), bytes);
		MainActivity.MediaItem item = new MainActivity.MediaItem();
		item.url = StubServer.BASE + "m/" + name;
		// The size includes the trailer, since callers pass the trailered bytes.
		item.size = bytes.length;
		MainActivity.mediaItems.add(item);
		return item;
	}

	/** The v1 trailer readURLInfo reads: CPTK, vendor and agent XOR 0xE1, the 13-character id, the struct size. */
	static byte[] withTrailer(byte[] media, String uuid) {
		// Adds 40 zero bytes after the media to hold the trailer.
		byte[] out = Arrays.copyOf(media, media.length + 40);
		// 36 bytes: "CPTK" (4) + VENDOR (16) + "AG1" (3) + a 13-character id. Any other id length
		// breaks the fixed 36-byte copy.
		byte[] tail = ("CPTK" + VENDOR + "AG1" + uuid).getBytes();
		// Indices 4 to 22 cover the vendor (4–19) and "AG1" (20–22). The marker and the id stay
		// plain.
		for (int i = 4; i < 23; i++)
			tail[i] ^= (byte) 0xE1;
		System.arraycopy(tail, 0, out, media.length, 36);
		// Bytes 36 to 38 of the trailer stay zero, and the last byte holds the struct size, 36.
		// For media of length n, the trailer takes n to n+39.
		out[media.length + 39] = 36;
		return out;
	}

	/** Masks a sample or frame the way the players unmask it: data[5..len) ^= data[4] ^ key. */
	static void mask(byte[] data, int start, int length) {
		// The mask is taken from byte 4 before the loop, which starts at byte 5, so byte 4 stays
		// plain for unmasking. Example: data[start+4] = 0x10 and 'V' = 0x56 give m = 0x46.
		byte m = (byte) (data[start + 4] ^ KEY);
		for (int i = start + 5; i < start + length; i++)
			data[i] ^= m;
	}

	private static void box(DataOutputStream out, String type, byte[]... parts) throws IOException {
		// The box size counts the 8-byte header (size plus type) and all its parts.
		int size = 8;
		for (byte[] part : parts)
			size += part.length;
		out.writeInt(size);
		// writeBytes keeps the low byte of each char, so a 4-letter type becomes 4 bytes.
		out.writeBytes(type);
		for (byte[] part : parts)
			out.write(part);
	}

	private static byte[] box(String type, byte[]... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		box(new DataOutputStream(bytes), type, parts);
		return bytes.toByteArray();
	}

	private static byte[] ints(int... values) {
		// Big-endian: 0x10000 becomes 00 01 00 00.
		byte[] out = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			for (int b = 0; b < 4; b++)
				out[i * 4 + b] = (byte) (values[i] >> (24 - 8 * b));
		return out;
	}

	private static byte[] track(String handler, int[] sizes, int[] offsets) throws IOException {
		// stsc has one entry: chunk 1 onward holds one sample each, with description 1. stsz has
		// sample size 0, so the per-sample table follows, and stco lists one offset per chunk.
		byte[] stbl = box("stbl", box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, sizes.length), ints(sizes)),
				box("stco", ints(0, offsets.length), ints(offsets)));
		// hdlr: version and flags, pre_defined 0, the handler type, then 13 zero bytes (12
		// reserved bytes and an empty name).
		byte[] hdlr = box("hdlr", ints(0, 0), handler.getBytes(), new byte[13]);
		// mdhd: version and flags, creation and modification times, timescale 1000 and duration
		// 10000, so each track lasts 10 s.
		return box("trak", box("tkhd", new byte[84]), box("mdia", box("mdhd", ints(0, 0, 0, 1000, 10000, 0)), hdlr,
				box("minf", stbl)));
	}

	/** ftyp, moov (a video and a sound track, one sample a chunk), mdat of interleaved random samples, masked when asked. */
	static byte[] mp4(boolean masked) throws IOException {
		int count = 50, video = 40000, sound = 9000;
		int[] videoSizes = new int[count], soundSizes = new int[count], videoAt = new int[count], soundAt = new int[count];
		Arrays.fill(videoSizes, video);
		Arrays.fill(soundSizes, sound);
		// The moov size is measured with all-zero offsets. The offsets only change values and not
		// lengths, so the final moov has the same size.
		int moovSize = box("moov", box("mvhd", new byte[100]), track("vide", videoSizes, videoAt), track("soun", soundSizes, soundAt)).length;
		// ftyp is 20 bytes (8 + "isom" + version + "isom"). Adding moov and mdat's 8-byte header
		// gives the first sample's offset.
		int at = 20 + moovSize + 8;
		// The samples are interleaved in pairs: at, at+40000 for the sound, then at+49000 for the
		// next video sample.
		for (int i = 0; i < count; i++, at += video + sound) {
			videoAt[i] = at;
			soundAt[i] = at + video;
		}
		byte[] mvhd = new byte[100];
		// mvhd: timescale 1000, duration 10000, and rate 0x10000 (1.0 in 16.16 fixed point). The
		// rest stays zero.
		System.arraycopy(ints(0, 0, 0, 1000, 10000, 0x10000), 0, mvhd, 0, 24);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		box(out, "ftyp", "isom".getBytes(), ints(0), "isom".getBytes());
		box(out, "moov", box("mvhd", mvhd), track("vide", videoSizes, videoAt), track("soun", soundSizes, soundAt));
		byte[] samples = new byte[count * (video + sound)];
		// Seed 7 makes the masked and the plain call produce the same samples, so the two files
		// differ only by the mask.
		new Random(7).nextBytes(samples);
		box(out, "mdat", samples);
		byte[] file = bytes.toByteArray();
		// Offsets are file positions, so each sample is masked in place over its own length.
		for (int i = 0; masked && i < count; i++) {
			mask(file, videoAt[i], video);
			mask(file, soundAt[i], sound);
		}
		return file;
	}

	/** ftyp, moov with a sound track only, mdat of three samples: the second starts 2 bytes before the second block and runs past its end. */
	static byte[] soundOnlyMp4(boolean masked) throws IOException {
		// sizes[0] is 0 for now and filled in below. The table length is what fixes the moov size.
		int[] sizes = { 0, 1200000, 300000 }, at = new int[3];
		// The first sample starts right after ftyp, moov and mdat's header.
		at[0] = 20 + box("moov", box("mvhd", new byte[100]), track("soun", sizes, at)).length + 8;
		// 1048574 is 2 bytes before 1 MiB. The second sample ends at 2248574, past 2 MiB
		// (2097152), so it spans a whole block.
		at[1] = 1024 * 1024 - 2;
		at[2] = at[1] + sizes[1];
		// The first sample fills the gap from at[0] to at[1].
		sizes[0] = at[1] - at[0];
		byte[] mvhd = new byte[100];
		System.arraycopy(ints(0, 0, 0, 1000, 10000, 0x10000), 0, mvhd, 0, 24);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		box(out, "ftyp", "isom".getBytes(), ints(0), "isom".getBytes());
		box(out, "moov", box("mvhd", mvhd), track("soun", sizes, at));
		// mdat runs from the first sample to the end of the third.
		byte[] samples = new byte[at[2] + sizes[2] - at[0]];
		new Random(7).nextBytes(samples);
		box(out, "mdat", samples);
		byte[] file = bytes.toByteArray();
		for (int i = 0; masked && i < 3; i++)
			mask(file, at[i], sizes[i]);
		return file;
	}

	/** An ID3 tag, then CBR MPEG-1 layer III frames (128 kbit/s, 44.1 kHz: 417 bytes) with payloads free of 0xFF. */
	static byte[] mp3(boolean masked, int frames) {
		// A 10-byte ID3 header and a 1000-byte tag, so frames start at byte 1010. 128000 × 144 /
		// 44100 gives 417 bytes per frame, without padding.
		int tag = 1000, length = 417, start = 10 + tag;
		byte[] file = new byte[start + frames * length];
		// The ID3 size is syncsafe, 7 bits a byte: 1000 >> 7 = 7 and 1000 & 0x7F = 104, and 7 ×
		// 128 + 104 = 1000.
		System.arraycopy(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (tag >> 7), (byte) (tag & 0x7F) }, 0, file, 0, 10);
		Random random = new Random(3);
		for (int at = start; at < file.length; at += length) {
			// FF FB is frame sync with MPEG-1 layer III and no CRC. 0x90 is bitrate index 9 (128
			// kbit/s), 44.1 kHz, no padding.
			System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0 }, 0, file, at, 4);
			for (int i = 4; i < length; i++)
				file[at + i] = (byte) random.nextInt(255);
			if (masked)
				mask(file, at, length);
		}
		return file;
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds, each moving the looper clock 100 ms (30 s simulated) and sleeping 20
		// ms in real time for the server threads.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/**
	 * Static so a test can later drive the activity's lifecycle, as destroy() does below.
	 */
	static ActivityController<PlayHttp> controller;

	/** Starts PlayHttp as PLAYBACK_START does and gives it its surface. */
	static PlayHttp start() {
		controller = Robolectric.buildActivity(PlayHttp.class).setup();
		PlayHttp play = controller.get();
		// The test calls the surface callbacks itself, with a portrait size 1080 wide and 1920
		// high.
		play.surfaceCreated(play.surfaceView.getHolder());
		play.surfaceChanged(play.surfaceView.getHolder(), 0, 1080, 1920);
		return play;
	}

	/** Waits until the player plays, then reads the whole stream through its data source: the plain file. */
	static void playsWhole(PlayHttp play, byte[] plain) throws InterruptedException {
		await("playing", () -> play.mediaPlayer != null && play.mediaPlayer.isPlaying());
		byte[] read = new byte[plain.length];
		// The last chunk asks for more than is left. The data source caps the read at the file
		// size, as the first test asserts, so the copy stays inside read.
		for (int at = 0; at < plain.length; at += 100000)
			PlayHttp.dataSource.readAt(at, read, at, 100000);
		assertArrayEquals(plain, read);
	}

	static void press(int button) {
		// The latest dialog of any kind, cast to AlertDialog so its buttons can be clicked.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamsMaskedMp4AndServesPlainBytes() throws Exception {
		// Same trailer on both, so only the masked samples differ between what is served and what
		// is expected.
		byte[] plain = withTrailer(mp4(false), UUID);
		serve(temp.getRoot(), "lesson.mp4", withTrailer(mp4(true), UUID));
		MainActivity.allowedCustomerId.add(UUID);
		MainActivity.deviceState.SHOW_FLAG_A = true; // no account and no serial: no watermark text

		PlayHttp play = start();
		await("playing", () -> play.mediaPlayer != null && play.mediaPlayer.isPlaying());
		// Seeking is enabled for a streamed item.
		assertTrue(play.controls.forwardButton.isEnabled() && play.controls.backwardButton.isEnabled());
		Configuration turned = new Configuration(play.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A rotation in the middle of playback must not disturb the data source read below.
		play.onConfigurationChanged(turned);
		byte[] read = new byte[plain.length];
		for (int at = 0; at < plain.length; at += 100000)
			assertEquals(Math.min(100000, plain.length - at), PlayHttp.dataSource.readAt(at, read, at, 100000));
		assertArrayEquals(plain, read);

		// the panel, as in the local player: pause, then Home confirmed keeps the position for next time
		play.controls.playPauseButton.performClick();
		assertEquals(MainActivity.PlayState.PAUSE, MainActivity.playState);
		// A known position is set directly before Home, so the next start can offer it.
		play.position = 4;
		play.controls.homeButton.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("HOME", shadowOf(play).getResultIntent().getStringExtra("PLAYSTATE"));
		assertTrue(play.isFinishing());

		// A new PlayHttp finds the kept position and asks with the text numbered 50.
		Robolectric.buildActivity(PlayHttp.class).setup();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(new app.media.Controller(play).getText(50)));
	}

	/** What a data source reports to its player; it stops the source at the first progress when asked. */
	static class Reports implements PlaybackListener {
		/**
		 * When set, the first progress report stops this source, which simulates the player
		 * leaving while the header loads.
		 */
		BufferedMediaDataSource stopAtProgress;
		boolean completed;
		String error;
		public void onProgress(int percent) { if (stopAtProgress != null) stopAtProgress.stop2(); }
		public void onCompleted() { completed = true; }
		public void onError(String message) { error = message; }
		public void onPrepared() { }
		public void onSeek(int position) { }
	}

	static BufferedMediaDataSource source(MainActivity.MediaItem item, Reports reports) {
		// currentFileInfo is filled from the item's trailer before the source is built, as the
		// source is created without its own trailer parsing here.
		MainActivity.currentFileInfo = MainActivity.readURLInfo(item.url, item.size);
		return new BufferedMediaDataSource(RuntimeEnvironment.getApplication(), item.url, item.size, reports);
	}

	// a stop (the player left) while the header blocks load ends the load: no initial buffering follows
	@Test
	public void stopWhileTheHeaderLoadsEndsTheLoad() throws Exception {
		Reports reports = new Reports();
		BufferedMediaDataSource source = source(serve(temp.getRoot(), "lesson.mp4", withTrailer(mp4(true), UUID)), reports);
		// Set after the source exists, so its first progress callback can stop it.
		reports.stopAtProgress = source;
		source.startHeaderLoad();
		await("closed", () -> source.loadState == BufferedMediaDataSource.LoadState.CLOSED);
		assertFalse(reports.completed);
	}

	// a block whose buffering failed (the server lost the file; three tries 5 s apart) is no data: the read fails
	@Test
	public void readOfABlockThatCouldNotBeBufferedFails() throws Exception {
		Reports reports = new Reports();
		BufferedMediaDataSource source = source(serve(temp.getRoot(), "song.mp3", withTrailer(mp3(true, 6000), UUID)), reports);
		// The file is deleted after serve, so the server still lists the item but cannot return
		// its bytes.
		new File(temp.getRoot(), "song.mp3").delete();
		// -1 is the read's failure result, and the listener gets an error message too.
		assertEquals(-1, source.readAt(0, new byte[100], 0, 100));
		assertNotNull(reports.error);
	}

	// an MP4 without a video track, one sample running from just before the second block past its end
	@Test
	public void streamsSoundOnlyMp4WithASampleLongerThanABlock() throws Exception {
		byte[] plain = withTrailer(soundOnlyMp4(false), UUID);
		serve(temp.getRoot(), "sound.mp4", withTrailer(soundOnlyMp4(true), UUID));
		MainActivity.allowedCustomerId.add(UUID);

		playsWhole(start(), plain);
	}

	@Test
	public void streamsMaskedMp3WithRemoteSubtitleAndCover() throws Exception {
		byte[] plain = withTrailer(mp3(false, 6000), UUID);
		MainActivity.MediaItem item = serve(temp.getRoot(), "song.mp3", withTrailer(mp3(true, 6000), UUID));
		// Cue 1 shows "Hello" from 0 to 1 s. Cues 2 to 119 are short: for i = 2, 00:00:01,016 to
		// 00:00:01,020.
		StringBuilder cues = new StringBuilder("1\n00:00:00,000 --> 00:00:01,000\nHello\n\n");
		for (int i = 2; i < 120; i++)
			cues.append(String.format("%d\n00:00:01,%03d --> 00:00:01,%03d\ncue\n\n", i, i * 8, i * 8 + 4));
		// Cue 120 runs from 2 s to 50 s, so the seek to 30 s below lands in it.
		byte[] srt = cues.append("120\n00:00:02,000 --> 00:00:50,000\nBye\n\n").toString().getBytes();
		Files.write(new File(temp.getRoot(), "song.en.srt").toPath(), srt);
		MainActivity.SubtitleFile subtitle = new MainActivity.SubtitleFile();
		subtitle.path = StubServer.BASE + "m/song.en.srt";
		subtitle.size = srt.length;
		item.extras.add(subtitle);
		// A real PNG from the app's resources, served as the cover.
		byte[] cover = Files.readAllBytes(new File("src/main/res/raw/banner_mp3.png").toPath());
		Files.write(new File(temp.getRoot(), "cover.png").toPath(), cover);
		item.coverUrl = StubServer.BASE + "m/cover.png";
		item.coverSize = cover.length;
		MainActivity.allowedCustomerId.add(UUID);

		PlayHttp play = start();
		assertEquals("en", ((PlayHttp.SubtitleTrack) play.subtitleTracks.get(0)).label);
		assertEquals("Hello", play.subtitleCues[0].text);
		// The downloaded cover is stored in the cache as "mp4png", byte for byte.
		assertArrayEquals(cover, Files.readAllBytes(new File(play.getCacheDir(), "mp4png").toPath()));
		playsWhole(play, plain);
		// the last of 120 cues shows too
		play.mediaPlayer.seekTo(30000);
		await("last cue", () -> "Bye".equals(play.subtitleView.getText().toString()));
		controller.destroy(); // the system ends the screen: the stream and the player go with it
		assertNull(play.mediaPlayer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its subtitle loop ends quietly
	}

	// an MP3 shorter than the parser's first 1 MiB read: its end is no error, so it is refused by 24 or played whole
	@Test
	public void shortMp3IsRefusedOrPlayedWhole() throws Exception {
		MainActivity.allowedCustomerId.add(UUID);
		// 600 frames give 1010 + 600 × 417 = 251210 bytes, well below 1 MiB. The trailer id is not
		// the allowed UUID.
		serve(temp.getRoot(), "other.mp3", withTrailer(mp3(true, 600), "UUID000000099"));
		PlayHttp refused = start();
		app.media.Controller texts = new app.media.Controller(refused);
		// Waits for the refusal dialog whose message equals the text numbered 24.
		await("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& texts.getText(24).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		press(DialogInterface.BUTTON_POSITIVE);

		// Cleared so the second start plays only short.mp3.
		MainActivity.mediaItems.clear();
		byte[] plain = withTrailer(mp3(false, 600), UUID);
		serve(temp.getRoot(), "short.mp3", withTrailer(mp3(true, 600), UUID));
		playsWhole(start(), plain);
	}

	// an MP3 without an ID3 tag, whose first block ends in 0xFF (unmasked) and the next starts with 0xE0 (masked)
	// inside a frame, streams whole
	@Test
	public void untaggedMp3WithSyncLikeBlockEndStreams() throws Exception {
		// Bytes from 1010 on skip the ID3 tag, and 6000 × 417 covers all the frames.
		byte[] plain = Arrays.copyOfRange(mp3(false, 6000), 1010, 1010 + 6000 * 417);
		byte[] masked = Arrays.copyOfRange(mp3(true, 6000), 1010, 1010 + 6000 * 417);
		int end = 1024 * 1024;
		// end / 417 × 417 = 2514 × 417 = 1048338 is the start of the frame spanning the block
		// boundary. Its byte 4 gives that frame's mask.
		byte m = (byte) (masked[end / 417 * 417 + 4] ^ KEY);
		// The plain stream gets 0xFF as the first block's last byte. The masked stream gets 0xE0
		// at the start of the next block, so a sync-like pair appears across the boundary in mixed
		// form.
		plain[end - 1] = (byte) 0xFF;
		masked[end - 1] = (byte) (0xFF ^ m);
		masked[end] = (byte) 0xE0;
		plain[end] = (byte) (0xE0 ^ m);
		// Byte end+1 is 0 when masked, so its plain value is the mask itself.
		masked[end + 1] = 0;
		plain[end + 1] = m;
		plain = withTrailer(plain, UUID);
		serve(temp.getRoot(), "untagged.mp3", withTrailer(masked, UUID));
		MainActivity.allowedCustomerId.add(UUID);

		playsWhole(start(), plain);
	}

	@Test
	public void refusesTrailerIdOutsideAllowedList() throws Exception {
		// Only UUID is allowed, so this trailer id is refused with text 25.
		serve(temp.getRoot(), "other.mp4", withTrailer(mp4(true), "UUID000000099"));
		MainActivity.allowedCustomerId.add(UUID);

		PlayHttp play = start();
		app.media.Controller texts = new app.media.Controller(play);
		await("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& texts.getText(25).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// The refusal comes before playback, so the player never starts.
		assertTrue(!play.mediaPlayer.isPlaying());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("HOME", shadowOf(play).getResultIntent().getStringExtra("PLAYSTATE"));

		// left before the refusal is told: the closed player tells nothing
		MainActivity.controlConfig.hideControlBarAlt = true;
		PlayHttp left = start();
		// A refused item ends with the play state STOP.
		await("refused", () -> MainActivity.playState == MainActivity.PlayState.STOP);
		left.controls.homeButton.performClick();
		int shown = ShadowAlertDialog.getShownDialogs().size();
		// Four seconds of looper time: a refusal that arrives after leaving must add no dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
	}

	// a cover that fails to download and a subtitle with a dot in its title leave the item playing
	@Test
	public void failedCoverAndDottedSubtitleNameStillPlay() throws Exception {
		// The dots in "my.song" test that the subtitle's label is still "en".
		MainActivity.MediaItem item = serve(temp.getRoot(), "my.song.mp3", withTrailer(mp3(true, 6000), UUID));
		byte[] srt = "1\n00:00:00,000 --> 00:00:09,000\nHi\n\n".getBytes();
		Files.write(new File(temp.getRoot(), "my.song.en.srt").toPath(), srt);
		MainActivity.SubtitleFile subtitle = new MainActivity.SubtitleFile();
		subtitle.path = StubServer.BASE + "m/my.song.en.srt";
		subtitle.size = srt.length;
		item.extras.add(subtitle);
		// No file of this name exists, so the cover download fails.
		item.coverUrl = StubServer.BASE + "m/missing.png";
		item.coverSize = 100;
		MainActivity.allowedCustomerId.add(UUID);

		PlayHttp play = start();
		assertEquals("en", ((PlayHttp.SubtitleTrack) play.subtitleTracks.get(0)).label);
		await("playing", () -> play.mediaPlayer != null && play.mediaPlayer.isPlaying());

		// no subtitle downloads: the item plays without subtitles
		play.controls.homeButton.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		subtitle.path = StubServer.BASE + "m/missing.srt";
		// pos.tmp is removed from the cache before the second start.
		new File(play.getCacheDir(), "pos.tmp").delete();
		PlayHttp bare = start();
		// When no subtitle could be downloaded, subtitles are switched off and play continues.
		assertTrue(!MainActivity.settings.subtitlesEnabled);
		await("playing", () -> bare.mediaPlayer != null && bare.mediaPlayer.isPlaying());
	}

	@Test
	public void sessionOnAnotherDeviceAsksAndRegistersThisOne() throws Exception {
		serve(temp.getRoot(), "song.mp3", withTrailer(mp3(true, 6000), UUID));
		MainActivity.allowedCustomerId.add(UUID);
		// webFlagL turns on the session check for the account in pendingTitle. The server holds
		// that session for device-2, and this device is device-1.
		MainActivity.settings.webFlagL = true;
		MainActivity.pendingTitle = "ann";
		MainActivity.AppUid = "device-1";
		PortalService.sessions.put("ann", "device-2");

		PlayHttp play = start();
		app.media.Controller texts = new app.media.Controller(play);
		await("asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& texts.getText(68).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		press(DialogInterface.BUTTON_POSITIVE);
		await("registered and playing", () -> "device-1".equals(PortalService.sessions.get("ann")) && play.mediaPlayer.isPlaying());

		// Next without confirmation leaves as NEXT, and leaving ends the session
		MainActivity.controlConfig.hideControlBarAlt = true;
		play.controls.nextButton.performClick();
		assertEquals("NEXT", shadowOf(play).getResultIntent().getStringExtra("PLAYSTATE"));
		// Leaving removes the account's session from the server.
		await("session ended", () -> !PortalService.sessions.containsKey("ann"));

		// the checks of the player that has left stay quiet: another device takes the account, a recorder is installed
		int shown = ShadowAlertDialog.getShownDialogs().size();
		// After leaving, the session moves back to another device and a package is installed.
		// Neither may bring up a dialog.
		PortalService.sessions.put("ann", "device-2");
		PackageInfo recorder = new PackageInfo();
		recorder.packageName = "com.rec.screen";
		recorder.applicationInfo = new ApplicationInfo();
		recorder.applicationInfo.packageName = recorder.packageName;
		shadowOf(play.getPackageManager()).installPackage(recorder);
		// Seventy seconds of looper time with short real sleeps, enough for periodic checks of the
		// player that has left to run.
		for (int i = 0; i < 70; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
		assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
	}
}
