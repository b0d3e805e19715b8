/*
 * Immutable holder for one browser row. FileAdapter reads its name, icon and icon size, and
 * getFile gives the document the row opens.
 */
package listing;

import android.graphics.drawable.Drawable;

import androidx.documentfile.provider.DocumentFile;

/**
 * One row of the file browser: the document it opens, the name shown, its icon (already scaled
 * to iconSize) and the cover document of a media row (null for folder and up rows).
 */
public class FileListItem {
    private DocumentFile file;
    private String name;
    private Drawable icon;
    /**
     * FileAdapter derives the gap between icon and text from this value.
     */
    private int iconSize;
    private DocumentFile cover;

    public FileListItem(DocumentFile file, String name, Drawable icon, int iconSize, DocumentFile cover) {
        this.file = file;
        this.name = name;
        this.icon = icon;
        this.iconSize = iconSize;
        this.cover = cover;
    }

    public DocumentFile getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIconSize() {
        return iconSize;
    }
}
