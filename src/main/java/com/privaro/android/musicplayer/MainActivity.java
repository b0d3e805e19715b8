/*
 * Runs the player's whole flow, from launch to playback, as a chain of child activities. myTask
 * starts one screen or system picker per step, each with a fixed request code. onActivityResult
 * reads that code and the result, chooses the next TaskType and calls myTask again. Nearly all
 * state is in public static fields shared with other screens: the state code, the playlist in
 * playerItem indexed through selectedIndices and currentIndex, the decryption keys and the options
 * parsed from the USB option file. Helpers here also read the 'CPTK' trailer at the end of media
 * files, locally or by HTTP range request, and decide from it whether a file may play.
 */
package com.privaro.android.musicplayer;

import app.media.CompletionListener;
import app.media.Controller;
import app.media.DesCrypto;
import app.media.FileInfo;
import app.media.TaskListener;
import androidx.documentfile.provider.DocumentFile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Only _isReloadPage is per instance; every other field is static, so the values survive while the
 * process lives and are visible to any class in the package.
 */
public class MainActivity extends Activity {

	public static DocumentFile htmlDocument;
	public static DocumentFile originalFile; // 比對用的原始檔案
	public static long usbFilesize;
	public static long webFilesize;
	/**
	 * Lowercase hex MD5 of optionDocument and advancedDocument, set in request 52 for state codes
	 * 4 and 5; isHeaderAllowed compares trailers against them and prefers advancedFileHash when it
	 * is not null.
	 */
	public static String optionFileHash;
	public static String advancedFileHash;
	/**
	 * ANDROID_ID and Build.MODEL, both set in onCreate and placed in the server login URL query.
	 */
	public static String AppUid;
	public static String deviceName;
	public static String webHost;
	public static String webToken;
	static String TAG = "MainActivity";
	/**
	 * Created on demand in DETECT_USB_START; request 44 reads its checked flag, and
	 * getNetworkOption matches its Agent, fileName and Vendor.
	 */
	public static LicenseInfo licenseInfo;
	/**
	 * Replaced with an empty instance at each PLAYBACK_START; RangeFetchTask reads its fileSize to
	 * tell a normal end of file from a short read.
	 */
	public static FileHeaderInfo currentFileInfo;
	public static int streamVolume;
	public static int maxStreamVolume;
	public static byte[] keyA; // 解碼密鑰A
	public static byte[] keyB; // 解碼密鑰B
	public static WatermarkStyle watermarkStyle;
	private static Controller _Helper; // 控制 Show InfoBox or Alertbox
	public static DiskContentLoader usbSource;
	public static Context appContext;
	public static com.privaro.android.musicplayer.MediaItem playerV2Info;
	/**
	 * Chosen in the system folder picker or loaded from USBDisk.uri in the cache; saveUsbUri
	 * writes it only after CheckRootUri accepts it.
	 */
	public static Uri rootUri; // USB 根目錄
	public static Uri _OriUri;
	public static String strWebUrl; // Web Url
	public static String strCachePath;
	public static DocumentFile usbDocument;
	public static DocumentFile configDocument;
	public static DocumentFile m3uDocument;
	public static DocumentFile directDocument;
	public static DocumentFile licenseDocument;
	public static DocumentFile optionDocument;
	public static DocumentFile advancedDocument;

	/**
	 * Used only for state 16 web playback, where selectedIndices point into this list instead of
	 * playerItem.
	 */
	public static List<MediaItem> mediaItems = new ArrayList<MediaItem>();
	public static List<PlaylistEntry> playerItem = new ArrayList<PlaylistEntry>();
	public static RepeatMode repeatMode;
	/**
	 * Chained assignment: repeatMode and lastRepeatMode both start as ALL, and readUSBOptionIni
	 * may overwrite both from continuousMode.
	 */
	public static RepeatMode lastRepeatMode = repeatMode = RepeatMode.ALL;
	public static OnOffState onOffState = OnOffState.ON;
	public static SpeedRate playbackRate = SpeedRate.RATE_10;
	public static PlayState playState = PlayState.STOP;

	public static ControlConfig controlConfig = new ControlConfig();
	public static Uri contentsUri = null, configUri = null;
	/**
	 * Positions into playerItem (or mediaItems for web playback) in play order; currentIndex
	 * indexes this list, so the playing entry is
	 * playerItem.get(selectedIndices.get(currentIndex)).
	 */
	public static List<Integer> selectedIndices = new ArrayList<Integer>();
	public static int currentIndex = 0;
	public static String subtitleLanguage = null;
	/**
	 * File-name prefixes allowed in compare mode; an entry starting with 'all' admits every file
	 * (see MP3AndMP4Allow), and an empty list after login sends the user back to login.
	 */
	public static List<String> flagAllowDIR = new ArrayList<String>();
	/**
	 * Allowed ids for states 6, 7 and 16; an empty list after login in states 6 and 7 alerts and
	 * repeats login.
	 */
	public static List<String> allowedCustomerId = new ArrayList<String>();
	public static String lastStateName = null;
	public static String iniStateText = null;
	public static String letterLabel = null;
	public static String letterColor = null;
	public static String userName = null;
	public static String userId = "";
	public static List<SubtitleFile> videoSubList = new ArrayList<SubtitleFile>();
	public static String customer_id = null;
	public static String m3u8 = null;
	public static long lastPosition = -1L;
	public static List<TimeRange> byteRanges = new ArrayList<TimeRange>();
	public static Boolean autoPlay = Boolean.FALSE;
	public static AppSettings settings = new AppSettings();
	public static DeviceState deviceState = new DeviceState();
	public static Boolean need_display_privacy;
	/**
	 * Chained assignment sets both flags TRUE; onCreate clears need_display_privacy before it runs
	 * PRIVACY, so the privacy step runs at most once while the static values last.
	 */
	public static Boolean lastPlayEnabled = need_display_privacy = Boolean.TRUE;
	public static BlockedAppFlags blockedApps = new BlockedAppFlags(); // 螢幕錄影窗口提醒禁止關鍵字
	public static long endTime;
	public static String pendingTitle;
	public static DocumentFile coverDocument;
	public static DocumentFile watermarkDocument;
	public static DocumentFile primaryFile;
	public static String lastPath;
	public static String userEmail;
	public static String playId;
	public static String playGroup;
	public static String sourceTitle;
	public static String lastError;
	public static List<NameValue> userClasses = new ArrayList<NameValue>();

	private boolean _isReloadPage = false; // 播放頁按 HOME 返回時為 true, 下次進入頁面改開 reload.html

	/**
	 * Parses one '#RRGGBBAA' token: the first three bytes give the RGB colour and the last byte
	 * becomes the spec size, while alpha always comes from the caller. For '#FF800010' this gives
	 * r=255, g=128, b=0, size=16. A token without '#', or with other than eight hex digits, yields
	 * size 0, and readUSBOptionIni drops specs of size 0.
	 */
	private WatermarkSpec parseWatermarkSpec(String input, int alpha) {
		String in = input.toUpperCase();
		if (in.startsWith("#")) // in is HTML RGBA color like #RRGGBBAA
		{
			in = in.substring(1);
			if (in.length() != 8)
				return new WatermarkSpec(new TextStyle(0, 0, 0, 0), 0);

			long c = Long.parseLong(in, 16);
			// ~0xffffffL keeps every bit above the low 24; the value has at most 32 bits, so the
			// shift by 24 leaves only the top byte.
			int r = (int) ((c & ~0xffffffL) >> 24);
			int g = (int) ((c & 0x000ff0000L) >> 16);
			int b = (int) ((c & 0x00000ff00L) >> 8);
			int size = (int) ((c & 0x0000000ffL));

			return new WatermarkSpec(new TextStyle(r, g, b, alpha), size);
		}
		return new WatermarkSpec(new TextStyle(0, 0, 0, 0), 0); // transparent black
	}

	/**
	 * 判斷 filename 是否為 PDF
	 * 
	 * @param fileName 檔案名稱
	 * @return Boolean 是否為 PDF:true or false
	 */
	private Boolean isPDF(String fileName) {
		if (fileName.toLowerCase().endsWith(".pdf")) {
			return true;
		}
		return false;
	}

	/**
	 * 判斷 filename 是否為 MP3 或 MP4
	 * 
	 * @param fileName 檔案名稱
	 * @return Boolean 是否為 MP3 or MP4:true or false
	 */
	private Boolean isMP3ANDMP4(String fileName) {
		if (fileName.toLowerCase().endsWith(".mp3") || fileName.toLowerCase().endsWith(".mp4")) {
			return true;
		}
		return false;
	}

	/**
	 * 判斷 filename 是否為 SRT
	 * 
	 * @param fileName 檔案名稱
	 * @return Boolean 是否為 SRT:true or false
	 */
	private Boolean isSRT(String fileName) {
		if (fileName.toLowerCase().endsWith(".srt")) {
			return true;
		}
		return false;
	}

	/**
	 * 計算檔案 MD5 Hash 值
	 * 
	 * @param fileUri 檔案 Uri
	 * @return String Hash 值
	 */
	private String HashIt(Uri fileUri) {
		long fileSize = 0;
		byte[] byteArray = null;
		FileInputStream fis = null;
		FileDescriptor file = null;

		String input_str = "";

		if (fileUri != null) {
			try {
				file = getContentResolver().openFileDescriptor(fileUri, "r").getFileDescriptor();
				fileSize = getFileSize(file);
			} catch (IOException e) {
				return "";
			}
		}

		// 空檔案時至少要有 1 byte 的緩衝, 否則 read() 永遠回傳 0
		byteArray = new byte[(int) Math.max(fileSize, 1)];
		// Create MD5 Hash
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			int n = 0;

			while ((n = fis.read(byteArray)) != -1) {
				digest.update(byteArray, 0, n);
			}

			// Create Hex String
			byte[] fBytes = digest.digest();
			for (Byte bfB : fBytes) {
				StringBuilder s = new StringBuilder();
				// Masking turns the signed byte into 0–255; one-digit results are left-padded,
				// e.g. 0x0A gives 'a' and then '0a', so every byte yields two characters.
				int parsedInt = bfB & 0xff;
				s.append(Integer.toHexString(parsedInt));
				if (s.length() == 1) {
					s.insert(0, '0');
				}
				input_str += s;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return input_str;
	}

	/**
	 * loop main process
	 * 
	 * @param task 要執行的任務
	 */
	private void myTask(TaskType task) {

		Log.d(TAG, "進入myTask(" + task + ")");
		switch (task) {
		case PRIVACY: {
			// Language 1 selects the _tw text, 2 the _cn text, and any other value the English
			// text.
			int language = _Helper.language;
			String title;
			String fileName;
			if (language == 1) {
				title = getString(R.string.privacy_title_tw);
				fileName = "privacy_tw";
			} else if (language == 2) {
				title = getString(R.string.privacy_title_cn);
				fileName = "privacy_cn";
			} else {
				title = getString(R.string.privacy_title_en);
				fileName = "privacy_en";
			}
			// 隱私權說明的 Cache 檔不存在時才顯示
			if (!isExistCache(fileName + ".txt")) {
				String content = readPrivacyPDF(title, fileName);
				final String cacheName = fileName + ".txt";
				_Helper.showConfirm(82, content, new TaskListener() {
					@Override
					public void onFailure() {
						deleteCache(cacheName);
						System.exit(0);
					}

					@Override
					public void onSuccess() {
						myTask(TaskType.DETECT_USB_START);
					}
				});
				break;
			}
			myTask(TaskType.DETECT_USB_START);
			break;
		}

		case PLAY_INITIAL: {
			// Looks for initial.mp4 in the e_media folder of the root; if it exists it plays
			// first, and request 53 continues the flow afterwards.
			Uri mp4_uri = findPlayInitials(rootUri);
			if (mp4_uri != null) {
				playState = PlayState.PLAYING;
				Log.d(TAG, "進入myTask(INITIAL_MP4)");
				Intent iInit = new Intent(this, PlayInitial.class);
				iInit.putExtra("URI", mp4_uri.toString());
				startActivityForResult(iInit, 53);
				break;
			}
			// Codes other than 4 and 5 always go to login; 4 and 5 log in only when the option
			// file turned MODE_LOGIN_CLOUD on, and otherwise go to selection.
			int last = deviceState.STATE_CODE;
			if (last != 4 && last != 5) {
				myTask(TaskType.LOGIN_START);
			} else if (deviceState.MODE_LOGIN_CLOUD) {
				myTask(TaskType.LOGIN_START);
			} else {
				myTask(TaskType.SELECT_START);
			}
			break;
		}

		case DETECT_USB_START:
			if (licenseInfo == null)
				licenseInfo = new LicenseInfo();
			// With isUSB the USB activity runs first and request 44 continues; otherwise the root
			// stored in USBDisk.uri is reused, and the folder picker opens only when none is
			// stored.
			if (settings.isUSB) {
				Log.d(TAG, "進入myTask(DETECT_USB_START)");
				Intent intent = new Intent(this, USB.class);
				startActivityForResult(intent, 44);
			} else {
				rootUri = readUsbUri();
				if (rootUri != null) {
					myTask(TaskType.CHECK_ROOT_URI);
				} else {
					myTask(TaskType.SET_DEFAULT_PATH); // Set USB Folder
				}
			}
			break;

		case SET_DEFAULT_PATH: { // Set USB Disk Path
			Log.d(TAG, "進入myTask(SET_DEFAULT_PATH)");
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// The picker opens at the previous root when one is known.
			if (rootUri != null) {
				Log.i(TAG, "設定啟始的USB路徑(" + rootUri.toString() + ")");
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, rootUri);
			}
			startActivityForResult(intent, 43);
			break;
		}

		case SELECT_START: {
			Log.d(TAG, "進入myTask(SELECT_START)");
			int last = deviceState.STATE_CODE;
			// Codes 4 and 6 browse the USB, through the e_media/HTML web page when EnableWM_Flag
			// is set and through FileBrowser otherwise. Codes 5 and 7 clear the playlist and open
			// a single-file picker. Codes 16 and 18 open a multi-file picker for local play, or
			// else the web page.
			if (last == 4 || last == 6) {
				if (deviceState.EnableWM_Flag) {
					// _isReloadPage is set when a player returned with HOME; it is cleared here,
					// and reload.html replaces index.html only while the control bar is hidden.
					if (_isReloadPage && controlConfig.hideControlBar) {
						_isReloadPage = false;
						// %2F is an encoded slash, so the page path is appended inside the
						// document tree URI string as <tree>%2F<e_media>%2FHTML%2Findex.html.
						strWebUrl = DocumentFile.fromTreeUri(this, rootUri).getUri().toString() + "%2F" + getString(R.string.e_media)
								+ "%2FHTML%2Freload.html";
					} else {
						strWebUrl = DocumentFile.fromTreeUri(this, rootUri).getUri().toString() + "%2F" + getString(R.string.e_media)
								+ "%2FHTML%2Findex.html";
					}
					Log.d(TAG, "開啟網址：" + strWebUrl);
					Intent httpIntent = new Intent(this, WebActivity.class);
					startActivityForResult(httpIntent, 49);
				} else {
					// _OriUri keeps the first root seen; later calls leave it unchanged.
					if (_OriUri == null) {
						_OriUri = rootUri;
					}
					Intent filesIntent = new Intent(this, FileBrowser.class);
					startActivityForResult(filesIntent, 46);
				}
			} else if (last == 5 || last == 7) {
				mediaItems.clear();
				selectedIndices.clear();
				currentIndex = 0;
				Log.d(TAG, "直接進入檔案選擇器");
				Toast.makeText(this, _Helper.getText(57), Toast.LENGTH_SHORT).show();
				Intent selectIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				selectIntent.setType("*/*");
				// Limits the picker to MP4, MP3, PDF, SRT and generic binary files; request 51
				// then sorts the picks by file extension, not by MIME type.
				selectIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "video/mp4", "audio/mpeg",
						"application/pdf", "application/x-subrip", "application/octet-stream" });
				startActivityForResult(selectIntent, 51);
			} else if (last == 16 || last == 18) {
				if (settings.playLocal) {
					Log.d(TAG, "直接進入檔案選擇器");
					Toast.makeText(this, _Helper.getText(57), Toast.LENGTH_SHORT).show();
					Intent selectIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					selectIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					selectIntent.setType("*/*");
					selectIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "video/mp4", "audio/mpeg",
							"application/pdf", "application/x-subrip", "application/octet-stream" });
					startActivityForResult(selectIntent, 51);
				} else {
					if (!settings.customer_web) {
						// Built only when customer_web is off; otherwise strWebUrl keeps the URL
						// that request 45 took from the login result.
						strWebUrl = getString(R.string.server_base_url) + "home/index.php/gethtml/login?OS=Android&deviceUUID="
								+ AppUid + "&deviceName=" + deviceName + "&id=" + licenseInfo.Vendor;
					}
					Log.d(TAG, "開啟網址：" + strWebUrl);
					Intent httpIntent = new Intent(this, WebActivity.class);
					startActivityForResult(httpIntent, 49);
				}
			}
			break;
		}

		case LOGIN_START:
			Log.d(TAG, "進入myTask(LOGIN_START)");
			// local_m3u_apk without customer_web opens the server login page in WebActivity
			// (request 49); customer_web uses Login2Activity and every other setup uses
			// LoginActivity, both of which return to request 45.
			if (settings.local_m3u_apk && !settings.customer_web) {
				strWebUrl = getString(R.string.server_base_url) + "home/index.php/gethtml/login?OS=Android&deviceUUID=" + AppUid
						+ "&deviceName=" + deviceName + "&id=" + licenseInfo.Vendor;
				Intent httpIntent = new Intent(this, WebActivity.class);
				startActivityForResult(httpIntent, 49);
			} else if (settings.customer_web) {
				Intent webInt = new Intent(this, Login2Activity.class);
				startActivityForResult(webInt, 45);
			} else {
				Intent webInt = new Intent(this, LoginActivity.class);
				startActivityForResult(webInt, 45);
			}
			break;

		case STOP: // _CLOSE
			Log.d(TAG, "進入myTask(STOP)");
			// finish() followed by System.exit ends the whole process, so all static state is
			// discarded as well.
			finish();
			System.exit(0);
			break;

		case PLAYBACK_START: {
			Log.d(TAG, "進入myTask(PLAYBACK_START)");
			// A non-null result lists running recording apps found with blockedApps; they are
			// shown as '(1) name' lines and playback is refused, ending in STOP.
			List<?> findResult = new ScreenRecorderDetector(this, blockedApps).findRunningRecorders();
			if (findResult != null) {
				String screenRecoderMsg = "";
				for (int i = 0; i < findResult.size(); i++) {
					screenRecoderMsg += "(" + (i + 1) + ") " + (String) findResult.get(i) + "\r\n";
				}
				_Helper.showInfo(59, screenRecoderMsg, new CompletionListener() {
					@Override
					public void onComplete() {
						myTask(TaskType.STOP);
					}
				});
				break;
			}
			// A fresh header object, so trailer data from the previous file does not carry over to
			// this one.
			currentFileInfo = new FileHeaderInfo();
			int last = deviceState.STATE_CODE;
			if (last == 4 || last == 5) {
				if (selectedIndices.size() > 0 && (playerItem.size() > 0)) {
					// themp turns the play position into a playerItem index.
					int themp = selectedIndices.get(currentIndex);
					String path = playerItem.get(themp).info.getName();
					Log.d(TAG, "選擇到要播放的檔案:" + path);
					// In compare mode a file whose name lacks an allowed prefix is rejected, with
					// a message chosen by extension: 44 for MP3, 45 for MP4, 53 for PDF, 27 for
					// anything else.
					if (deviceState.COMPARE_MODE && !MP3AndMP4Allow(playerItem.get(themp).info.getUri())) {
						int msgNo = 0;
						String endx = path.toLowerCase();
						if (endx.endsWith(".mp3"))
							msgNo = 44;
						else if (endx.endsWith(".mp4"))
							msgNo = 45;
						else if (endx.endsWith(".pdf"))
							msgNo = 53;
						else
							msgNo = 27;
						_Helper.showAlert(29, msgNo, new CompletionListener() {
							@Override
							public void onComplete() {
								myTask(TaskType.SELECT_START);
							}
						});
						break;
					}

					if (isPDF(path)) {
						Intent fdIntent = new Intent(this, BaseActivity.class);
						startActivityForResult(fdIntent, 50);
					} else if (isMP3ANDMP4(path)) {
						// FileInfo.version chooses the player: 1 opens PlayLocal and 2 opens
						// PlayerV2, which reads the playerV2Info built here. Any other value
						// starts nothing.
						int m = new FileInfo(appContext, playerItem.get(themp).info).version;
						switch (m) {
						case 1:
							if ("".equals(subtitleLanguage)) // 不是播 m2m Playlist 才去找字幕
							{
								playerItem.get(themp).srt = findVideoSubtitle(playerItem.get(themp).info);
							}
							Intent fpIntent = new Intent(this, PlayLocal.class); // 進入 PlayLocal
							startActivityForResult(fpIntent, 47);
							break;
						case 2:
							Intent v2Intent = new Intent(this, PlayerV2.class); // 進入 PlayerV2
							playerV2Info = new com.privaro.android.musicplayer.MediaItem(appContext, playerItem.get(themp));
							startActivityForResult(v2Intent, 47);
							break;
						default:
							break;
						}
					} else {
						Log.d(TAG, "檔案格式未支援");
						_Helper.showAlert(51, 52, new CompletionListener() {
							@Override
							public void onComplete() {
								myTask(TaskType.SELECT_START);
							}
						});
					}
				} else {
					_Helper.showAlert(29, 30, new CompletionListener() {
						@Override
						public void onComplete() {
							myTask(TaskType.SELECT_START);
						}
					});
				}
			} else if (last == 6 || last == 7) {
				// Same dispatch as above but without the compare-mode or unsupported-type checks;
				// anything that is not a PDF goes to a version-based player.
				int themp = selectedIndices.get(currentIndex);
				Log.d(TAG, "選擇到要播放的檔案:" + playerItem.get(themp).info.getName());
				if (isPDF(playerItem.get(themp).info.getName())) {
					Intent pdfIntent = new Intent(this, BaseActivity.class);
					startActivityForResult(pdfIntent, 50);
				} else {
					int m = new FileInfo(appContext, playerItem.get(themp).info).version;
					if (m == 1) {
						Intent fpIntent = new Intent(this, PlayLocal.class);
						startActivityForResult(fpIntent, 47);
					} else if (m == 2) {
						Intent v2Intent = new Intent(this, PlayerV2.class);
						playerV2Info = new com.privaro.android.musicplayer.MediaItem(appContext, playerItem.get(themp));
						startActivityForResult(v2Intent, 47);
					}
				}
			} else if (last == 16 && selectedIndices.size() != 0) {
				repeatMode = RepeatMode.ALL;
				int themp = selectedIndices.get(currentIndex);
				if (settings.playLocal) {
					Log.d(TAG, "選擇到要播放的檔案:" + playerItem.get(themp).info.getName());
					if (isPDF(playerItem.get(themp).info.getName())) {
						Intent pdfIntent = new Intent(this, BaseActivity.class);
						startActivityForResult(pdfIntent, 50);
					} else {
						int m = new FileInfo(appContext, playerItem.get(themp).info).version;
						if (m == 1) {
							Intent fpIntent = new Intent(this, PlayLocal.class);
							startActivityForResult(fpIntent, 47);
						} else if (m == 2) {
							Intent v2Intent = new Intent(this, PlayerV2.class);
							playerV2Info = new com.privaro.android.musicplayer.MediaItem(appContext, playerItem.get(themp));
							startActivityForResult(v2Intent, 47);
						}
					}
				} else {
					Log.d(TAG, "選擇到要播放的檔案:" + mediaItems.get(themp).url);
					if (isPDF(mediaItems.get(themp).url)) {
						Intent srtIntent = new Intent(this, SecondBaseActivity.class);
						startActivityForResult(srtIntent, 50);
					} else {
						Intent happIntent = new Intent(this, PlayHttp.class);
						startActivityForResult(happIntent, 47);
					}
				}
			}
			break;
		}

		// Validates rootUri in CheckRootUri; request 52 saves it, works out the state code and
		// continues.
		case CHECK_ROOT_URI: {
			Intent checkIntent = new Intent(this, CheckRootUri.class);
			startActivityForResult(checkIntent, 52);
			break;
		}

		// Unlike the playlist pickers, this one offers no SRT or generic types; request 54 stores
		// the pick in originalFile and then continues with USB detection.
		case GET_COMPARE_FILE: {
			Log.d(TAG, "直接進入檔案選擇器");
			Toast.makeText(this, _Helper.getText(57), Toast.LENGTH_SHORT).show();
			Intent selectIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			selectIntent.setType("*/*");
			selectIntent.putExtra(Intent.EXTRA_MIME_TYPES,
					new String[] { "video/mp4", "audio/mpeg", "application/pdf" });
			startActivityForResult(selectIntent, 54);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Reads a fixed-size trailer from the end of a document: 4 bytes 'CPTK', 16 bytes Vendor and 3
	 * bytes Agent, each byte XORed with 0xE1, then 32 bytes MD5 or 13 bytes UUID depending on
	 * ID_TYPE. Returns null for an empty file or a missing tag. When headerLength() is 0 only
	 * fileSize is set, and after an IOException whatever was filled so far is returned.
	 */
	public static FileHeaderInfo readFileInfo(DocumentFile USBSource) {
		FileHeaderInfo stream_Info = new FileHeaderInfo(); // 紀錄 檔案結尾資訊
		try {
			Uri mp4 = null;
			long fileSize = 0;
			InputStream videoFileStream = null;

			mp4 = USBSource.getUri();
			fileSize = USBSource.length();

			if (fileSize <= 0) {
				return null;
			}

			stream_Info.fileSize = USBSource.length();

			videoFileStream = appContext.getContentResolver().openInputStream(mp4);

			int streamSize = headerLength();
			if (streamSize > 0) {
				byte[] streamBuffer = new byte[streamSize];
				// Skips to the trailer: for a 1000-byte file and a 59-byte trailer it skips 941
				// bytes and reads bytes 941–999. The parsed fields end at byte 55 (MD5) or 36
				// (UUID), so the last 4 bytes of the 59- or 40-byte trailer go into no field.
				long videoBlockLength = fileSize - streamSize;
				videoFileStream.skip(videoBlockLength);
				videoFileStream.read(streamBuffer, 0, streamSize);
				byte[] b = new byte[4];
				System.arraycopy(streamBuffer, 0, b, 0, 4);
				if (!new String(b).equals("CPTK")) {
					return null;
				}
				byte[] ivbuffer = new byte[16];
				System.arraycopy(streamBuffer, 4, ivbuffer, 0, 16);
				// Undoes the XOR; the Agent bytes below get the same step, and new String decodes
				// with the platform default charset.
				for (int i = 0; i < 16; i++)
					ivbuffer[i] ^= 0xE1;
				stream_Info.Vendor = new String(ivbuffer);

				ivbuffer = new byte[3];
				System.arraycopy(streamBuffer, 20, ivbuffer, 0, 3);
				for (int i = 0; i < 3; i++)
					ivbuffer[i] ^= 0xE1;
				stream_Info.Agent = new String(ivbuffer);
				if (deviceState.ID_TYPE == IdType.MD5) {
					ivbuffer = new byte[32];
					System.arraycopy(streamBuffer, 23, ivbuffer, 0, 32);
					stream_Info.MD5 = new String(ivbuffer);
				} else {
					ivbuffer = new byte[13];
					System.arraycopy(streamBuffer, 23, ivbuffer, 0, 13);
					stream_Info.UUID = new String(ivbuffer);
				}
				Log.d("FileInfo", "TAG:[CPTK]) vendor(" + stream_Info.Vendor + ") angent(" + stream_Info.Agent
						+ ") md5(" + stream_Info.MD5 + ") uuid(" + stream_Info.UUID + ")");
			}
			videoFileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream_Info;
	}

	/**
	 * Parses the same trailer over HTTP: a RangeReadThread fetches bytes length-streamSize to
	 * length-1, e.g. 960–999 for a 1000-byte UUID file, and the caller blocks in join. Unlike
	 * readFileInfo, a missing 'CPTK' tag returns the info with only fileSize set rather than null,
	 * and exceptions are only logged.
	 */
	public static FileHeaderInfo readURLInfo(String url, long length) {
		FileHeaderInfo stream_Info = new FileHeaderInfo(); // 紀錄 URL 檔案結尾資訊
		stream_Info.fileSize = length;

		int streamSize = headerLength();
		if (streamSize > 0) {
			byte[] streamBuffer = new byte[streamSize];
			long videoBlockLength = length - streamSize;
			Thread trd = new RangeReadThread(url, videoBlockLength, videoBlockLength + streamSize - 1, streamBuffer,
					stream_Info.fileSize);
			trd.start();
			try {
				trd.join();
				byte[] b = new byte[4];
				System.arraycopy(streamBuffer, 0, b, 0, 4);
				if (new String(b).equals("CPTK")) {
					byte[] ivbuffer = new byte[16];
					System.arraycopy(streamBuffer, 4, ivbuffer, 0, 16);
					for (int i = 0; i < 16; i++)
						ivbuffer[i] ^= 0xE1;

					stream_Info.Vendor = new String(ivbuffer);

					ivbuffer = new byte[3];
					System.arraycopy(streamBuffer, 20, ivbuffer, 0, 3);
					for (int i = 0; i < 3; i++)
						ivbuffer[i] ^= 0xE1;

					stream_Info.Agent = new String(ivbuffer);
					if (deviceState.ID_TYPE == IdType.MD5) {
						ivbuffer = new byte[32];
						System.arraycopy(streamBuffer, 23, ivbuffer, 0, 32);
						stream_Info.MD5 = new String(ivbuffer);
					} else {
						ivbuffer = new byte[13];
						System.arraycopy(streamBuffer, 23, ivbuffer, 0, 13);
						stream_Info.UUID = new String(ivbuffer);
					}
					Log.d("URLInfo", "TAG:[CPTK]) vendor(" + stream_Info.Vendor + ") angent(" + stream_Info.Agent
							+ ") md5(" + stream_Info.MD5 + ") uuid(" + stream_Info.UUID + ")");
				}
			} catch (Exception e) {
				Log.d("URLInfo", "Exception:" + e.getMessage());
			}
		}
		return stream_Info;
	}

	/**
	 * check media allowed customer_id
	 */
	private boolean MP3AndMP4Allow(Uri uri) {
		if (deviceState.COMPARE_MODE == false)
			return true;
		String path = uri.getPath();
		String fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
		for (int i = 0; i < flagAllowDIR.size(); i++) {
			if (flagAllowDIR.get(i).startsWith("all")) {
				return true;
			} else if (fileName.startsWith(flagAllowDIR.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans the option file line by line. A 'Type' line must match exactly to set the mode flags,
	 * while other settings come from substring tests on 'add key' lines. Every failure is caught
	 * and logged, so settings read before it stay in place. versionType ends as ERROR when no Type
	 * line matched, and ID_TYPE is recomputed from the current STATE_CODE at the end.
	 */
	private void readUSBOptionIni(DocumentFile doc) {
		try {
			// 版本檢查的Option.ini
			if (doc.length() == 0)
				deviceState.versionType = VersionType.ERROR;
			InputStream in = getContentResolver().openInputStream(doc.getUri());
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String str;
			// Each exact line picks one combination of COMPARE_MODE, MODE_LOGIN_CLOUD, SHOW_FLAG_A
			// and versionType in the switch below; a line must match completely, leading spaces
			// included.
			final String[] values = new String[] {
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB2mFYp3+KCGzRiheDA+THVjBkevgWQZOBlwhgCVxMQ73Q==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB0ijIwxK68iyaeHOGLT5hyBkZahITX4Vt2fewKS9AVlHg==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB0ijIwxK68iyaeHOGLT5hyBhNkCO9Epby2COACMQnRkqA==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB2mFYp3+KCGzRiheDA+THVjX25u5K7beIA9rDyX/iUc5w==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWJTZN8aB78Wk4m9y3NYXt2VxcyX4DoGIBiT7/6QI3dl9w==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWIZz8kcF9s2YKvJ5Y4DkQhdfPz9lU0rZFTXI7aFgcDkGA==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWJTZN8aB78Wk4m9y3NYXt2VVDmyUUSPesdTa64X1oUmsQ==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWIZz8kcF9s2YKvJ5Y4DkQhdulEgjLbB7YQkAgVgFnp8mw==\" />" };
			// Keys for recording-app warnings; index i sets the i-th flag in the switch below.
			final String[] names = new String[] { // 螢幕錄影禁止關鍵字
					"Skype", "Line", "AnyDesk", "TeamViewer", "WeChat", "Zoom", "Tencent", "DingTalk", "QQ",
					"GOOGLEMEET" };
			boolean typeLoaded = false;
			deviceState.versionType = VersionType.ERROR;
			while ((str = br.readLine()) != null) {
				for (int i = 0; i < 8; i++) {
					if (str.equals(values[i])) {
						switch (i) {
						case 0:
							deviceState.COMPARE_MODE = false;
							deviceState.MODE_LOGIN_CLOUD = false;
							deviceState.SHOW_FLAG_A = false;
							deviceState.versionType = VersionType.STANDARD;
							break;
						case 1:
							deviceState.COMPARE_MODE = false;
							deviceState.MODE_LOGIN_CLOUD = true;
							deviceState.SHOW_FLAG_A = false;
							deviceState.versionType = VersionType.ADVANCED;
							break;
						case 2:
							deviceState.COMPARE_MODE = false;
							deviceState.MODE_LOGIN_CLOUD = true;
							deviceState.SHOW_FLAG_A = true;
							deviceState.versionType = VersionType.ADVANCED;
							break;
						case 3:
							deviceState.COMPARE_MODE = false;
							deviceState.MODE_LOGIN_CLOUD = false;
							deviceState.SHOW_FLAG_A = true;
							deviceState.versionType = VersionType.STANDARD;
							break;
						case 4:
							deviceState.COMPARE_MODE = true;
							deviceState.MODE_LOGIN_CLOUD = true;
							deviceState.SHOW_FLAG_A = true;
							deviceState.versionType = VersionType.NETWORK;
							break;
						case 5:
							deviceState.COMPARE_MODE = true;
							deviceState.MODE_LOGIN_CLOUD = false;
							deviceState.SHOW_FLAG_A = true;
							deviceState.versionType = VersionType.ERROR;
							break;
						case 6:
							deviceState.COMPARE_MODE = true;
							deviceState.MODE_LOGIN_CLOUD = true;
							deviceState.SHOW_FLAG_A = false;
							deviceState.versionType = VersionType.NETWORK;
							break;
						case 7:
							deviceState.COMPARE_MODE = true;
							deviceState.MODE_LOGIN_CLOUD = false;
							deviceState.SHOW_FLAG_A = false;
							deviceState.versionType = VersionType.ERROR;
							break;
						default:
							break;
						}
						typeLoaded = true;
						break;
					}
					// After a match, typeLoaded makes every later line leave this loop right after
					// its comparison with values[0], so later Type lines can only match the first
					// entry.
					if (typeLoaded) {
						break;
					}
				}
				// continuousMode values 0–3 map to OFF, ALL, ONE and DIR; any other value leaves
				// repeatMode unchanged, and lastRepeatMode is copied from it either way.
				if (str.contains("<add key=\"continuousMode")) {
					if (str.contains("value=\"0\""))
						repeatMode = RepeatMode.OFF;
					else if (str.contains("value=\"1\""))
						repeatMode = RepeatMode.ALL;
					else if (str.contains("value=\"2\""))
						repeatMode = RepeatMode.ONE;
					else if (str.contains("value=\"3\""))
						repeatMode = RepeatMode.DIR;
					lastRepeatMode = repeatMode;
				}
				// A prefix test on the key name, so a short keyword also matches longer keys that
				// begin with it; these flags are only ever set true here, never cleared.
				for (int i = 0; i < 10; i++) {
					if (str.contains("<add key=\"" + names[i])) // Find keyword 1st
					{
						if (str.contains("value=\"True\"")) // Keyword is forbidden if true,
						{
							switch (i) {
							case 0:
								blockedApps.blockSkype = true;
								break;
							case 1:
								blockedApps.blockLine = true;
								break;
							case 2:
								blockedApps.blockAnyDesk = true;
								break;
							case 3:
								blockedApps.blockTeamViewer = true;
								break;
							case 4:
								blockedApps.blockWeChat = true;
								break;
							case 5:
								blockedApps.blockZoom = true;
								break;
							case 6:
								blockedApps.blockTencent = true;
								break;
							case 7:
								blockedApps.blockDingTalk = true;
								break;
							case 8:
								blockedApps.blockQQ = true;
								break;
							case 9:
								blockedApps.blockMeet = true;
								break;
							}
						}
					}
				}
				if (str.contains("<add key=\"BUTTON_DISABLE_PREVIOUS")) {
					if (str.contains("value=\"True\"")) {
						controlConfig.disablePrevious = true;
					}
				}
				if (str.contains("<add key=\"BUTTON_DISABLE_NEXT")) {
					if (str.contains("value=\"True\"")) {
						controlConfig.disableNext = true;
					}
				}
				if (str.contains("<add key=\"BUTTON_DISABLE_REPEAT")) {
					if (str.contains("value=\"True\"")) {
						controlConfig.disableRepeat = true;
					}
				}
				if (str.contains("<add key=\"BUTTON_DISABLE_SPEED")) {
					if (str.contains("value=\"True\"")) {
						controlConfig.disableSpeed = true;
					}
				}

				// Both hide flags are set together; SELECT_START reads hideControlBar when it
				// chooses reload.html.
				if (str.contains("<add key=\"CONTROL_BAR_HIDE")) {
					if (str.contains("value=\"True\"")) {
						controlConfig.hideControlBar = controlConfig.hideControlBarAlt = true;
					}
				}

				if (str.contains("<add key=\"idCustomer")) { // for Compare Mode
					// 讀取APP的CustomerID
					String strM = str.split("value=\"")[1].split("\"")[0];
					int Cid = Integer.parseInt(strM);
					customer_id = String.format("%06d", Cid);
				}

				if (str.contains("<add key=\"WatermarkStyle")) { // 讀Watermark style
					String value = str.split("value=\"")[1].split("\"")[0];
					String[] colorRGB = value.split(",");
					// 前三個參數為 16 進位, 之後每個參數為 #RRGGBBAA 顏色
					int chk_time = Integer.parseInt(colorRGB[0], 16);
					int show_time = Integer.parseInt(colorRGB[1], 16);
					int opacity = Integer.parseInt(colorRGB[2], 16);
					List<WatermarkSpec> stops = new ArrayList<WatermarkSpec>();
					for (int i = 3; i < colorRGB.length; i++) {
						WatermarkSpec stop = parseWatermarkSpec(colorRGB[i], opacity);
						if (stop.size != 0) {
							stops.add(stop);
						}
					}
					watermarkStyle = new WatermarkStyle(chk_time, show_time, opacity / 256f, stops);
				}

				if (str.contains("<add key=\"Lastplay")) { // 讀 Last play 參數
					String value = str.split("value=\"")[1].split("\"")[0];
					// Only the word false, in any case, turns last-play off; any other value
					// leaves lastPlayEnabled as it was.
					if (value.toLowerCase().equals("false")) {
						lastPlayEnabled = false;
					}
				}

			}
			in.close();

			if (typeLoaded == false) {
				deviceState.versionType = VersionType.ERROR;
			}

			// show_standard is true only when app_name, trimmed, equals one fixed value; request
			// 52 repeats the same check.
			String appName = getString(R.string.app_name);
			if (appName.trim().equals("BDMedia")) {
				deviceState.show_standard = true;
			} else
				deviceState.show_standard = false;

			deviceState.ID_TYPE = idTypeFor(deviceState.STATE_CODE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true at once when not in USB mode. With no option document it shows an alert whose
	 * close finishes this activity, and returns false. Otherwise each line is decrypted with keyA
	 * and keyB and split on commas; the license matches when field 0 equals Agent, field 1 equals
	 * fileName and field 2 ends with Vendor. An empty file, no match, or any exception, such as a
	 * line with fewer than three fields, returns false.
	 */
	private boolean getNetworkOption(LicenseInfo sdLicense, DocumentFile publicLicenseDoc) {
		if (settings.isUSB == false) {
			return true;
		} else if (publicLicenseDoc == null) { // Cannot find OptionIni
			Log.d(TAG, _Helper.getText(38));
			_Helper.showAlert(3, 38, new CompletionListener() {
				@Override
				public void onComplete() {
					Log.d(TAG, "回傳錯誤給MainActivity: OptionIni DOC not found");
					Context baseContext = getBaseContext();
					Intent intent = new Intent(baseContext, MainActivity.class);
					intent.putExtra("ERROR", "OptionIni DOC not found");
					setResult(0, intent);
					finish();
				}
			});
		} else {
			try {
				long file_Length = publicLicenseDoc.length();
				String str; // Line
				if (file_Length == 0) {
					return false;
				}

				byte[] textBuffer = new byte[(int) file_Length];
				InputStream in = getContentResolver().openInputStream(publicLicenseDoc.getUri());
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				while ((str = br.readLine()) != null) {

					String dstr = DesCrypto.decrypt(str, keyA, keyB);
					String[] strA = dstr.split(",");
					if (sdLicense.Agent.equals(strA[0])) {
						if (sdLicense.fileName.equals(strA[1])) {
							if (strA[2].endsWith(sdLicense.Vendor)) {
								in.close();
								br.close();
								return true;
							}
						}
					}
				}
				in.close();
				br.close();
				return false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Copies the raw resource named filename to <cacheDir>/filename.Type, replacing any old copy,
	 * and returns that path. A copy error only shows an alert and the path is still returned; null
	 * comes back only when closing the resource fails.
	 */
	private String copyRes2Cache(String filename, String Type) {
		InputStream in = getResources()
				.openRawResource(getResources().getIdentifier(filename, "raw", getPackageName()));

		try {
			File f = new File(getCacheDir().getPath() + "/" + filename + "." + Type);
			if (f.exists()) {
				f.delete();
			}
			OutputStream fos = new FileOutputStream(f);
			try {
				try {
					byte[] buffer = new byte[4096]; // buffer for write data
					int lenght = 0;
					while ((lenght = in.read(buffer)) != -1) {
						fos.write(buffer, 0, lenght);
					}
					fos.flush();
				} finally {
					fos.close();
				}
			} catch (Exception ex) {
				_Helper.showAlert(14, 51, new CompletionListener() {
					@Override
					public void onComplete() {
						// 僅提示, 不做後續處理
					}
				});
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			_Helper.showError(51, ex.getMessage());
			ex.printStackTrace();
		}
		try {
			in.close();
		} catch (Exception ex) {
			_Helper.showError(51, ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		return getCacheDir().getPath() + "/" + filename + "." + Type;
	}

	private void deleteCache(String file) {
		String cachePath = getCacheDir().getPath() + "/" + file;
		File f = new File(cachePath);
		if (f.exists()) {
			f.delete();
		}
	}

	private Boolean isExistCache(String file) {
		String cachePath = getCacheDir().getPath() + "/" + file;
		return new File(cachePath).exists();
	}

	/**
	 * Collects .srt files in the video's folder whose name up to the first dot equals the video
	 * name without its last extension. 'clip.srt' gets index 0 and no language, 'clip.en.srt' gets
	 * language 'en' and the current list size as index, and 'clip.2.en.srt' gets index 2 and
	 * language 'en'. Names with five or more parts are still added, with index 0 and a null
	 * language.
	 */
	private List<SubtitleFile> findVideoSubtitle(DocumentFile source) {
		List<SubtitleFile> subtitle_list = new ArrayList<SubtitleFile>();
		DocumentFile parent = source.getParentFile();
		String mp4 = source.getName();
		for (DocumentFile file : parent.listFiles()) {
			if (file.getName().toLowerCase().endsWith(".srt")) {
				String mp4_name = mp4.substring(0, mp4.lastIndexOf('.'));
				String srt_name = file.getName().substring(0, file.getName().indexOf("."));
				if (srt_name.equals(mp4_name)) {
					SubtitleFile s = new SubtitleFile();
					s.file = file;
					String[] f = file.getName().split("\\.");
					switch (f.length) {
					default:
						break;
					case 2:
						// no language
						s.index = 0;
						s.language = "";
						break;
					case 3:
						// language only
						s.index = subtitle_list.size();
						s.language = f[1];
						break;
					case 4:
						// language & index
						s.index = Integer.parseInt(f[1]);
						s.language = f[2];
						break;
					}
					subtitle_list.add(s);
				}
			}
		}
		return subtitle_list;
	}

	/**
	 * 檔尾 CPTK 資訊的長度, 不需檢查時為 0
	 */
	public static int headerLength() {
		if (settings.local_only) {
			return 0;
		}
		if (deviceState.ID_TYPE == IdType.MD5) {
			return 59;
		}
		return 40;
	}

	/**
	 * State codes 4 and 5 use MD5 ids; every other code, including 0, 16 and 18, uses UUID.
	 */
	private IdType idTypeFor(int stateCode) {
		return stateCode != 4 && stateCode != 5 ? IdType.UUID : IdType.MD5;
	}

	/**
	 * The size comes from the descriptor's channel; size() does not move the read position that
	 * HashIt then reads from.
	 */
	private long getFileSize(FileDescriptor fd) throws IOException {
		long size;
		FileInputStream fis = new FileInputStream(fd); // not closed: on the JVM host that would close fd, which HashIt reads next
		size = fis.getChannel().size();
		return size;
	}

	/**
	 * Thread wrapper that fills buffer with bytes start..end of url through the static GetURLdata;
	 * the caller must join before reading buffer, and the returned byte count is discarded.
	 */
	static class RangeReadThread extends Thread {
		public RangeReadThread(String url, long start, long end, byte[] streamBuffer, long fileSize) {
			this.url = url;
			this.start = start;
			this.end = end;
			this.fileSize = fileSize;
			this.buffer = streamBuffer;
		}

		String url;
		long start;
		long end;
		long fileSize;
		byte[] buffer;

		@Override
		public void run() {
			MainActivity.GetURLdata(url, start, end, buffer, fileSize);
		}
	}

	/**
	 * A Runnable that also records why a fetch fell short: error stays null on success, becomes
	 * 'HTTP <code>' for a status other than 200 or 206, becomes the exception message on
	 * IOException, or 'read length error!' when the stream ends before both the range end and
	 * currentFileInfo.fileSize. Call setRequest before running it.
	 */
	public static class RangeFetchTask implements Runnable {
		private volatile String url;
		private volatile long start;
		private volatile long end;
		private volatile byte[] buffer;
		public volatile int len;
		public volatile String error = null;

		private int GetURLdata(String url, long start, long end, byte[] streamBuffer) {
			int readlen = 0;
			try {
				URL link = new URL(url);
				HttpURLConnection con = (HttpURLConnection) link.openConnection();
				con.setRequestProperty("Accept-Encoding", "");
				String range = "bytes=" + start + "-" + end;
				con.setRequestProperty("Range", range);
				con.connect();
				int ResponseCode = con.getResponseCode();
				if (ResponseCode == HttpURLConnection.HTTP_OK || ResponseCode == HttpURLConnection.HTTP_PARTIAL) {

					InputStream is = con.getInputStream();
					// end is inclusive, so bytes=941-999 asks for 59 bytes.
					long goal = end - start + 1;
					while (readlen < goal) {
						int thisRead = is.read(streamBuffer, readlen, (int) (goal - readlen));
						if (thisRead > -1) { // valid read length must > -1
							readlen += thisRead;
						} else {
							// Stopping exactly at currentFileInfo.fileSize is a normal end of file
							// and records no error; currentFileInfo must be non-null at this
							// point.
							if (start + readlen == currentFileInfo.fileSize) { // 讀到結尾 file
								Log.d(TAG, "GetURLdata(" + start + "~" + end + ") error: end of file!");
							} else {
								error = "read length error!";
								Log.d(TAG, "GetURLdata(" + start + "~" + end + ") error: " + goal + "/" + readlen);
							}
							break; // invalid read length
						}
					}
					con.disconnect();
				} else {
					error = "HTTP " + ResponseCode;
					readlen = 0;
				}
			} catch (IOException e) {
				error = e.getMessage();
				e.printStackTrace();
				readlen = 0;
			}

			return readlen;
		}

		public void setRequest(String url, long start, long end, byte[] buffer) {
			this.url = url;
			this.start = start;
			this.end = end;
			this.buffer = buffer;
		}

		@Override
		public void run() {
			len = GetURLdata(url, start, end, buffer);
		}

	}

	/**
	 * Runs the fetch on a new thread and blocks until it ends, so the network call is not made on
	 * the calling thread but the caller still waits. Returns null when the range, or everything up
	 * to end of file, arrived, and otherwise the error text; the byte count is not returned.
	 */
	public static String fetchUrlRange(String url, long start, long end, byte[] buffer) {
		Thread thread = null;
		RangeFetchTask fetch = new RangeFetchTask();
		String error = null;
		thread = new Thread(fetch);
		fetch.setRequest(url, start, end, buffer);
		thread.start();
		try {
			thread.join();
			error = fetch.error;
		} catch (Exception e) {
			error = e.getMessage();
			Log.d(TAG, error);
		}
		return error;
	}

	/**
	 * Searches only one level deep: the first child named like R.string.e_media, then a direct
	 * child 'initial.mp4' inside it. Returns null when the root is null or unreadable, or when
	 * either name is missing.
	 */
	private Uri findPlayInitials(Uri uri) {
		Uri mp4_uri = null;
		if (uri != null) {
			DocumentFile File_doc = DocumentFile.fromTreeUri(getBaseContext(), uri);
			if (File_doc != null) {
				for (DocumentFile doc : File_doc.listFiles()) {
					String title = doc.getName();
					if ((title != null) && (title.equals(getString(R.string.e_media)))) {
						for (DocumentFile file : doc.listFiles()) {
							title = file.getName();
							if ((title != null) && (title.equals("initial.mp4"))) {
								mp4_uri = file.getUri();
								break;
							}
						}
						break;
					}
				}
			} else {
				Log.d(TAG, _Helper.getText(34));
			}
		}
		return mp4_uri;
	}

	/**
	 * A null source gives a null hash, which isHeaderAllowed reads as no advanced hash and so
	 * falls back to optionFileHash.
	 */
	private String hashDocument(DocumentFile source) {
		String hashId = null;
		if (source != null) {
			hashId = HashIt(source.getUri());
		}
		return hashId;
	}

	/**
	 * Advances with wrap-around: with 3 selections, index 2 becomes 3 and wraps to 0.
	 */
	private void nextItem() {
		currentIndex++;
		if (currentIndex == selectedIndices.size())
			currentIndex = 0;
	}

	/**
	 * Steps back with wrap-around: with 3 selections, index 0 becomes -1 and wraps to 2.
	 */
	private void prevItem() {
		currentIndex--;
		if (currentIndex < 0)
			currentIndex = selectedIndices.size() - 1;
	}

	/**
	 * Sends an HTTP GET with a Range header for bytes start..end inclusive and reads into
	 * streamBuffer from offset 0 until the full count arrives or the stream ends. Status 200 and
	 * 206 are read; any other status leaves the buffer untouched and returns 0, and so does an
	 * IOException.
	 */
	public static int GetURLdata(String url, long start, long end, byte[] streamBuffer, long fileSize) {
		int readlen = 0;
		try {
			URL link = new URL(url);
			HttpURLConnection con = (HttpURLConnection) link.openConnection();
			// Replacing the default Accept-Encoding header asks for the bytes without compression,
			// so the count read can be compared with the range length.
			con.setRequestProperty("Accept-Encoding", "");
			String range = "bytes=" + start + "-" + end;
			Log.d(TAG, "GetURLdata(" + range + ")");
			con.setRequestProperty("Range", range);
			con.connect();
			int ResponseCode = con.getResponseCode();
			if (ResponseCode == HttpURLConnection.HTTP_OK || ResponseCode == HttpURLConnection.HTTP_PARTIAL) {
				InputStream is = con.getInputStream();
				long goal = end - start + 1;
				while (readlen < goal) {
					int thisRead = is.read(streamBuffer, readlen, (int) (goal - readlen));
					if (thisRead > -1) { // valid read length must > -1
						readlen += thisRead;
					} else {
						// A range that runs past the file ends exactly at fileSize, and that short
						// read is expected; only other early ends are logged.
						if (start + readlen != fileSize) { // 未讀到檔案結尾才記錄
							Log.d(TAG, "GetURLdata(" + start + "~" + end + ") error: " + goal + "/" + readlen);
						}
						break; // invalid read length
					}
				}
			}
			con.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			readlen = 0;
		}
		return readlen;
	}

	/**
	 * Reads the first line of USBDisk.uri in the cache, as written by saveUsbUri, as a URI;
	 * returns null when the file is missing, empty or unreadable.
	 */
	private Uri readUsbUri() {
		Uri uri = null;

		String cachePath = getCacheDir().getPath() + "/" + "USBDisk.uri";
		File f = new File(cachePath);
		if (f.exists()) {
			try {
				Reader reader = new FileReader(f);
				BufferedReader br = new BufferedReader(reader);
				String s = br.readLine();

				if (s != null) {
					uri = Uri.parse(s);
					Log.i(TAG, "存在Cache中的USB路徑(" + uri.toString() + ")");
				} else {
					Log.i(TAG, "Cache中的USB路徑檔案是空值");
				}

				reader.close();
				br.close();
			} catch (FileNotFoundException e) {
				Log.i(TAG, "找不到Cache中的USB路徑檔案!");
				e.printStackTrace();
			} catch (IOException e) {
				Log.i(TAG, "打不開USB路徑檔案!");
				e.printStackTrace();
			}
		}
		return uri;
	}

	/**
	 * 依 USB 上找到的文件判斷版本
	 * 
	 * @return 狀態碼 0, 4, 5, 6 或 7
	 */
	private int usbVersion() {

		int returnCode = 0;
		if (rootUri != null) {
			if (DocumentFile.fromTreeUri(getBaseContext(), rootUri) == null) {
				Log.d(TAG, _Helper.getText(34));
			} else {
				boolean hasUsbDoc = usbDocument != null;
				if (optionDocument != null) {
					returnCode = hasUsbDoc ? 4 : 5;
				} else {
					returnCode = hasUsbDoc ? 6 : 7;
				}
			}
		}
		Log.d(TAG, "USB Version: (" + returnCode + ")");
		return returnCode;
	}

	/**
	 * check file in allow list
	 * 
	 * @param info 檔案資訊
	 * @return Boolean 是否允許:true or false
	 */
	public static boolean isAllowed(FileInfo info) {
		if (settings.local_only)
			return true;
		if (info.status == 0)
			return false;
		int state = deviceState.STATE_CODE;
		if (state == 4 || state == 5) {
			if (usbSource.publishIniText != null) {
				if (usbSource.publishIniText.equals(info.md5)) {
					return true;
				}
			} else if (usbSource.optionIniText != null && usbSource.optionIniText.equals(info.md5)) {
				return true;
			}
		} else if (state == 6 || state == 7 || state == 16) {
			for (int i = 0; i < allowedCustomerId.size(); i++) {
				if (settings.enableUserControl && allowedCustomerId.get(i).startsWith("all"))
					return true;
				if (allowedCustomerId.get(i).equals(info.uuid))
					return true;
			}
		}
		return false;
	}

	/**
	 * Applies the isAllowed rules to a parsed trailer: a null info is rejected, advancedFileHash
	 * wins over optionFileHash when it is not null, and UUID is compared with each
	 * allowedCustomerId entry.
	 */
	public static boolean isHeaderAllowed(FileHeaderInfo info) {
		if (settings.local_only)
			return true;
		if (info == null)
			return false;
		int state = deviceState.STATE_CODE;
		if (state == 4 || state == 5) {
			if (advancedFileHash != null) {
				if (info.MD5.equals(advancedFileHash)) {
					return true;
				}
			} else if (info.MD5.equals(optionFileHash)) {
				return true;
			}
		} else if (state == 6 || state == 7 || state == 16) {
			for (int i = 0; i < allowedCustomerId.size(); i++) {
				if (settings.enableUserControl && allowedCustomerId.get(i).startsWith("all"))
					return true;
				if (info.UUID.equals(allowedCustomerId.get(i)))
					return true;
			}
		}
		return false;
	}

	/**
	 * 判斷是否已為最後一筆
	 * 
	 * @return Boolean 是否為最後一筆:true or false
	 */
	private Boolean isLastOne() {
		if (currentIndex == selectedIndices.size() - 1) {
			return true;
		}
		return false;
	}

	/*
	 * 儲存 UsbUri
	 */
	private boolean saveUsbUri(Uri uri) {
		String cachePath = getCacheDir().getPath() + "/" + "USBDisk.uri";
		File f = new File(cachePath);
		if (f.exists()) {
			f.delete();
		}
		try {
			Writer w = new FileWriter(f);
			BufferedWriter bw = new BufferedWriter(w);
			bw.write(uri.toString());
			bw.flush();
			w.close();
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	/**
	 * 從 raw 資源讀取密鑰 A、B
	 * 
	 * @return Boolean true or false
	 */
	private boolean getAssetsKey() {
		Uri keyUri = null;
		String cachePath = copyRes2Cache("mykey", "txt");
		if (cachePath != null) {
			keyUri = Uri.fromFile(new File(cachePath));
			try {
				InputStream in = getContentResolver().openInputStream(keyUri);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String str;
				int n = 0;

				while ((str = br.readLine()) != null) {
					switch (n) {
					case 0:
						keyA = str.getBytes();
						break;
					case 1:
						keyB = str.getBytes();
						break;
					default:
						break;
					}
					n++;
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int pdfCount = 0;
		switch (requestCode) {
		// 設定USB Disk Path
		case 43:
			// A chosen tree becomes rootUri and goes through CHECK_ROOT_URI; cancelling offers a
			// retry or exit.
			if (resultCode == Activity.RESULT_OK) {
				rootUri = data.getData();
				Log.i(TAG, "_RootUri路徑: " + rootUri.toString());
				myTask(TaskType.CHECK_ROOT_URI);
			} else {
				Log.d(TAG, "設定USB Disk Path 失敗, 重新設定, 按 '取消' 结束!");
				_Helper.showChoice(3, 46, new TaskListener() {
					@Override
					public void onFailure() {
						myTask(TaskType.STOP);
					}

					@Override
					public void onSuccess() {
						myTask(TaskType.SET_DEFAULT_PATH);
					}
				});
			}
			break;

		case 44:
			if (resultCode == Activity.RESULT_OK) {
				// Success from the USB activity is not enough: licenseInfo.checked decides whether
				// to go on, and an unchecked license shows an alert and exits.
				if (licenseInfo.checked == true) {
					rootUri = readUsbUri();
					if (rootUri != null) {
						myTask(TaskType.CHECK_ROOT_URI);
					} else {
						myTask(TaskType.SET_DEFAULT_PATH);
					}
				} else {
					myTask(TaskType.WAITTNG);
					_Helper.showAlert(7, 64, new CompletionListener() {
						@Override
						public void onComplete() {
							finish();
							System.exit(0);
						}
					});
				}
			} else {
				// When the USB check fails, builds whose app name differs from that fixed value,
				// with local_m3u_apk and without login_logout, fall back to state 16 web mode; all
				// others show an alert and exit.
				if (!getString(R.string.app_name).trim().equals("BDMedia") && !settings.login_logout
						&& settings.local_m3u_apk) {
					deviceState.STATE_CODE = 16;
					deviceState.ID_TYPE = idTypeFor(16);
					if (settings.customer_web) {
						myTask(TaskType.LOGIN_START);
					} else {
						myTask(TaskType.SELECT_START);
					}
				} else {
					_Helper.showAlert(7, 64, new CompletionListener() {
						@Override
						public void onComplete() {
							finish();
							System.exit(0);
						}
					});
				}
			}
			break;

		case 45:
			if (resultCode == Activity.RESULT_OK) {
				int state = deviceState.STATE_CODE;
				// States 16 and 18 take the playback page URL from the login result.
				if (state == 16 || state == 18) { // 取得 m3uhost & token
					strWebUrl = data.getStringExtra("URL");
					myTask(TaskType.SELECT_START);
				} else if (state == 6 || state == 7) {
					// States 6 and 7 need at least one allowed customer id, and in compare mode
					// states 12, 4, 5 and 8 need at least one allowed prefix; an empty list shows
					// an alert and repeats login.
					if (allowedCustomerId.size() != 0) {
						myTask(TaskType.SELECT_START);
					} else {
						_Helper.showAlert(42, 42, new CompletionListener() {
							@Override
							public void onComplete() {
								myTask(TaskType.LOGIN_START);
							}
						});
					}
				} else if (state == 12 || state == 4 || state == 5 || state == 8) {
					if (deviceState.COMPARE_MODE) {
						if (flagAllowDIR.size() != 0) {
							myTask(TaskType.SELECT_START);
						} else {
							_Helper.showAlert(42, 42, new CompletionListener() {
								@Override
								public void onComplete() {
									myTask(TaskType.LOGIN_START);
								}
							});
						}
					} else {
						myTask(TaskType.SELECT_START);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled login must carry an ERROR extra: 'EXIT' stops at once, and any other
				// value is shown first and then stops.
				String strErr = data.getStringExtra("ERROR");
				if (strErr.equals("EXIT")) {
					myTask(TaskType.STOP);
				} else if (strErr.equals("GET_PUBLIC_KEY")) {
					_Helper.showInfo(32, strErr, new CompletionListener() {
						@Override
						public void onComplete() {
							myTask(TaskType.STOP);
						}
					});
				} else
					_Helper.showInfo(2, strErr, new CompletionListener() {
						@Override
						public void onComplete() {
							myTask(TaskType.STOP);
						}
					});
			}
			break;

		case 46:
			if (resultCode == Activity.RESULT_OK) {
				myTask(TaskType.PLAYBACK_START);
			} else {
				// EXIT 'YES' stops and 'DOES NOT SUPPORT' alerts and returns to selection; any
				// other value does nothing.
				String filetState = data.getStringExtra("EXIT");
				if (filetState.equals("YES")) {
					myTask(TaskType.STOP);
				} else if (filetState.equals("DOES NOT SUPPORT")) {
					Log.d(TAG, "檔案格式未支援");
					_Helper.showAlert(51, 52, new CompletionListener() {
						@Override
						public void onComplete() {
							myTask(TaskType.SELECT_START);
						}
					});
				}
			}
			break;

		case 47:
			if (resultCode == Activity.RESULT_OK) {
				// This local playState hides the static playState field inside this case.
				String playState = data.getStringExtra("PLAYSTATE");
				if (playState.equals("NEXT")) {
					// After NEXT, ALL wraps to the first item, except in state 16 where the last
					// item returns to selection. ONE replays the same index, OFF returns to
					// selection, and DIR stops at the last item instead of wrapping.
					if (repeatMode == RepeatMode.ALL) {
						if (deviceState.STATE_CODE == 16 && isLastOne()) {
							myTask(TaskType.SELECT_START);
						} else {
							nextItem();
							myTask(TaskType.PLAYBACK_START);
						}
					} else if (repeatMode == RepeatMode.ONE) {
						myTask(TaskType.PLAYBACK_START);
					} else if (repeatMode == RepeatMode.OFF) {
						myTask(TaskType.SELECT_START);
					} else if (repeatMode == RepeatMode.DIR) {
						if (isLastOne()) {
							myTask(TaskType.SELECT_START);
						} else {
							nextItem();
							myTask(TaskType.PLAYBACK_START);
						}
					}
				} else if (playState.equals("PREVIOUS")) {
					// PREVIOUS wraps backwards under both ALL and DIR.
					if (repeatMode == RepeatMode.ALL || repeatMode == RepeatMode.DIR) {
						prevItem();
						myTask(TaskType.PLAYBACK_START);
					} else if (repeatMode == RepeatMode.ONE) {
						myTask(TaskType.PLAYBACK_START);
					} else if (repeatMode == RepeatMode.OFF) {
						myTask(TaskType.SELECT_START);
					}
				} else if (playState.equals("HOME")) {
					// Tells the next SELECT_START to open reload.html, when the control bar is
					// hidden.
					_isReloadPage = true;
					myTask(TaskType.SELECT_START);
				} else if (playState.equals("PLAY LOCAL")) {
					settings.playLocal = false;
					myTask(TaskType.SELECT_START);
				} else if (playState.equals("EXIT")) {
					myTask(TaskType.STOP);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				String playState = data.getStringExtra("PLAYSTATE");
				if (playState.equals("NOTENCRYPTED")) {
					_Helper.showAlert(51, 75, new CompletionListener() {
						@Override
						public void onComplete() {
							myTask(TaskType.SELECT_START);
						}
					});
				} else {
					myTask(TaskType.SELECT_START);
				}
			} else if (resultCode == 1) {
				myTask(TaskType.STOP);
			}
			break;

		case 49:
			if (resultCode == Activity.RESULT_OK) {
				myTask(TaskType.PLAYBACK_START);
			} else {
				String httpState = data.getStringExtra("EXIT");
				if (httpState.equals("YES")) {
					myTask(TaskType.STOP);
				} else if (httpState.equals("PLAY LOCAL")) {
					// PLAY LOCAL from the web page makes the next SELECT_START open the local
					// multi-file picker; the player's PLAY LOCAL result turns it off again.
					settings.playLocal = true;
					myTask(TaskType.SELECT_START);
				} else if (httpState.equals("LOGIN")) {
					myTask(TaskType.LOGIN_START);
				}
			}
			break;

		case 50:
			currentIndex = -1;
			if (resultCode == Activity.RESULT_OK) {
				myTask(TaskType.SELECT_START);
			} else {
				String playErr = data.getStringExtra("PLAYSTATE");

				if (playErr.equals("NOTENCRYPTED")) {
					_Helper.showAlert(51, 75, new CompletionListener() {
						@Override
						public void onComplete() {
							myTask(TaskType.SELECT_START);
						}
					});
				} else {
					myTask(TaskType.SELECT_START);
				}
			}
			break;

		case 51:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Log.d(TAG, "播放清單:");
					// getClipData is null for a single pick and set when several files were picked
					// with EXTRA_ALLOW_MULTIPLE.
					ClipData clipData = data.getClipData();
					int mediaCount;
					if (clipData == null) {
						playerItem.clear();
						selectedIndices.clear();
						currentIndex = 0;
						String fileUri = data.getData().toString();
						String fileName = DocumentFile.fromSingleUri(appContext, data.getData()).getName();
						// A lone SRT cannot play, so both counts stay 0 and the 'nothing playable'
						// alert below is shown.
						if (!isSRT(fileName)) {
							pdfCount = isPDF(fileName) ? 1 : 0;
							mediaCount = isMP3ANDMP4(fileName) ? 1 : 0;
							PlaylistEntry entry = new PlaylistEntry();
							entry.info = DocumentFile.fromSingleUri(appContext, Uri.parse(fileUri));
							entry.srt = new ArrayList<SubtitleFile>();
							Log.d(TAG, "播放檔案:" + entry.info.getName() + ", size:" + entry.info.length());
							playerItem.add(entry);
							selectedIndices.add(0);
						} else {
							mediaCount = 0;
						}
					} else {
						playerItem.clear();
						selectedIndices.clear();
						currentIndex = 0;
						List<DocumentFile> files = new ArrayList<DocumentFile>();
						for (int i = 0; i < clipData.getItemCount(); i++) {
							String fileUri = clipData.getItemAt(i).getUri().toString();
							files.add(DocumentFile.fromSingleUri(appContext, Uri.parse(fileUri)));
						}
						pdfCount = 0;
						mediaCount = 0;
						int index = 0;
						// Only PDFs and MP3/MP4 files enter playerItem, and selectedIndices gets
						// 0..n-1 in pick order; e.g. picking a.mp4, a.srt and b.mp3 gives two
						// entries with indices 0 and 1.
						for (int i = 0; i < files.size(); i++) {
							String name = files.get(i).getName();
							if (isPDF(name) || isMP3ANDMP4(name)) {
								if (isPDF(name)) {
									pdfCount++;
								}
								if (isMP3ANDMP4(name)) {
									mediaCount++;
								}
								PlaylistEntry entry = new PlaylistEntry();
								entry.info = files.get(i);
								entry.srt = new ArrayList<SubtitleFile>();
								Log.d(TAG, "播放檔案:" + entry.info.getName() + ", size:" + entry.info.length());
								playerItem.add(entry);
								selectedIndices.add(index);
								index++;
							}
						}
						// 依檔名把選到的字幕掛到對應的播放檔
						for (int i = 0; i < files.size(); i++) {
							if (isSRT(files.get(i).getName())) {
								DocumentFile srtDoc = files.get(i);
								Log.d(TAG, "SRT檔案:" + srtDoc.getName() + ", size:" + srtDoc.length());
								// An SRT is attached to every playlist entry whose name without
								// its last extension equals the SRT name up to its first dot;
								// index and language follow the same naming rules as
								// findVideoSubtitle.
								for (int j = 0; j < playerItem.size(); j++) {
									String mp4 = playerItem.get(j).info.getName();
									String mp4_name = mp4.substring(0, mp4.lastIndexOf('.'));
									if (srtDoc.getName().substring(0, srtDoc.getName().indexOf('.')).equals(mp4_name)) {
										SubtitleFile s = new SubtitleFile();
										s.file = srtDoc;
										String[] f = srtDoc.getName().split("\\.");
										switch (f.length) {
										case 2:
											s.index = 0;
											s.language = "";
											break;
										case 3:
											s.index = playerItem.get(j).srt.size();
											s.language = f[1];
											break;
										case 4:
											s.index = Integer.parseInt(f[1]);
											s.language = f[2];
											break;
										default:
											break;
										}
										playerItem.get(j).srt.add(s);
									}
								}
							}
						}
					}
					// Playlist rules: at least one playable file, at most one PDF, and no PDF
					// mixed with media; each breach clears the lists and returns to selection.
					if (pdfCount == 0 && mediaCount == 0) {
						_Helper.showAlert(51, 30, new CompletionListener() {
							@Override
							public void onComplete() {
								playerItem.clear();
								selectedIndices.clear();
								myTask(TaskType.SELECT_START);
							}
						});
						break;
					}
					if (pdfCount > 1) {
						_Helper.showAlert(51, 71, new CompletionListener() {
							@Override
							public void onComplete() {
								playerItem.clear();
								selectedIndices.clear();
								myTask(TaskType.SELECT_START);
							}
						});
						break;
					}
					if (pdfCount > 0 && mediaCount > 0) {
						_Helper.showAlert(51, 72, new CompletionListener() {
							@Override
							public void onComplete() {
								playerItem.clear();
								selectedIndices.clear();
								myTask(TaskType.SELECT_START);
							}
						});
						break;
					}
				}
				// RESULT_OK with null data skips every check and goes straight to playback with
				// the lists as they were.
				myTask(TaskType.PLAYBACK_START);
				break;
			}
			// Cancelling in state 16 leaves local mode and goes back to the web page; in other
			// states the user chooses between exiting (success) and selecting again.
			if (deviceState.STATE_CODE == 16) {
				settings.playLocal = false;
				myTask(TaskType.SELECT_START);
				break;
			}
			_Helper.showChoice(14, 13, new TaskListener() {
				@Override
				public void onFailure() {
					myTask(TaskType.SELECT_START);
				}

				@Override
				public void onSuccess() {
					finish();
					System.exit(0);
				}
			});
			break;

		case 52:
			if (resultCode == Activity.RESULT_OK) {
				// Only a root that CheckRootUri accepted is written to USBDisk.uri.
				saveUsbUri(rootUri);
				deviceState.STATE_CODE = usbVersion();
				// local_m3u_apk replaces the detected code with 18 (customer_web) or 16, whatever
				// the USB holds.
				if (settings.local_m3u_apk) {
					if (settings.customer_web) {
						deviceState.STATE_CODE = 18;
					} else {
						deviceState.STATE_CODE = 16;
					}
				}
				if (deviceState.STATE_CODE != 0) {
					usbSource = new DiskContentLoader(appContext, rootUri);
					// The option file is parsed only when a code was found; ID_TYPE then follows
					// the final STATE_CODE, MD5 for 4 and 5 and UUID otherwise.
					readUSBOptionIni(configDocument);
					deviceState.ID_TYPE = idTypeFor(deviceState.STATE_CODE);

					String appName = getString(R.string.app_name);
					if (appName.trim().equals("BDMedia")) {
						deviceState.show_standard = true;
					} else
						deviceState.show_standard = false;
				}

				switch (deviceState.STATE_CODE) {
				case 6:
				case 7:
				case 16:
				case 18:
					myTask(TaskType.LOGIN_START);
					break;

				case 4:
				case 5:
					// States 4 and 5 must find their license in the option document; only then are
					// both hash references computed, and for any versionType other than ERROR the
					// initial video check runs.
					if (getNetworkOption(licenseInfo, optionDocument)) {
						Log.i(TAG, "V4_Type: " + deviceState.versionType);
						optionFileHash = hashDocument(optionDocument);
						advancedFileHash = hashDocument(advancedDocument);
						if (deviceState.versionType == VersionType.STANDARD) {
							myTask(TaskType.PLAY_INITIAL); // 檢查有無內建播放檔
						} else if (deviceState.versionType == VersionType.ADVANCED
								|| deviceState.versionType == VersionType.NETWORK) {
							myTask(TaskType.PLAY_INITIAL); // 檢查有無內建播放檔
						} else {
							_Helper.showAlert(61, 60, new CompletionListener() {
								@Override
								public void onComplete() {
									myTask(TaskType.STOP);
								}
							});
						}
					} else {
						_Helper.showAlert(3, 4, new CompletionListener() {
							@Override
							public void onComplete() {
								myTask(TaskType.STOP);
							}
						});
					}
					break;
				default:
					Toast.makeText(this, _Helper.getText(34), Toast.LENGTH_SHORT).show();
					_Helper.showAlert(3, 34, new CompletionListener() { // Please Check out USB
						@Override
						public void onComplete() {
							myTask(TaskType.SET_DEFAULT_PATH);
						}
					});
					break;
				}
			} else {
				// On Android 11 and later a different message is shown before the folder picker
				// opens again.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Toast.makeText(this, _Helper.getText(62), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, _Helper.getText(34), Toast.LENGTH_SHORT).show();
				}
				myTask(TaskType.SET_DEFAULT_PATH);
			}
			break;

		case 53:
			// After the initial video, 4 and 5 log in for ADVANCED or NETWORK and go to selection
			// otherwise; 6 and 7 log in; every other code goes to selection.
			if (deviceState.STATE_CODE == 4 || deviceState.STATE_CODE == 5) {
				if (deviceState.versionType == VersionType.ADVANCED
						|| deviceState.versionType == VersionType.NETWORK) {
					myTask(TaskType.LOGIN_START);
				} else {
					myTask(TaskType.SELECT_START);
				}
			} else if (deviceState.STATE_CODE == 6 || deviceState.STATE_CODE == 7) {
				myTask(TaskType.LOGIN_START);
			} else {
				myTask(TaskType.SELECT_START);
			}
			break;

		// 設定比對用的原始檔案
		case 54:
			// A cancelled pick clears originalFile; USB detection runs either way.
			if (resultCode == Activity.RESULT_OK) {
				originalFile = DocumentFile.fromSingleUri(this, data.getData());
				Log.d(TAG, "_OrgUri:" + originalFile.getUri().getPath());
			} else {
				originalFile = null;
			}
			myTask(TaskType.DETECT_USB_START);
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "進入onCreate()");

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		_Helper = new Controller(this);
		appContext = getBaseContext();
		AppUid = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceName = Build.MODEL;

		// The keys must be loaded before getNetworkOption decrypts any option lines; the return
		// value is not checked.
		getAssetsKey();

		// Presets: 4 is plain USB mode, 16 turns on the web and M3U flags, and 18 also turns on
		// customer_web and id_type; any other value keeps the defaults.
		switch (settings.localVersion) {
		case 4:
			settings.local_m3u_apk = false;
			settings.useruser_web = false;
			settings.m3u8_web = false;
			settings.customer_web = false;
			settings.no_usbdisk = false;
			settings.id_type = false;
			break;

		case 16:
			settings.local_m3u_apk = true;
			settings.useruser_web = true;
			settings.m3u8_web = true;
			settings.customer_web = false;
			settings.no_usbdisk = false;
			settings.id_type = false;
			break;
		case 18:
			settings.local_m3u_apk = true;
			settings.useruser_web = true;
			settings.m3u8_web = true;
			settings.customer_web = true;
			settings.no_usbdisk = false;
			settings.id_type = true;
			break;
		}

		if (settings.compare_mode) {
			myTask(TaskType.GET_COMPARE_FILE);
		} else if (need_display_privacy) {
			need_display_privacy = Boolean.FALSE;
			myTask(TaskType.PRIVACY);
		} else {
			myTask(TaskType.DETECT_USB_START);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "進入onDestory()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "监控返回键");

			finish();
			System.exit(0);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.d(TAG, "监控菜单键");

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "進入onResume()");

	}

	/**
	 * Reads a plain text resource, not a PDF: copies it to the cache and returns the title line
	 * followed by each text line, every line ending in CRLF. Returns an empty string if copying or
	 * reading fails; the cache copy it leaves is the file PRIVACY checks.
	 */
	public String readPrivacyPDF(String langstr, String filename) {
		String ret = "";
		String cachePath = copyRes2Cache(filename, "txt");

		if (cachePath != null) {
			try {
				Uri keyUri = Uri.fromFile(new File(cachePath));
				InputStream in = getContentResolver().openInputStream(keyUri);

				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				String str;

				String text = langstr + "\r\n";

				while ((str = br.readLine()) != null) {
					text += str + "\r\n";
				}

				return text;
			} catch (IOException e) {
				// 讀取失敗時回傳空字串
			}
		}

		return ret;
	}

	/**
	 * Switches read all through the flow; onCreate overwrites the web-related ones according to
	 * localVersion.
	 */
	public static class AppSettings {
		public boolean login_logout = false;
		public boolean local_only = false;
		public boolean compare_mode = false;
		public boolean enabled = true;
		public boolean isUSB = true;
		public boolean enableUserControl = true;
		public boolean visible = true;
		public boolean active = true;
		public boolean playLocal = false;
		/**
		 * Preset selector used in onCreate: 4, 16 or 18.
		 */
		public int localVersion = 4;
		public boolean local_m3u_apk = false;
		public boolean useruser_web = false;
		public boolean m3u8_web = false;
		public boolean customer_web = false;
		public boolean no_usbdisk = false;
		public boolean id_type = false;
		public boolean debug = false;
		public boolean subtitlesEnabled = true;
		public boolean rememberPosition = true;
		public boolean showPlaylist = true;
		public boolean hideSeekButtons = false;
		public boolean tempCheckEnabled = false;
		public boolean changePasswordAllowed = true;
		public boolean useGoogleSignIn = false;
		public boolean webFlagL = false;
	}

	/**
	 * Steps handled by myTask; WAITTNG has no case there and does nothing.
	 */
	public enum TaskType {
		PLAY_INITIAL,
		PLAYBACK_START,
		LOGIN_START,
		SELECT_START,
		DETECT_USB_START,
		SET_DEFAULT_PATH,
		WAITTNG,
		STOP,
		CHECK_ROOT_URI,
		GET_COMPARE_FILE,
		PRIVACY
	}

	public enum PlayState {
		PLAYING,
		STOP,
		PAUSE
	}

	/**
	 * STATE_CODE stays 0 until request 52 sets it: 4–7 from usbVersion, or 16 and 18 in M3U
	 * builds. readUSBOptionIni sets the mode flags and versionType.
	 */
	public static class DeviceState {
		public boolean SHOW_FLAG_A = true;
		public boolean MODE_LOGIN_CLOUD = true;
		public boolean COMPARE_MODE = false;
		public boolean show_standard = true;
		public boolean EnableWM_Flag = false;
		public int STATE_CODE = 0;
		/**
		 * Sets the trailer length in headerLength and decides whether MD5 or UUID is parsed from a
		 * trailer.
		 */
		public IdType ID_TYPE = IdType.MD5;
		public VersionType versionType = VersionType.STANDARD;
	}

	public static class LicenseInfo {
		public String Vendor;
		public String Agent;
		public String fileName;
		public String label;
		public int status;
		public boolean checked = false;
	}

	/**
	 * Player button switches; all start FALSE, and readUSBOptionIni only ever sets them TRUE.
	 */
	public static class ControlConfig {
		public Boolean disableSpeed;
		public Boolean disableNext;
		public Boolean disablePrevious;
		public Boolean disableRepeat;
		public Boolean hideControlBarAlt;
		public Boolean hideControlBar;

		public ControlConfig() {
			Boolean off = Boolean.FALSE;
			disableSpeed = off;
			disableNext = off;
			disablePrevious = off;
			disableRepeat = off;
			hideControlBarAlt = off;
			hideControlBar = off;
		}
	}

	public static class BlockedAppFlags {
		public boolean blockSkype = false;
		public boolean blockLine = false;
		public boolean blockAnyDesk = false;
		public boolean blockTeamViewer = false;
		public boolean blockWeChat = false;
		public boolean blockZoom = false;
		public boolean blockTencent = false;
		public boolean blockDingTalk = false;
		public boolean blockQQ = false;
		public boolean blockMeet = false;
	}

	/**
	 * Fields parsed from a media file's CPTK trailer; either MD5 or UUID stays null, depending on
	 * ID_TYPE.
	 */
	public static class FileHeaderInfo {
		public String Vendor;
		public String Agent;
		public String MD5;
		public String UUID;
		public long fileSize;
	}

	/**
	 * One playlist item: the media document and the subtitles attached to it in request 51 or by
	 * findVideoSubtitle.
	 */
	public static class PlaylistEntry {
		public DocumentFile info;
		public DocumentFile cover;
		public List<SubtitleFile> srt = new ArrayList<SubtitleFile>();
	}

	public enum RepeatMode {
		ONE,
		OFF,
		ALL,
		DIR
	}

	public static class MediaItem {
		public String id;
		public String title;
		public String url480p;
		public String url;
		public long size;
		public String coverUrl;
		public long size480p;
		public String type;
		public long coverSize;
		public List<Object> extras = new ArrayList<Object>();
	}

	public enum IdType {
		UUID,
		MD5
	}

	public enum VersionType {
		STANDARD,
		NETWORK,
		ADVANCED,
		ERROR
	}

	/**
	 * index orders the subtitles of one video; language is empty when the file name carries none,
	 * and null for names with five or more parts.
	 */
	public static class SubtitleFile {
		public DocumentFile file;
		public String path;
		public long size;
		public int index;
		public String language;
	}

	public enum OnOffState {
		ON,
		OFF
	}

	public enum SpeedRate {
		RATE_05,
		RATE_08,
		RATE_10,
		RATE_12,
		RATE_15,
		RATE_20
	}

	public static class TimeRange {
		public long startOffset;
		public long endOffset;
	}

	public static class NameValue {
		public String name;
		public String value;
	}

}
