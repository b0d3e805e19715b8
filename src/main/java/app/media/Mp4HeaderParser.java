/*
 * Scans the top-level boxes of an MP4 file, finds the moov box, and decrypts its bytes into
 * moovData. All of the work runs in the constructor, and only when config.version is 2: readBoxes
 * walks box headers from offset 0, then findMoov range-checks the moov entry, reads it whole and
 * passes it to decrypt. The ChunkReader is closed once the constructor finishes, so the results
 * are read afterwards from the public moov fields.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Mp4HeaderParser {
    private FileInfo config;
    private Context context;
    private Uri uri;
    /**
     * Holds ChunkHeader entries in file order; it stays empty unless the version-2 scan ran.
     */
    private List boxes = new ArrayList<>();
    private ChunkReader reader;
    private String logTag = "MP4HeaderV2";
    /**
     * moovStart and moovEnd are absolute byte offsets, with the end exclusive; moovData stays null
     * if moov is missing, out of range or fails to decrypt.
     */
    public long moovStart;
    public long moovEnd;
    public byte[] moovData;

    public Mp4HeaderParser(Context context, Uri uri, FileInfo config) {
        this.context = context;
        this.uri = uri;
        this.config = config;
        reader = new ChunkReader(context, uri);

        if (this.config.version == 2) {
            boxes = readBoxes();
            findMoov();
        }
        reader.close();
    }

    public boolean findMoov() {
        for (int j = 0; j < boxes.size(); j++) {
            if (((ChunkHeader)boxes.get(j)).tag.equals("moov")) {
                long boxOffset = ((ChunkHeader) boxes.get(j)).offset;
                long boxSize = ((ChunkHeader) boxes.get(j)).size;
                // The check subtracts instead of adding, so offset plus size cannot overflow; with
                // fileSize 1000, offset 900 and size 200 fails because 900 > 800.
                if (boxOffset < 0 || boxSize < 0 || boxSize > Integer.MAX_VALUE
                        || boxOffset > config.fileSize - boxSize) {
                    Log.i(logTag, "moov box out of range: Length: (" + boxSize + "), Offset: (" + boxOffset + ")");
                    return false;
                }
                moovStart = ((ChunkHeader) boxes.get(j)).offset;
                moovEnd = ((ChunkHeader) boxes.get(j)).offset + ((ChunkHeader) boxes.get(j)).size;
                Log.d(logTag, "moov start offset(" + moovStart + "), end offset(" + moovEnd + ")");
                // The int cast cannot truncate because the check above caps boxSize at
                // Integer.MAX_VALUE.
                byte[] tmp = reader.read(((ChunkHeader) boxes.get(j)).offset, (int) ((ChunkHeader) boxes.get(j)).size);

                moovData = decrypt(tmp);
                return true;
            }
        }
        return false;
    }

    // Skips the 9-byte prefix and drops the trailing partial AES block before decrypting
    private byte[] decrypt(byte[] tmp) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The key bytes come from the config.md5 string and the IV from config.vendor; AES
            // needs a 16, 24 or 32 byte key and a 16 byte IV, or init throws and null is returned.
            SecretKeySpec skeySpec = new SecretKeySpec((config.md5).getBytes(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec((config.vendor).getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            // With 100 bytes read, 91 remain after the prefix, 91 % 16 is 11, and 80 bytes are
            // decrypted.
            int remainder = (tmp.length - 9) % 16;
            byte[] temp = new byte[tmp.length - 9 - remainder];
            System.arraycopy(tmp, 9, temp, 0,tmp.length - 9 - remainder);
            return cipher.doFinal(temp);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List readBoxes() {
        List head = new ArrayList<>();
        long offset = 0;
        byte[] bytes;
        // Only these tags are accepted; the first header with any other tag ends the scan, and
        // that box is not added.
        String[] atom = {"ftyp", "moov", "mdat", "free", "skip", "wide", "uuid"};

        while (offset < config.fileSize) {
            ChunkHeader chunk;

            // Each box begins with an 8-byte header, from which ChunkHeader supplies tag and size.
            bytes = reader.read(offset, 8);
            chunk = new ChunkHeader(bytes, offset);
            boolean found = false;

            for (int j = 0; j < atom.length; j++) {
                if (chunk.tag.equals(atom[j])) {
                    switch (chunk.tag) {
                        case "mdat":
                            // a size of 1 means a 64-bit size follows the header
                            if (chunk.size == 1L) {
                                // The 64-bit size sits in the 8 bytes right after the standard
                                // header.
                                chunk.size = readBigEndian(reader.read(offset + 8L, 8));
                            }
                            break;
                        default:
                            break;
                    }
                    found = true;
                    break;
                }
            }

            if (found) {
                Log.i(logTag, "Tag: (" + chunk.tag + "), Length: (" + chunk.size + "), Offset: (" + offset + ")");
            } else {
                Log.i(logTag, "Tag Unknown: (" + chunk.tag + "), Length: (" + chunk.size + "), Offset: (" + offset + ")");
                break;
            }

            // A size under 8 would not move past the header itself, and a size of 0 would repeat
            // the same offset forever, so the scan stops without adding the box.
            if (chunk.size < 8) break;
            offset += chunk.size;
            head.add(chunk);
        }

        return head;
    }

    /**
     * A 4-byte array is read as an unsigned 32-bit value and any other length as 8 bytes, so 00 00
     * 01 00 gives 256.
     */
    private long readBigEndian(byte[] bytes) {
        if (bytes.length == 4) {
            return ((bytes[0] & 0xFFL) << 24) |
                    ((bytes[1] & 0xFFL) << 16) |
                    ((bytes[2] & 0xFFL) <<  8) |
                    ((bytes[3] & 0xFFL) <<  0);
        } else {
            return ((bytes[0] & 0xFFL) << 56) |
                    ((bytes[1] & 0xFFL) << 48) |
                    ((bytes[2] & 0xFFL) << 40) |
                    ((bytes[3] & 0xFFL) << 32) |
                    ((bytes[4] & 0xFFL) << 24) |
                    ((bytes[5] & 0xFFL) << 16) |
                    ((bytes[6] & 0xFFL) <<  8) |
                    ((bytes[7] & 0xFFL) <<  0);
        }
    }
}
