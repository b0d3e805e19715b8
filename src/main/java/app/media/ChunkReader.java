/*
 * Reads byte ranges of a media source on demand. The constructor opens a content stream for a Uri.
 * read either skips forward in that stream or, for an earlier position, reopens it and skips from
 * zero, tracking the consumed position in offset; the URL branch instead runs an UrlRangeThread
 * and waits for it. Failures set errorMessage and make read return null, and close releases the
 * stream.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/** 
 * Класс для чтения потока данных медиа
 * осуществляет доступ к данным используя
 * Context, Uri, InputStream, URL 
 */
public class ChunkReader {

	private enum Source { DOC, URL, URI };
	
	private String logTag = "ReadData";
	private byte[] data;
	private Context context;
	private Uri uri;
	private InputStream inputStream;
	/**
	 * read compares startPos against this to choose between skipping forward and reopening the
	 * stream.
	 */
	private long offset = 0;
	public long totalSize;
	public String errorMessage = "";
	private Source source = Source.URI;
	private String url;

	/** конструктор принимает Context и Uri */
	public ChunkReader(Context c, Uri u) {
		// If opening fails, inputStream stays null, so later URI reads skip all stream work and
		// return the null data.
		context = c;
		uri = u;
		try {
			inputStream = context.getContentResolver().openInputStream(uri);
			offset = 0;
		} catch(IOException e) {
			errorMessage = e.getMessage();
			Log.d(logTag, "Exception:" + e.getMessage());
			data = null;
		}		
	}
	
	/** возвращает заданное число байт при смещении начиная с нуля */
	public byte[] read(long startPos, int length) {
		switch(source) {
			case URL:
				// The end position is inclusive, so 100 bytes at 0 requests 0..99. join blocks the
				// caller until the fetch finishes.
				UrlRangeThread threadData = new UrlRangeThread(url, startPos, startPos + length - 1, data, totalSize);
				threadData.start();
				try {
					threadData.join();
					errorMessage = threadData.errorMessage;
				} catch(Exception e) {
					errorMessage = e.getMessage();
					Log.d(logTag, "Exception:" + e.getMessage());
					data = null;
				}
				break;
			case DOC:
			case URI:
				long skip = startPos - offset;
				try {
					// поток не идет назад: для позиции до смещения он открывается заново
					if (skip < 0 && inputStream != null) {
						inputStream.close();
						inputStream = context.getContentResolver().openInputStream(uri);
						offset = 0;
						skip = startPos;
					}
					if (inputStream != null) {
						long skipped;
						// skip may return less than asked, so it repeats until the distance is
						// covered or skip stops making progress.
						while (skip > 0 && (skipped = inputStream.skip(skip)) > 0) {
							offset += skipped;
							skip -= skipped;
						}
						data = new byte[length];
						int count, total = 0;
						// read can also return short counts. The loop fills until length bytes or
						// end of stream, and offset advances only by what was actually read. The
						// returned array is always length long, with zeros after the last byte
						// read.
						while (total < length && (count = inputStream.read(data, total, length - total)) > 0)
							total += count;
						offset += total;
					}
				} catch (IOException e) {
					errorMessage = e.getMessage();
					Log.d(logTag, "Exception:" + e.getMessage());
					data = null;				
				}
				break;
			default:
				data = null;
		}
		return data;
	}

	/** закрывает поток */
	public void close() {
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			Log.d(logTag, "Exception:" + e.getMessage());
		}
	}
		
}
