/*
 * Parses an SRT stream opened through the ContentResolver line by line, as a two-state machine.
 * With no caption open it waits for a time line; with one open it gathers text until a blank line.
 * Finished captions go into the SubtitleFile's map through add, which resolves equal start times.
 * Bad time lines are recorded in the file's errors text and skipped without ending the parse. The
 * reader is closed in every case, including when readLine throws.
 */
package app.subtitle;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads an SRT file (number, "HH:MM:SS,mmm --> HH:MM:SS,mmm", text lines, blank line) into a SubtitleFile.
 * Captions are keyed by their start in ms (Integer); a start already taken moves up by 1 ms.
 * The text lines of a caption are joined by "\n".
 */
public class SubtitleParser {

    public SubtitleFile parse(Context context, Uri uri) throws IOException {
        SubtitleFile file = new SubtitleFile();
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream may return null for some providers, and turning that into an IOException
        // gives callers a single failure path.
        if (in == null) throw new IOException("cannot open " + uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            int lineNumber = 0;
            Caption caption = null;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Removes a byte-order mark anywhere in the line. The trim also drops the \r of
                // CRLF files, so their blank lines compare equal to "".
                line = line.replace("\uFEFF", "").trim();
                if (caption == null) {
                    // Cue numbers and any other lines outside a caption are ignored; only a line
                    // containing --> opens one.
                    if (line.contains("-->")) {
                        String[] times = line.split("-->");
                        // A missing end time (nothing after -->) raises
                        // ArrayIndexOutOfBoundsException, and a non-number raises
                        // NumberFormatException. Both are RuntimeExceptions, so the line is logged
                        // and the parser goes back to waiting.
                        try {
                            caption = new Caption();
                            caption.start = new CaptionTime(toMs(times[0]));
                            caption.end = new CaptionTime(toMs(times[1]));
                        } catch (RuntimeException e) {
                            file.errors += "bad time at line " + lineNumber + "\n";
                            caption = null;
                        }
                    }
                } else if (line.isEmpty()) {
                    // A blank line closes the caption. Further blank lines are ignored because
                    // caption is then null.
                    add(file, caption);
                    caption = null;
                } else {
                    // Inside an open caption every non-blank line is text, even one that contains
                    // -->.
                    caption.text = caption.text.isEmpty() ? line : caption.text + "\n" + line;
                }
            }
            // Saves a last caption that has no blank line after it at the end of the file.
            if (caption != null) add(file, caption);
        } finally {
            reader.close();
        }
        return file;
    }

    private static void add(SubtitleFile file, Caption caption) {
        // Moves the key up 1 ms at a time until it is free. Two captions starting at 62500 are
        // stored under 62500 and 62501, and a third under 62502, so none is overwritten.
        int key = caption.start.getMilliseconds();
        while (file.captions.containsKey(key)) key++;
        file.captions.put(key, caption);
    }

    private static int toMs(String time) {
        // Accepts either . or , before the milliseconds. "00:01:02,500" splits into 0, 1, 2 and
        // 500, giving ((0*60+1)*60+2)*1000+500 = 62500. Fewer than four fields throw
        // ArrayIndexOutOfBoundsException.
        String[] hms = time.trim().replace('.', ',').split("[:,]");
        return ((Integer.parseInt(hms[0]) * 60 + Integer.parseInt(hms[1])) * 60 + Integer.parseInt(hms[2])) * 1000
                + Integer.parseInt(hms[3]);
    }
}
