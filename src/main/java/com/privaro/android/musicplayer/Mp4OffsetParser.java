/*
 * parse opens the URI and skips from box to box until the top-level moov. It reads that box whole
 * into memory, gives it to Mp4Source, and turns its video and sound byte ranges into
 * OffsetMediaDataSource.ChunkInfo entries. Any failure records errorMessage, logs it and sets
 * progress to -1, and parse then returns false. progress is volatile so another thread can poll it
 * while parse runs. release drops both tables, so they must not be read after it.
 */
package com.privaro.android.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The per-sample table of the video and sound tracks of a local v1 MP4, for OffsetMediaDataSource.
 * Walks the top-level boxes, reads the (plain) moov and indexes it with Mp4Source's parser, the same
 * table the HTTP path builds. progress goes 0..100; 100 means videoChunks and soundChunks are filled.
 */
public class Mp4OffsetParser {
    String tag = "Mp4OffsetParser";
    private Context context;
    private Uri uri;
    /**
     * Raw lists holding OffsetMediaDataSource.ChunkInfo in the order of Mp4Source's ranges. This
     * class never clears them, so a second parse appends.
     */
    public List videoChunks = new ArrayList();
    public List soundChunks = new ArrayList();
    public String errorMessage;
    public volatile int progress = 0;

    public Mp4OffsetParser(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public boolean parse(Uri uri) {
        try {
            byte[] moov = readMoov(uri);
            // Set to 50 even when no moov was found; fail then replaces it with -1.
            progress = 50;
            if (moov == null) {
                return fail("MP4 TAG list error!");
            }
            // Mp4Source is given the whole moov box, header included, and exposes one ByteRange
            // list per track.
            Mp4Source source = new Mp4Source(moov);
            copy(source.vide_offsetlist, videoChunks);
            copy(source.soun_offsetlist, soundChunks);
            // readAt needs both tables
            if (videoChunks.isEmpty() || soundChunks.isEmpty()) {
                return fail("MP4 track table error!");
            }
            progress = 100;
            return true;
        } catch (IOException | RuntimeException e) {
            // An IOException from reading and any RuntimeException from Mp4Source take the same
            // failure path, with the exception's text as the message.
            return fail(e.toString());
        }
    }

    /**
     * Always returns false, so callers can write return fail(...).
     */
    private boolean fail(String message) {
        errorMessage = message;
        Log.d(tag, errorMessage);
        progress = -1;
        return false;
    }

    /**
     * Each ByteRange start becomes a chunk offset and its length the chunk length, one to one and
     * in order.
     */
    private static void copy(List<Mp4Source.ByteRange> from, List to) {
        for (Mp4Source.ByteRange range : from) {
            OffsetMediaDataSource.ChunkInfo chunk = new OffsetMediaDataSource.ChunkInfo();
            chunk.offset = range.start;
            chunk.length = range.length;
            to.add(chunk);
        }
    }

    // The moov box as it is in the file, or null if there is none.
    private byte[] readMoov(Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // A provider that yields no stream is treated like a file without a moov.
        if (in == null) return null;
        try {
            // Sixteen bytes leave room for a 64-bit size, but each read fills only the first 8.
            byte[] header = new byte[16];
            while (readFully(in, header, 8)) {
                // The first four bytes are the big-endian box size, header included: 00 00 01 2C
                // gives 300. Masking with 0xFFL keeps bytes such as 0x80 from sign-extending.
                long size = ((header[0] & 0xFFL) << 24) | ((header[1] & 0xFFL) << 16) | ((header[2] & 0xFFL) << 8) | (header[3] & 0xFFL);
                // The next four bytes are the box type. ISO-8859-1 maps each byte to one char, so
                // "moov" compares byte for byte.
                String type = new String(header, 4, 4, "ISO-8859-1");
                long headerSize = 8;
                if (size == 1) { // a 64-bit size follows the header
                    if (!readFully(in, header, 8)) return null;
                    size = 0;
                    // Builds the 64-bit size big-endian: 00 00 00 01 00 00 00 00 gives 4294967296.
                    for (int i = 0; i < 8; i++) size = (size << 8) | (header[i] & 0xFFL);
                    headerSize = 16;
                }
                if (size < headerSize) return null; // size 0 (to the end of the file) ends the walk
                if (type.equals("moov")) {
                    // A moov too large for an int, or one written with a 64-bit size, is not read,
                    // and parse reports the tag-list error.
                    if (size > Integer.MAX_VALUE || headerSize != 8) return null;
                    byte[] moov = new byte[(int) size];
                    // The buffer holds the whole box: its 8 header bytes first, then the rest from
                    // the stream. A 300-byte moov reads 292 more bytes.
                    System.arraycopy(header, 0, moov, 0, 8);
                    return readFully(in, moov, 8, (int) size - 8) ? moov : null;
                }
                // Other boxes are passed over by their body length. skip may move less than asked,
                // so it loops, and a return of 0 or less ends the walk with null.
                long skip = size - headerSize;
                while (skip > 0) {
                    long n = in.skip(skip);
                    if (n <= 0) return null;
                    skip -= n;
                }
            }
            // The stream ended at a box boundary without a moov.
            return null;
        } finally {
            in.close();
        }
    }

    private static boolean readFully(InputStream in, byte[] buf, int length) throws IOException {
        return readFully(in, buf, 0, length);
    }

    /**
     * Loops because read may return fewer bytes than asked. It returns false when the stream ends
     * before length bytes arrive, and a length of 0 returns true at once.
     */
    private static boolean readFully(InputStream in, byte[] buf, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buf, offset, length);
            if (n < 0) return false;
            offset += n;
            length -= n;
        }
        return true;
    }

    public void release() {
        videoChunks = null;
        soundChunks = null;
    }
}
