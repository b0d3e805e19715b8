/*
 * Holds the result of parsing a subtitle file: metadata strings, a style table, captions in a
 * TreeMap so they iterate in key order, and a text log of non-fatal errors.
 */
package app.subtitle;

import java.util.Hashtable;
import java.util.TreeMap;

public class SubtitleFile {
    public String title = "";
    public String author = "";
    public String comment = "";

    public Hashtable styles = new Hashtable();
    public TreeMap captions = new TreeMap();

    public String errors = "List of non fatal errors produced during parsing:\n\n";

    /**
     * Being protected, this constructor is reachable only from the package or subclasses.
     */
    protected SubtitleFile()
    {}
}
