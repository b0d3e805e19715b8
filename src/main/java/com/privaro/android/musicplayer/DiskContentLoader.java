package com.privaro.android.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import app.media.FileHasher;

/**
 * Picks out fixed-name entries under root. When loading fails the constructor sets root to null,
 * so a null root means nothing usable was found.
 */
public class DiskContentLoader {
    public DocumentFile root;
    public Context context;
    public Uri uri;
    public DocumentFile contentsDoc;
    public DocumentFile configDoc;
    public DocumentFile coverDoc;
    public DocumentFile watermarkDoc;
    public DocumentFile htmlDoc;
    public DocumentFile passwordDoc;
    public DocumentFile optionIniDoc;
    public DocumentFile publishIniDoc;

    public String optionIniText;
    public String publishIniText;


    static String TAG = "FileList";

    public DiskContentLoader (Context context, Uri documentUri){
        this.context = context;
        this.uri = documentUri;
        // loadContents is true only when a .config entry was found with a non-null getUri(). Any other
        // outcome drops root.
        if (loadContents()){
        } else {
            this.root = null;
        }
    }

    private Boolean loadContents(){
        this.root = DocumentFile.fromTreeUri(context, uri);
        // Returns before any scan, so every doc field stays null.
        if (this.root.getUri() == null){
            Log.d(TAG, "usbdisk == null!");
            return Boolean.FALSE;
        }

        // 检查磁盘根文件夹下的文件
        String contents_dir_name = context.getResources().getString(R.string.contents_dir);

        // An empty listFiles() fails the load, the same as finding no .config entry.
        if (this.root.listFiles().length == 0)
        {
             return Boolean.FALSE;
        }

        for (DocumentFile childdoc: this.root.listFiles()) {

            if (childdoc.getName() == null){
                continue;
            }

            // 询问是否是contents dir
            if (childdoc.getName().equals(contents_dir_name)){
                // Only children of the folder named by R.string.contents_dir are checked here, and
                // these names match case-sensitively.
                for (DocumentFile doc: childdoc.listFiles()){
                    if (doc.getName() == null) continue;
                    if (doc.getName().equals("Contents")){
                        contentsDoc = doc;
                        Log.d(TAG, "Contents路徑: "+doc.getUri());
                    }

                    if (doc.getName().equals("cover.jpg")){                       // 是不是jpg封面
                        coverDoc = doc;
                    }

                    // If both cover.jpg and cover.png exist, whichever comes later in listFiles() order is
                    // kept.
                    if (doc.getName().equals("cover.png")){                       // 是不是png封面
                        coverDoc = doc;                                 // is PNG
                    }

                    if (doc.getName().equals("watermark.png")){                       // 询问是否有watermark
                        watermarkDoc = doc;
                    }

                    if (doc.getName().equals("HTML")){                       // 询问是否有HTML
                        htmlDoc = doc;
                        // Sets shared device state and is never reset to false here.
                        MainActivity.deviceState.EnableWM_Flag = true;
                    }

                    if (doc.getName().equals("setting.sss")){                       // 询问是否有密码
                        passwordDoc = doc;
                    }
                }
            }

            // The last matching entry wins. Names starting with "." are skipped.
            if (childdoc.getName().endsWith(".config")){                // 以.config结尾
                if (!childdoc.getName().startsWith(".")){    // 一定不能以.开头
                    configDoc = childdoc;

                }
            }

            // The ini names match case-insensitively. The *IniText fields hold FileHasher's hash,
            // not the file's text.
            if (childdoc.getName().toLowerCase().equals("option.ini")) {
                optionIniDoc = childdoc;
                FileHasher md5 = new FileHasher(this.context, childdoc);
                optionIniText = md5.hash;

            }

            if (childdoc.getName().toLowerCase().equals("publish.ini")) {
                publishIniDoc = childdoc;
                FileHasher md5 = new FileHasher(this.context, childdoc);
                publishIniText = md5.hash;
            }
        }

        if (MainActivity.settings.debug){
            if (coverDoc != null) Log.d(TAG, "BackgroundDoc: "+coverDoc.getUri());
            if (watermarkDoc != null) Log.d(TAG, "_WatermarkDoc: "+watermarkDoc.getUri());
            if (htmlDoc != null) Log.d(TAG, "_HTMLDoc: "+htmlDoc.getUri());
            if (passwordDoc != null) Log.d(TAG, "_PasswordDoc: "+passwordDoc.getUri());
            if (configDoc != null) Log.d(TAG, "_ConfigDoc: "+configDoc.getUri());
            if (optionIniDoc != null) Log.d(TAG, "_OptionIniDoc: "+optionIniDoc.getUri());
            if (publishIniDoc != null) Log.d(TAG, "_PublishIniDoc: "+publishIniDoc.getUri());



        }

        // Success depends on configDoc alone; every other document is optional.
        if (configDoc != null && configDoc.getUri() != null) {
            return true;
        } else {
            return false;
        }
    }
}
