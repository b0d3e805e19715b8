package com.privaro.android.musicplayer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Mp4Source
{
    public Mp4Source(String mp4Url, long mp4Size)
    {
        atoms = scanAtoms(mp4Url, mp4Size);
        if (atoms.size() == 0)
        {
            errorMessage = "MP4 TAG list error!";
            Log.d(logTag, errorMessage);
            return;
        }

        moov_atom = findAtom(atoms, "moov");
        mdat_atom = findAtom(atoms, "mdat");
        if (moov_atom == null || moov_atom.size < 8 || moov_atom.size > Integer.MAX_VALUE
                || moov_atom.position < 0 || moov_atom.size > mp4Size - moov_atom.position)
        {
            errorMessage = "MP4 TAG list error!";
            Log.d(logTag, errorMessage);
            return;
        }

        byte[] moovData = new byte[(int)moov_atom.size];
        errorMessage = MainActivity.fetchUrlRange(mp4Url, moov_atom.position, moov_atom.position + moov_atom.size - 1, moovData);
        if (errorMessage != null)
        {
            Log.d(logTag, "MP4 檔頭分析失敗: " + errorMessage);
            return;
        }

        try
        {
            movie = parseMoov(moovData);
            indexSamples();

            MainActivity.endTime = readLong(movie.traks.get(vide_trck_idx).mdia.mdhd.duration) / movie.traks.get(vide_trck_idx).mdia.mdhd.timeScale;
            buildSampleTables();

            vide_idx_digits = countDigits(vide_offsetarray.length);
            soun_idx_digits = countDigits(soun_offsetarray.length);

            bitrate = (int)(MainActivity.currentFileInfo.fileSize / (movie.mvhd.duration / movie.mvhd.timeScale)) * 8;
        }
        catch (RuntimeException e)
        {
            errorMessage = e.toString();
            Log.d(logTag, "MP4 檔頭分析失敗: " + errorMessage);
            return;
        }
        Log.d(logTag, "MP4 檔頭分析完成, Bitrate:[" + bitrate + "]");
    }

    // Local v1 files: Mp4OffsetParser reads the moov from the file and indexes it the same way as the HTTP path.
    Mp4Source(byte[] moovData)
    {
        movie = parseMoov(moovData);
        indexSamples();
    }

    String logTag = "HttpMP4Header";
    public class Mp4Box
    {
        String	type;
        long	position;
        long	size;
    }

    public List<Mp4Box> atoms = null;
    public ByteRange[]	vide_offsetarray; // video byte offset array
    public byte[]		xorkey = MainActivity.currentFileInfo.Vendor.getBytes(); // the XOR key: the trailer always sets Vendor
    public String		errorMessage;
    public int			bitrate;

    public Mp4Box	moov_atom;
    public Mp4Box	mdat_atom;

    private int blockSize = 1024 * 1024;
    private ByteRange[] soun_offsetarray; // sound byte offset array

    public class ByteRange
    {
        long    start;		//表示位置
        long    length;		//表示長度
    }
    List<ByteRange> vide_offsetlist = new ArrayList();
    List<ByteRange> soun_offsetlist = new ArrayList();
    private int				vide_trck_idx   = 0;
    private int				soun_trck_idx   = 0;
    private int				vide_idx_digits;
    private int				soun_idx_digits;

    public class Co64Box
    {
        long	size;			//atom size
        byte	version;		//version (1byte)
        byte[]	flags;			//flags (3byte size)
        int		entryCount;		//entry count
        long[]	chunkOffsets;	//chunk offsets
    }

    public class HdlrBox
    {
        long	size;					//atom size
        byte	version;				//version (1byte)
        byte[]	flags;					//flags (3byte size)
        byte[]	componentType;			//component_type
        byte[]	componentSubtype;		//component_subtype
        byte[]	componentManufacturer;	//component_manufacture
        byte[]	componentName;			//component_name
    }

    public class MdhdBox
    {
        long	size;				//atom size
        byte	version;			//version (1byte)
        byte[]	flags;				//flags (3byte size)
        byte[]	creationTime;		//creation_time
        byte[]	modificationTime;	//modification_time
        long	timeScale;			//time_scale
        byte[]	duration;			//duration
        byte[]	language;			//language
        byte[]	quality;			//quality
    }

    public class MinfBox
    {
        long	size;	//atom size
        StblBox stbl;	//sample table
    }

    public class MoovBox
    {
        long		parsedSize;
        long		size;	//atom size
        MvhdBox		mvhd;
        List<TrakBox> traks;
    }

    public class MvhdBox
    {
        long	size;				//atom size
        byte	version;			//version (1byte)
        byte[]	flags;				//flags (3byte size)
        byte[]	creationTime;		//creation_time
        byte[]	modificationTime;	//modification_time
        long	timeScale;			//time_scale
        long	duration;			//duration
        long	rate;				//rate
        short	volume;				//volume
        byte[]	reserved;			//reserved
        int		nextTrackId;		//next_track_ID
    }

    public class MdiaBox
    {
        long	size;
        MdhdBox mdhd;
        HdlrBox hdlr;
        MinfBox minf;
    }

    public class StblBox
    {
        long	size;	//atom size
        StscBox stsc;	//sample to chunk table
        SttsBox stts;	//decoding time-to-sample table
        StssBox stss;	//sync sample table
        StszBox stsz;	//sample size table
        StcoBox stco;	//chunk offset table
        Co64Box co64;	//chunk offset table (with 64 bit address)
    }

    public class StcoBox
    {
        long	size;			//atom size
        byte	version;		//version (1byte)
        byte[]	flags;			//flags (3byte size)
        int		entryCount;		//number of entry
        long[]	chunkOffsets;	//chunk offsets
    }

    public class StscBox
    {
        long	size;					//atom size
        byte	version;				//version (1byte)
        byte[]	flags;					//flags (3byte size)
        int		entryCount;				//number of entry
        int[]	firstChunk;				//first chunk
        int[]	samplesPerChunk;		//samples per chunk
        int[]	sampleDescriptionId;	//sample description ID
    }

    public class StssBox
    {
        long	size;			//atom size
        byte	version;		//version (1byte)
        byte[]	flags;			//flags (3byte size)
        int		entryCount;		//number of entry
        int[]	syncSamples;	//samples
    }

    public class StszBox
    {
        long	size;			//atom size
        byte	version;		//version (1byte)
        byte[]	flags;			//flags (3byte size)
        int		sampleSize;		//sample_Size
        int		sampleCount;	//number of entry
        int[]	sampleSizes;	//samples
    }

    public class SttsBox
    {
        long	size;			//atom size
        byte	version;		//version (1byte)
        byte[]	flags;			//flags (3byte size)
        int		entryCount;		//number of entry
        long[]	sampleCounts;	//time-to-sample count
        long[]	sampleDeltas;	//time-to-sample duration
    }

    public class TkhdBox
    {
        long	size;				//atom size
        byte	version;			//version (1byte)
        byte[]	flags;				//flags (3byte size)
        byte[]	creationTime;		//creation_time
        byte[]	modificationTime;	//modification_time
        int		trackId;			//track_ID
        byte[]	reserved1;			//reserved
        byte[]	duration;			//duration
        byte[]	reserved2;			//reserved
        short	layer;				//layer
        byte[]	reserved3;			//reserved
        int		width;				//width
        int		height;				//height
    }

    public class TrakBox
    {
        long	size;				//atom size
        TkhdBox tkhd;				//tkhd
        MdiaBox mdia;
    }

    private MoovBox	movie;
    public Mp4Box	findAtom(List<Mp4Box> atoms, String atom_tag)
    {
        Mp4Box atom = null;

        int i;
        for (i = 0; i < atoms.size(); i++)
        {
            if (atoms.get(i).type.equals(atom_tag))
            {
                atom = atoms.get(i);
                break;
            }
        }

        if (i < atoms.size())
            return atom;
        return null;
    }

    public void indexSamples()
    {
        for (int trackIndex = 0; trackIndex < movie.traks.size(); trackIndex++)
        {
            TrakBox track = movie.traks.get(trackIndex);

            // 判斷此 track 是聲音或是影像，如果不是這兩者的話，就跳過這個 track
            HdlrBox handler = track.mdia.hdlr;
            if (handler == null)
                continue;

            String handler_type = (new String(handler.componentSubtype));
            if (!handler_type.equals("vide") && !handler_type.equals("soun"))
                continue;

            if (handler_type.equals("vide"))
                vide_trck_idx = trackIndex;
            else if (handler_type.equals("soun"))
                soun_trck_idx = trackIndex;

            MinfBox minf = track.mdia.minf;
            StblBox stbl = minf.stbl;

            // chunk offset table 的筆數 (stco 或 co64)
            int chunkCount;
            if (stbl.stco != null)
                chunkCount = stbl.stco.entryCount;
            else if (stbl.co64 != null)
                chunkCount = stbl.co64.entryCount;
            else
                chunkCount = 0;

            // sample to chunk table 的筆數
            int stscEntryCount = stbl.stsc.entryCount;

            int lastChunkIndex;
            long TrackChunkTable_Curr_DataOffset;
            int TrackEntry_Curr_NumberOfSamplesPerChunk;
            int TrackEntry_Curr_SizeOfSample = 0;

            int chunkIndex = 0;
            int sampleIndex = 0;
            for (int iEntry = 0; iEntry < stscEntryCount; iEntry++)
            {
                // 最後一筆 entry 處理到 chunk offset table 的尾端，否則處理到下一筆 entry 的 first chunk 之前
                if (iEntry == (stscEntryCount - 1))
                    lastChunkIndex = chunkCount;
                else
                    lastChunkIndex = stbl.stsc.firstChunk[iEntry + 1] - 1;
                if (lastChunkIndex > chunkCount)
                    lastChunkIndex = chunkCount;

                for (; chunkIndex < lastChunkIndex; chunkIndex++)
                {
                    // 取出此 chunk index 對應到的實際資料資料的 data offset
                    if (stbl.stco != null)
                        TrackChunkTable_Curr_DataOffset = stbl.stco.chunkOffsets[chunkIndex];
                    else if (stbl.co64 != null)
                        TrackChunkTable_Curr_DataOffset = stbl.co64.chunkOffsets[chunkIndex];
                    else
                        TrackChunkTable_Curr_DataOffset = 0;

                    // 取出每一個 Chunk 裡面，有幾個 Sample
                    TrackEntry_Curr_NumberOfSamplesPerChunk = stbl.stsc.samplesPerChunk[iEntry];

                    // 取出每一個 Chunk 內部的每一個 Sample 的 offset/SizeOfSample，並放進記憶體裡面
                    for (int iSampleIndex = 0; iSampleIndex < TrackEntry_Curr_NumberOfSamplesPerChunk; iSampleIndex++)
                    {
                        if (sampleIndex >= stbl.stsz.sampleCount)
                            break;
                        if (stbl.stsz.sampleSize != 0)
                            TrackEntry_Curr_SizeOfSample = stbl.stsz.sampleSize;
                        else
                            TrackEntry_Curr_SizeOfSample = stbl.stsz.sampleSizes[sampleIndex];

                        ByteRange sample = new ByteRange();
                        sample.start  = TrackChunkTable_Curr_DataOffset;
                        sample.length = TrackEntry_Curr_SizeOfSample;

                        if (handler_type.equals("vide"))
                            vide_offsetlist.add(sample);
                        else if (handler_type.equals("soun"))
                            soun_offsetlist.add(sample);

                        // 更新 offset 值成為下一個 Sample 的 Offset 值
                        TrackChunkTable_Curr_DataOffset += TrackEntry_Curr_SizeOfSample;
                        sampleIndex++;
                    }
                }
            }
        }
    }

    private MoovBox parseMoov(byte[] data)
    {
        String[] moov_tags = {"mvhd", "trak" };
        MoovBox moov = new MoovBox();

        int size = data.length;
        moov.size = size;
        long pos = 8;
        byte[] temp = new byte[8];
        while (pos < size)
        {
            boolean mvhd_found = false; // 指示該 tag 是否為 mvhd
            // 取得 atom header，8byte
            if (size - pos < 8)
                break;
            System.arraycopy(data, (int)pos, temp, 0, 8);
            Mp4Box atom = readAtomHeader(temp);
            if (atom.size < 8 || atom.size > size - pos)
                break;
            // 取得目前的這個 atom 的資料內容
            byte[] atomData = new byte[(int)atom.size];
            System.arraycopy(data, (int)pos, atomData, 0, (int)atom.size);

            for (int iTag = 0; iTag < moov_tags.length && !mvhd_found; iTag++)
            {
                if (atom.type.equals(moov_tags[iTag]))
                {
                    switch (atom.type)
                    {
                        case "mvhd":
                            mvhd_found = true;
                            moov.mvhd = parseMvhd(atomData);
                            break;
                        case "trak":
                            if (moov.traks == null)
                                moov.traks = new ArrayList();
                            moov.traks.add(parseTrak(atomData));
                            break;
                    }
                }
            }
            pos += atom.size;
        }

        Log.i("Http Parse Header", "MOOV:" + moov.parsedSize +" / " + moov.size);
        return moov;
    }

    private TrakBox parseTrak(byte[] trakData)
    {
        //解開第二層 atom list，就是 Track
        String[] trak_tags = {"tkhd", "mdia" };

        // Moov 中的 trak
        TrakBox trak = new TrakBox();

        int size = trakData.length;
        trak.size = size;
        long pos = 8;
        byte[] temp = new byte[8];
        while (pos < size)
        {
            boolean tag_found = false; // 指示該 tag 是否為 tkhd
            // 取得 atom header，8byte
            if (size - pos < 8)
                break;
            System.arraycopy(trakData, (int)pos, temp, 0, 8);
            Mp4Box atom = readAtomHeader(temp);
            if (atom.size < 8 || atom.size > size - pos)
                break;
            // 取得目前的這個 atom 的資料內容
            byte[] atomData = new byte[(int)atom.size];
            System.arraycopy(trakData, (int)pos, atomData, 0, (int)atom.size);
            for (int iTag = 0; iTag < trak_tags.length && !tag_found; iTag++)
            {
                if (atom.type.equals(trak_tags[iTag]))
                {
                    switch (atom.type)
                    {
                        case "tkhd":
                            tag_found = true;
                            trak.tkhd = parseTkhd(atomData);
                            break;
                        case "mdia":
                            trak.mdia = parseMdia(atomData);
                            break;
                    }
                }
            }
            pos += atom.size;
        }

        Log.i("Http Parse Header", "TRAK:" + trak.size);
        return trak;
    }

    private MvhdBox parseMvhd(byte[] mvhdData)
    {
        // calling function need to verify data

        MvhdBox mvhd = new MvhdBox();
        int pos;
        mvhd.size = mvhdData.length;
        mvhd.version = mvhdData[8];
        mvhd.flags = new byte[3];
        System.arraycopy(mvhdData, 9, mvhd.flags, 0, 3); //flags

        if (mvhd.version == 1)
        {
            mvhd.creationTime = new byte[8];	//creation_time
            System.arraycopy(mvhdData, 12, mvhd.creationTime, 0, 8);

            mvhd.modificationTime = new byte[8];	//modification_time
            System.arraycopy(mvhdData, 20, mvhd.modificationTime, 0, 8);
            byte[] temp = new byte[4];
            System.arraycopy(mvhdData, 28, temp, 0, 4);
            mvhd.timeScale = readLong(temp);//time_scale
            temp = new byte[8];
            System.arraycopy(mvhdData, 32, temp, 0, 8);
            mvhd.duration = readLong(temp);//duration
            pos = 40;
        }
        else
        {
            mvhd.creationTime = new byte[4];	//creation_time
            System.arraycopy(mvhdData, 12, mvhd.creationTime, 0, 4);

            mvhd.modificationTime = new byte[4];	//modification_time
            System.arraycopy(mvhdData, 16, mvhd.modificationTime, 0, 4);
            byte[] temp = new byte[4];
            System.arraycopy(mvhdData, 20, temp, 0, 4);
            mvhd.timeScale = readLong(temp); //time_scale
            temp = new byte[4];
            System.arraycopy(mvhdData, 24, temp, 0, 4);
            mvhd.duration = readLong(temp);//duration
            pos = 28;
        }

        byte[] temp = new byte[4];
        System.arraycopy(mvhdData, pos, temp, 0, 4);
        mvhd.rate = readLong(temp); //rate // 0x00010000 表示正常速度

        temp = new byte[2];
        System.arraycopy(mvhdData, pos + 4, temp, 0, 2);
        mvhd.volume = readShort(temp);//volume // 0x0100 表示全部音量

        mvhd.reserved = new byte[70];
        System.arraycopy(mvhdData, pos + 6, mvhd.reserved, 0, 70);

        temp = new byte[4];
        System.arraycopy(mvhdData, pos + 76, temp, 0, 4);
        mvhd.nextTrackId = readInt(temp);//next_track_ID

        return mvhd;
    }

    private TkhdBox parseTkhd(byte[] tkhdData)
    {
        // calling function need to verify data
        // for track header box
        TkhdBox mvhd = new TkhdBox();
        mvhd.size = tkhdData.length;
        mvhd.version = tkhdData[8];
        mvhd.flags = new byte[3];
        System.arraycopy(tkhdData, 9, mvhd.flags, 0, 3); //flags
        int pos;
        if (mvhd.version == 1)
        {
            mvhd.creationTime = new byte[8];	//creation_time
            System.arraycopy(tkhdData, 12, mvhd.creationTime, 0, 8);

            mvhd.modificationTime = new byte[8];	//modification_time
            System.arraycopy(tkhdData, 20, mvhd.modificationTime, 0, 8);

            byte[] temp = new byte[4];
            System.arraycopy(tkhdData, 28, temp, 0, 4);
            mvhd.trackId = readInt(temp); //track_id

            mvhd.reserved1 = new byte[4];	//reserved u(4)
            System.arraycopy(tkhdData, 32, mvhd.reserved1, 0, 4);

            mvhd.duration = new byte[8];	//duration u(8)
            System.arraycopy(tkhdData, 36, mvhd.duration, 0, 8);
            pos = 44;
        }
        else
        {
            mvhd.creationTime = new byte[4];	//creation_time
            System.arraycopy(tkhdData, 12, mvhd.creationTime, 0, 4);

            mvhd.modificationTime = new byte[4];	//modification_time
            System.arraycopy(tkhdData, 16, mvhd.modificationTime, 0, 4);

            byte[] temp = new byte[4];
            System.arraycopy(tkhdData, 20, temp, 0, 4);
            mvhd.trackId = readInt(temp); //track_id

            mvhd.reserved1 = new byte[4];	//reserved u(4)
            System.arraycopy(tkhdData, 24, mvhd.reserved1, 0, 4);

            mvhd.duration = new byte[4];	//duration u(4)
            System.arraycopy(tkhdData, 28, mvhd.duration, 0, 4);
            pos = 32;
        }
        mvhd.reserved2 = new byte[12];
        System.arraycopy(tkhdData, pos, mvhd.reserved2, 0, 12);

        byte[] temp = new byte[2];
        System.arraycopy(tkhdData, pos + 12, temp, 0, 2);
        mvhd.layer = readShort(temp); //layer u(16)

        mvhd.reserved3 = new byte[36];
        System.arraycopy(tkhdData, pos + 14, mvhd.reserved3, 0, 36);

        temp = new byte[4];
        System.arraycopy(tkhdData, pos + 50, temp, 0, 4);
        mvhd.width = readInt(temp); //width (fixed-point number 16.16)

        temp = new byte[4];
        System.arraycopy(tkhdData, pos + 54, temp, 0, 4);
        mvhd.height = readInt(temp); //height (fixed-point number 16.16)
        return mvhd;
    }

    private MdiaBox parseMdia(byte[] mdiaData)
    {
        //解開第 3 層 atom list，就是 trak-->mdia
        String[] mdia_tags = {"mdhd", "hdlr", "minf" };
        MdiaBox Moov_Mdia = new MdiaBox();

        int size = mdiaData.length;
        Moov_Mdia.size = size;
        long pos = 8;
        byte[] temp = new byte[8];
        while (pos < size)
        {
            boolean tag_found = false;
            // 取得 atom header，8byte
            if (size - pos < 8)
                break;
            System.arraycopy(mdiaData, (int)pos, temp, 0, 8);
            Mp4Box atom = readAtomHeader(temp);
            if (atom.size < 8 || atom.size > size - pos)
                break;
            // 取得目前的這個 atom 的資料內容
            byte[] mdia = new byte[(int)atom.size];
            System.arraycopy(mdiaData, (int)pos, mdia, 0, (int)atom.size);

            for (int iTag = 0; iTag < mdia_tags.length && !tag_found; iTag++)
            {
                if (atom.type.equals(mdia_tags[iTag]))
                {
                    switch (atom.type)
                    {
                        case "mdhd":
                            Moov_Mdia.mdhd = parseMdhd(mdia);
                            break;
                        case "hdlr":
                            Moov_Mdia.hdlr = parseHdlr(mdia);
                            break;
                        case "minf":
                            if (Moov_Mdia.hdlr != null)
                                Moov_Mdia.minf = parseMinf(mdia);
                            break;
                    }
                }
            }
            pos += atom.size;
        }
        return Moov_Mdia;
    }

    private HdlrBox parseHdlr(byte[] hdlrData)
    {
        // calling function need to verify data
        HdlrBox hdlr = new HdlrBox();
        hdlr.size = hdlrData.length;
        hdlr.version = hdlrData[8];
        hdlr.flags = new byte[3];
        System.arraycopy(hdlrData, 9, hdlr.flags, 0, 3); //flags
        hdlr.componentType = new byte[4];	//component_type
        System.arraycopy(hdlrData, 12, hdlr.componentType, 0, 4); // pre_defined

        hdlr.componentSubtype = new byte[4];	//component_subtype
        System.arraycopy(hdlrData, 16, hdlr.componentSubtype, 0, 4);	// handler_type
        hdlr.componentManufacturer = new byte[12];	//component_manufacture
        System.arraycopy(hdlrData, 20, hdlr.componentManufacturer, 0, 12);// reserved[3]  = 0
        hdlr.componentName = new byte[hdlrData.length - 32];	//component_name
        System.arraycopy(hdlrData, 32, hdlr.componentName, 0, hdlrData.length - 32);

        String handler_type = new String(hdlr.componentSubtype);// handler_type,  識別宣告後面的 media-stream is 'vide', 'soun', 'hint'
        Log.i("Parse Header", "HDLR type:" + handler_type);
        if (handler_type.equals("vide") || handler_type.equals("soun"))
            return hdlr;
        return null;
    }

    private MdhdBox parseMdhd(byte[] mdhdData)
    {
        // calling function need to verify data
        MdhdBox box = new MdhdBox();
        box.size = mdhdData.length;
        box.version = mdhdData[8];
        box.flags = new byte[3];
        System.arraycopy(mdhdData, 9, box.flags, 0, 3); //flags

        int pos;
        if (box.version == 1)
        {
            box.creationTime = new byte[8];	//creation_time
            System.arraycopy(mdhdData, 12, box.creationTime, 0, 8);

            box.modificationTime = new byte[8];	//modification_time
            System.arraycopy(mdhdData, 20, box.modificationTime, 0, 8);

            byte[] temp = new byte[4];
            System.arraycopy(mdhdData, 28, temp, 0, 4);
            box.timeScale = readLong(temp);

            box.duration = new byte[8];	//duration
            System.arraycopy(mdhdData, 32, box.duration, 0, 8);
            pos = 40;
        }
        else
        {
            box.creationTime = new byte[4];	//creation_time
            System.arraycopy(mdhdData, 12, box.creationTime, 0, 4);

            box.modificationTime = new byte[4];	//modification_time
            System.arraycopy(mdhdData, 16, box.modificationTime, 0, 4);

            byte[] temp = new byte[4];
            System.arraycopy(mdhdData, 20, temp, 0, 4);
            box.timeScale = readLong(temp); // parsemdhd_timescale

            box.duration = new byte[4];	//duration
            System.arraycopy(mdhdData, 24, box.duration, 0, 4);
            pos = 28;
        }
        box.language = new byte[2];	//language
        System.arraycopy(mdhdData, pos, box.language, 0, 2);

        box.quality = new byte[2];	//quality - pre_defined = 0
        System.arraycopy(mdhdData, pos + 2, box.quality, 0, 2);

        return box;
    }

    private MinfBox parseMinf(byte[] minfData)
    {
        //解開第 5 層 atom list，就是 stbl
        String[] minf_tags = {"stbl" };
        MinfBox box = new MinfBox();
        int size = minfData.length;
        box.size = size;
        long pos = 8;
        byte[] temp = new byte[8];
        while (pos < size)
        {
            // 取得 atom header，8byte
            if (size - pos < 8)
                break;
            System.arraycopy(minfData, (int)pos, temp, 0, 8);
            Mp4Box atom = readAtomHeader(temp);
            if (atom.size < 8 || atom.size > size - pos)
                break;
            // 取得目前的這個 atom 的資料內容
            byte[] stbl = new byte[(int)atom.size];
            System.arraycopy(minfData, (int)pos, stbl, 0, (int)atom.size);
            if (atom.type.equals(minf_tags[0]))
            {
                switch (atom.type)
                {
                    case "stbl":
                        box.stbl = parseStbl(stbl);
                        break;
                }
            }
            pos += atom.size;
        }
        return box;
    }

    private StscBox parseStsc(byte[] stscData)
    {
        StscBox track = new StscBox();
        track.size = stscData.length;
        track.version = stscData[8];
        track.flags = new byte[3];
        System.arraycopy(stscData, 9, track.flags, 0, 3);

        // 取得這個 Sample 到 Chunk 裡面的資料數量
        byte[] temp = new byte[4];
        System.arraycopy(stscData, 12, temp, 0, 4);
        track.entryCount = fitEntries(readInt(temp), stscData.length - 16, 12);
        track.firstChunk = new int[track.entryCount];
        track.samplesPerChunk = new int[track.entryCount];
        track.sampleDescriptionId = new int[track.entryCount];
        int pos = 16;

        for (int i = 0; i < track.entryCount; i++)
        {
            //取得第幾個 Chunk 是有 Sample 資料的
            System.arraycopy(stscData, pos, temp, 0, 4);
            track.firstChunk[i] = readInt(temp);
            //取得這個 Chunk 裡面包含幾個 Sample
            System.arraycopy(stscData, pos + 4, temp, 0, 4);
            track.samplesPerChunk[i] = readInt(temp);
            //取得 Sample Description Index
            System.arraycopy(stscData, pos + 8, temp, 0, 4);
            track.sampleDescriptionId[i] = readInt(temp);
            pos += 12;
        }
        return track;
    }

    private SttsBox parseStts(byte[] sttsData)
    {
        SttsBox track = new SttsBox();
        track.size = sttsData.length;
        track.version = sttsData[8];
        track.flags = new byte[3];
        System.arraycopy(sttsData, 9, track.flags, 0, 3);

        byte[] temp = new byte[4];
        System.arraycopy(sttsData, 12, temp, 0, 4);
        track.entryCount = fitEntries(readInt(temp), sttsData.length - 16, 8);

        track.sampleCounts = new long[track.entryCount];
        track.sampleDeltas = new long[track.entryCount];
        int pos = 16;
        for (int i = 0; i < track.entryCount; i++)
        {
            // sample count
            System.arraycopy(sttsData, pos, temp, 0, 4);
            track.sampleCounts[i] = readLong(temp);

            // sample delta
            System.arraycopy(sttsData, pos + 4, temp, 0, 4);
            track.sampleDeltas[i] = readLong(temp);
            pos += 8;
        }
        return track;
    }

    private StssBox parseStss(byte[] stssData)
    {
        StssBox track = new StssBox();
        track.size = stssData.length;
        track.version = stssData[8];
        track.flags = new byte[3];
        System.arraycopy(stssData, 9, track.flags, 0, 3);

        byte[] temp = new byte[4];
        System.arraycopy(stssData, 12, temp, 0, 4);
        track.entryCount = fitEntries(readInt(temp), stssData.length - 16, 4);

        track.syncSamples = new int[track.entryCount];
        int pos = 16;
        for (int i = 0; i < track.entryCount; i++)
        {
            System.arraycopy(stssData, pos, temp, 0, 4);
            track.syncSamples[i] = readInt(temp);
            pos += 4;
        }
        return track;
    }

    private StcoBox parseStco(byte[] stcoData)
    {
        StcoBox track = new StcoBox();
        track.size = stcoData.length;
        track.version = stcoData[8];
        track.flags = new byte[3];
        System.arraycopy(stcoData, 9, track.flags, 0, 3);

        byte[] temp = new byte[4];
        System.arraycopy(stcoData, 12, temp, 0, 4);
        track.entryCount = fitEntries(readInt(temp), stcoData.length - 16, 4);

        track.chunkOffsets = new long[track.entryCount];
        int pos = 16;
        for (int i = 0; i < track.entryCount; i++)
        {
            System.arraycopy(stcoData, pos, temp, 0, 4);
            track.chunkOffsets[i] = readLong(temp);
            pos += 4;
        }
        return track;
    }

    //for system with 64-bit address
    private Co64Box parseCo64(byte[] co64Data)
    {
        Co64Box track = new Co64Box();
        track.size = co64Data.length;
        track.version = co64Data[8];
        track.flags = new byte[3];
        System.arraycopy(co64Data, 9, track.flags, 0, 3);

        byte[] temp = new byte[4];
        System.arraycopy(co64Data, 12, temp, 0, 4);
        track.entryCount = fitEntries(readInt(temp), co64Data.length - 16, 8);

        track.chunkOffsets = new long[track.entryCount];
        temp = new byte[8];
        int pos = 16;
        for (int i = 0; i < track.entryCount; i++)
        {
            System.arraycopy(co64Data, pos, temp, 0, 8);
            track.chunkOffsets[i] = readLong(temp);
            pos += 8;
        }
        return track;
    }

    private StblBox parseStbl(byte[] stblData)
    {
        //解開第 4 層 atom list，就是 stbl 裡面的 atom
        String[] stbl_tags = { "stsc", "stts", "stss", "stsz", "stco", "co64" };
        StblBox box = new StblBox();
        int size = stblData.length;
        box.size = size;
        long pos = 8;

        byte[] temp = new byte[8];
        while (pos < size)
        {
            boolean found = false;
            // 取得 atom header，8byte
            if (size - pos < 8)
                break;
            System.arraycopy(stblData, (int)pos, temp, 0, 8);
            Mp4Box at = readAtomHeader(temp);
            if (at.size < 8 || at.size > size - pos)
                break;
            // 取得目前的這個 atom 的資料內容
            byte[] stbl = new byte[(int)at.size];
            System.arraycopy(stblData, (int)pos, stbl, 0, (int)at.size);

            for (int iTag = 0; iTag < stbl_tags.length && !found; iTag++)
            {
                if (at.type.equals(stbl_tags[iTag]))
                {
                    switch (at.type)
                    {
                        case "stsc":
                            box.stsc = parseStsc(stbl);
                            break;
                        case "stts":
                            box.stts = parseStts(stbl);
                            break;
                        case "stss":
                            box.stss = parseStss(stbl);
                            break;
                        case "stsz":
                            box.stsz = parseStsz(stbl);
                            break;
                        case "stco":
                            box.stco = parseStco(stbl);
                            break;
                        case "co64":
                            box.co64 = parseCo64(stbl);
                            break;
                    }
                }
            }
            pos += at.size;
        }
        return box;
    }

    private StszBox parseStsz(byte[] stszData)
    {
        StszBox track = new StszBox();
        track.size = stszData.length;
        track.version = stszData[8];
        track.flags = new byte[3];
        System.arraycopy(stszData, 9, track.flags, 0, 3);

        byte[] temp = new byte[4];
        System.arraycopy(stszData, 12, temp, 0, 4);
        track.sampleSize = readInt(temp); //unsigned int(32) sample_size; // if this field is set to 0, then the samples have different sizes, and those sizes are stored in the sample size table. If this field is not 0, it specifies the constant sample size, and no array follows.

        System.arraycopy(stszData, 16, temp, 0, 4);
        track.sampleCount = readInt(temp); //unsigned int(32) sample_count;// 代表 Sample 對應到的 TrackEntry 裡面的數量

        int entries = fitEntries(track.sampleCount, stszData.length - 20, 4);
        if (track.sampleSize == 0)
            track.sampleCount = entries;
        track.sampleSizes = new int[entries];

        int pos = 20;
        for (int i = 0; i < entries; i++)	// 逐筆處理所有的 sample indexs
        {
            System.arraycopy(stszData, pos, temp, 0, 4);
            // 取得 sample byte range of data
            track.sampleSizes[i] = readInt(temp);

            pos += 4;
        }
        return track;
    }

    private int readInt(byte[] data)
    {
        return (((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
    }

    private long readLong(byte[] data)
    {
        if (data.length == 4)
            return (((long)(data[0] & 0xFF) << 24) | ((long)(data[1] & 0xFF) << 16) | ((long)(data[2] & 0xFF) << 8) | (long)(data[3] & 0xFF));
        return (  ((long)(data[0] & 0xFF) << 56) | ((long)(data[1] & 0xFF) << 48) | ((long)(data[2] & 0xFF) << 40) | 
                ((long)(data[3] & 0xFF) << 32) | ((long)(data[4] & 0xFF) << 24) | ((long)(data[5] & 0xFF) << 16) |
                ((long)(data[6] & 0xFF) << 8) | ((long)(data[7] & 0xFF)));
    }

    private short readShort(byte[] data)
    {
        return (short)(data[1] | (data[0] << 8));
    }

    private int fitEntries(int count, int available, int entrySize)
    {
        int max = Math.max(0, available) / entrySize;
        return (count < 0 || count > max) ? max : count;
    }

    private class RangeDownloader implements Runnable
    {
        private volatile String url;
        private volatile long start, last;
        private volatile byte[] bytes;
        public	volatile int	result;

        private int downloadRange(String url, long start, long end, byte[] buff)
        {
            int bytesReturned = 0;
            try
            {
                URL aURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();

                conn.setRequestProperty("Accept-Encoding", "");
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                conn.connect();
                int resCode = conn.getResponseCode();
                if (resCode == 200 || resCode == 206)
                {
                    long bytesToRead = (end - start + 1);
                    long bytesReadSum = 0;
                    InputStream strm = conn.getInputStream();
                    bytesReturned = 0;
                    long bytesRead = -1;
                    while (bytesReadSum < bytesToRead )
                    {
                        bytesRead = strm.read(buff, (int)bytesReadSum, (int)(bytesToRead - bytesReadSum));
                        if (bytesRead > -1)
                            bytesReadSum += bytesRead;
                        else
                        {
                            if (start + bytesReadSum == MainActivity.currentFileInfo.fileSize)
                                Log.d(logTag, "GetURLdata(" + start + "~" + end + ") error: end of file!");
                            else
                                Log.d(logTag, "GetURLdata(" + start + "~" + end + ") error: " + bytesToRead + "/" + bytesReadSum);
                            break;
                        }
                    }
                    bytesReturned = (int)bytesReadSum;
                    conn.disconnect();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return 0;
            }
            return bytesReturned;
        }

        public void setRequest(String url, long start, long end, byte[] buff)
        {
            this.url   = url;
            this.start = start;
            this.last  = end;
            this.bytes = buff;
        }

        @Override
        public void run()
        {
            result = downloadRange(url, start, last, bytes);
        }
    }

    private int downloadRange(String url, long start, long end, byte[] bytes)
    {
        RangeDownloader downloader = new RangeDownloader();
        Thread request = new Thread(downloader);
        downloader.setRequest(url, start, end, bytes);

        request.start();
        try
        {
            request.join();
        }
        catch (Exception ex)
        {
            Log.d(logTag, ex.getMessage());
        }
        return downloader.result;
    }

    private Mp4Box readAtomHeader(byte[] data)
    {
        byte[] tempBuf = new byte[4];
        Mp4Box atom = new Mp4Box();
        System.arraycopy(data, 0, tempBuf, 0, 4);
        atom.size = readLong(tempBuf);
        tempBuf = new byte[4];
        System.arraycopy(data, 4, tempBuf, 0, 4);
        atom.type = (new String(tempBuf));
        return atom;
    }

    private List scanAtoms(String url, long endPos)
    {
        Mp4Box pAtom;
        String[] atom_tags = new String[] {"ftyp", "moov", "mdat", "free", "skip", "wide", "uuid" };
        long startPos = 0;

        List list = new ArrayList();

        try
        {
            //配置 8 byte 的記憶體給 atom header 使用
            byte[] data = new byte[8];
            byte[] atom_read = new byte[8];
            //開始逐筆處理影片檔案的每一個 mp4 atom 的資料
            while (startPos < endPos)
            {
                //讀取失敗時，清空清單並返回
                if (MainActivity.fetchUrlRange(url, startPos, (startPos + 8 - 1), data) != null)
                {
                    list.clear();
                    return list;
                }
                //再次下載同一段 atom header，結果不使用
                downloadRange(url, startPos, (startPos + 8 - 1), atom_read);
                //解析 atom header
                pAtom = readAtomHeader(data);
                //處理第一階層的 mp4 atom list
                int atType = 0;
                for(int iTag = 0; iTag < atom_tags.length; iTag++)
                {
                    if (pAtom.type.equals(atom_tags[iTag]))
                    {
                        switch(pAtom.type)
                        {
                            case "ftyp":
                                atType = 2;
                                break;
                            case "moov":
                                break;
                            case "mdat":
                                atType = 1;
                                break;
                            case "free":
                                atType = 6;
                                break;
                            case "skip":
                                atType = 4;
                                break;
                            case "wide":
                                atType = 3;
                                break;
                            case "uuid":
                                atType = 5;
                                break;
                            default:
                                atType = -1;
                                break;
                        }
                        switch(atType)
                        {
                            case 0: // moov
                                //標記開始位置
                                pAtom.position = startPos;
                                break;
                            case 1: // mdat
                                //atom 長度為 1 時，實際長度存放在 header 之後的 8 byte
                                if (pAtom.size == 1)
                                {
                                    byte[] temp = new byte[8];
                                    if (MainActivity.fetchUrlRange(url, (startPos + 8), (startPos + 8 + 8 - 1), temp) != null)
                                    {
                                        list.clear();
                                        return list;
                                    }
                                    pAtom.size = readLong(temp);
                                }
                                pAtom.position = startPos;
                                break;
                            case 2: // ftyp
                            case 3: // wide
                            case 4: // skip
                            case 5: // uuid
                            case 6: // free
                                //標記開始位置和大小
                                pAtom.position = startPos;
                                break;
                        }
                        list.add(pAtom);
                        Log.d(logTag, "TAG:[" + pAtom.type + "] Pos:[" + startPos + "], len:(" + pAtom.size + ")");
                        break;
                    }
                }

                if (pAtom.size < 8)
                    break;
                // 將處理的位置指標指向下一個要處理的位置
                startPos += pAtom.size;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            list.clear();
        }
        return list;
    }

    private int countDigits(int value)
    {
        int digits = 1;
        while (value / 10 >= 10)
        {
            value /= 10;
            digits++;
        }
        return digits;
    }

    private int binarySearchOffset(ByteRange[] offsets, int first, int last, int digits, long position)
    {
        // A track the file lacks (an audio-only file has no video samples) has nothing to decrypt.
        if (offsets.length == 0 || position < offsets[0].start)
            return -1;
        if (position >= (offsets[offsets.length - 1].start + offsets[offsets.length - 1].length))
            return -2;
        int array_step = (int)Math.pow(10.0, digits); //代表要計算迴圈要處理的間隔值
        while (first < last)
        {
            //看看下一筆資料是否在目前的資料數量內
            if ((first + array_step) < last)
            {
                //如果搜尋位置落在目前與下一個間隔之間，就縮小間隔再作處理
                if ((position > offsets[first].start) && (position < offsets[first + array_step].start))
                {
                    // 這裡要注意，如果找到的 block index 值是落在前後兩個 sample index 的值，那麼就需要在做下一次的搜尋
                    if (digits == 0)
                        return first;
                    return binarySearchOffset(offsets, first, first + array_step, digits - 1, position);
                }
                if (position <= offsets[first].start)
                    return first;
                if (position <= offsets[(first + array_step)].start)
                    return (first + array_step);
                first = (first + array_step);
            }
            else
            {
                if (digits == 0)
                    return first;
                return binarySearchOffset(offsets, first, last, digits - 1, position);
            }
        }
        return last;
    }

    public void decryptChunk(byte[] oldBuf, byte[] newBuf, int blocknum)
    {
        byte newbyte;
        int range, end, bytepos;
        int i;

        //取得檔案目前讀取的位置
        long position = blockSize * (long)blocknum;

        //取得目前 block 的起始位置是落在那一個 sample 裡面
        i = binarySearchOffset(vide_offsetarray, 0, vide_offsetarray.length, vide_idx_digits, position);
        if (i > 0 && (vide_offsetarray[i].start + vide_offsetarray[i].length) < position)
            i++;


        //取得目前這個 block 的結束位置是落在那一個 sample 裡面
        int last = binarySearchOffset(vide_offsetarray,0, vide_offsetarray.length, vide_idx_digits, position + blockSize);
        //有資料需要處理，例如在這個方塊內，有一個 sample 的時間 offset 資料
        if (!(i < 0 && last < 0))
        {
            if (i < 0) i = 0;
            if (last < 0) last = vide_offsetarray.length - 1;
            for (; i < last + 1; i++)
            {
                //當這個 sample 的開始位置在這個 block 之前
                if (vide_offsetarray[i].start < position)
                {
                    //取得這個 sample 落在前面 block 的長度
                    range = (int)(position - vide_offsetarray[i].start);
                    //算出這一個 sample 有多少資料要放在這一個 block 裡面做處理
                    end = (int)(vide_offsetarray[i].length - range);
                    if (end > blockSize)
                        end = blockSize;
                    //這裡是判斷 sample 在上一個 block 裡面的資料量有超過 4 byte 以上
                    if (range >= 5)
                    {
                        //那就直接從前一個 block 裡面取出密碼 byte
                        bytepos = (blockSize - range + 4);
                        if (bytepos < 0)
                            Log.d(logTag, "vide_offset_array(" + i + ") " + vide_offsetarray[i].start + "," + vide_offsetarray[i].length + ", front=" + range);
                        newbyte = oldBuf[bytepos];
                        range = 0; //因為資料都是從 0 開始，所以就跳到第 0 筆
                    }
                    //因為這個 sample 在上一個 block 裡面的資料量不足 5byte
                    else
                    {
                        //那就拿在這個 block 裡面的 sample 資料 index_offset 來做處理
                        newbyte = newBuf[4 - range];
                        // 因為 sample 的第 0 筆到第 4 筆不處理，所以從第 5 筆開始
                        range = 5 - range;
                    }
                    //取得密碼
                    newbyte ^= xorkey[0];
                    //這裡開始處理資料
                    for(; range < end; range++)
                        newBuf[range] ^= newbyte;
                }
                //這個 sample 資料是落在這一個 block 內，所以這些資料在這個 block 內都要進行處理
                else
                {
                    //先取得這個 sample 在這個 block 裡面的開始位置
                    range = (int)(vide_offsetarray[i].start - position);
                    if (range < 0)
                        Log.d(logTag, "vide_offset_array(" + i + ") " + vide_offsetarray[i].start + "," + vide_offsetarray[i].length + ", position=" + position);
                    //因為這個 sample 在這個 block 裡面的長度可能是不完全的，所以這裡要做處理
                    end = (int)(range + vide_offsetarray[i].length);
                    //如果這個 sample 的結束位置，已經是跑到下一個 block，那麼就把結束位置的值改取這一個 block 的結束位置
                    if (end > blockSize)
                        end = blockSize;
                    //密碼 byte 必須落在這個 block 裡面
                    bytepos = blockSize - 4;
                    if (range < bytepos)
                    {
                        //從段落開始的第 4 筆資料裡面取密碼資料
                        newbyte = newBuf[4 + range];
                        //取得密碼
                        newbyte ^= xorkey[0];
                        //從 data stream 的第五個位置開始進行處理，一直到 block 結束
                        for (range = range + 5; range < end; range++)
                            newBuf[range] ^= newbyte;
                    }
                }
            }
        }

        i = binarySearchOffset(soun_offsetarray, 0, soun_offsetarray.length, soun_idx_digits, position);
        if (i > 0 && (soun_offsetarray[i].start + soun_offsetarray[i].length) < position)
            i++;

        last = binarySearchOffset(soun_offsetarray, 0, soun_offsetarray.length, soun_idx_digits, position + blockSize);
        if (!(i < 0 && last < 0))
        {
            if (i < 0) i = 0;
            if (last < 0) last = soun_offsetarray.length - 1;
            for (; i < last + 1; i++)
            {
                if (soun_offsetarray[i].start < position)
                {
                    range = (int)(position - soun_offsetarray[i].start);
                    end = (int)(soun_offsetarray[i].length - range);
                    if (end > blockSize)
                        end = blockSize;
                    //若 range >= 5, 代表密碼 byte 落在前一個 block 裡面
                    if (range >= 5)
                    {
                        bytepos = (blockSize - range + 4);
                        if (bytepos < 0)
                            Log.d(logTag, "soun_offset_array(" + i + ") " + soun_offsetarray[i].start + "," + soun_offsetarray[i].length + ", front=" + range + ", position=" + position);
                        newbyte = oldBuf[bytepos];
                        range = 0;
                    }
                    else // 否則從這個 block 取出密碼 byte
                    {
                        newbyte = newBuf[4 - range];
                        range = 5 - range; //因為每個資料段落的前 5 byte 不處理，所以從這裡重新算起
                    }
                    newbyte ^= xorkey[0];
                    for (; range < end; range++)
                        newBuf[range] ^= newbyte;
                }
                else
                {
                    //先從 sample 的 index 裡面，取得這個 sample 檔案的資料偏移值
                    range = (int)(soun_offsetarray[i].start - position);
                    if (range < 0)
                        Log.d(logTag, "soun_offset_array(" + i + ") " + soun_offsetarray[i].start + "," + soun_offsetarray[i].length + ", position=" + position);
                    end = (int)(range + soun_offsetarray[i].length);
                    if (end > blockSize)
                        end = blockSize;
                    bytepos = blockSize - 4;

                    //有些 sample 的檔案資料，又只有很小一部分落在這個 block 裡面，也不需要做任何動作
                    if (range < bytepos)
                    {
                        // 從段落開始的第 4 筆資料裡面取密碼資料
                        newbyte = newBuf[4 + range];
                        newbyte ^= xorkey[0];
                        for (range = range + 5; range < end; range++)
                            newBuf[range] ^= newbyte;
                    }
                }
            }
        }
    }

    private void buildSampleTables()
    {
        Log.d(logTag, "mp4header: vide_offsetlist.size(" + vide_offsetlist.size() + "), mp4header.soun_offsetlist.size(" + soun_offsetlist.size() + ")");
        //動態配置記憶體空間，讓它可以使用來自 mp4 檔案的 offset 值
        int length = vide_offsetlist.size();
        vide_offsetarray = new ByteRange[length];
        for (int i = 0; i < length; i++)
        {
            vide_offsetarray[i] = new ByteRange();
            vide_offsetarray[i].start = vide_offsetlist.get(i).start;
            vide_offsetarray[i].length = vide_offsetlist.get(i).length;
        }

        length = soun_offsetlist.size();
        soun_offsetarray = new ByteRange[length];
        for (int i = 0; i < length; i++)
        {
            soun_offsetarray[i] = new ByteRange();
            soun_offsetarray[i].start = soun_offsetlist.get(i).start;
            soun_offsetarray[i].length = soun_offsetlist.get(i).length;
        }
    }
}
