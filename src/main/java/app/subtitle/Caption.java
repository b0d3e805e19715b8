package app.subtitle;

public class Caption {
    public String text = "";
    public MediaDataSource2 start;
    public MediaDataSource2 end;

    @Override
    public String toString() {
        return "Caption{" + start + ".." + end + ", " + (String) null + ": " + text + "}";
    }
}
