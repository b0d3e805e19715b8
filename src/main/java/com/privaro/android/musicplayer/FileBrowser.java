/*
 * Shows a folder tree reached through Android document URIs as a list of rows and hands the chosen
 * media file back to MainActivity. onCreate loads optional layout settings, copies bundled icons
 * into the cache directory and then shows the remembered folder. populateList turns that folder
 * into rows: an up row for any non-root folder, a folder row for each subfolder without media, and
 * a media row for each subfolder holding an mp3, mp4 or pdf. While building rows it refills
 * MainActivity's static playlist and selection lists, which handleItemClick later searches to set
 * the current index before finishing with a result. The current folder is static, so a browser
 * reopened in the same process returns to the last folder shown.
 */
package com.privaro.android.musicplayer;

import app.media.CompletionListener;
import app.media.Controller;
import app.media.TaskListener;
import listing.FileAdapter;
import listing.FileListItem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileBrowser extends Activity {
    private String logTag = "FileBrowser";

    /**
     * Records the kind of media file last matched in a subfolder; it picks the fallback icon, and
     * PDF falls to the text icon through the switch default.
     */
    public enum MediaType {MP3, MP4, PDF, OTHER}
    /**
     * Rows in display order; handleItemClick indexes this list by the clicked row, so it must stay
     * in step with the adapter's items.
     */
    private List<FileListItem> items = new ArrayList<FileListItem>();
    /**
     * Both folders are static and shared by every instance; rootFolder is reset on each onCreate,
     * while currentFolder is set to the root only when still null.
     */
    private static DocumentFile rootFolder = null;
    private static DocumentFile currentFolder = null;


    /**
     * Margins, font size and font color start at these defaults and are replaced only by matching
     * keys in the layout config file.
     */
    private float leftMargin = 0;
    private float rightMargin = 0;
    private float topMargin = 0;
    private float bottomMargin = 0;
    private float textSize;
    private float fontSize = 0;
    private int fontColor = 0xff000000;

    private DisplayMetrics displayMetrics = null;
    private int selectedPosition;
    private int screenWidth;
    private int screenHeight;
    /**
     * Width and height in pixels of every row icon, derived in onCreate from the default TextView
     * text size.
     */
    private int iconSize;
    private String audioIconPath;
    private String folderIconPath;
    private String movieIconPath;
    private String textIconPath;
    private String upOneLevelIconPath;
    private Controller adHelper;

    /**
     * Looks up a raw resource by name, copies it in 4096-byte chunks to cacheDir/name.png and
     * returns that path, or null if closing the resource stream fails. Copy errors are reported
     * through adHelper instead of being thrown.
     */
    private String extractRawToCache(String iconFile)  {
        InputStream inputStream = getResources().openRawResource(getResources().getIdentifier(iconFile, "raw", getPackageName()));
        try {
            try {
                File outputFile = new File(this.getCacheDir().getPath() + "/" + iconFile + ".png");
                // Any earlier copy is removed so the cached icon is rewritten from the resource on
                // every launch.
                if(outputFile.exists()) {
                    outputFile.delete();
                }
                OutputStream os = new FileOutputStream(outputFile);
                try {
                    try {
                        byte[] buffer = new byte[4096];
                        int len;
                        while((len = inputStream.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                        os.flush();
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    // A failed copy shows a message with an empty completion callback, then
                    // control still reaches the finally block.
                    adHelper.showMessage(14, 51, new CompletionListener() {
                        @Override
                        public void onComplete() {
                        }
                    });
                    e.printStackTrace();
                }
            } catch (Exception e) {
                adHelper.showError(51, e.getMessage());
                e.printStackTrace();
            }
        } finally {
            // The cached path is returned whenever the raw resource stream closes cleanly
            try {
                inputStream.close();
                return this.getCacheDir().getPath() + "/" + iconFile + ".png";
            } catch (Exception e) {
                adHelper.showError(51, e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decodes the image at the document's URI at full size for use as the window background;
     * returns null only when the URI cannot be opened.
     */
    private Drawable loadBitmapDrawable(DocumentFile coverDocument) {
        Uri u = coverDocument.getUri();
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(u));
            return new BitmapDrawable(getResources(), bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same decoding as loadBitmapDrawable, but scales the bitmap to an iconSize square without
     * filtering so it fits a list row.
     */
    private Drawable loadThumbnail(DocumentFile f) {
        Uri u = f.getUri();

        try {
            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(u));
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
            return new BitmapDrawable(getResources(), scaledBitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The window title shows the folder name before the list is rebuilt.
     */
    private void showFolder(DocumentFile mediaSource)  {
        setTitle(mediaSource.getName());
        populateList(mediaSource);
    }

    /**
     * Reads settings line by line; for example <entry key="fontSize" value="18" /> splits on
     * quotes into five parts, giving key fontSize and value 18. Any parse or read error is printed
     * and ends reading, keeping the values already set.
     */
    private void loadLayoutConfig(DocumentFile layoutConfig) {
        try {
            // An empty file leaves every setting at its default.
            if(layoutConfig.length() == 0) return;
            InputStream inputStream = getContentResolver().openInputStream(layoutConfig.getUri());
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while((line = reader.readLine()) != null) {
                // Lines holding a setting split into five parts on quotes: key at [1], value at [3]
                String parts[] = line.split("\"");
                if(parts.length == 5) {
                    if(parts[1].equals("leftMargin")) {
                        leftMargin = Float.parseFloat(parts[3]);
                    } else if(parts[1].equals("rightMargin")) {
                        rightMargin = Float.parseFloat(parts[3]);
                    } else if(parts[1].equals("topMargin")) {
                        topMargin = Float.parseFloat(parts[3]);
                    } else if(parts[1].equals("bottomMargin")) {
                        bottomMargin = Float.parseFloat(parts[3]);
                    } else if(parts[1].equals("fontSize")) {
                        fontSize = Float.parseFloat(parts[3]);
                    } else if(parts[1].equals("fontColor")) {
                        // The value holds hex digits without the hash, so "ff0000" becomes
                        // parseColor("#ff0000").
                        fontColor = Color.parseColor("#" + parts[3]);
                    }
                }
            }
            inputStream.close();
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a BitmapDrawable, since the cast fails for any other type, and rescales its bitmap
     * to an iconSize square.
     */
    private Drawable scaleDrawable(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
        return new BitmapDrawable(getResources(), scaledBitmap);
    }


    /**
     * Rebuilds rows and the shared playlist for one folder. Only subfolders produce rows; plain
     * files directly inside mediaSource get none. The static playlist and selection lists are
     * cleared first, so afterwards they describe only this folder.
     */
    private void populateList(DocumentFile mediaSource)  {
        items.clear();
        hasUpEntry = false;
        MainActivity.playerItem.clear();
        MainActivity.selectedIndices.clear();
        int mediaFound;
        // This is a reference comparison against the static root. Any other folder gets an "up"
        // row at position 0.
        if(mediaSource != rootFolder)  {
            hasUpEntry = true;
            // The row's file is the parent folder, so clicking it takes the directory branch in
            // handleItemClick and moves up one level.
            Drawable up = scaleDrawable(loadThumbnail(DocumentFile.fromSingleUri(this, Uri.fromFile(new File(upOneLevelIconPath)))));
            items.add(new FileListItem(mediaSource.getParentFile(), adHelper.getText(63), up, iconSize, null));
        }

        // Top-level entries keep the order the provider returns; only each subfolder's contents
        // are sorted below.
        DocumentFile[] folderContent = mediaSource.listFiles();
        int i;
        int entryIndex = 0;
        MediaType mediaType = MediaType.OTHER;
        Drawable thumbnail;
        DocumentFile coverFile;
        DocumentFile mediaFile;

        for(DocumentFile child : folderContent)  {
            if(child.isDirectory())  {
                // Both values are reset per subfolder so a previous subfolder's media cannot leak
                // into this one.
                mediaFound = 0;
                mediaType = MediaType.OTHER;
                DocumentFile[] children = child.listFiles();

                if(children != null && children.length > 1) {
                    // Sorting by name makes the choice predictable: each match overwrites
                    // mediaFile, so the last media file in name order wins, e.g. a.mp3 and b.mp4
                    // give b.mp4 with type MP4.
                    Arrays.sort(children, new Comparator<DocumentFile>() {
                        public int compare(DocumentFile mediaSource1, DocumentFile mediaSource2) {
                            return mediaSource1.getName().compareTo(mediaSource2.getName());
                        }
                    });
                }

                thumbnail = null;
                coverFile = null;
                mediaFile = null;
                for(i = 0; i < children.length; i++) {
                    DocumentFile f = children[i];
                    if(f.isFile()) {
                        String fileName = f.getName().toLowerCase();
                        if(fileName.endsWith(".mp4")) {
                            mediaType = MediaType.MP4;
                            mediaFile = f;
                            // mediaFound is set to 1 once any media file is found, which turns this
                            // subfolder into a media row instead of a folder row.
                            mediaFound = 1;
                        } else if(fileName.endsWith(".mp3")) {
                            mediaType = MediaType.MP3;
                            mediaFile = f;
                            mediaFound = 1;
                        } else if(fileName.endsWith(".pdf")) {
                            mediaType = MediaType.PDF;
                            mediaFile = f;
                            mediaFound = 1;
                        } else if(f.getName().endsWith("cover.jpg") || f.getName().endsWith("cover.png")) {
                            thumbnail = loadThumbnail(f);
                            coverFile = f;
                        }
                    }
                }


                if(mediaFound == 0) {
                    Drawable folder = scaleDrawable(loadThumbnail(DocumentFile.fromSingleUri(this, Uri.fromFile(new File(folderIconPath)))));
                    String folderName = child.getName();
                    // Drops a leading parenthesised prefix, e.g. "(02)Jazz" becomes "Jazz";
                    // without a ')' indexOf gives -1 and substring(0) keeps the whole name.
                    if(folderName.startsWith("(")) {
                        folderName = folderName.substring(folderName.indexOf(')') + 1);
                    }
                    items.add(new FileListItem(child, folderName, folder, iconSize, null));
                } else {
                    // A found cover image takes priority over the type icon.
                    if(thumbnail == null) {
                        switch(mediaType) {
                            case MP3:
                                thumbnail = scaleDrawable(loadThumbnail(DocumentFile.fromSingleUri(this, Uri.fromFile(new File(audioIconPath)))));
                                break;
                            case MP4:
                                thumbnail = scaleDrawable(loadThumbnail(DocumentFile.fromSingleUri(this, Uri.fromFile(new File(movieIconPath)))));
                                break;
                            default:
                                thumbnail = scaleDrawable(loadThumbnail(DocumentFile.fromSingleUri(this, Uri.fromFile(new File(textIconPath)))));
                        }
                    }

                    if(mediaFile != null)  {
                        Log.i(logTag, "檔案:" + mediaFile.getName());
                        // Removes the last four characters, the dot and extension, so
                        // "(1)Song.mp3" becomes "(1)Song" and then "Song".
                        String name = mediaFile.getName().substring(0, mediaFile.getName().length() - 4);
                        if(name.startsWith("(")) {
                            name = name.substring(name.indexOf(')') + 1);
                        }
                        items.add(new FileListItem(mediaFile, name, thumbnail, iconSize, coverFile));
                        MainActivity.PlaylistEntry playlistEntry = new MainActivity.PlaylistEntry();
                        playlistEntry.info = mediaFile;
                        playlistEntry.cover = coverFile;
                        MainActivity.playerItem.add(playlistEntry);
                        // entryIndex counts only media rows, so the selected indices run 0, 1, 2
                        // in step with the playerItem order.
                        MainActivity.selectedIndices.add(entryIndex++);
                    }
                }
            }
        }
        // The adapter gets the fixed text size of 20 set in onCreate and the configured font
        // color.
        FileAdapter adapter = new FileAdapter(this, this.textSize, fontColor);
        adapter.setItems(items);
        listView.setAdapter(adapter);
    }


    View rootView = null;
    ListView listView = null;
    /**
     * Uses the row id, not the position, as the index into items; directories are opened in place,
     * while files end the activity with a result.
     */
    void handleItemClick(ListView l, View v, int position, long id)  {
        selectedPosition = (int)id;
        DocumentFile f = items.get(selectedPosition).getFile();
        if(f.isDirectory()) {
            currentFolder = f;
            showFolder(f);
        } else {
            // The grandparent of a media file is the folder currently shown, since each media file
            // sits inside one of its subfolders.
            MainActivity._OriUri = f.getParentFile().getParentFile().getUri();
            String fileName = f.getName().toLowerCase();
            if(fileName.endsWith(".mp3") || fileName.endsWith(".mp4") || fileName.endsWith(".pdf")) {
                // The playlist holds only the media rows, so the index is this file's place in it.
                MainActivity.currentIndex = 0;
                // Compares references, which matches because populateList stored the same
                // DocumentFile objects in both items and playerItem.
                while(MainActivity.playerItem.get(MainActivity.currentIndex).info != f) {
                    MainActivity.currentIndex++;
                }
                Intent intent = new Intent(this, MainActivity.class);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Any other file type ends the browser cancelled with EXIT set to "DOES NOT
                // SUPPORT".
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.putExtra("EXIT", "DOES NOT SUPPORT");
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle)  {
        super.onCreate(bundle);
        rootView = getLayoutInflater().inflate(R.layout.music_library, null);
        listView = rootView.findViewById(R.id.audio_library);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleItemClick(listView, view, i, l);
            }
        });
        Log.d(logTag, "進入 onCreate()");
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        adHelper = new Controller(this);

        if(MainActivity.configUri != null) {
            // Layout settings are read only when MainActivity has a config URI.
            loadLayoutConfig(MainActivity.configDocument);
        }

        // The icon size is taken from the default text size before textSize is overwritten, e.g. a
        // default of 42 px gives 126 px icons.
        this.textSize = new TextView(this).getTextSize();
        this.iconSize = (int) (textSize * 3.0f);
        this.textSize = 20.0f;
        audioIconPath = extractRawToCache("audio");
        folderIconPath = extractRawToCache("folder");
        movieIconPath = extractRawToCache("movie");
        textIconPath = extractRawToCache("text");
        upOneLevelIconPath = extractRawToCache("uponelevel");

        // The root is refreshed on every create, while a non-null currentFolder from an earlier
        // instance is kept.
        rootFolder = MainActivity.usbDocument;
        if(currentFolder == null) {
            currentFolder = rootFolder;
        }
        showFolder(currentFolder);
        // Any exception while loading the cover image falls back to the bundled bgd
        // background.
        try {
            getWindow().getDecorView().setBackground(loadBitmapDrawable(MainActivity.coverDocument));
        } catch(Exception e) {
            getWindow().getDecorView().setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bgd, null));
        }
        // The content view is set last, after the list has been filled and the background chosen.
        setContentView(rootView);
    }
    private boolean hasUpEntry = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(logTag, "监控返回键");
            // The success callback ends the browser with EXIT set to "YES". The failure callback
            // leaves it open.
            adHelper.showConfirm(14, 13, new TaskListener() {
                @Override
                public void onFailure() {
                }
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.putExtra("EXIT", "YES");
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d(logTag, "监控菜单键");
        }
        return false;
    }
}
