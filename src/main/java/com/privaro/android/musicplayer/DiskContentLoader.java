package com.privaro.android.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.media.FileHasher;

/**
 * Picks out fixed-name entries under root. When loading fails the constructor sets root to null,
 * so a null root means nothing usable was found.
 */
public class DiskContentLoader {
    public r.a_2 root;
    public Context context;
    public Uri uri;
    public r.a_2 contentsDoc;
    public r.a_2 configDoc;
    public r.a_2 coverDoc;
    public r.a_2 watermarkDoc;
    public r.a_2 htmlDoc;
    public r.a_2 passwordDoc;
    public r.a_2 optionIniDoc;
    public r.a_2 publishIniDoc;

    public String optionIniText;
    public String publishIniText;


    static String TAG = "FileList";

    public DiskContentLoader (Context context, Uri documentUri){
        this.context = context;
        this.uri = documentUri;
        // loadContents is true only when a .config entry was found with a non-null g(). Any other
        // outcome drops root.
        if (loadContents()){
        } else {
            this.root = null;
        }
    }

    private Boolean loadContents(){
        this.root = r.a_2.d(context, uri);
        // Returns before any scan, so every doc field stays null.
        if (this.root.g() == null){
            Log.d(TAG, "usbdisk == null!");
            return Boolean.FALSE;
        }

        // 检查磁盘根文件夹下的文件
        String contents_dir_name = context.getResources().getString(R.string.contents_dir);

        // An empty k() fails the load, the same as finding no .config entry.
        if (this.root.k().length == 0)
        {
             return Boolean.FALSE;
        }

        for (r.a_2 childdoc: this.root.k()) {

            if (childdoc.e() == null){
                continue;
            }

            // 询问是否是contents dir
            if (childdoc.e().equals(contents_dir_name)){
                // Only children of the folder named by R.string.contents_dir are checked here, and
                // these names match case-sensitively.
                for (r.a_2 doc: childdoc.k()){
                    if (doc.e() == null) continue;
                    if (doc.e().equals("Contents")){
                        contentsDoc = doc;
                        Log.d(TAG, "Contents路徑: "+doc.g());
                    }

                    if (doc.e().equals("cover.jpg")){                       // 是不是jpg封面
                        coverDoc = doc;
                    }

                    // If both cover.jpg and cover.png exist, whichever comes later in k() order is
                    // kept.
                    if (doc.e().equals("cover.png")){                       // 是不是png封面
                        coverDoc = doc;                                 // is PNG
                    }

                    if (doc.e().equals("watermark.png")){                       // 询问是否有watermark
                        watermarkDoc = doc;
                    }

                    if (doc.e().equals("HTML")){                       // 询问是否有HTML
                        htmlDoc = doc;
                        // Sets shared device state and is never reset to false here.
                        MainActivity.deviceState.hasHtml = true;
                    }

                    if (doc.e().equals("setting.sss")){                       // 询问是否有密码
                        passwordDoc = doc;
                    }
                }
            }

            // The last matching entry wins. Names starting with "." are skipped.
            if (childdoc.e().endsWith(".config")){                // 以.config结尾
                if (!childdoc.e().startsWith(".")){    // 一定不能以.开头
                    configDoc = childdoc;

                }
            }

            // The ini names match case-insensitively. The *IniText fields hold FileHasher's hash,
            // not the file's text.
            if (childdoc.e().toLowerCase().equals("option.ini")) {
                optionIniDoc = childdoc;
                FileHasher md5 = new FileHasher(this.context, childdoc);
                optionIniText = md5.hash;

            }

            if (childdoc.e().toLowerCase().equals("publish.ini")) {
                publishIniDoc = childdoc;
                FileHasher md5 = new FileHasher(this.context, childdoc);
                publishIniText = md5.hash;
            }
        }

        if (MainActivity.settings.debug){
            if (coverDoc != null) Log.d(TAG, "BackgroundDoc: "+coverDoc.g());
            if (watermarkDoc != null) Log.d(TAG, "_WatermarkDoc: "+watermarkDoc.g());
            if (htmlDoc != null) Log.d(TAG, "_HTMLDoc: "+htmlDoc.g());
            if (passwordDoc != null) Log.d(TAG, "_PasswordDoc: "+passwordDoc.g());
            if (configDoc != null) Log.d(TAG, "_ConfigDoc: "+configDoc.g());
            if (optionIniDoc != null) Log.d(TAG, "_OptionIniDoc: "+optionIniDoc.g());
            if (publishIniDoc != null) Log.d(TAG, "_PublishIniDoc: "+publishIniDoc.g());



        }

        // Success depends on configDoc alone; every other document is optional.
        if (configDoc != null && configDoc.g() != null) {
            return true;
        } else {
            return false;
        }
    }
}
