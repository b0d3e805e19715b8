/*
 * One subtitle cue: its text, empty by default, and its start and end times, with a toString that
 * shows the range and the text.
 */
package app.subtitle;

public class Caption {
    public String text = "";
    public CaptionTime start;
    public CaptionTime end;

    @Override
    public String toString() {
        return "Caption{" + start + ".." + end + ", " + null + ": " + text + "}";
    }
}
