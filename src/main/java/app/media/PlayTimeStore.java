/*
 * Remembers the playback position of the most recently played file in a single cache-directory
 * file, pos.tmp. setPlayTime overwrites it with a hash line and a position line, and getPlayTime
 * returns the stored position only when the first line matches the hash it is asked for. Every
 * other case yields 0, and clear deletes the file.
 */
package app.media;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlayTimeStore {
    Context context;
    private String logTag = "MemoryPlayTime";
    /**
     * This is set only by clear and is never reset here.
     */
    public Boolean cleared = false;

    public PlayTimeStore(Context context) {
        this.context = context;
    }

    public void clear() {
        File f = new File(context.getCacheDir().getPath() + "/pos.tmp");
        if (f.exists())
            f.delete();
        cleared = true;
    }

    // The cache file holds the hash of the last file on the first line and its position on the second
    public long getPlayTime(String fileHash) {
        File f = new File(context.getCacheDir().getPath() + "/pos.tmp");
        long playTime = 0;
        if (f.exists())
            try {
                FileInputStream fis = new FileInputStream(f);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                String hash = reader.readLine();
                // A different or missing hash yields 0, since only the latest file is stored.
                if (hash != null && hash.equals(fileHash)) {
                    String line = reader.readLine();
                    // A file with a hash line but no position line counts as position 0.
                    if (line == null)
                        line = "0";
                    playTime = Long.parseLong(line);
                    Log.d(logTag, "GetMemoryPlayTime: " + playTime);
                }
                fis.close();
                reader.close();
            } catch (FileNotFoundException ex) {
                Log.d(logTag, ex.getMessage());
            } catch (IOException ex) {
                Log.d(logTag, ex.getMessage());
            }
        return playTime;
    }

    public void setPlayTime(String fileHash, long playTime) {
        File f = new File(context.getCacheDir().getPath() + "/pos.tmp");
        try {
            // Opening without append replaces the earlier entry, so at most one hash and position
            // are kept.
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(fileHash.getBytes());
            // readLine in getPlayTime strips the "\r\n" terminator, so the hash compares equal.
            fos.write("\r\n".getBytes());
            fos.write(Long.toString(playTime).getBytes());
            fos.write("\r\n".getBytes());
            fos.close();
            Log.d(logTag, "SetMemoryPlayTime: " + playTime);
        } catch (IOException ex) {
            Log.d(logTag, ex.getMessage());
        }
    }
}
