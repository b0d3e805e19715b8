/*
 * Computes an MD5 digest of a document's content once, at construction, and exposes it as the
 * public hash string. The constructor stores the document's length before hashing, because
 * computeHash sizes its read buffer from that field. The content is opened as a read-only file
 * descriptor through the content resolver and fed to the digest one buffer at a time.
 */
package app.media;

import android.content.Context;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

import androidx.documentfile.provider.DocumentFile;

public class FileHasher {
    private Context context;
    private long size;

    public String hash;

    public FileHasher(Context context, DocumentFile source) {
        this.context = context;
        size = source.length();
        // This must follow the size assignment, since computeHash reads size to choose its buffer
        // length.
        hash = computeHash(source.getUri());
    }

    // MD5 of the content behind the uri as a lowercase hex string, "" if it can't be opened
    private String computeHash(Uri uri) {
        FileDescriptor fd = null;
        long length = 0;
        if (uri != null)
            try {
                fd = context.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor();
                length = size;
            } catch (IOException ex) {
                return "";
            }

        FileInputStream fis = null;
        // The buffer is at least one byte because reading into a zero-length array returns 0
        // rather than -1, and the loop below would never end.
        byte[] data = new byte[(int) Math.max(length, 1)];
        MessageDigest digest;
        String hash = "";

        try {
            digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(fd);
            int nread;

            while ((nread = fis.read(data)) != -1)
                digest.update(data, 0, nread);

            byte[] md5sum = digest.digest();

            for (byte b : md5sum) {
                String dig = Integer.toHexString(b & 0xFF);
                // Bytes below 0x10 give a single hex digit, so 0x0A becomes "a" and is padded to
                // "0a", which keeps the result at 32 characters.
                if (dig.length() == 1)
                    dig = "0" + dig;
                hash += dig;
            }
        } catch (Exception ex) {
            // Any failure in reading or digesting is only logged, and the empty string is
            // returned, since hash is filled only after digest() succeeds.
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return hash;
    }
}
