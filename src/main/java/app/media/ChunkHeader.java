/*
 * Parses an eight-byte chunk header: the first four bytes are a big-endian size and the next four
 * the tag text, while offset keeps the stream position where the header was found.
 */
package app.media;

class ChunkHeader {
 
	long offset;
	long size;
    String tag;
    
	/**
	 * Combines bytes most significant first. Masking with 0xFF keeps sign bits out, so FF 00 00 10
	 * gives 4278190096 rather than a negative value. Any array whose length is not 4 is read as
	 * eight bytes.
	 */
	private long bytesToLong(byte[] bytes) {
        if(bytes.length == 4) { // 32 бита
			return (
					((long)bytes[0] & 0x00FF) << 24 |  
		    		((long)bytes[1] & 0x00FF) << 16 |
		    		((long)bytes[2] & 0x00FF) <<  8 | 
		    		((long)bytes[3] & 0x00FF)
					);   
		} else {                // 64 бита
			return (
					((long)bytes[0] & 0x00FF) << 56 |
					((long)bytes[1] & 0x00FF) << 48 |
					((long)bytes[2] & 0x00FF) << 40 |
					((long)bytes[3] & 0x00FF) << 32 |
					((long)bytes[4] & 0x00FF) << 24 |
					((long)bytes[5] & 0x00FF) << 16 |
		    		((long)bytes[6] & 0x00FF) <<  8 | 
		    		((long)bytes[7] & 0x00FF)
		    		);
		}
	}

	public ChunkHeader(byte[] header, long position) {
		offset = position;
		// размер в первом четырехбайтном поле Big endian
		byte[] b = new byte[4];
		System.arraycopy(header, 0, b, 0, 4);
		size = bytesToLong(b);
		// тег в следующих четырех байтах
		b = new byte[4];
		System.arraycopy(header, 4, b, 0, 4);
		tag = new String(b);
	}
	
}
