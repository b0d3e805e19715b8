package com.privaro.android.musicplayer;

import app.media.FileInfo;
import androidx.documentfile.provider.DocumentFile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The PDF viewer for a USB or picked PDF (request 50): shows the PDF of the current playlist entry
 * page by page; a tap on the right half turns to the next page, on the left half to the previous one.
 * Back returns RESULT_OK. A file whose CPTK trailer the players would refuse (MainActivity.isAllowed)
 * returns RESULT_CANCELED with PLAYSTATE=NOTENCRYPTED.
 */
public class BaseActivity extends Activity
{
	private String logTag = "BaseActivity";
	private PdfRenderer renderer;
	private ImageView pageView;
	private int pageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageView = new ImageView(this);
		pageView.setBackgroundColor(Color.DKGRAY);
		pageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showPage(event.getX() > view.getWidth() / 2 ? pageIndex + 1 : pageIndex - 1);
				}
				return true;
			}
		});
		setContentView(pageView);
		openDocument();
	}

	/** Shows the PDF of the current playlist entry. */
	protected void openDocument() {
		int index = MainActivity.selectedIndices.get(MainActivity.currentIndex);
		showDocument(MainActivity.playerItem.get(index).info);
	}

	protected void showDocument(DocumentFile pdf) {
		if (!MainActivity.isAllowed(new FileInfo(this, pdf))) {
			exitWith(RESULT_CANCELED, "NOTENCRYPTED");
			return;
		}
		try {
			renderer = new PdfRenderer(getContentResolver().openFileDescriptor(pdf.getUri(), "r"));
			setTitle(pdf.getName());
			showPage(0);
		} catch (Exception e) {
			Log.d(logTag, "PDF: " + e.getMessage());
			exitWith(RESULT_CANCELED, "ERROR");
		}
	}

	void showPage(int index) {
		if (renderer == null || index < 0 || index >= renderer.getPageCount()) {
			return;
		}
		PdfRenderer.Page page = renderer.openPage(index);
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = width * page.getHeight() / page.getWidth();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		page.close();
		pageView.setImageBitmap(bitmap);
		pageIndex = index;
	}

	protected void exitWith(int resultCode, String playState) {
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		if (playState != null) {
			intent.putExtra("PLAYSTATE", playState);
		}
		setResult(resultCode, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitWith(RESULT_OK, null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (renderer != null) {
			renderer.close();
		}
		super.onDestroy();
	}
}
