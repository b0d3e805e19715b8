package com.privaro.android.musicplayer;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The PDF viewer for a portal PDF (state 16 web, request 50): the PDF of the current entry of
 * mediaItems (its url and size, as PlayHttp reads them) is fetched whole
 * into the cache with MainActivity.fetchUrlRange, then shown and checked as BaseActivity does.
 */
public class SecondBaseActivity extends BaseActivity
{
	@Override
	protected void openDocument() {
		MainActivity.MediaItem item = MainActivity.mediaItems.get(MainActivity.selectedIndices.get(MainActivity.currentIndex));
		byte[] data = new byte[(int) item.size];
		String error = MainActivity.fetchUrlRange(item.url, 0, item.size - 1, data);
		File file = new File(getCacheDir(), "portal.pdf");
		if (error == null) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			} catch (IOException e) {
				error = e.getMessage();
			}
		}
		if (error != null) {
			exitWith(RESULT_CANCELED, "ERROR");
			return;
		}
		showDocument(DocumentFile.fromFile(file));
	}
}
