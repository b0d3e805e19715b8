package com.privaro.android.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Mp3Parser {
	String TAG = "MP3Header";
	Context context;
	Uri uri;
	public int progress;
	public long audioStartPos;
	public int frameLength;
	public List frames = new ArrayList();
	public String errorMessage;
	long fileSize;
	
	/**
	 * Indexed by the raw two version bits (0 = MPEG 2.5, 1 = reserved, 2 = MPEG 2, 3 = MPEG 1) and
	 * the sample-rate index; the reserved row is all zero.
	 */
	private int SAMPLE_RATES [][] = {
	    {11025, 12000,  8000},
	    {0, 0, 0},
	    {22050, 24000, 16000},
	    {44100, 48000, 32000}
	};
	
	/**
	 * Values in kbps, indexed [version][layer][bitrate index], where version 0 is MPEG 1, 1 covers
	 * MPEG 2 and 2.5, and layer 0..2 means Layer I..III.
	 */
	private int BITRATES [][][] = {
	    {{0, 32, 64,  96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, 		// version = 0 
	     {0, 32, 48,  56,  64,  80,  96, 112, 128, 160, 192, 224, 256, 320, 384}, 
	     {0, 32, 40,  48,  56,  64,  80,  96, 112, 128, 160, 192, 224, 256, 320} },
	     
	    {{0, 32, 48,  56,  64,  80,  96, 112, 128, 144, 160, 176, 192, 224, 256}, 		// version = 1
	     {0,  8, 16,  24,  32,  40,  48,  56,  64,  80,  96, 112, 128, 144, 160}, 
	     {0,  8, 16,  24,  32,  40,  48,  56,  64,  80,  96, 112, 128, 144, 160} }
	};
	
	private boolean[][] versionLayerSupport = {
		 {true, true}, // 0000
		 {false, true}, // 0001
		 {false, true}, // 0010
		 {false, true}, // 0011
		 {true, true}, // 0100
		 {false, true}, // 0101
		 {true, true}, // 0110
		 {true, true}, // 0111
		 {true, true}, // 1000
		 {true, true}, // 1001
		 {true, true}, // 1010
		 {true, false}, // 1011
		 {true, false}, // 1100
		 {true, false}, // 1101
		 {true, false}, // 1110
	};
	
	private int samplesPerFrame[][] = {
			{384, 1152 , 1152}, //v1
			{384, 1152 , 576} //v2, v2.5
		};
		
	private int slotSizes[][] = {
			{12, 144, 144}, //v1
			{12, 144, 72} //v2, v2.5
		};
	
	private int bytesPerSlot[] = {
			4, 1, 1
		};
	
	private int sideInfoSizes[][] = {
			{32, 17}, //mono, stereo (Layer III, ISO-MPEG1 Audio)
			{17, 9}, //mono, stereo (Layer III, ISO-MPEG2 Audio, MPEG2.5) 
		};

    public Mp3Parser(Context context, Uri uri) {
    	this.context = context;
	    this.uri = uri;  
    }
    
	private int getBitrate(byte fhBuf[]) {
		// The masks make sign extension of the signed byte harmless. Raw bits 3 map to row 0, and
		// 2 or 0 to row 1.
		int version = (fhBuf[1]>>3)&0x03;
		if(version == 3) version = 0;      		//version 1
		else if(version == 2 || version == 0) version = 1;	//version 2 version 2.5
		
		
		int layer = 3-((fhBuf[1]>>1)&0x03);
		
		byte index = (byte)((fhBuf[2]>>4)&0x0F);
		return BITRATES[version][layer][index]*1000;
	    
	}
    
	//syncsafe integer sub function
	private int readSyncsafeInt (byte[] b){

		// Each byte carries 7 bits: bytes 00 00 02 01 give 2*128 + 1 = 257.
		return (b[0] << 21) | (b[1] << 14) | (b[2] << 7) | (b[3]);
	}
    
    //frame length in bytes, 0 if the frame header is not valid
	public long getFrameLength(byte[] fhBuf)
    {
        long sResult = 0;
        byte syncByte, versionByte, bitrateByte;
        syncByte = fhBuf[0];
        versionByte = (byte)(fhBuf[1]&0xE0);
        bitrateByte = (byte)(fhBuf[2]&0xF0);
        
        // Requires 11 set sync bits and a bitrate index other than 15; anything else returns 0,
        // which ends the frame walk in parseHeader.
        if(Byte.valueOf(syncByte).compareTo((byte)0xFF) == 0 && Byte.valueOf(versionByte).compareTo((byte)0xE0) == 0 && Byte.valueOf(bitrateByte).compareTo((byte)0xF0) != 0)
        { 

        	int versionBits = (fhBuf[1]>>3)&0x03;
    		
    		if(versionBits == 1){	// reserved
    			return sResult;
    		}
    		
    		int version = 0;      		//version 1
    		if(versionBits != 3) version = 1;	//version 2 version 2.5
    		
    		int layer = 3-((fhBuf[1]>>1)&0x03);

    		if(layer == 3){
    			return sResult;
    		}
    		
    		byte index = (byte)((fhBuf[2]>>4)&0x0F);
    		
    		if(index == 15){
    			return sResult;
    		}
    		
    		int bitrate = BITRATES[version][layer][index]*1000;
    		
    		if(bitrate == 0){
    			return sResult;
    		}
    		
    		
    		byte sampIndex = (byte)((fhBuf[2]>>2)&0x03);
    		
    		if(sampIndex == 3){
    			return sResult;
    		}
    		
    		
    		// Sample rate uses the raw version bits, while the bitrate and slot tables use the
    		// collapsed version.
    		int samprate = SAMPLE_RATES[versionBits][sampIndex];
    		int padding = ((fhBuf[2]>>1)&0x01);
    		int samplesperframe = samplesPerFrame[version][layer];
    		int slotsize = slotSizes[version][layer];
    		int bytesperslot = bytesPerSlot[layer];
    		
    		sResult = (((slotsize*bitrate)/samprate) + padding)*bytesperslot;
    		
        }
        
        return sResult;
    }
	
	/**
	 * Reads mp3_uri, not the uri field, and fills audioStartPos, frameLength, frames and
	 * MainActivity.endTime.
	 */
	public boolean parseHeader(Uri mp3_uri){

		try{
			InputStream ioStream = context.getContentResolver().openInputStream(mp3_uri);
			// fileSize comes from MainActivity.currentFileInfo.fileSize; zero or negative aborts
			// before any reading.
			fileSize = MainActivity.currentFileInfo.fileSize;
			
			if(fileSize <= 0) return false;
	
			//try to read ID3  - (10 bytes)
	
			byte mp3_id3_buf[] = new byte[10];
			
			int readLen = ioStream.read(mp3_id3_buf, 0, 10);
			
			if(readLen == -1) return false;
			
			
			
			//get the valuable id3 size
			long mp3_id3_size = 0;
			// Bytes 6..9 of the 10-byte ID3v2 header hold the tag size, which excludes the header
			// itself, hence the separate readLen (10) below.
			if (mp3_id3_buf[0] == 'I' && mp3_id3_buf[1] == 'D' && mp3_id3_buf[2] == '3')
				mp3_id3_size = readSyncsafeInt(java.util.Arrays.copyOfRange(mp3_id3_buf, 6, 10));
			else {
				// No ID3v2 tag: the audio may start at byte 0, so the search reads from the start again.
				ioStream.close();
				ioStream = context.getContentResolver().openInputStream(mp3_uri);
				readLen = 0;
			}
			
			//skip id3 size
	        ioStream.skip(mp3_id3_size);
	        
	
			//size of the audio data behind the ID3 tag and the header
			long audio_filesize = fileSize - mp3_id3_size - readLen - MainActivity.headerLength();
	        
	        
	        // readLen now tracks the absolute stream offset: with a 1000-byte tag and sync right
	        // after it, readLen ends the search at 1012 and audioStartPos is 1010.
	        readLen += mp3_id3_size;
	        
			//try to find 0xFF E0 : frame header
	
			boolean frame_found = false;
	
			boolean FF_found = false;
			int i = 0;
	    	
			byte frameHeader[] = new byte[4];
			byte BYTE_FF = (byte)0xFF;
			byte BYTE_E0 = (byte)0xE0;
			
			byte readByte[] = new byte[1];
			
			// Scans at most 262144 bytes for 0xFF followed by a byte whose top three bits are set.
			while(i<1024*256){
				ioStream.read(readByte);
				readLen++;
				i++;
				
				if(FF_found == false){
					if(Byte.valueOf(readByte[0]).compareTo(BYTE_FF) == 0){
	
	
						FF_found = true;
					}
				}
				else if(FF_found == true){
					
	    			
					if(Byte.valueOf((byte)(readByte[0]&0xE0)).compareTo(BYTE_E0) == 0){
	
						frame_found = true;
						break;
					}	    			
					else {
						
	    				
						FF_found = false;
					}
				}
			}
			
			if(frame_found == false){
				Log.i(TAG, "parse_header error! (frame FFE0  not found!)");
				errorMessage = TAG + ": parse_header error! (frame FFE0 not found!)";
				return false;
			}
	
			//offset of the 0xFF sync byte
	        audioStartPos = readLen-2;
	
	        
	        
	        //parsing progress
	        progress = 100;
			
			
			//get bitrate
			frameHeader[0] = BYTE_FF;
	        frameHeader[1] = readByte[0];
			byte buf[] = new byte[4];
			
			// Header bytes 2 and 3 come from the stream; bytes 0 and 1 were consumed by the
			// search.
			ioStream.read(buf,2,2);
	
			buf[0] = frameHeader[0];
			buf[1] = frameHeader[1];
	
			System.arraycopy(buf, 0, frameHeader, 0, 4);
	
	        int mBitrate = getBitrate(frameHeader);	
	        
			// Seconds as bytes times 8 over bits per second: 4,000,000 bytes at 128000 bps gives
			// 250. A zero bitrate throws here and the catch returns false.
			MainActivity.endTime = (audio_filesize - i)*8/mBitrate;
		
	
			//get framelength
			frameLength = (int)getFrameLength(buf);
	
	
			Log.d(TAG, "mBitrate:("+mBitrate+") "+ "mDuration: (" + MainActivity.endTime + ")" +" mAudioStartPos: ("+audioStartPos +")" +" mFrameLength: ("+frameLength +")");      
	
			//insert frame list
			OffsetMediaDataSource.ChunkInfo ck = new OffsetMediaDataSource.ChunkInfo(); 
			ck.offset = audioStartPos;  
			ck.length = frameLength; 
	
			frames.add(ck); 
		
	
			
			//skip frame size
			
			ioStream.skip(frameLength-4); // 4 header bytes already read
	
			//insert rest frame list
			byte tmp_buf[] = new byte[4];
	
					
			long next_offset = audioStartPos + frameLength;//audio_start +frame_size
			int ck_id = 0;
			
			// Each pass reads the 4-byte header at next_offset; the walk stops at the end of the
			// stream, on an invalid header or once next_offset reaches fileSize minus
			// MainActivity.headerLength().
			while(ioStream.read(tmp_buf,0,4) == 4 && next_offset < fileSize-MainActivity.headerLength()){
					
	
				ck = new OffsetMediaDataSource.ChunkInfo(); 
				ck.length = getFrameLength(tmp_buf);
				
				ck.offset = next_offset;  
				
				
				if(ck.length == 0)
					break;
				else
					frames.add(ck); 
					
				next_offset = next_offset + ck.length;
	          
			
				//skip frame size
				ioStream.skip(ck.length - 4); // 4 header bytes already read
				
				Log.i(TAG, "mp3_offsetlist("+ck_id+") offset:" + ck.offset +", length:" + ck.length);
				ck_id++;
			}
			
			
	        
			ioStream.close();
			
	        return true;
	
		}catch(Exception e){
			// Any exception ends the parse with false and its message in errorMessage.
			Log.i(TAG, "parse_header error" + e.getMessage());
			errorMessage = TAG +":" + e.getMessage();
			return false;
		}
	
	}

}
