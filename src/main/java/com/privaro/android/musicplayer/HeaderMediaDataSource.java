/*
 * Plays a document through a MediaDataSource. For MP4 items, the part of each read that falls
 * inside the moov box is replaced with the bytes that Mp4HeaderParser holds in moovData. The
 * constructor opens the descriptors and builds the parser. When the item has a parent file, it
 * also logs each byte where that file's moov content differs from moovData. readAt then seeks,
 * reads, overlays and copies into the caller's buffer. getSize reports the length taken once at
 * construction, and close releases the main descriptor.
 */
package com.privaro.android.musicplayer;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import app.media.FileInfo;
import app.media.Mp4HeaderParser;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the file up to source.length(). For MP4 requests, bytes inside the moov box are
 * overwritten on read with headerData.moovData.
 */
public class HeaderMediaDataSource extends MediaDataSource {
    String tag = "DataSourceV2";
    Uri uri;
    long fileSize;
    DocumentFile source;
    public ParcelFileDescriptor parcelFd = null;
    public FileDescriptor fileDescriptor;
    private Context context;
    public MediaItem mediaItem;
    private FileInfo sourceInfo;
    /**
     * Set to 100 by loadTask after the header parser has been rebuilt.
     */
    private int state = 0;
    private Mp4HeaderParser headerData;

    public DocumentFile extraSource;
    public ParcelFileDescriptor extraParcelFd;
    public FileDescriptor extraFileDescriptor;

    /**
     * Rebuilds the file info from the document and a new header parser from that info, then sets
     * state to 100.
     */
    Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            sourceInfo = new FileInfo(context, source);
            headerData = new Mp4HeaderParser(context, uri, sourceInfo);
            state = 100;
        }
    };

    public HeaderMediaDataSource(Context context, MediaItem item) {
        this.context = context;
        this.mediaItem = item;
        this.source = this.mediaItem.file;
        uri = this.source.getUri();
        this.sourceInfo = this.mediaItem.metadata;

        // Taken once here: getSize and readAt treat this length as the end of the stream, so later
        // growth of the document is not served.
        fileSize = this.source.length();
        try {
            this.parcelFd = this.context.getContentResolver().openFileDescriptor(uri, "r");
            this.fileDescriptor = this.parcelFd.getFileDescriptor();

            this.extraSource = this.mediaItem.parentFile;

            if (this.extraSource != null) {
                this.extraParcelFd = context.getContentResolver().openFileDescriptor(extraSource.getUri(), "r");
                this.extraFileDescriptor = this.extraParcelFd.getFileDescriptor();
            }

        } catch (Exception e) {
            // A failure to open either descriptor is only logged and the constructor goes on. With
            // fileDescriptor left null, readAt then ends in its catch and returns -1.
            Log.d(this.tag, e.getMessage());
        }

        // Built from the item's stored metadata rather than a re-read FileInfo. Its moovStart,
        // moovEnd and moovData drive the overlay in readAt.
        headerData = new Mp4HeaderParser(context, this.source.getUri(), this.mediaItem.metadata);

        // Compares the stored moov data with the header found in the extra file.
        if (this.extraSource != null) {
            try {
                byte[] olddata = new byte[headerData.moovData.length];

                FileDescriptor fd = this.extraFileDescriptor;
                // moovData lines up with file position moovStart + 9, the same base readAt uses,
                // so the parent file is read from there for moovData.length bytes.
                Os.lseek(fd, headerData.moovStart + 9, OsConstants.SEEK_SET);
                InputStream is = new FileInputStream(fd);
                // A single read may return fewer bytes; the unfilled tail of olddata stays zero
                // and is compared as such.
                is.read(olddata, 0, headerData.moovData.length);
                is.close();

                Log.d(tag, "比對Header start");
                byte[] newdata = headerData.moovData;
                // Logs the index and both values of each differing byte; the result only reaches
                // the log and changes no state.
                for (int i = 0; i < newdata.length; i++) {
                    if (olddata[i] != newdata[i]) {
                        Log.d(tag, "比對Header error --> (" + i + ")" + olddata[i] + "," + newdata[i]);
                    }
                }
                Log.d(tag, "比對Header end");
            } catch (Exception e) {
                Log.d(tag, "比對Header error --> " + e.getMessage());
            }
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (this.parcelFd != null) this.parcelFd.close();
    }

    @Override
    public synchronized long getSize() {
        return fileSize;
    }

    @Override
    public synchronized int readAt(long startPos, byte[] buffer, int offset, int amount) {
        try {
            long readSize, readOffset;

            FileDescriptor fd = fileDescriptor;
            // The stream below reads through this seeked descriptor, so the seek sets where the
            // read starts.
            Os.lseek(fd, startPos, OsConstants.SEEK_SET);
            InputStream is = new FileInputStream(fd);
            byte[] newbuf;
            // A start at or past fileSize is the end of the stream (-1). A read crossing fileSize is
            // shortened to fileSize - startPos.
            if (startPos >= fileSize) {
                return -1;
            } else if (startPos + amount > fileSize) {
                readSize = (int)(fileSize - startPos);
                newbuf = new byte[(int) readSize];
                // One read call, which may return fewer than readSize bytes; that is only logged
                // below, and the returned count is what gets copied out.
                readSize = is.read(newbuf, 0, (int)readSize);
            } else {
                newbuf = new byte[amount];
                readSize = is.read(newbuf, 0, amount);
            }

            is.close();
            if (readSize != amount) {
                Log.d(tag, "[readAt] error --> size(" + amount + ") != readsize(" + readSize + ")");
            }

            // Number of trailing moov bytes past the last whole 16-byte block; these are left as
            // read from the file. Example: moovStart 100 and moovEnd 1100 give (1100 - 100 - 9) %
            // 16 = 991 % 16 = 15.
            int modBufferLength = (int)(headerData.moovEnd - headerData.moovStart - 9) % 16;

            switch (this.mediaItem.type) {
                case MP4: {
                    // End of the moov range inside the read buffer
                    long copyEnd;
                    // The payload window runs from moovStart + 8 up to moovEnd, and the branches
                    // set readOffset and copyEnd to the part of it inside this buffer. Here it
                    // lies wholly before or after the buffer, so readOffset equals copyEnd and
                    // nothing is overlaid.
                    if ((headerData.moovStart + 8 < startPos && headerData.moovEnd < startPos) || (headerData.moovStart + 8 > startPos + readSize && headerData.moovEnd > startPos + readSize)) {
                        readOffset = readSize;
                        copyEnd = readOffset;
                        modBufferLength = 0;
                    } else if (headerData.moovStart + 8 >= startPos && headerData.moovEnd <= startPos + readSize) {
                        readOffset = headerData.moovStart - startPos + 8;
                        copyEnd = headerData.moovEnd - startPos;
                    } else if (headerData.moovStart + 8 >= startPos && headerData.moovEnd > startPos + readSize && headerData.moovStart < startPos + readSize) {
                        readOffset = headerData.moovStart - startPos + 8;
                        copyEnd = readSize;
                        // The window continues past this buffer. If fewer than modBufferLength of
                        // its bytes remain beyond, only the rest of the untouched tail falls here.
                        // Otherwise the whole tail lies in a later read and nothing here is held
                        // back.
                        if (headerData.moovEnd - (startPos + readSize) < modBufferLength) {
                            modBufferLength -= (int) (headerData.moovEnd - (startPos + readSize));
                        } else {
                            modBufferLength = 0;
                        }
                    } else if (headerData.moovStart + 8 < startPos && headerData.moovEnd > startPos + readSize) {
                        readOffset = 0;
                        copyEnd = readSize;
                        if (headerData.moovEnd - (startPos + readSize) < modBufferLength) {
                            modBufferLength -= (int) (headerData.moovEnd - (startPos + readSize));
                        } else {
                            modBufferLength = 0;
                        }
                    } else if (headerData.moovStart + 8 < startPos && headerData.moovEnd <= startPos + readSize && headerData.moovEnd > startPos) {
                        readOffset = 0;
                        copyEnd = headerData.moovEnd - startPos;
                    } else {
                        readOffset = 0;
                        copyEnd = 0;
                        modBufferLength = 0;
                    }

                    if (readOffset != copyEnd) {
                        // When the window starts in this buffer, moovData[0] goes to buffer index
                        // readOffset + 1, which is file position moovStart + 9. In the example
                        // above that copies 1100 - 108 - 1 - 15 = 976 bytes, 61 whole blocks, into
                        // indexes 109 to 1084.
                        if (startPos <= headerData.moovStart + 8) {
                            System.arraycopy(headerData.moovData, 0, newbuf, (int) (readOffset + 1), (int) (copyEnd - readOffset - 1) - modBufferLength);
                        } else {
                            // Otherwise the read starts inside the window, and moovData is entered
                            // at the index matching startPos under the same moovStart + 9 base.
                            int moovoffset = (int) (startPos - headerData.moovStart - 9);
                            int movesize;
                            if ((headerData.moovEnd - startPos) > amount) {
                                movesize = (int) (copyEnd - readOffset) - modBufferLength;
                            } else {
                                movesize = (int) (headerData.moovEnd - startPos - modBufferLength);
                            }
                            // A non-positive size, as when this read holds only the untouched
                            // tail, copies nothing.
                            if (movesize > 0) System.arraycopy(headerData.moovData, moovoffset, newbuf, (int) readOffset, movesize);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Only readSize bytes go out, so a short read returns a short count rather than stale
            // bytes.
            System.arraycopy(newbuf, 0, buffer, offset, (int)readSize);
            return (int) readSize;
        } catch (Exception e) {
            Log.d(tag, "[readAt] error --> " + e.getMessage());
            return -1;
        }
    }
}
