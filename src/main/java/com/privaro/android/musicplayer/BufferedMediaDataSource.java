/*
 * Serves a remote media file to Android's MediaDataSource by splitting it into 1 MB blocks and
 * fetching them with HTTP Range requests. Loading runs on background threads in a fixed order:
 * headerRunnable fetches the last block and then the mp4 header range or the blocks before the
 * audio start, calls startInitialBuffering, and initialRunnable fills a window of blocks, calls
 * onPrepared and starts continueRunnable, which reads ahead round after round in new threads.
 * readAt copies bytes out of filled blocks, starts buffering again when a block is missing, and
 * releases blocks left behind. The threads share the static BufferState, the loadState field
 * (stop2 sets it to STOP to end the loops), the per-block filled flags and locks, and the static
 * retry counters. Each block is handed to mp4Source.decryptChunk or plainSource.scanFrames
 * together with the previous block's data, so block i-1 is fetched before block i.
 */
package com.privaro.android.musicplayer;

import app.media.PlaybackListener;

import android.content.Context;
import android.media.MediaDataSource;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BufferedMediaDataSource extends MediaDataSource {
    /**
     * Maximum attempts per block in fillBuffer(int) and fetchBlock before they report failure.
     */
    private static final int RETRY_TIMES = 3;
    /**
     * Milliseconds slept between failed block attempts and before continueRunnable restarts after
     * a READ_ERROR.
     */
    private static final int RETRY_TIMES_ERROR_INTERVAL = 5000;
    /**
     * Caps on how many times initialRunnable and continueRunnable restart themselves after a
     * READ_ERROR.
     */
    private static final int RETRY_TIMES_INITIAL_BUFFERING = 3;
    private static final int RETRY_TIMES_CONTINUE_BUFFERING = 3;
    String TAG = "DataSource2";
    /**
     * Source of every range request; a lowercase ".mp4" suffix selects the mp4 path in the
     * constructor and in prepareSource.
     */
    private final String url;
    Context context;
    /**
     * Set only by verifyBlock, which reopens them for each verified block.
     */
    public FileDescriptor fileDescriptor;
    public ParcelFileDescriptor parcelDescriptor;
    /**
     * media source file size (in Bytes)
     */
    private final long size;
    /**
     * prepareSource sets exactly one of these two, chosen by isMp4; the other stays null.
     */
    Mp4Source mp4Source;
    Mp3HeaderParser plainSource;
    /**
     * Static, so constructing another instance replaces the state seen by every instance and every
     * running thread.
     */
    static BufferState state;
    /**
     * One entry per block, created after prepareSource succeeds; if it fails the constructor
     * returns and this stays null.
     */
    public BufferBlock[] blocks;
    /**
     * Static and replaced by each constructor, so callbacks go to the most recently given
     * listener.
     */
    static PlaybackListener progressListener;
    /**
     * Null means the last download step succeeded; downloadRange reports failures only through
     * this field, so callers clear it before each attempt and test it afterwards.
     */
    public String lastError;
    /**
     * Static retry counters; each is reset to 0 after a block is filled successfully.
     */
    public static int initialRetries = 0;
    public static int continueRetries = 0;
    /**
     * Set by jump2 and forward152 and cleared when initial buffering finishes; while set, readAt
     * restarts initial buffering on any missing block.
     */
    public boolean userInterrupted = false;
    /**
     * whether this data source is closed or not
     */
    public boolean closed = false;
    /**
     * Set to 1 when initial buffering starts and to 100 when readAt finds a block already filled.
     */
    public int progress = 0;
    /**
     * Shared between the loading threads and readAt; every loading loop tests it, so setting STOP
     * ends the current runnable at its next check.
     */
    public LoadState loadState = LoadState.LOADING;
    boolean isMp4;
    /**
     * Runs on the thread started by startHeaderLoad and moves on to initial buffering only if
     * every header block loaded.
     */
    private final Runnable headerRunnable = new Runnable() {
        @Override
        public void run() {
            // Stays LOADING only if every fill succeeded, and the switch below treats LOADING as
            // success.
            LoadState result = LoadState.LOADING;
            loadState = result;
            if(isMp4) {
                // fillBuffer on the last block also fetches the block before it through
                // fetchBlock, since block processing needs the previous block's data.
                if(fillBuffer(state.blockCount - 1)) {
                    Log.d(TAG, "LoadHeaderRun start! (" + state.headerStart + "~" + state.headerEnd + ")");
                    for (int index = state.headerStart; index < state.headerEnd + 1 && loadState != LoadState.STOP; index++) {
                        if(fillBuffer(index)) {
                            // Example: headerStart 3, windowBlocks 14, index 4 gives 100 * 2 / 14
                            // = 14 percent.
                            int percent_header = 100 * (index - state.headerStart + 1) / state.windowBlocks;
                            progressListener.onProgress(percent_header);
                            state.writeIndex = index;
                        } else {
                            result = LoadState.READ_ERROR;
                            break;
                        }
                    }
                }
                else
                    result = LoadState.READ_ERROR;
            }
            else {
                // Plain files have no header range; blocks 0 to plainBlocks-1 lie before the audio
                // start position.
                if(fillBuffer(state.blockCount - 1)) {
                    for (int index = 0; index < state.plainBlocks && loadState != LoadState.STOP; index++) {
                        if(fillBuffer(index)) {
                            int percent_header = 100 * (index - state.plainBlocks + 1) / state.windowBlocks;
                            progressListener.onProgress(percent_header);
                            state.writeIndex = index;
                        } else {
                            result = LoadState.READ_ERROR;
                            break;
                        }
                    }
                }
                else
                    result = LoadState.READ_ERROR;
            }
            // stop2 during the load ends it here.
            if (loadState == LoadState.STOP)
                result = LoadState.STOP;
            try {
                switch (result) {
                    case LOADING:
                        progressListener.onCompleted();                     // 標頭裝載完畢後，呼叫主程式 --> 開始初始緩衝 initialThread (只在這裡一次！)
                        // startInitialBuffering joins the initial thread, so this thread stays
                        // alive until initial buffering ends.
                        startInitialBuffering(0);
                        return;
                    case READ_ERROR:                                        // 讀取標頭出錯，1.呼叫主程式停止播放 2.停止播放 3.釋放所有緩衝區
                        progressListener.onError(lastError);
                        break;
                    case STOP:
                        break;
                    default:
                        Log.d(TAG, "loadheaderThread 錯誤:[" + loadState + "]");
                        return;
                }
                // Releases blocks from dataStart up to blockCount-3 that lie outside the header
                // range; blocks before dataStart and the last two blocks are kept.
                if (isMp4) {                                                // 釋放 標頭 一般檔不需要，因為沒標頭
                    for (int j = state.dataStart; j < state.blockCount - 2; j++)
                        if (j < state.headerStart || j > state.headerEnd)
                            releaseBlock(j);
                }
                // Reached only after READ_ERROR or STOP; success returns from the switch above.
                loadState = LoadState.CLOSED;
            } catch (Exception ex) {
                Log.d(TAG, "loadheaderThread 錯誤:[" + ex.getMessage() + "]");
            }
        }
    };
    /**
     * Fills the window starting at state.writeIndex with one range request and, on success, starts
     * continueRunnable; on failure it retries through startInitialBuffering.
     */
    private final Runnable initialRunnable = new Runnable() {
        @Override
        public void run() {
            if (initialRetries > 0)
                Log.d(TAG, "RETRY_TIMES_INITIAL_BUFFERING (" + initialRetries + ")");
            loadState = LoadState.INITIAL;
            // startInitialBuffering set writeIndex to the requested block minus one (at least 0),
            // so the window starts one block early and the previous block is read from the same
            // stream. Example: a request for block 7 gives blocks 6 to 6+initialBlocks-1.
            int filledBegin = state.writeIndex;
            int filledEnd = filledBegin + state.initialBlocks - 1;
            // Clamps the window to the last block index.
            if (filledEnd >= state.blockCount)
                filledEnd = state.blockCount - 1;
            Log.d(TAG, "InitBuffering start! (" + filledBegin + "~" + filledEnd + ")");
            // Keeps the first five data blocks, the last block, the header range and the window
            // from filledBegin-1 to filledBegin+initialBlocks-1; every other block from
            // dataStart+5 to blockCount-2 is released.
            if(isMp4) {                                          // 釋放 初始緩衝 範圍外的緩衝區
                for (int j = state.dataStart + 5; j < state.blockCount - 1; j++)
                    if ((j < filledBegin - 1 || j >= filledBegin + state.initialBlocks) &&
                            (j < state.headerStart || j > state.headerEnd))
                        releaseBlock(j);
            }
            String errMsg = null;
            URL Url;
            try {
                Url = new URL(url);
                HttpURLConnection urlConn = (HttpURLConnection) Url.openConnection();
                urlConn.setRequestProperty("Accept-Encoding", "");
                // The end byte is the first byte of block filledEnd+1; fillBuffer(InputStream,
                // int) reads exactly one block size per index, or size-offset for the last block.
                // Example: filledBegin 6, filledEnd 15 gives bytes=6291456-16777216.
                String Range = "bytes=" + (long) filledBegin * state.blockSize + "-" + (long) (filledEnd+1) * state.blockSize;
                Log.d(TAG, Range);
                urlConn.setRequestProperty("Range", Range);
                urlConn.connect();
                final int response = urlConn.getResponseCode();
                if (response == 200 || response == 206) {
                    InputStream fis = urlConn.getInputStream();
                    for (int index = filledBegin; index < filledEnd + 1; index++) {
                        // stop2 or a change of state made elsewhere ends the loop here, and the
                        // switch below acts on the new state.
                        if(loadState != LoadState.INITIAL) {
                            Log.d(TAG, "InitBuffering Break ("+loadState +")");
                            break;
                        }
                        // Blocks are read in order from the one stream; an already filled block is
                        // skipped past in the stream, so later blocks stay aligned with their
                        // offsets.
                        if(fillBuffer(fis, index)) {
                            initialRetries = 0;
                            int percent_initial_new;
                            // Counts the header blocks and the window blocks done. Example: header
                            // 3..4, index - filledBegin = 4, windowBlocks 12 gives 100 * 6 / 12 =
                            // 50.
                            if(isMp4)
                                percent_initial_new = 100 * (state.headerEnd - state.headerStart + 1 + index - filledBegin) / state.windowBlocks;
                            else
                                percent_initial_new = 100 * (state.plainBlocks + 1 + index - filledBegin) / state.windowBlocks;
                            progressListener.onProgress(percent_initial_new);
                        } else {
                            loadState = LoadState.READ_ERROR;
                            break;
                        }
                    }
                    urlConn.disconnect();
                } else {
                    errMsg = "HTTP return code (" + response + ")";
                    Log.d(TAG, "InitBuffering Exception: (" + (state.writeIndex+1) + ") error: " + lastError);
                    loadState = LoadState.READ_ERROR;
                }
            } catch (Exception ex) {
                errMsg = ex.getMessage();
                Log.d(TAG, "InitBuffering Exception: (" + (state.writeIndex+1) + ") error: " + errMsg);
                loadState = LoadState.READ_ERROR;
            }
            // INITIAL at this point means the loop finished with no stop and no error.
            switch (loadState) {
                case INITIAL:
                    initialRetries = 0;
                    progressListener.onProgress(100);                               // Initial buffered 100% for play Feature
                    Log.d(TAG, "InitBuffering(100%) InitBuffering end!");
                    userInterrupted = false;
                    // Playback may start now; continueRunnable then reads ahead on its own thread
                    // from state.writeIndex + 1.
                    progressListener.onPrepared();
                    new Thread(continueRunnable).start();
                    break;
                // STOP releases every block and marks the source CLOSED.
                case STOP: for(int j = 0; j < blocks.length; j++) releaseBlock(j);       Log.d(TAG, "InitBuffering CLOSED!"); loadState = LoadState.CLOSED; break;
                case READ_ERROR:
                    // After a 5 second pause, restarts from filledBegin on a new joined thread, so
                    // this thread waits inside the call; the new window starts at filledBegin-1
                    // (at least 0), for example 5 when filledBegin was 6.
                    if (initialRetries < RETRY_TIMES_INITIAL_BUFFERING) {
                        try {Thread.sleep(5000);} catch (Exception ignored) { }
                        Log.d(TAG, "initialThread RETRY_TIMES_INITIAL_BUFFERING:(" + initialRetries + ")");
                        initialRetries++;
                        startInitialBuffering(filledBegin);
                    } else {
                        progressListener.onError(errMsg);
                    }
                    break;
                default: Log.d(TAG, "initialThread 錯誤:[" + loadState + "]"); break;
            }
        }
    };
    /**
     * Sets up the shared state and block table; nothing is downloaded into blocks until
     * startHeaderLoad is called.
     */
    public BufferedMediaDataSource(Context context, String _url, long fileSize, PlaybackListener pListener) {
        this.context = context;
        this.url = _url;
        progressListener = pListener;
        isMp4 = (url.toLowerCase().endsWith(".mp4"));
        this.size = fileSize;
        state = new BufferState();
        // On a failed probe the error goes to the listener and blocks stays null.
        if(!prepareSource(_url, fileSize, state )) {
            progressListener.onError(lastError);
            return;
        }
        // Blocks start empty; each data array is allocated only when that block is filled.
        blocks = new BufferBlock[state.blockCount];
        for (int i = 0; i < state.blockCount; i++) { blocks[i] = new BufferBlock(); }
        Log.d(TAG, "準備所有的緩衝區:[" + state.blockCount + "]");
    }
    /**
     * Fills one block with its own range request: ensures the previous block has data, downloads
     * this block, passes it to mp4Source or plainSource and marks it filled. Up to RETRY_TIMES
     * attempts with a pause between them; true means lastError stayed null.
     */
    private boolean fillBuffer(int writeIndex)    {
        lastError = null;
        for (int retry=0; retry < RETRY_TIMES; retry++) {
            lastError = null;
            try {
                int prevIndex = writeIndex - 1;
                // fetchBlock(-1) returns true, so block 0 needs no predecessor; if the previous
                // block fails, lastError is set and the attempt is retried.
                if (fetchBlock(prevIndex)) {
                    // A block already filled is not downloaded again; only writeIndex moves.
                    if(!blocks[writeIndex].filled) {
                        blocks[writeIndex].lock.writeLock().lock();
                        long offset = (long) writeIndex * state.blockSize;
                        blocks[writeIndex].data = new byte[state.blockSize];
                        blocks[writeIndex].offset = offset;
                        blocks[writeIndex].length = state.blockSize;
                        // Range ends are inclusive, and the last block ends at size-1. Example:
                        // size 2500000 gives 3 blocks, and block 2 covers 2097152 to 2499999.
                        long read_offset = offset + state.blockSize -1;
                        if (writeIndex == state.blockCount - 1)
                            read_offset = size - 1;
                        int read_len = downloadRange(url, offset,read_offset, blocks[writeIndex].data);
                        // downloadRange may set lastError even when it returns a positive count,
                        // and either case leaves the block unfilled so the outer loop retries.
                        if (read_len <= 0)
                            lastError = "read length=" + read_len;
                        else if (lastError == null) {
                            // The mp4 block is passed to decryptChunk only when vide_offsetarray
                            // is non-null, and is used as downloaded otherwise.
                            if(isMp4) {
                                if (mp4Source.vide_offsetarray != null) {
                                    if (writeIndex == 0) {
                                        mp4Source.decryptChunk(null, blocks[writeIndex].data, writeIndex);
                                    } else {
                                        mp4Source.decryptChunk(blocks[prevIndex].data, blocks[writeIndex].data, writeIndex);
                                    }
                                }
                            } else {
                                // The previous block's data is passed only when this block starts
                                // at or after audioStartPos; otherwise null is passed as for block
                                // 0.
                                if(writeIndex == 0) {
                                    plainSource.scanFrames(null, blocks[writeIndex].data, writeIndex);
                                } else if(blocks[writeIndex].offset >= plainSource.audioStartPos) {
                                    plainSource.scanFrames(blocks[prevIndex].data, blocks[writeIndex].data, writeIndex);
                                } else
                                    plainSource.scanFrames(null, blocks[writeIndex].data, writeIndex);
                            }
                            if(MainActivity.settings.compare_mode) verifyBlock(writeIndex);
                            // filledCount is decremented by releaseBlock and compared with
                            // maxFilled by continueRunnable to throttle reading ahead.
                            state.filledCount = state.filledCount +1;
                            Log.d(TAG, "Fill(" + writeIndex + ")" + state.filledCount + "/" + state.maxFilled);
                            blocks[writeIndex].filled = true;
                        }
                        // writeIndex moves to this block even when the attempt failed.
                        state.writeIndex = writeIndex;
                        blocks[writeIndex].lock.writeLock().unlock();
                    } else {
                        state.writeIndex = writeIndex;
                        Log.d(TAG, "Fill(" + writeIndex + ") -- > skip");
                    }
                }
            } catch (Exception e) {
                lastError = e.getMessage();
                // An exception may leave the write lock held; it is released so the next attempt
                // can lock again.
                if (((ReentrantReadWriteLock) blocks[writeIndex].lock).isWriteLockedByCurrentThread())
                    blocks[writeIndex].lock.writeLock().unlock();
            }
            if(lastError != null) {
                Log.d(TAG, "FillBufferData(" + writeIndex + ") retry_times(" + retry + ")");
                try {Thread.sleep(RETRY_TIMES_ERROR_INTERVAL);} catch (Exception ignored) { }
            } else {
                break;
            }
        }
        // Repeats the unlock check for the final failed attempt.
        if (lastError != null) {
            if (((ReentrantReadWriteLock) blocks[writeIndex].lock).isWriteLockedByCurrentThread())
                blocks[writeIndex].lock.writeLock().unlock();
            return false;
        } else     {
            return true;
        }
    }
    /**
     * Downloads a block only so its data can serve as the previous block; it does not mark it
     * filled, count it or process it, so fillBuffer downloads that block again when it fills it
     * later. Index -1 means there is no previous block.
     */
    private boolean fetchBlock(int writeIndex) {
        if(writeIndex == -1)
            return true;
        else if(writeIndex < 0)
            return false;
        lastError = null;
        int read_len;
        for (int retry=0; retry < RETRY_TIMES; retry++) {
            lastError = null;
            try {
                if(!blocks[writeIndex].filled) {
                    blocks[writeIndex].lock.writeLock().lock();
                    long offset = (long) writeIndex * state.blockSize;
                    blocks[writeIndex].data = new byte[state.blockSize];
                    blocks[writeIndex].offset = offset;
                    blocks[writeIndex].length = state.blockSize;
                    // Called with writeIndex-1 from fillBuffer(int), never with the last block, so
                    // a full block size is requested.
                    long read_offset = offset + state.blockSize -1;
                    read_len = downloadRange(url, offset, read_offset, blocks[writeIndex].data);
                    if (read_len <= 0)
                        lastError = "read length=" + read_len;
                    else
                        Log.d(TAG, "Write(" + writeIndex + ") for decode");
                    blocks[writeIndex].lock.writeLock().unlock();
                }
            } catch (Exception e) {
                lastError = e.getMessage();
            }
            if(lastError != null) {
                Log.d(TAG, "FillBufferData0(" + writeIndex + ") retry_times(" + retry + ")");
                try {Thread.sleep(RETRY_TIMES_ERROR_INTERVAL);} catch (Exception ignored) { }
            } else {
                break;
            }
        }
        if (lastError != null) {
            if (((ReentrantReadWriteLock) blocks[writeIndex].lock).isWriteLockedByCurrentThread())
                blocks[writeIndex].lock.writeLock().unlock();
            return false;
        }
        return true;
    }
    /**
     * Fills one block from a stream positioned at its offset, as opened by initialRunnable or
     * continueRunnable; unlike fillBuffer(int) there is a single attempt and the caller decides on
     * retries.
     */
    private boolean fillBuffer(InputStream fis, int writeIndex) {
        lastError = null;
        int totalread = 0;
        try {
            if(!blocks[writeIndex].filled) {
                blocks[writeIndex].lock.writeLock().lock();
                long offset = (long) writeIndex * state.blockSize;
                blocks[writeIndex].data = new byte[state.blockSize];
                blocks[writeIndex].offset = offset;
                blocks[writeIndex].length = state.blockSize;
                long buffer_size = state.blockSize;
                // The last block is shorter. Example: size 2500000, block 2 at offset 2097152
                // reads 402848 bytes.
                if (writeIndex == state.blockCount - 1)
                    buffer_size = size - offset;
                // read the data from url
                int read_len;
                // A single read may return fewer bytes, so reading loops until the block is full;
                // a read of 0 or -1 before that ends it as an error.
                while (totalread < buffer_size) {
                    read_len = fis.read(blocks[writeIndex].data, totalread, (int) (buffer_size - totalread) );
                    if (read_len <= 0) {
                        lastError = "read length=" + read_len;
                        break;
                    } else
                        totalread += read_len;
                }
                if (lastError == null) {                // 從 initThread 讀資料給 decrypt
                    // The previous block must hold data before processing; if it is not filled, it
                    // is downloaded by a separate request with up to 3 tries and no pause.
                    if (writeIndex > 0) {
                        int readIndex = writeIndex - 1;
                        if(!blocks[readIndex].filled) {
                            blocks[readIndex].data = new byte[state.blockSize];
                            blocks[readIndex].offset = (long) state.blockSize * readIndex;
                            blocks[readIndex].length = state.blockSize;
                            int error_retry = 0;
                            read_len = 0;
                            while (read_len <= 0 && error_retry < 3) {
                                read_len = downloadRange(url, blocks[readIndex].offset, blocks[readIndex].offset + state.blockSize - 1, blocks[readIndex].data);
                                error_retry++;
                            }
                            if (read_len <= 0)
                                lastError = "read length=" + read_len;
                            else
                                Log.d(TAG, "Write(" + readIndex + ") for decode");
                        }
                    }
                    if (lastError == null) {
                        if (isMp4) {
                            if (writeIndex == 0)
                                mp4Source.decryptChunk(null, blocks[writeIndex].data, writeIndex);
                            else
                                mp4Source.decryptChunk(blocks[writeIndex - 1].data, blocks[writeIndex].data, writeIndex);
                        }
                        else {
                            if(writeIndex == 0) {
                                plainSource.scanFrames(null, blocks[writeIndex].data, writeIndex);
                            } else if(blocks[writeIndex].offset >= plainSource.audioStartPos) {
                                plainSource.scanFrames(blocks[writeIndex - 1].data, blocks[writeIndex].data, writeIndex);
                            } else
                                plainSource.scanFrames(null, blocks[writeIndex].data, writeIndex);
                        }
                        blocks[writeIndex].filled = true;
                        if(MainActivity.settings.compare_mode) verifyBlock(writeIndex);
                        state.writeIndex = writeIndex;
                        state.filledCount = state.filledCount +1;
                        Log.d(TAG, "FillBufferData2(" + writeIndex + ") " + state.filledCount + "/" + state.maxFilled);
                    }
                }
                blocks[writeIndex].lock.writeLock().unlock();
            } else {
                // The block is already filled, so its bytes are skipped to keep the stream aligned
                // with the next block; skip may skip fewer bytes than asked, hence the loop.
                state.writeIndex = writeIndex;
                long skipped = 0, n;
                while (skipped < state.blockSize && (n = fis.skip(state.blockSize - skipped)) > 0)
                    skipped += n;
                Log.d(TAG, "FillBufferData2(" + writeIndex + ") --> fis.skip()");
            }
        } catch (Exception e) {
            lastError = e.getMessage();
        }
        // Any failure leaves the block unfilled, releases a held write lock and returns false.
        if (lastError != null) {
            if (((ReentrantReadWriteLock) blocks[writeIndex].lock).isWriteLockedByCurrentThread())
                blocks[writeIndex].lock.writeLock().unlock();
            Log.d(TAG, "FillBufferData2(" + writeIndex + ") error: " + lastError);
            return false;
        } else
            return true;
    }
    /**
     * Downloads the given byte range of the media file into the buffer.
     *
     * @param url Media url.
     * @param offset Start offset.
     * @param end End offset.
     * @param buffer Buffer to copy file.
     * @return Number of bytes read, 0 on error.
     */
    private int downloadRange(String url, long offset, long end, byte[] buffer) {
        // Counts the bytes copied so far, and is the value returned.
        int pointer = 0;
        HttpURLConnection urlConn = null;
        URL Url;
        try {
            Url = new URL(url);
            urlConn = (HttpURLConnection) Url.openConnection();
            urlConn.setRequestProperty("Accept-Encoding", "");
            String Range = "bytes=" + offset + "-" + end;
            Log.d(TAG, "GetURLdata(" + Range + ")");
            urlConn.setRequestProperty("Range", Range);
            urlConn.connect();
            final int response = urlConn.getResponseCode();
            if(response == 200 || response == 206) {
                InputStream fis = urlConn.getInputStream();
                int read_len;
                // Range ends are inclusive. Example: offset 0, end 1048575 gives 1048576 bytes.
                long block_size = (1 + end - offset);
                while (pointer < block_size) {
                    int new_block_size = (int)(block_size - pointer);
                    read_len = fis.read(buffer, pointer, new_block_size);
                    if(read_len > 0)
                        pointer += read_len;
                    else if (offset + pointer == size)
                        break; // 讀到檔案尾端，無更多資料，跳出 while()
                    else {
                        lastError = "length=" + read_len;
                        Log.d(TAG, "GetURLdata(" + offset + "~" + end + ") error: " + (block_size) + "/" + pointer);
                        break;
                    }
                }
            } else {
                lastError = "HTTP return code (" + response + ")";
            }
        } catch (IOException ex) {
            lastError = ex.getMessage();
            pointer = 0;
        } finally {
            if(urlConn != null)
                urlConn.disconnect();
        }
        return pointer;
    }
    /**
     * Runs only in compare mode: reads the same byte range from MainActivity.originalFile and logs
     * each difference among the first 20 bytes; it never changes the block.
     */
    private void verifyBlock(int writeIndex) {
        try {
            long offset = (long) writeIndex * state.blockSize;
            parcelDescriptor = context.getContentResolver().openFileDescriptor(MainActivity.originalFile.getUri(), "r");
            if (parcelDescriptor == null)
                return;
            fileDescriptor = parcelDescriptor.getFileDescriptor();
            Os.lseek(fileDescriptor, offset, OsConstants.SEEK_SET);
            byte[] buff;
            // The last block is shorter, so the buffer is sized from the local file size minus the
            // offset.
            if (writeIndex == state.blockCount - 1) {       // last block size as file size - offset
                FileChannel fc = new FileInputStream(fileDescriptor).getChannel();
                buff = new byte[(int) (fc.size() - offset)];
            } else {
                buff = new byte[state.blockSize];
            }
            InputStream is = new FileInputStream(fileDescriptor);
            // A single read fills as much of the buffer as it returns.
            is.read(buff);
            is.close();
            for (int j = 0; j < 20; j++)
                if (blocks[writeIndex].data[j] != buff[j])
                    Log.d(TAG, "BufferDecode(" + writeIndex + ") data different  -- >  position: (" + (offset + j) + ") data :" + blocks[writeIndex].data[j] + "/" + buff[j]);
        } catch (Exception ex) {
                Log.d(TAG, "BufferDecode()  error  -->" + ex.getMessage());
        }
    }
    /**
     * Computes the block layout and buffering sizes for the file type and reports a failed probe
     * as false, with the probe's error left unset in lastError.
     */
    private boolean prepareSource(String url, long size, BufferState state) {
        boolean bResult = true;
        boolean isMp4 = url.toLowerCase().endsWith(".mp4");
        // Rounds up. Example: size 5500000 gives 5 full blocks plus a remainder, so blockCount is
        // 6.
        state.blockCount = (int) (size / state.blockSize);
        if (size % state.blockSize > 0)
            state.blockCount = state.blockCount +1;
        if(isMp4) {
            Mp4Source mp4source = new Mp4Source(url, size);
            if(mp4source.errorMessage != null)
                bResult = false;
            else {
                // Grows with bitrate. Example: bitrate 1000000 gives 4 * 2 + 5 = 13 initial blocks
                // and 26 per continue round; maxFilled becomes initialBlocks + 100 only when
                // initialBlocks exceeds 100.
                state.initialBlocks = (mp4source.bitrate / 250000) * 2 + 5;
                state.continueBlocks = state.initialBlocks * 2;
                state.maxFilled = 100;
                if(state.initialBlocks > state.maxFilled)
                    state.maxFilled = state.initialBlocks + 100;
                // Block indexes of the first and last byte of the moov atom. Example: position
                // 3200000, size 500000 gives headerStart 3 and headerEnd 3, so with 13 initial
                // blocks windowBlocks is 14.
                state.headerStart = (int)(mp4source.moov_atom.position / state.blockSize);
                state.headerEnd = (int)((mp4source.moov_atom.position + mp4source.moov_atom.size - 1) / state.blockSize);
                state.dataStart = (int)(mp4source.mdat_atom.position / state.blockSize);
                state.windowBlocks = state.initialBlocks + state.headerEnd - state.headerStart + 1;
                this.mp4Source = mp4source;
            }
        }
        else {
            Mp3HeaderParser pParser = new Mp3HeaderParser(url, size);
            if(pParser.readResult != null )
                bResult = false;
            else {
                // Plain files use fixed sizes: 10 initial blocks, 30 per continue round, and
                // plainBlocks counts the whole blocks before audioStartPos.
                state.initialBlocks = 10;
                state.continueBlocks = state.initialBlocks * 3;
                state.maxFilled = 100;
                state.plainBlocks =  (int)(pParser.audioStartPos / state.blockSize);
                state.windowBlocks = state.plainBlocks + state.initialBlocks + 1;
                this.plainSource = pParser;
            }
        }
        return bResult;
    }

    /**
     * Static accessors that let other classes in the package reach private fields and both fill
     * methods.
     */
    static Runnable getContinueRunnable(BufferedMediaDataSource bufferedMediaDataSource) { return  bufferedMediaDataSource.continueRunnable; }
    static long getFileSize(BufferedMediaDataSource bufferedMediaDataSource) {return bufferedMediaDataSource.size; }
    static String getUrl(BufferedMediaDataSource bufferedMediaDataSource) {return bufferedMediaDataSource.url; }
    static boolean fillBlock(BufferedMediaDataSource bufferedMediaDataSource, int blockIndex) {return bufferedMediaDataSource.fillBuffer(blockIndex); }
    static boolean fillBlockFromStream(BufferedMediaDataSource bufferedMediaDataSource, InputStream stream, int blockIndex) {return bufferedMediaDataSource.fillBuffer(stream, blockIndex); }

    /**
     * LOADING while the header loads, INITIAL and CONTINUE while buffering, COMPLETED once the
     * last block is written, READ_ERROR on a failure, STOP when stop2 asks the threads to end, and
     * CLOSED once they have released blocks and ended.
     */
    public enum LoadState {
        LOADING, INITIAL, CONTINUE, COMPLETED, READ_ERROR, STOP, CLOSED
    }

    /**
     * Closes the current media data source.
     */
    @Override
    public synchronized void close() {
        this.closed = true;
    }


    /**
     * Obtains the size of the current media data source.
     *
     * @return Media file size.
     */
    @Override
    public synchronized long getSize() {
        return size;
    }


    /**
     * General structure for buffer data, corresponding to single media fragment.
     */
    public static class BufferBlock {
        /**
         * data byte buffer of current media fragment
         */
        byte[] data;
        /**
         * offset position of current media fragment
         */
        long offset;

        /**
         * length of current media fragment
         */
        long length;

        /**
         * whether current media fragment is filled with data or not
         */
        boolean filled = false;

        /**
         * Lock for this media fragment
         */
        ReadWriteLock lock = new ReentrantReadWriteLock();
    }
    /**
     * Block layout and buffering positions shared through the static state field; blockSize is
     * fixed at 1048576, and every other field is set by prepareSource or updated as blocks are
     * filled and released.
     */
    public class BufferState {
        /**
         * total block count of current media
         */
        public int blockCount;
        /**
         * Number of block filled
         */
        public int filledCount;
        /**
         * Index of the last block written by "fillBuffer"
         */
        public int writeIndex;
        /**
         * Number of blocks loaded by initial buffering
         */
        public int initialBlocks;
        /**
         * Number of blocks loaded per continue buffering round
         */
        public int continueBlocks;
        /**
         * Index of the block last read by "readAt"
         */
        public int readIndex;
        /**
         * maximum filled block count of current media
         */
        public int maxFilled;
        /**
         * window block count
         */
        public int windowBlocks;
        /**
         * block size for read ahead of current media file
         */
        public final int blockSize = 1048576;   // Const 1 MB
        /**
         * For mp4 these are the block indexes of the first and last moov byte and of the mdat
         * start; for plain files they stay 0.
         */
        public int headerStart;
        public int headerEnd;
        public int dataStart;
        /**
         * Count of whole blocks before the audio start position; used only by plain files.
         */
        public int plainBlocks = 0;
    }
    /**
     * Sets userInterrupted so the next missing block in readAt restarts initial buffering; returns
     * false.
     */
    public boolean forward152() {
        Log.d(TAG, "forward15()");
        userInterrupted = true;
        return false;
    }
    /**
     * The running loader sees STOP at its next check, releases blocks where its code does so, and
     * moves to CLOSED.
     */
    public void stop2() {
        Log.d(TAG, "stop() and release all buffer!");
        loadState = LoadState.STOP;
    }
    /**
     * Starts loading the media header in a background thread.
     */
    public void startHeaderLoad() {
        loadState = LoadState.LOADING;
        new Thread(headerRunnable).start();
    }

    /**
     * Marks that the playback position was changed by the user.
     */
    public boolean jump2(int seekto) {
        // Only sets userInterrupted; the seek position is logged and the actual restart happens in
        // readAt when a block is missing.
        Log.d(TAG, "jump(" + seekto + ")");
        userInterrupted = true;
        return true;
    }
    /**
     * Reads the next continueBlocks blocks after state.writeIndex from one range request, pausing
     * while filledCount has reached maxFilled until readAt releases blocks, then starts itself
     * again on a new thread while the state stays CONTINUE.
     */
    private final Runnable continueRunnable = new Runnable() {
        @Override
        public void run() {
            if(continueRetries > 0)
                Log.d(TAG, "RETRY_TIMES_CONTINUE_BUFFERING (" + continueRetries + ")");
            loadState = LoadState.CONTINUE;
            int firstBlock = state.writeIndex + 1;
            int lastBlock = firstBlock + state.continueBlocks -1;
            if (lastBlock >= state.blockCount)
                lastBlock = state.blockCount -1;
            Log.d(TAG, "ContinueBuffering start! (" + firstBlock + "~" + lastBlock + ")");
            String errMsg = null;
            // headerRunnable fills the last block at the start, so when only the last block is
            // left this round is marked COMPLETED without a request.
            if(firstBlock <  state.blockCount - 1) {
                URL Url;
                try {
                    Url = new URL(url);
                    HttpURLConnection urlConn = (HttpURLConnection) Url.openConnection();
                    urlConn.setRequestProperty("Accept-Encoding", "");

                    String Range;
                    if (lastBlock > state.blockCount) {
                        Range = "bytes=" + (long) firstBlock * state.blockSize + "-" + getFileSize(BufferedMediaDataSource.this);
                        lastBlock = state.blockCount;
                    } else
                        Range = "bytes=" + (long) firstBlock * state.blockSize + "-" + (long) (lastBlock + 1) * state.blockSize;
                    Log.d(TAG, Range);
                    urlConn.setRequestProperty("Range", Range);
                    urlConn.connect();
                    final int response = urlConn.getResponseCode();
                    if (response == 200 || response == 206) {
                        InputStream fis = urlConn.getInputStream();
                        for (int j = firstBlock; j < lastBlock + 1; j++) {
                            // Polls every 500 ms until releases bring filledCount below maxFilled
                            // or the state changes.
                            while (state.filledCount >= state.maxFilled && loadState == LoadState.CONTINUE) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    Log.d(TAG, "Thread.sleep() " + ex.getMessage());
                                    break;
                                }
                            }
                            if (loadState != LoadState.CONTINUE)
                                break;
                            if (fillBuffer(fis, j)) {
                                continueRetries = 0;
                                // Writing the last block finishes buffering; the loop then ends
                                // because the state is no longer CONTINUE.
                                if(state.writeIndex >= state.blockCount -1)
                                    loadState = LoadState.COMPLETED;
                            } else {
                                loadState = LoadState.READ_ERROR;
                                break;
                            }
                        }
                        urlConn.disconnect();
                    } else {
                        errMsg = "HTTP return code (" + response + ")";
                        Log.d(TAG, "ContinueBuffering Exception: (" + (state.writeIndex+1) + ") error: " + errMsg);
                        loadState = LoadState.READ_ERROR;
                    }
                } catch (Exception ex) {
                    errMsg = ex.getMessage();
                    Log.d(TAG, "ContinueBuffering Exception: (" + (state.writeIndex+1) + ") error: " + ex.getMessage());
                    loadState = LoadState.READ_ERROR;
                }
            } else {
                loadState = LoadState.COMPLETED;
            }
            switch (loadState) {
                case READ_ERROR:
                    // After the pause a new thread retries from the current writeIndex + 1, and
                    // this thread ends.
                    if (continueRetries < RETRY_TIMES_CONTINUE_BUFFERING) {

                        try {Thread.sleep(RETRY_TIMES_ERROR_INTERVAL);} catch (Exception ignored) { }
                        continueRetries++;
                        new Thread(continueRunnable).start();
                    } else {
                        progressListener.onError(errMsg);
                    }
                    break;
                // The round finished with no stop or error, so the next round starts from the new
                // writeIndex.
                case CONTINUE:
                    continueRetries = 0;
                    new Thread(continueRunnable).start();
                    break;
                case COMPLETED:
                    Log.d(TAG, "ContinueBuffering COMPLETED!");
                    break;
                case STOP:
                    for (int j = 0; j < blocks.length; j++)
                        releaseBlock(j);
                    loadState = LoadState.CLOSED;
                    Log.d(TAG, "ContinueBuffering CLOSED!");
                    break;
                default:
                    Log.d(TAG, "ContinueBufferingRun 錯誤:[" + loadState + "]");
                    break;
            }
        }
    };
    public void startInitialBuffering(int startblockindex) {
        // Example: block 0 sets writeIndex 0 and block 7 sets it to 6, so the window includes the
        // previous block.
        loadState = LoadState.INITIAL;
        progress = 1;
        state.writeIndex = startblockindex - 1;      // startblockindex: 開始裝載緩衝區的索引值
        if(state.writeIndex < 0) state.writeIndex = 0;
        Thread initThread = new Thread(initialRunnable);
        initThread.start();
        try {
            Log.d(TAG, "initialThread.join()");    // Wait for initialThread expired
            // Joining blocks the caller until initial buffering ends; readAt holds its lock
            // meanwhile, so reads wait too.
            initThread.join();
        } catch (Exception ignored) {
            progressListener.onError(lastError);
            loadState = LoadState.STOP;
        }
    }
    /**
     * Releases the block that lies the buffering window behind the given block.
     *
     * @param writeIndex Current media fragment(block) index.
     */
    public void releaseIfStale(int writeIndex) {
        // Looks back initialBlocks blocks for mp4 and continueBlocks blocks for plain files.
        // Example: mp4 with 13 initial blocks reading block 20 releases block 7 unless block 20 is
        // in the header or is the last block, or block 7 is in the header or before dataStart + 5.
        int oldIndex = writeIndex;
        writeIndex = oldIndex - (isMp4?state.initialBlocks: state.continueBlocks);
        if (writeIndex < 0)
            return ;
        if(isMp4) {
            if (oldIndex >= state.headerStart && oldIndex <= state.headerEnd)    // 目前播放 = 釋放緩衝內的標頭範圍 跳出
                return;
            if (oldIndex == state.blockCount -1)                                        // 目前播放 = 停止播放最後的緩衝 跳出
                return;
            if (writeIndex >= state.headerStart && writeIndex <= state.headerEnd)       // 釋放緩衝內的標頭範圍 跳出
                return;
            if (writeIndex < state.dataStart + 5)                                // 釋放緩衝不超出audio else return
                return;
        }
        releaseBlock(writeIndex);
    }
    /**
     * Release specific media fragment.
     *
     * @param writeIndex Media fragment(block) index.
     */
    public void releaseBlock(int writeIndex) {
        // Releases only filled blocks, so releasing a block twice lowers filledCount once; the
        // block lock is not taken here.
        if (writeIndex < 0)
            return;
        final BufferBlock block = blocks[writeIndex];
        if (block == null) {
            return;
        }
        if(block.filled) {
            block.data = null;
            block.offset = 0;
            block.length = state.blockSize;
            blocks[writeIndex].filled = false;       // 標記 blocks[writeIndex] 不再填入音訊Data
            state.filledCount = state.filledCount - 1;
            Log.d(TAG, "Release Buffer(" + writeIndex + ") ---");
        }
    }
    public boolean isBlockFilled(int readpos) {
        // Maps a position on a 0 to MainActivity.endTime scale linearly onto block indexes with
        // integer math. Example: endTime 300, blockCount 11, readpos 150 gives block 150 * 10 /
        // 300 = 5.
        int blockIndex = (int)(readpos * (state.blockCount -1) / MainActivity.endTime);
        return blocks[blockIndex].filled;
    }

    /**
     * Serves bytes from the blocks and starts buffering on a miss. Reads reaching past the end are
     * shortened; a position at or beyond the size returns -1, as does a block that could not be
     * buffered.
     */
    @Override
    public synchronized int readAt(final long position, byte[] byteBuffer, int offset, int size) {
        long realSize = size;
        // Shortens a read that runs past the end. Example: size 1000, position 900, size 200 gives
        // realSize 100.
        if (position + size > this.size) {
            if (position >= this.size) {
                Log.d(TAG, "[readAt]   position: (" + position + ")  read_size: (" + size + ") > File size (" + this.size + ")");
                return -1;
            }

            realSize = (int) (this.size - position);
        }

        byte[] buffer = new byte[(int) realSize];
        // lastIndex comes from the exclusive end, so a read ending exactly on a block boundary
        // also visits the next block, with 0 bytes copied from it. Example: position 1048000,
        // realSize 1000 gives blocks 0 and 1.
        int firstIndex = (int) (position / state.blockSize);
        int lastIndex = (int) ((position + realSize) / state.blockSize);
        if (lastIndex >= blocks.length)
            lastIndex = blocks.length - 1;

        for (int i = firstIndex; i < lastIndex + 1; i++) {
            state.readIndex = i;
            if (!blocks[i].filled) {
                Log.d(TAG, "[readAt] buffer_list[" + i + "] ReadIndex = " + state.readIndex + ", WriteIndex = " + state.writeIndex + ", postion = " + position + ", size = " + size);
                // A missing block at or ahead of writeIndex, or any miss after a user jump, is a
                // seek: the listener is told and initial buffering restarts at this block while
                // this read waits.
                if (!(state.readIndex < state.writeIndex) || userInterrupted) {                              // need to seek
                    Log.d(TAG, "user_interrupted (" + userInterrupted + ") || ReadIndex(" + state.readIndex + ") == WriteIndex(" + state.writeIndex + ")");
                    progressListener.onSeek(i);
                    startInitialBuffering(i);
                } else {                                                    // waiting buffer to be filled
                    Log.d(TAG, "NOT user_interrupted (" + userInterrupted + ") || ReadIndex(" + state.readIndex + ") == WriteIndex(" + state.writeIndex + ")");
                    // A missing block behind writeIndex is fetched alone; writeIndex is restored
                    // so the continue loader keeps its position.
                    int recordWriteIndex = state.writeIndex;
                    boolean bFill = fillBuffer(i);
                    if(bFill)
                        state.writeIndex = recordWriteIndex;
                    else {
                        progressListener.onError(lastError);
                        loadState = LoadState.STOP;
                        return -1;
                    }
                }
            } else {
                progress = 100;
            }

            long blockPosition = 0;
            int blockSize = 0;
            try {
                // Copies from the read position to the end of the block, capped at realSize.
                // Example: position 1048000 copies 576 bytes from block 0 starting at index
                // 1048000.
                if (i == firstIndex) {
                    blockPosition = (int) (position - blocks[i].offset);        // 取自緩衝區的開頭位置索引
                    blockSize = (int) (state.blockSize + blocks[i].offset - position);
                    if (blockSize > realSize)
                        blockSize = (int) realSize;
                    System.arraycopy(blocks[i].data, (int) blockPosition, buffer, 0, blockSize);

                } else if (i == lastIndex) {
                    blockPosition = 0;
                    if ((position + realSize) > this.size)
                        blockSize = (int) realSize;
                    else
                        blockSize = (int) ((position + realSize) - blocks[i].offset);
                    System.arraycopy(blocks[i].data, (int) blockPosition, buffer, (int) (blocks[i].offset - position), blockSize);
                } else {
                    blockPosition = 0;
                    blockSize = state.blockSize;
                    System.arraycopy(blocks[i].data, (int) blockPosition, buffer, (int) (blocks[i].offset - position), blockSize);
                }
                // Each block read lets the block a window behind it be released, which lets a
                // throttled continueRunnable go on.
                releaseIfStale(i);
            } catch (Exception ex) {
                Log.d(TAG, "[readAt] Read buffer(" + firstIndex + "~" + lastIndex + ")");
                Log.d(TAG, "[readAt] System.arraycopy(" + position + "," + realSize + ")");
                Log.d(TAG, "[readAt] Read buffer(" + i + ") System.arraycopy(" + blockPosition + "," + blockSize + ")   " + ex.getMessage());
                return -1;
            }
        }
        boolean verify = MainActivity.settings.compare_mode;
        try {
            // A failed final copy is only logged; realSize is still returned.
            System.arraycopy(buffer, 0, byteBuffer, offset, (int) realSize);
        } catch (Exception ex) {
            Log.d(TAG, "[readAt] Read buffer(" + firstIndex + "~" + lastIndex + ")");
            Log.d(TAG, "[readAt] System.arraycopy(" + position + "," + realSize + ")" + ex.getMessage());

        }
        return (int) realSize;
    }
}
