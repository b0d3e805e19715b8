/*
 * Serves a document whose media chunks are scrambled, turning each read into a read of whole
 * chunks so every chunk in range can be descrambled before the requested bytes are copied out. The
 * constructor picks a parser by extension and opens the descriptor. startLoading runs loadTask on
 * a new thread, which copies the parser's chunk lists into arrays and sets progress to 100 or -1.
 * Callers poll getProgress and must wait for the tables before calling readAt, since readAt
 * indexes them directly. In readAt, binarySearchChunk maps both ends of the request to chunks, the
 * window is widened to their bounds and cut at fileSize, and xorChunks rewrites the payloads in
 * place.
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

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Serves the file through a shared descriptor. Unless settings.local_only is set, each read is
 * widened to whole chunks so chunk payloads can be XORed in place. Chunk tables come from
 * Mp4OffsetParser for ".mp4" URIs and from Mp3Parser otherwise.
 */
public class OffsetMediaDataSource extends MediaDataSource {
    String tag = "DataSource";
    DocumentFile dataSource;
    /**
     * Filled only by loadTask: videoChunks and soundChunks for MP4, chunks otherwise.
     * binarySearchChunk assumes offsets rise with index.
     */
    public ChunkInfo[] videoChunks;
    public ChunkInfo[] soundChunks;
    public ChunkInfo[] chunks;
    long dataOffset;
    long dataLength;
    long fileSize;
    Uri uri;
    private Context context;
    public ParcelFileDescriptor parcelFd = null;
    public FileDescriptor fileDescriptor;
    public ParcelFileDescriptor extraParcelFd;
    public FileDescriptor extraFileDescriptor;
    /**
     * Holds the widened window for one readAt call and is set back to null after the copy out.
     */
    byte[] readBuffer;
    byte[] spareBuffer = null;
    private byte[] xorKey;
    /**
     * Set to 1 for an Mp3Parser source before loading starts; loadTask sets 100 on success or -1
     * on failure.
     */
    private int progress = 0;
    public Boolean isMp4;
    Mp4OffsetParser mp4Parser;
    Mp3Parser otherParser;
    public String errorMessage;

    /**
     * One chunk's position and byte length in the file. The parsers' lists must hold ChunkInfo
     * objects, since copyChunks casts each element.
     */
    public static class ChunkInfo {
        long offset;
        long length;
    }

    Runnable loadTask = new Runnable()
    {
        @Override
        public void run() {
            // Runs on the thread from startLoading. The tables are assigned before progress is set
            // to 100; on failure progress is -1 and errorMessage takes the parser's text.
            if (isMp4) {
                if (mp4Parser.parse(uri)) {
                    videoChunks = copyChunks(mp4Parser.videoChunks);
                    soundChunks = copyChunks(mp4Parser.soundChunks);
                    Log.d(tag, "mp4_offsetlist size: video(" + videoChunks.length + ") sound(" + soundChunks.length + ")");
                    progress = 100;
                } else {
                    progress = -1;
                    errorMessage = mp4Parser.errorMessage;
                }

            } else {
                if (otherParser.parseHeader(uri)) {
                    // The audio start and length are kept here, but readAt works only from chunks.
                    dataOffset = otherParser.audioStartPos;
                    dataLength = otherParser.frameLength;
                    chunks = copyChunks(otherParser.frames);
                    progress = 100;
                } else {
                    progress = -1;
                    errorMessage = otherParser.errorMessage;
                }
            }
        }
    };


    public OffsetMediaDataSource(DocumentFile dataSource, Context context) {
        super();
        this.context = context;
        this.dataSource = dataSource;
        uri = dataSource.getUri();

        // The parser is chosen only by the document name's extension, lowercased so ".MP4" also
        // matches.
        String fileName = dataSource.getName().toLowerCase();
        if (fileName.endsWith(".mp4")) {
            isMp4 = true;
            mp4Parser = new Mp4OffsetParser(this.context, uri);
        } else {
            isMp4 = false;
            otherParser = new Mp3Parser(this.context, uri);
            this.progress = 1;
        }

        try {
            this.parcelFd = this.context.getContentResolver().openFileDescriptor(uri, "r");
            this.fileDescriptor = this.parcelFd.getFileDescriptor();

            // In compare mode a second descriptor is opened on MainActivity.originalFile; readAt
            // reads only the main one.
            if (MainActivity.settings.compare_mode && MainActivity.originalFile != null && MainActivity.originalFile.exists()) {
                Uri extraFileUri = MainActivity.originalFile.getUri();
                this.extraParcelFd = this.context.getContentResolver().openFileDescriptor(extraFileUri, "r");
                this.extraFileDescriptor = this.extraParcelFd.getFileDescriptor();
            }

            // Only xorKey[0] is used by xorChunks: the trailer's Vendor, the one key field the trailer
            // always sets. fileSize is what getSize reports and what readAt clamps reads to.
            this.xorKey = MainActivity.currentFileInfo.Vendor.getBytes();
            this.fileSize = MainActivity.currentFileInfo.fileSize;

        } catch (Exception e) {
            // An open failure skips the key and size setup, leaving fileSize at 0 and
            // fileDescriptor null, so readAt then ends in -1.
            Log.d(this.tag, e.getMessage());
        }

    }

    /**
     * Each call starts another thread running loadTask.
     */
    public void startLoading() {
        Thread thread = new Thread(loadTask);
        thread.start();
    }

    /**
     * While the parser is below 100, its progress is mirrored. Once it reaches 100, the last
     * mirrored value is kept until loadTask sets 100 after copying the tables, so 100 is never
     * reported before the arrays exist.
     */
    public int getProgress() {
        if (isMp4) {
            if (mp4Parser != null && mp4Parser.progress != 100) {
                this.progress = mp4Parser.progress;
            }
        } else {
            if (otherParser != null && otherParser.progress != 100) {
                this.progress = otherParser.progress;
            }
        }
        return this.progress;
    }

    /**
     * Copies each entry's offset and length into new ChunkInfo objects, so the arrays are separate
     * from the parser's list and entries.
     */
    private ChunkInfo[] copyChunks(List cList) {
        int size = cList.size();
        ChunkInfo[] arr = new ChunkInfo[size];

        for (int i = 0; i < size; i++) {
            arr[i] = new ChunkInfo();
            arr[i].offset = ((ChunkInfo)cList.get(i)).offset;
            arr[i].length = ((ChunkInfo)cList.get(i)).length;
        }
        return arr;
    }


    @Override
    public synchronized void close() throws IOException {
        this.videoChunks = null;
        this.soundChunks = null;
        this.chunks = null;

        if (isMp4) {
            if (mp4Parser != null) {
                mp4Parser.release();
                mp4Parser = null;
            }
        } else {
            if (otherParser != null) {
                otherParser = null;
            }
        }
        this.parcelFd.close();
    }

    @Override
    public synchronized long getSize() {
        return this.fileSize;
    }

    /**
     * Returns one less than the number of decimal digits of n, but at least 1: 99 gives 1, 150
     * gives 2 and 1000 gives 3. For n of 10 or more, this makes the first stride of
     * binarySearchChunk a power of ten no larger than n.
     */
    private int digitCount(int n) {
        int count = 1;
        int r = n;

        while (true) {
            r = r / 10;
            if (r >= 10) {
                count++;
            } else {
                return count;
            }
        }
    }

    // Walks the chunks in steps of 10^digits and narrows the step by one power of ten per recursion.
    private int binarySearchChunk(ChunkInfo[] arr, int minIndex, int maxIndex, int digits, long targetPosition) {
        // For example, digits 2 gives a step of 100 entries, and each recursion divides the step by
        // ten.
        int step = (int)(Math.pow(10, digits));
        int i = minIndex;
        int j = maxIndex;

        // With offsets rising by index, the result is the last chunk whose offset is at or below
        // targetPosition, and an exact hit on a stride end returns that end. Example with offsets
        // 0, 100, 200, 300 and target 250 at digits 0: i walks 0, 1, 2, and at 2 the target lies
        // between 200 and 300, so 2 is returned.
        while (i < j) {
            int k = i + step;
            // When the stride overshoots the range, the search drops to the next smaller power of
            // ten; at stride 1 it returns i, the last entry left.
            if (k < j) {
                if (targetPosition > arr[i].offset && targetPosition < arr[k].offset) {
                    if (digits == 0) {
                        return i;
                    }
                    return binarySearchChunk(arr, i, k, digits - 1, targetPosition);
                }
                if (targetPosition > arr[i].offset) {
                    if (targetPosition <= arr[k].offset) {
                        return k;
                    } else {
                        i = k;
                    }
                } else {
                    return i;
                }
            } else {
                if (digits == 0) {
                    return i;
                } else {
                    return binarySearchChunk(arr, i, j, digits - 1, targetPosition);
                }
            }
        }
        // Reached only when the range is empty.
        return j;
    }


    // XORs each chunk's payload after its fifth byte with the first key byte combined with that fifth byte.
    private boolean xorChunks(byte[] buf, long offset, int size, ChunkInfo[] arr, int firstIndex, int lastIndex)
    {
        // Index -1 means the position lies before the first chunk, and -2 means it lies past the
        // last. When both ends are on the same side outside the table, nothing is changed; a read
        // from before the first chunk to past the last covers every chunk.
        if (firstIndex < 0 && firstIndex == lastIndex)
            return true;

        if (firstIndex == -1)
            firstIndex = 0;

        if (firstIndex == -2)
            firstIndex = arr.length - 1;

        if (lastIndex == -1)
            lastIndex = 0;

        if (lastIndex == -2)
            lastIndex = arr.length - 1;

        // The window was widened to chunk bounds, so each chunk in range starts inside buf.
        // Example: a chunk at offset 1000 of length 200 in a buffer starting at 900 gives
        // chunkStart 100. Its key comes from buf[104], and buf[105] to buf[299] are XORed.
        for (int i = firstIndex; i < lastIndex + 1; i++)
        {
            int chunkStart = (int)(arr[i].offset - offset);
            int keyPos = chunkStart + 4;
            // Stops at the first chunk whose fifth byte is not in buf, as when the window was cut
            // at fileSize.
            if (keyPos >= size) {
                break;
            }
            // The fifth byte itself is not XORed, so a chunk yields the same key whichever read
            // covers it.
            byte key = (byte)(xorKey[0] ^ buf[keyPos]);

            if (i == arr.length) {
                break;
            }

            int j = chunkStart + 5;
            while (j < (chunkStart + arr[i].length))
            {
                // A payload running past buf throws ArrayIndexOutOfBoundsException, which readAt
                // catches and turns into -1.
                buf[j] ^= key;
                j++;
            }
        }
        return true;
    }

    /**
     * Returns size bytes from byteOffset, fewer at the end of the file, or -1 past the end or on a
     * caught exception. The tables must be loaded and non-empty: the lookups run outside the try,
     * so a null or empty table throws to the caller.
     */
    @Override
    public synchronized int readAt(long byteOffset, byte[] buffer, int offset, int size) {
        long offsetA;
        int sizeA;
        long soundEnd, readEnd;
        Boolean isOverSize = false;

        if (this.isMp4) {

            // Each end of the request maps to a chunk index in both tables, or to -1 before the
            // first chunk and -2 at or past the end of the last.
            int v_digits = digitCount(videoChunks.length);
            int idx_vf = -1;
            int idx_ve = -1;
            int idx_absf = -1;
            int idx_abse = -1;

            if (byteOffset < videoChunks[0].offset) {
                idx_vf = -1;
            } else if (byteOffset >= videoChunks[videoChunks.length - 1].offset + videoChunks[videoChunks.length - 1].length) {
                idx_vf = -2;
            } else {
                idx_vf = binarySearchChunk(videoChunks, 0, videoChunks.length, v_digits, byteOffset);
            }

            long requestEnd = byteOffset + size;
            if (requestEnd < videoChunks[0].offset) {
                idx_ve = -1;
            } else if (requestEnd >= videoChunks[videoChunks.length - 1].offset + videoChunks[videoChunks.length - 1].length) {
                idx_ve = -2;
            } else {
                idx_ve = binarySearchChunk(videoChunks, 0, videoChunks.length, v_digits, requestEnd);
            }

            int abs_digits = digitCount(soundChunks.length);
            if (byteOffset < soundChunks[0].offset) {
                idx_absf = -1;
            } else if (byteOffset >= soundChunks[soundChunks.length - 1].offset + soundChunks[soundChunks.length - 1].length) {
                idx_absf = -2;
            } else {
                idx_absf = binarySearchChunk(soundChunks, 0, soundChunks.length, abs_digits, byteOffset);
            }

            if (requestEnd < soundChunks[0].offset) {
                idx_abse = -1;
            } else if (requestEnd >= soundChunks[soundChunks.length - 1].offset + soundChunks[soundChunks.length - 1].length) {
                idx_abse = -2;
            } else {
                idx_abse = binarySearchChunk(soundChunks, 0, soundChunks.length, abs_digits, requestEnd);
            }

            // Window start is the earlier of the two chunks holding byteOffset, so both descramble
            // from their first byte; with neither in range, the request start is kept.
            if (idx_vf >= 0 && idx_absf >= 0) {
                offsetA = videoChunks[idx_vf].offset;
                if (offsetA >= soundChunks[idx_absf].offset) {
                    offsetA = soundChunks[idx_absf].offset;
                }
            } else if (idx_vf < 0 && idx_absf < 0) {
                offsetA = byteOffset;
            } else if (idx_vf < 0 && idx_absf >= 0) {
                offsetA = soundChunks[idx_absf].offset;
            } else {
                offsetA = videoChunks[idx_vf].offset;
            }


            // Window end is the later end of the chunks holding requestEnd, and never less than
            // requestEnd.
            if (idx_ve >= 0 && idx_abse >= 0) {
                readEnd = videoChunks[idx_ve].offset + videoChunks[idx_ve].length;
                soundEnd = soundChunks[idx_abse].offset + soundChunks[idx_abse].length;
                if (readEnd < soundEnd) {
                    readEnd = soundEnd;
                }
            } else if (idx_ve < 0 && idx_abse < 0) {
                readEnd = requestEnd;
            } else if (idx_ve < 0 && idx_abse >= 0) {
                readEnd = soundChunks[idx_abse].offset + soundChunks[idx_abse].length;
            } else {
                readEnd = videoChunks[idx_ve].offset + videoChunks[idx_ve].length;
            }

            if (requestEnd > readEnd) {
                readEnd = requestEnd;
            }

            sizeA = (int) (readEnd - offsetA);

            // These branches stretch the window so that byteOffset to requestEnd lies inside it,
            // or fall back to the plain request when it lies wholly outside.
            if ((byteOffset < offsetA && requestEnd < offsetA) || (byteOffset > readEnd && requestEnd > readEnd)) {
                offsetA = byteOffset;
                sizeA = size;
            } else if (byteOffset < offsetA && requestEnd <= readEnd) {
                sizeA += (offsetA - byteOffset);
                offsetA = byteOffset;

            } else if (byteOffset <= readEnd && requestEnd > readEnd) {
                sizeA += (requestEnd - readEnd);
            }

            try {
                isOverSize = false;
                // A window running past fileSize is cut back to it; one starting past it is end of
                // stream.
                if (offsetA + sizeA > fileSize) {
                    Log.d(tag, "[readAt]   read_position: (" + offsetA + ")  read_size: (" + sizeA + ") > File size (" + fileSize + ")");
                    if (offsetA > fileSize) {
                        return -1;
                    } else {
                        sizeA = (int) (fileSize - offsetA);
                        isOverSize = true;
                    }
                }
                FileDescriptor fd = fileDescriptor;
                Os.lseek(fd, offsetA, OsConstants.SEEK_SET);

                readBuffer = new byte[sizeA];
                InputStream is = new FileInputStream(fd);
                // One read call fills readBuffer; a short read leaves zeros at its tail.
                is.read(readBuffer, 0, sizeA);
                is.close();

                // With local_only set, the bytes pass through as stored.
                if (!MainActivity.settings.local_only) {

                    // Video and sound chunks are descrambled in turn on the same buffer, each with
                    // its own pair of indices.
                    xorChunks(readBuffer, offsetA, sizeA, videoChunks, idx_vf, idx_ve);
                    xorChunks(readBuffer, offsetA, sizeA, soundChunks, idx_absf, idx_abse);
                }

                if (isOverSize) {
                    // Only the bytes before the end of the file; none left is the end of the file.
                    size = (int) (fileSize - byteOffset);
                    if (size <= 0) return -1;
                    System.arraycopy(readBuffer, (int) (byteOffset - offsetA), buffer, offset, size);
                } else {
                    // The caller's bytes start byteOffset - offsetA into the window.
                    System.arraycopy(readBuffer, (int) (byteOffset - offsetA), buffer, offset, size);
                }
                readBuffer = null;
                return size;

            } catch (Exception e) {
                Log.d(tag, "[readAt]  error  -->" + e.getMessage());
                return -1;
            }

        } else {

            // Same widening with the one table from Mp3Parser. Example: chunks at 1000 (length
            // 200) and 1200 (length 300) and a request at 1050 for 300 bytes map to indices 0 and
            // 1. The window runs from 1000 to 1500: 500 bytes are read and descrambled, and 300
            // are copied out from index 50.
            ChunkInfo[] arr = chunks;

            int v_digits = digitCount(arr.length);
            int idx_vf = -1;
            int idx_ve = -1;

            if (byteOffset < arr[0].offset) {
                idx_vf = -1;
            } else if (byteOffset >= arr[arr.length - 1].offset + arr[arr.length - 1].length) {
                idx_vf = -2;
            } else {
                idx_vf = binarySearchChunk(arr, 0, arr.length, v_digits, byteOffset);
            }

            long requestEnd = byteOffset + size;
            if (requestEnd < arr[0].offset) {
                idx_ve = -1;
            } else if (requestEnd >= arr[arr.length - 1].offset + arr[arr.length - 1].length) {
                idx_ve = -2;
            } else {
                idx_ve = binarySearchChunk(arr, 0, arr.length, v_digits, requestEnd);
            }

            if (idx_vf >= 0) {
                offsetA = arr[idx_vf].offset;
            } else {
                offsetA = byteOffset;
            }

            if (idx_ve >= 0) {
                readEnd = arr[idx_ve].offset + arr[idx_ve].length;
            } else {
                readEnd = requestEnd;
            }

            if (requestEnd > readEnd) {
                readEnd = requestEnd;
            }

            sizeA = (int) (readEnd - offsetA);

            if ((byteOffset < offsetA && requestEnd < offsetA) || (byteOffset > readEnd && requestEnd > readEnd)) {
                offsetA = byteOffset;
                sizeA = size;
            } else if (byteOffset < offsetA && requestEnd <= readEnd) {
                sizeA += (offsetA - byteOffset);
                offsetA = byteOffset;

            } else if (byteOffset <= readEnd && requestEnd > readEnd) {
                sizeA += (requestEnd - readEnd);
            }

            try {
                isOverSize = false;
                if (offsetA + sizeA > fileSize) {
                    Log.d(tag, "[readAt]   read_position: (" + offsetA + ")  read_size: (" + sizeA + ") > File size (" + fileSize + ")");
                    if (offsetA > fileSize) {
                        return -1;
                    } else {
                        sizeA = (int) (fileSize - offsetA);
                        isOverSize = true;
                    }
                }
                FileDescriptor fd = fileDescriptor;
                Os.lseek(fd, offsetA, OsConstants.SEEK_SET);
                readBuffer = new byte[sizeA];
                InputStream is = new FileInputStream(fd);
                is.read(readBuffer, 0, sizeA);
                is.close();

                if (!MainActivity.settings.local_only) {
                    xorChunks(readBuffer, offsetA, sizeA, arr, idx_vf, idx_ve);
                }

                if (isOverSize) {
                    // Only the bytes before the end of the file; none left is the end of the file.
                    size = (int) (fileSize - byteOffset);
                    if (size <= 0) return -1;
                    System.arraycopy(readBuffer, (int) (byteOffset - offsetA), buffer, offset, size);
                } else {
                    System.arraycopy(readBuffer, (int) (byteOffset - offsetA), buffer, offset, size);
                }
                readBuffer = null;
                return size;


            } catch (Exception e) {
                Log.d(tag, "[readAt]  error  -->" + e.getMessage());
                return -1;
            }

        }
    }
}
