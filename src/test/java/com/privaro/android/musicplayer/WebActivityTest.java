/*
 * Exercises WebActivity as MainActivity launches it: selectStart runs MainActivity's SELECT_START
 * step by reflection, takes the intent it started for a result and builds the WebActivity from
 * that intent. Each test then plays the page's part by calling the activity's WebViewClient or
 * WebChromeClient callbacks directly with crafted URLs. It then checks what the activity leaves
 * behind: MainActivity's static playlist, selection, position and settings, the result code, or
 * the EXIT extra of the result intent. That state is static and outlives any activity, so setUp
 * resets every field the tests read and starts PortalService, the stub portal whose token grants
 * the tests add, before each test.
 */
package com.privaro.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import stubserver.PortalService;
import stubserver.StubServer;
import usb.FolderDocumentsProvider;

/** WebActivity (issue 7): the USB HTML menu and the web portal, started by MainActivity's SELECT_START. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * Gives each test a fresh directory that JUnit deletes afterwards; the USB test builds the
	 * dongle's contents there.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Portal pages are this prefix plus login, menu or player and a query string, and the
	 * assertions compare whole URLs built from it.
	 */
	private static final String HOME = StubServer.BASE + "home/index.php/gethtml/";
	/** What getInfo.php answers for T1 (README, web section). */
	private static final String INFO = "{\"allowed\":[\"UUID000000042\"],"
			+ "\"user\":{\"id\":\"S1\",\"name\":\"Ann\",\"email\":\"ann@example.org\",\"classes\":[{\"id\":\"C7\",\"name\":\"Math\"}]},"
			+ "\"items\":[{\"playId\":\"A-1\",\"group\":\"A\",\"title\":\"One\",\"url\":\"" + StubServer.BASE + "m/a.mp4\",\"size\":10},"
			+ "{\"playId\":\"A-2\",\"group\":\"A\",\"title\":\"Two\",\"url\":\"" + StubServer.BASE + "m/b.mp3\",\"size\":10},"
			+ "{\"playId\":\"A-3\",\"group\":\"A\",\"title\":\"Notes\",\"url\":\"" + StubServer.BASE + "m/c.pdf\",\"size\":10},"
			+ "{\"playId\":\"A-4\",\"group\":\"A\",\"title\":\"Four\",\"url\":\"" + StubServer.BASE + "m/d.mp4\",\"size\":10,"
			+ "\"url480p\":\"" + StubServer.BASE + "m/d480.mp4\",\"size480p\":5,\"subtitles\":[{\"url\":\"" + StubServer.BASE + "m/d.en.srt\",\"size\":3}]}]}";

	@Before
	public void setUp() throws Exception {
		PortalService.start();
		// Fresh settings objects, so flags such as m3u8_web and customer_web start at their
		// defaults and a switch made in one test cannot leak into the next.
		MainActivity.settings = new MainActivity.AppSettings();
		MainActivity.deviceState = new MainActivity.DeviceState();
		MainActivity.controlConfig = new MainActivity.ControlConfig();
		MainActivity.licenseInfo = new MainActivity.LicenseInfo();
		MainActivity.appContext = context;
		MainActivity.lastPath = MainActivity.subtitleLanguage = null;
		MainActivity.userId = "";
		// autoPlay, lastPosition and the cleared lists start from values no page produces, so each
		// later assertion on them proves the page under test set them.
		MainActivity.autoPlay = Boolean.FALSE;
		MainActivity.lastPosition = -1;
		MainActivity.byteRanges.clear();
		MainActivity.playerItem.clear();
		MainActivity.selectedIndices.clear();
		MainActivity.mediaItems.clear();
		MainActivity.allowedCustomerId.clear();
		MainActivity.userClasses.clear();
		MainActivity.currentIndex = 0;
	}

	/** The request a page's link or resource load hands the client. */
	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/** MainActivity's SELECT_START, then the WebActivity it asks for (request 49). */
	private WebActivity selectStart() {
		// get() without setup() leaves MainActivity uncreated; only its myTask step is run, by
		// reflection, to see which activity it launches.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		ReflectionHelpers.callInstanceMethod(main, "myTask", ClassParameter.from(MainActivity.TaskType.class, MainActivity.TaskType.SELECT_START));
		// Taking the next started-for-result intent checks that it was launched for a result and
		// also removes it from the shadow's queue, so the next selectStart sees its own.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
		// setup() runs create, start and resume with MainActivity's intent, so WebActivity starts
		// with whatever extras SELECT_START put in it.
		return Robolectric.buildActivity(WebActivity.class, started).setup().get();
	}

	private static WebViewClient client(WebActivity web) {
		return shadowOf(web.webView).getWebViewClient();
	}

	private static String exit(Activity activity) {
		// An activity that set no result intent fails here with a NullPointerException rather than
		// returning null.
		return shadowOf(activity).getResultIntent().getStringExtra("EXIT");
	}

	private static void write(File root, String path, String text) throws Exception {
		File file = new File(root, path);
		// Parent folders are made first, so nested paths such as eMedia/HTML/css/site.css can be
		// written in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void usbMenuServesTheTreeAndBuildsTheLessonPlaylist() throws Exception {
		File usb = temp.newFolder("usb");
		// A menu page linking one lesson and a stylesheet, then two lesson folders: L1 with a
		// video, a cover and en and tw subtitles, L2 with a video and en subtitles.
		write(usb, "eMedia/HTML/index.html", "<a href=\"tree/eMedia/Contents/Course/L1/a.mp4.html\">1</a>");
		write(usb, "eMedia/HTML/css/site.css", "body{}");
		for (String name : new String[] { "L1/a.mp4", "L1/cover.png", "L1/a.en.srt", "L1/a.tw.srt", "L2/b.mp4", "L2/b.en.srt" })
			write(usb, "eMedia/Contents/Course/" + name, "x");
		FolderDocumentsProvider.folder = usb;
		ProviderInfo info = new ProviderInfo();
		info.authority = FolderDocumentsProvider.AUTHORITY;
		info.exported = true;
		// Registering the provider under its authority lets the content URIs from treeUri resolve
		// to files in the temporary folder.
		Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
		MainActivity.rootUri = FolderDocumentsProvider.treeUri();
		MainActivity.deviceState.STATE_CODE = 4;
		MainActivity.deviceState.EnableWM_Flag = true;

		WebActivity web = selectStart();
		String page = shadowOf(web.webView).getLastLoadedUrl();
		assertTrue(page, page.endsWith("%2FeMedia%2FHTML%2Findex.html"));
		// Resolving a relative link against the page replaces its last path segment, as a link
		// inside index.html would; the client must answer it from the dongle with a CSS MIME type.
		WebResourceResponse css = client(web).shouldInterceptRequest(web.webView, request(URI.create(page).resolve("tree/eMedia/HTML/css/site.css").toString()));
		assertEquals("text/css", css.getMimeType());
		assertEquals("body{}", new String(css.getData().readAllBytes()));

		// Worked values: PlayTime 00:01:02.500 is 60000 + 2000 + 500 = 62500 ms for lastPosition,
		// and PeriodofTime 00:00:10.000|00:00:20.000 gives the 10000 and 20000 offsets of the
		// first byte range; SRT=en picks the subtitle language.
		String lesson = URI.create(page).resolve("tree/eMedia/Contents/Course/L1/a.mp4.html")
				+ "?SRT=en&PlayTime=00:01:02.500&PeriodofTime=00:00:10.000|00:00:20.000&EXIT";
		client(web).shouldOverrideUrlLoading(web.webView, request(lesson));
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertTrue(web.isFinishing());
		// Two entries, both selected, with the linked a.mp4 first and current; its folder's
		// cover.png becomes its cover, and only a.en.srt is kept because SRT=en leaves a.tw.srt
		// out.
		assertEquals(2, MainActivity.playerItem.size());
		assertEquals(0, MainActivity.currentIndex);
		assertEquals(Arrays.asList(0, 1), MainActivity.selectedIndices);
		MainActivity.PlaylistEntry first = MainActivity.playerItem.get(0);
		assertEquals("a.mp4", first.info.getName());
		assertEquals("cover.png", first.cover.getName());
		assertEquals(1, first.srt.size());
		assertEquals("a.en.srt", first.srt.get(0).file.getName());
		assertEquals(62500, MainActivity.lastPosition);
		assertEquals(10000, MainActivity.byteRanges.get(0).startOffset);
		assertEquals(20000, MainActivity.byteRanges.get(0).endOffset);
		assertTrue(MainActivity.autoPlay);

		// Back asks 14/13; OK leaves with EXIT=YES
		WebActivity menu = selectStart();
		// A second WebActivity is needed because the first one has finished; Back goes straight to
		// onKeyDown, as a key press would reach it.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		PlayHttpTest.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("YES", exit(menu));
	}

	@Test
	public void portalPlaylistPageFetchesItemsAndPlayerPageBuildsThePlaylist() throws Exception {
		MainActivity.deviceState.STATE_CODE = 16;
		MainActivity.AppUid = "device-1";
		MainActivity.deviceName = "Pixel";
		MainActivity.licenseInfo.Vendor = "VND";
		PortalService.grant("T1", INFO);

		WebActivity web = selectStart();
		// The login URL carries AppUid as deviceUUID, deviceName, and licenseInfo.Vendor as id.
		assertEquals(HOME + "login?OS=Android&deviceUUID=device-1&deviceName=Pixel&id=VND", shadowOf(web.webView).getLastLoadedUrl());
		// Finishing the menu page with a token starts the item fetch for T1 without blocking, so
		// the checks poll until INFO's four items arrive.
		client(web).onPageFinished(web.webView, HOME + "menu?token=T1");
		PlayHttpTest.await("items", () -> MainActivity.mediaItems.size() == 4);
		assertEquals(HOME + "menu?token=T1", MainActivity.lastPath);
		assertEquals(Collections.singletonList("UUID000000042"), MainActivity.allowedCustomerId);
		MainActivity.MediaItem fourth = MainActivity.mediaItems.get(3);
		assertEquals(StubServer.BASE + "m/d480.mp4", fourth.url480p);
		assertEquals(3, ((MainActivity.SubtitleFile) fourth.extras.get(0)).size);

		// The selection is [1, 3]: A-2 at index 1 and A-4, with A-1 and the PDF A-3 left out;
		// lastPath keeps the player page but drops playId.
		client(web).onPageFinished(web.webView, HOME + "player?playId=A-2&token=T1");
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals(Arrays.asList(1, 3), MainActivity.selectedIndices);
		assertEquals(HOME + "player?token=T1", MainActivity.lastPath);
	}

	@Test
	public void portalPagesAskForLocalFilesLoginAndTheOtherRendition() throws Exception {
		MainActivity.deviceState.STATE_CODE = 16;
		WebActivity local = selectStart();
		// local=1 on the menu page ends the activity with EXIT=PLAY LOCAL before any grant exists
		// for the token.
		client(local).onPageFinished(local.webView, HOME + "menu?local=1&token=T1");
		assertEquals("PLAY LOCAL", exit(local));

		WebActivity rendition = selectStart();
		PortalService.grant("T1", INFO);
		client(rendition).onPageFinished(rendition.webView, HOME + "menu?token=T1");
		PlayHttpTest.await("items", () -> MainActivity.mediaItems.size() == 4);
		// m3u8_web is checked false first, so its later change can only come from the 480p flag on
		// the player page.
		assertFalse(MainActivity.settings.m3u8_web);
		client(rendition).onPageFinished(rendition.webView, HOME + "player?token=T1&playId=A-4&480p");
		assertTrue(MainActivity.settings.m3u8_web);
		// A-4, the only item with url480p in INFO, is the sole selection, at index 3.
		assertEquals(Collections.singletonList(3), MainActivity.selectedIndices);

		// With customer_web on and a remembered portal URL, finishing the login page ends the
		// activity with EXIT=LOGIN.
		MainActivity.settings.customer_web = true;
		MainActivity.strWebUrl = HOME + "menu?token=T1";
		WebActivity login = selectStart();
		client(login).onPageFinished(login.webView, HOME + "login?OS=Android");
		assertEquals("LOGIN", exit(login));
	}

	@Test
	public void signOnPostsItsTokenAndOpensTheRedirectOrShowsTheError() throws Exception {
		MainActivity.deviceState.STATE_CODE = 16;
		PortalService.grant("T1", INFO);
		// members lists the user ids the stub portal accepts at sign-on; S1 is the user id in
		// INFO.
		PortalService.members.add("S1");
		WebActivity web = selectStart();
		client(web).onPageFinished(web.webView, HOME + "menu?token=T1");
		PlayHttpTest.await("user", () -> "S1".equals(MainActivity.userId));

		// Returning false leaves the question page to the WebView while the sign-on runs on its
		// own; its redirect opens class C7, the class INFO names Math, matching subjectName=Math.
		assertFalse(client(web).shouldOverrideUrlLoading(web.webView, request(StubServer.BASE + "course/question.html?subjectName=Math")));
		PlayHttpTest.await("redirect", () -> (StubServer.BASE + "course/class.html?classid=C7").equals(shadowOf(web.webView).getLastLoadedUrl()));

		// With no members the same sign-on fails and an alert shows the error text; OK brings the
		// WebView back to the menu page.
		PortalService.members.clear();
		client(web).shouldOverrideUrlLoading(web.webView, request(StubServer.BASE + "course/question.html?subjectName=Math"));
		PlayHttpTest.await("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("非有效會員"));
		PlayHttpTest.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(HOME + "menu?token=T1", shadowOf(web.webView).getLastLoadedUrl());
	}

	@Test
	public void serverPdfIsHandedToDownloadManager() {
		MainActivity.deviceState.STATE_CODE = 16;
		WebActivity web = selectStart();
		// Only the .pdf resource becomes a DownloadManager request, and the .html load after it
		// adds none, so the count is 1.
		client(web).onLoadResource(web.webView, StubServer.BASE + "course/docs/guide.pdf");
		client(web).onLoadResource(web.webView, StubServer.BASE + "course/docs/page.html");
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		assertEquals(StubServer.BASE + "course/docs/guide.pdf", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
	}

	@Test
	public void cancelledFileChooserAnswersThePage() {
		MainActivity.deviceState.STATE_CODE = 16;
		WebActivity web = selectStart();
		// The array lets the lambda store the answer; it starts as none, so a null afterwards
		// proves the callback ran.
		Object[] answer = { "none" };
		shadowOf(web.webView).getWebChromeClient().onShowFileChooser(web.webView, value -> answer[0] = value, null);
		// Request code 1 with RESULT_CANCELED is the chooser coming back empty, and the page's
		// callback must still receive null.
		shadowOf(web).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals(null, answer[0]);
	}
}
