/*
 * Reads the last 63 bytes of a document and decodes a trailing metadata record tagged "CPTK". The
 * constructor only opens, skips and reads. parseFooter takes the record length from the final four
 * bytes, walks back to the tag, and fills version, vendor, agent and either uuid or md5. status
 * ends as the record length on success, or 0 for an empty file, an I/O error, an unknown length or
 * a missing tag.
 */
package app.media;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class FileInfo {
	
	/* Структура в конце файла (читаются последние 63 байта):
	//    CHUNK NAME  - 4 bytes : CPTK
	//    VERSION     - 4 bytes (только при размере 40 и 59)
	//    MOTHERCODE  - 16 bytes (каждый байт XOR 0xE1)
	//    AGENTCODE   - 3 bytes (каждый байт XOR 0xE1)
	//    UUID        - 13 bytes (размер 36 и 40)
	//    или MD5     - 32 bytes (размер 55 и 59)
	//    SIZE        - 4 bytes : размер структуры без этого поля
	*/
	
	public long fileSize;
	/**
	 * Recognized record lengths are 36, 40, 55 and 59; any other outcome leaves 0.
	 */
	public int  status; 
	/**
	 * Set to 1 for the 36 and 55 layouts and read from the record for 40 and 59.
	 */
	public int  version;
	public String vendor;
	public String agent;
	public String md5;
	public String uuid;

	public FileInfo(Context context, DocumentFile media) {
		try {
			Uri uri = media.getUri();
			fileSize = media.length();
			// Empty files are not read at all.
			if (fileSize > 0) {
				InputStream inputStream = context.getContentResolver().openInputStream(uri);
				// для чтения сразу 63 байта
				byte[] footer = new byte[63];
				inputStream.skip(fileSize - 63);
				inputStream.read(footer,0,63);
				inputStream.close();
				parseFooter(footer);
			} else {
				status = 0;
			}
		} catch(IOException e) {
			e.printStackTrace();
			status = 0;
		}
	}

	/**
	 * Big-endian: bytes 00 00 00 28 give 40.
	 */
	private int readInt(byte [] bytes) {
		return( (int)(((bytes[0] & 0x00FF) << 24) |  
		    		  ((bytes[1] & 0x00FF) << 16) |
		    		  ((bytes[2] & 0x00FF) <<  8) | 
	    		  	   (bytes[3] & 0x00FF)
	    		  )
		 );
	}

	private void parseFooter(byte[] footer) {
		try {
			int position = 0;
    		byte b[] = new byte[4];
    		// размер структуры читаем из последних четырех байт
    		int size = 4;
    		// смещение поля размера
    		position = 59;
    		System.arraycopy(footer,position,b,0,size);
    		status = readInt(b);
    		// смещение до тега (смещение поля размера минус длина структуры)
    		position -= status;
    		System.arraycopy(footer,position,b,0,size);
    		if (new String(b).equals("CPTK")) {
    			// For lengths 40 and 59 the version follows the tag: 63 - 40 = 23 = 19 + 4.
    			if ((status == 40) || (status == 59)) {
    				// версия читается после тега для 40 и 59
    				position = 63 - status;
    				System.arraycopy(footer,position,b,0,size);
    				version = readInt(b);
    			} else {
    				version = 1;
    			}
    			// Steps past the version, or past the tag when there is none. Every layout then
    			// ends exactly at index 59: for 40, vendor starts at 27, agent at 43, and uuid
    			// fills 46..58.
    			position += size;
    			// читается 16 байт, каждый байт XOR 0xE1
    			size = 16;
    			byte c[] = new byte[size];
    			System.arraycopy(footer,position,c,0,size);
    			// Each stored byte is XORed with 225 to recover the text.
    			for (int i=0; i < size; i++) {
    				c[i] ^= 225;
    			}
    			vendor = new String(c);
    			position += size;
    			// читается 3 байта, каждый байт XOR 0xE1
    			size = 3;
    			b = new byte[size];
    			System.arraycopy(footer,position,b,0,size);
    			for (int i=0; i < size; i++) {
    				b[i] ^= 225;
    			}
    			agent = new String(b);
    			position += size;
    			// в зависимости от размера структуры читаем uuid или md5
    			if((status == 36) || (status == 40)) {
    				size = 13;
    				b = new byte[size];
    				System.arraycopy(footer,position,b,0,size);
    				uuid = new String(b);
    			} else if((status == 55) || (status == 59)) {
    				size = 32;
    				b = new byte[size];
    				System.arraycopy(footer,position,b,0,size);
    				md5 = new String(b);
    			} else {
    				// A valid tag with any other length still resets status to 0, although vendor
    				// and agent are already filled.
    				status = 0;
    			}  
    		
    			if (status != 0) {
    				Log.d("FileInfo","TAG:[CPTK] version(" + version + ") vendor(" + vendor + ") angent(" + agent + ") md5(" + md5 + ") uuid(" + uuid + ")"); 
    			}
    		} else {
    			status = 0;
    		}

    	} catch (Exception e ) {
    		// ничего не делаем, кроме сообщения
    		Log.d("FileInfo","Exception:" + e.getMessage());
    		// A length above 59 or a negative length gives a negative offset, so arraycopy throws
    		// and ends here.
    		status = 0;
    	}
	}
	
}
