/*
 * Stand-in for Android's PDF renderer in tests: Robolectric has no shadow for it and the real one needs the
 * native PDF library. It counts the pages of the PDF behind the descriptor ("/Type /Page" objects), gives
 * each page a Letter size, and records the index of each page rendered.
 */
package com.privaro.android.musicplayer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
	/**
	 * Shared by every renderer and never cleared here. It collects page indices across all renders
	 * in a test run.
	 */
	public static final List<Integer> rendered = new ArrayList<>();
	@RealObject
	private PdfRenderer real;
	private int pageCount;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		FileInputStream in = new FileInputStream(input.getFileDescriptor());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		// ISO-8859-1 maps each byte to exactly one char, so the binary parts of the file cannot
		// break the decoding, and the text keeps the file's byte offsets.
		String text = bytes.toString("ISO-8859-1");
		if (!text.startsWith("%PDF-"))
			throw new IOException("not a PDF");
		// \s* also accepts "/Type/Page", and the lookahead rejects "/Type /Pages", so the tree's
		// parent nodes are not counted as pages.
		Matcher page = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
		while (page.find())
			pageCount++;
	}

	@Implementation
	protected int getPageCount() {
		return pageCount;
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		// The Page constructor is not public, so it is called by reflection. Robolectric then runs
		// PageStandIn's constructor in its place.
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real),
				ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
	}

	@Implements(PdfRenderer.Page.class)
	public static class PageStandIn {
		private int index;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			this.index = index;
		}

		@Implementation
		protected int getWidth() {
			// 612 × 792 points is 8.5 × 11 inches at 72 points per inch.
			return 612;
		}

		@Implementation
		protected int getHeight() {
			return 792;
		}

		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
			// Only the page index is recorded. The bitmap is left untouched.
			rendered.add(index);
		}

		@Implementation
		protected void close() {
		}
	}
}
