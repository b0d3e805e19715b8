package com.privaro.android.musicplayer;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the start of a remote MP3 by HTTP range requests, skips the ID3 tag and finds the first
 * frame header. scanFrames then walks the frames of each later buffer, unmasking frame data in
 * place.
 */
public class Mp3HeaderParser
{
	/*
	 * extract the first frame audio start position, bitrate and length
	 */
	String tag = "HttpMP3Header2";
	public long audioSize;
	public long audioStartPos;
	public List frames = new ArrayList();
	/**
	 * Taken from MainActivity.currentFileInfo when the object is built; scanFrames uses only its
	 * first byte.
	 */
	public byte[] xorKey = MainActivity.currentFileInfo.Vendor.getBytes(); // the XOR key: the trailer always sets Vendor
	public String readResult;
	
	private int bitrate;
	private int frameLength;
	
	/**
	 * One buffer is 1 MiB (1048576 bytes); buffer idx starts at file offset idx*bufferSize.
	 */
	private int bufferSize = 1024*1024;
     /**
      * Rows follow the raw two-bit version field (0 = MPEG 2.5, 1 reserved, 2 MPEG 2, 3 MPEG 1),
      * so index with the field itself.
      */
     private int[][] sampleRates = new int[][] {
		   {11025, 12000, 8000},   // MPEG 2.5
		   {0, 0, 0},              // reserved
		   {22050, 24000, 16000},  // MPEG 2
		   {44100, 48000, 32000}   // MPEG 1
			};
     /**
      * Indexed [0 MPEG 1 / 1 MPEG 2 and 2.5][layer I..III as 0..2][bitrate index 0..14], in
      * kbit/s; index 0 is free format.
      */
     private int[][][] bitrateTable = new int[][][] {
		   {                       // MPEG 1
		      {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},  // Layer I
		      {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},     // Layer II
		      {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}       // Layer III
		   },
		   {                       // MPEG 2 & MPEG 2.5
		      {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // Layer I
		      {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},         // Layer II
		      {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}          // Layer III
		   }
		};
     private boolean[][] lookupFlags = new boolean[][] {
   		  {true, true},
   		  {false, true},
   		  {false, true},
   		  {false, true},
   		  {true, true},
   		  {false, true},
   		  {true, true},
   		  {true, true},
   		  {true, true},
   		  {true, true},
   		  {true, true},
   		  {true, false},
   		  {true, false},
   		  {true, false},
   		  {true, false}
   		};
		
     private int[][] samplesPerFrame = new int[][] {
		   {                       // MPEG 1
		      384,                 // Layer I
		      1152,                // Layer II
		      1152                 // Layer III
		   },
		   {                       // MPEG 2 & 2.5
		      384,                 // Layer I
		      1152,                // Layer II
		      576                  // Layer III
		   }
		};

		// Slot Sizes
     private int[][] slotSizes = new int[][] {
		   {                       // MPEG 1
		      12,                  // Layer I
		      144,                 // Layer II
		      144                  // Layer III
		   },
		   {                       // MPEG 2 & 2.5
		      12,                  // Layer I
		      144,                 // Layer II
		      72                   // Layer III
		   }
		};

		// Number of bytes per slot size
     private int[] bytesPerSlot = new int[] {4, 1, 1};
    	// Layer I, II, III

		// Side information sizes
     private int[][] sideInfoSizes = new int[][] {
		   {32, 17},    // MPEG 1: {stereo size, mono size}
		   {17, 9}      // MPEG 2/2.5: {stereo size, mono size}
		};
     
     

	/**
	 * The rest runs only when the first fetch returns null; offsets in the second buffer are
	 * relative to the end of the ID3 tag.
	 */
	public Mp3HeaderParser(String playUrl, long size)
	{			
		/*read the first buffer to get the ID3 tag size*/
		byte[] buff = new byte[bufferSize];
		readResult = MainActivity.fetchUrlRange(playUrl, 0L, bufferSize - 1, buff);
		
		if(readResult == null){
			long id3Size = 0;
			// The size of an ID3v2 tag at the start, 0 when the file has none.
			id3Size = getId3TagSize(buff);
			
			byte[] buff1 = new byte[bufferSize];
			readResult = MainActivity.fetchUrlRange(playUrl, id3Size, id3Size + buff1.length - 1, buff1);
			this.locateFirstFrame(buff1, id3Size);  //find the first frame header
		}
	}
	
	/**
	 * Returns the frame length in bytes, or 0 when the header is not usable. Example: MPEG 1 Layer
	 * III, 128 kbit/s, 44100 Hz: 144*128000/44100 = 417, or 418 with padding.
	 */
	private long parseFrameLength(byte[] header) 
		{
			byte header1st = header[0]; 
			byte header2nd = (byte) (header[1] & (byte)0xE0); //keep only the sync bits
			byte header3rd = (byte) (header[2] & (byte)0xF0); //keep only the bitrate bits
			
			// Needs the 11 sync bits set and a bitrate index other than 15.
			if(Byte.valueOf(header1st).compareTo(Byte.valueOf((byte)0xFF)) != 0 || Byte.valueOf(header2nd).compareTo(Byte.valueOf((byte)0xE0)) != 0 || Byte.valueOf(header3rd).compareTo(Byte.valueOf((byte)0xF0)) == 0){
				return 0;
			}
			
			int version = (header[1] >> 3) & 0x03;
			int mpegVersion = version == 3 ? 0 : 1;
			if(version == 1) return 0; //invalid version
	
			// Field 3 maps to Layer I (0), 2 to II (1), 1 to III (2); field 0 gives 3 and is
			// rejected.
			int layer = 3 - ((header[1] >> 1) & 0x03);
			if(layer == 3) return 0; //invalid layer
			
			int idx = (header[2] >> 4) & 0xF;
	
			if (idx == 15) return 0; //reserved
	
			int bitrate = bitrateTable[mpegVersion][layer][idx];
			// Free format has no fixed length, so it cannot be computed here.
			if(bitrate == 0) return 0; //free bitrate not supported
			bitrate = bitrate*1000;
			
			idx = (header[2] >> 2) & 0x3;
			if (idx == 3) return 0; // reserved value
	
			// Uses the raw version, not mpegVersion, because sampleRates rows follow the field.
			int frequency = sampleRates[version][idx];
	
			int samplesPerFrame = this.samplesPerFrame[mpegVersion][layer];
			int slotSize = this.slotSizes[mpegVersion][layer];
			
			int padding = (header[2] >> 1) & 0x01;
	
			int frameLength = (slotSize*bitrate/frequency + padding)*bytesPerSlot[layer];
			return frameLength;
		}

		private void addFrame(long position, long length) {
			Mp3HeaderParser.FrameInfo frame = new Mp3HeaderParser.FrameInfo();
			frame.position = position;
			frame.length = length;
			frames.add(frame);
		}
		
		/**
		 * No checks: pass only a header parseFrameLength accepted, since index 15 would run past
		 * the 15-entry row.
		 */
		private int parseBitrate(byte[] header) {
			int version = (header[1] >> 3) & 0x03;
			int mpegVersion = version == 3 ? 0 : 1;
			int layer = 3 - ((header[1] >> 1) & 0x03);
		    int idx = (header[2] >> 4) & 0xF;
			return bitrateTable[mpegVersion][layer][idx]*1000;
		}
		
			
		public class FrameInfo {
			long position, length;
		}
		
		/**
		 * Each byte gives its low 7 bits. Example: 00 00 02 01 is 2<<7 | 1 = 257.
		 */
		private int decodeSyncSafeInt(byte[] header) {
			return ((header[0] & 0x7F) << 21) | ((header[1] & 0x7F) << 14)
			| ((header[2] & 0x7F) << 7) | (header[3] & 0x7F);
		}

		/**
		 * buffEx is buffer idx and is unmasked in place. buff is buffer idx-1, or null for the
		 * buffer holding audioStartPos. Returns false if no start header is found there.
		 */
		public boolean scanFrames(byte[] buff, byte[] buffEx, int idx) {

			byte[] header = new byte[4];
			
			long bufferStart = idx*bufferSize;
			long frameSize = 0;
			long framePos;
			int xorPos = 0;
			byte b2xor = 0;

			if(buff != null)
			{
				int match = 0;
				int headerPos = bufferSize - 1;
				
				//search backwards in buff for a frame header whose frame continues into buffEx
				// (match 1 found, -1 a candidate failed the checks)
				while (match != 1) {
					// -1, -32 and -16 are 0xFF, 0xE0 and 0xF0 as signed bytes. The first two cases
					// catch a header starting at one of the last two bytes of buff.
					if (match == 0 && headerPos == bufferSize - 1 && buff[headerPos] == -1 && (buffEx[0] & ~0x1F) == -32 && (buffEx[1] & ~0x0F) != -16) {
						match = 1;
					} else if (headerPos - 1 == bufferSize - 2 && buff[headerPos - 1] == -1 && (buff[headerPos] & ~0x1F) == -32 && (buffEx[0] & ~0x0F) != -16) {
						headerPos--;
						match = 1;
					} else {		
						headerPos = headerPos - 2;
						while (headerPos >= 0 && (buff[headerPos] != -1 || (buff[headerPos + 1] & ~0x1F) != -32 || (buff[headerPos + 2] & ~0x0F) == -16)) {
							headerPos--;
						}
						if(headerPos < 0){
							return false;
						}
					}
					
					//the header may be split between buff and buffEx
					int endPosTmp = bufferSize - headerPos;
					// Fewer than 4 bytes left means the header is split. Example: 2 left gives
					// header = last 2 of buff + buffEx[0..1], key byte buffEx[2], unmasking from
					// buffEx[3].
					if(endPosTmp < 4) {
						for (int i = 0; i < endPosTmp; i++) {
							header[i] = buff[bufferSize - endPosTmp + i];
						}
						for (int i = 0; i < 4 - endPosTmp; i++) {
							header[endPosTmp + i] = buffEx[i];
						}
						
						b2xor = buffEx[4 - endPosTmp];
						xorPos = 5 - endPosTmp;
					} else {
						int posTmp = bufferSize - endPosTmp;
						
						for (int i = 0; i < 4; i++) {
							header[i] = buff[posTmp + i];
						}
		
						// Unmasking begins in buffEx, since bytes still in buff belong to the
						// previous buffer's pass.
						if(endPosTmp == 4){
							b2xor = buffEx[0];
							xorPos = 1;
						}else if(endPosTmp == 5){
							b2xor = buff[bufferSize - 1];
							xorPos = 0;
						}else{
							b2xor = buff[posTmp + 4];
							xorPos = 0;
						}
					}
					
					try {
						frameSize = parseFrameLength(header);
						
						// Assumes constant bitrate: accepts the first frame's length within ±1
						// byte of padding. locateFirstFrame must have set frameLength.
						if( frameSize != frameLength && frameSize != frameLength + 1 && frameSize != frameLength - 1)
						{
							match = -1; //not found
						}
						else
						{
							//check if the following header info match
							int nextHeaderPos = (int)frameSize - (bufferSize - headerPos);
							// A negative nextHeaderPos means the next header is still in buff, so match keeps
							// its value; reads past buffEx throw and end as not found.
							if(nextHeaderPos >= 0){
								byte[] nextHeader = new byte[4];
								for(int i = 0; i < 4; i++){
									nextHeader[i] = buffEx[nextHeaderPos+i];
								}
								long nextFrameSize = parseFrameLength(nextHeader);
								if(nextFrameSize == frameLength || nextFrameSize == frameLength+1 || nextFrameSize == frameLength-1 ) 
								{
									match = 1;
								}
								else {
									match = -1; //not found
								}	
							}
						}
					} catch (Exception e) {
						match = -1;
					}
				}
				
				// Absolute file offset of the header found in buff.
				framePos = (idx - 1) * bufferSize + headerPos;
			}
			else
			{
				//the whole buffer lies before the audio start
				if(audioStartPos >= bufferStart+bufferSize)
					return true;
				
				// Needs the 4 header bytes and the key byte inside buffEx.
				if(audioStartPos < bufferStart || audioStartPos - bufferStart + 4 >= buffEx.length)
					return false;
				
				xorPos = (int)(audioStartPos - bufferStart);
				System.arraycopy(buffEx, xorPos, header, 0, 4);
				b2xor = buffEx[xorPos+4];
				xorPos += 5; // skip the header and the key byte
				
				frameSize = parseFrameLength(header);
				
				framePos = audioStartPos;
			}
			
			addFrame(framePos, frameSize);
			
			//the last buffer of the file may be shorter
			long fileSize = MainActivity.currentFileInfo.fileSize;
			// The last buffer holds only the rest of the file. Example: 2.5 MiB file, idx 2: 0.5
			// MiB.
			long buffEnd = (idx + 1) * bufferSize >= fileSize ? fileSize - idx * bufferSize : bufferSize;
			buffEnd = Math.min(buffEnd, buffEx.length);
			
			while (xorPos < buffEnd) {
				if(frameSize <= 0){
					Log.d("MP3 Header parser", "idx(" + idx  + ") " + "frame length error 2(" + frameSize + ")");
					break;
				}
				// Each frame has its own mask: the byte after its header XOR xorKey[0].
				byte mask = (byte) (b2xor ^ xorKey[0]);
				framePos = framePos + frameSize;
				// Unmasking stops at the frame end or buffEnd; the rest is done when the next
				// buffer is scanned with this one as buff.
				int frameEnd = (int)(framePos - bufferStart);
				while ((xorPos < frameEnd) && (xorPos < buffEnd)) {
					buffEx[xorPos] = (byte) (buffEx[xorPos] ^ mask);
					xorPos++;
				}
				
				//decode header
				int nextPos = xorPos + 4;
				// Stops unless the next header and its key byte both fit before buffEnd.
				if(nextPos >= buffEnd) {
					break;
				}
				System.arraycopy(buffEx, xorPos, header, 0, 4);
				frameSize = parseFrameLength(header);
				if(frameSize <= 0){
					Log.d("MP3 Header parser", "idx(" + idx  + ") " + "frame length error 1(" + frameSize + ")");
					break;
				}
				addFrame(framePos, frameSize);
				b2xor = buffEx[nextPos];
				
				//skip the header and the key byte
				xorPos += 5;
			}
			return true;
		}

		/**
		 * Finds the first 0xFF followed by a byte with its top three bits set; pos and num advance
		 * together.
		 */
		public void locateFirstFrame(byte[] buff, long fileOffset) {
			long pos = 0L;
			byte[] by = new byte[1];
			int num = 0;
			boolean bLocated = false;
			int status = 0;
			while (num < bufferSize) {
				by[0] = buff[(int) pos];
				pos++;
				num++;
				if (status == 0) {
					if (Byte.valueOf(by[0]).compareTo(Byte.valueOf((byte)0xFF)) == 0){
						status = 1;
					}
					continue;
				}
				byte head2nd = (byte) (by[0] & (byte)0xE0);  //ff e0 or ff f3 etc
				if(Byte.valueOf(head2nd).compareTo(Byte.valueOf((byte)0xE0)) == 0){
					bLocated = true;
					break; 
				}
				else{
					status = 0;
				}
			}
	
			if (!bLocated) {
				audioStartPos = -1;
			} else {
				// num counts through the second header byte. Example: header at buff[0], num = 2,
				// start = fileOffset.
				audioStartPos = num+fileOffset-2 ;
			}
			
			// The 4-byte copy from pos-2 must fit in buff.
			if (!bLocated || pos + 2 > buff.length) {
				Log.d("MP3 Header parser", "first frame header not found");
				return;
			}
			
			byte[] header = new byte[4]; 
			System.arraycopy(buff, (int)pos-2, header, 0, 4);
			long frameSize = parseFrameLength(header);
			
			if(frameSize<=0)
			{
				Log.d("MP3 Header parser", "first frame length <= 0("+ frameSize +")");
			}
			else
			{
				// Duration in seconds = bytes*8/bits per second, e.g. 4000000*8/128000 = 250.
				// frameSize > 0 ensures bitrate is nonzero.
				audioSize = MainActivity.currentFileInfo.fileSize - audioStartPos;
				bitrate = parseBitrate(header);
				frameLength = (int) parseFrameLength(header);
				MainActivity.endTime = audioSize*8/bitrate;
				Log.d("MP3 Header parser", "mAudioStartPos(" + audioStartPos + "), mBitrate(" + bitrate + "), mDuration(" + MainActivity.endTime + "), mFrameLength(" + frameLength + ")");
			}
	
		}

	    /**
	     * Adds the 10-byte ID3 header to the syncsafe size. Example: 257 + 10 = 267. A buffer not
	     * starting with "ID3" has no tag: 0.
	     */
	    public long getId3TagSize(byte[] buff){
	          if (buff[0] != 'I' || buff[1] != 'D' || buff[2] != '3')
	              return 0;
	          byte[] header = new byte[10];
	          System.arraycopy(buff, 0, header, 0, 10);
	          byte[] id3Size = new byte[4];
	          System.arraycopy(header, 6, id3Size, 0, 4);
	          long id3TagSize = decodeSyncSafeInt(id3Size);
	          id3TagSize += 10; //including 10 header data
	          return id3TagSize;
	    }
}
