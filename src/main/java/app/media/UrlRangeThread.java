/*
 * Fetches one inclusive byte range from a URL on its own thread using an HTTP Range header and
 * reads it into a caller-supplied buffer. run stores the byte count from fetchRange in result.
 * errorMessage records an early end of stream, a short read or an I/O failure, for the caller to
 * read after join.
 */
package app.media;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 
 * Поток, читающий диапазон байт по URL
 * с помощью HTTP-заголовка Range
 */
class UrlRangeThread extends Thread {
	
	String logTag = "ReadDataThread";
	byte[] buffer;
	int result = 0;
	long totalSize;
	public String errorMessage = "";
	String url;
	long rangeStart;
	long rangeEnd;
	
	public UrlRangeThread(String urlString, long start, long end, byte[] data, long total) {
		url = urlString;
		rangeStart = start;
		rangeEnd = end;
		totalSize = total;
		buffer = data;
	}

	public int fetchRange(String querySource, long start, long end, byte[] data, long total) {
	 	
		HttpURLConnection conn = null;
		try {
			URL url = new URL(querySource);
			conn = (HttpURLConnection)url.openConnection();
			// An empty Accept-Encoding requests no compressed encoding, so range offsets match the
			// stored bytes.
			conn.setRequestProperty( "Accept-Encoding", "" );
			// Both ends are inclusive: start 100 and end 199 request 100 bytes.
			String range = "bytes=" + start + "-" + end;
			Log.d(logTag, "Getdata(" + range + ")");
			conn.setRequestProperty("Range", range);
			conn.connect();
			int responseCode = conn.getResponseCode();
			int readBytes = 0;
		    // A 200 body is read the same way as a 206; any other code skips reading and returns
		    // 0.
		    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
		    	InputStream s = conn.getInputStream();  
		    	// data must hold at least expect bytes. The loop stops once expect bytes are in or
		    	// the stream ends.
		    	long expect = end - start + 1;
		    	while (true) {
		    		if (readBytes >= expect) break;	    		
		    		long bytes = s.read(data, readBytes, (int)(expect - readBytes));
		    		if (bytes > -1) {
		    			readBytes = readBytes + (int)bytes;
		    		} else {
		    			// Ending exactly at total means the range ran past the resource end.
		    			// Otherwise the message records expected versus received counts, e.g.
		    			// "100/40".
		    			if (start + readBytes == total) {
		    				errorMessage = "GetURLdata(" + start + "~" + end + ") error: end of file!";
			    			Log.d(logTag, errorMessage);
		    			} else {
			    			errorMessage = "GetURLdata(" + start + "~" + end + ") error: " + expect + "/" + readBytes;
			    			Log.d(logTag, errorMessage);
		    			}		    			
		    			break;
		    		}
		    	}
		    	s.close();
		    }
		    conn.disconnect();
		    // Returns the count actually read, also after an early end.
		    return(readBytes);
		} catch(IOException e) {
			errorMessage = e.getMessage();
			Log.d(logTag, errorMessage);
			if (conn != null)
				conn.disconnect();
			// I/O failures disconnect and return 0.
			return 0;
		}
	}

	@Override
	public void run() {
		result = fetchRange(url, rangeStart, rangeEnd, buffer, totalSize);
	}
}
