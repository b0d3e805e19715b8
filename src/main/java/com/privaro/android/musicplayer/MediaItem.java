/*
 * Wraps one playlist entry as a playable item. The constructor copies the entry's document and
 * cover, classifies the file by its name suffix and builds FileInfo metadata from the document. It
 * also turns each subtitle of the entry into a TrackInfo record kept in tracks.
 */
package com.privaro.android.musicplayer;

import android.content.Context;

import app.media.FileInfo;
import androidx.documentfile.provider.DocumentFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaItem implements Serializable {
	public DocumentFile file;
	public DocumentFile cover;
	public DocumentFile parentFile;
	public SourceType sourceType;		// local/http file
	public FileType type;
	public FileInfo metadata;
	/**
	 * The constructor adds one entry per subtitle of the playlist entry, so an entry without
	 * subtitles leaves this list empty.
	 */
	public List<TrackInfo> tracks = new ArrayList<TrackInfo>();
	
	private Context context;
	
	/**
	 * sourceType is always LOCAL here; cover receives the entry's cover image, and
	 * parentFile is left unset.
	 */
	public MediaItem(Context context, MainActivity.PlaylistEntry fileEntry) {
		this.context = context;
		type = detectFileType(fileEntry.info);
		file = fileEntry.info;
		sourceType = SourceType.LOCAL;
		metadata = new FileInfo(this.context, fileEntry.info);
		cover = fileEntry.cover;
		
		// Each subtitle becomes a TrackInfo in list order, its index going to trackNumber.
		for (int i=0; i<fileEntry.srt.size(); i++ )
		{
			MainActivity.SubtitleFile subtitle = fileEntry.srt.get(i);
			TrackInfo info = new TrackInfo();
			info.source = subtitle.file;
			info.language = subtitle.language;
			info.path = subtitle.path;
			info.size = subtitle.size;
			info.trackNumber = subtitle.index;
			tracks.add(info);
		}
	}
	
	/**
	 * Lowercases the name, checks it against fixed suffixes in order and returns the first match.
	 * For example "Clip.MP4" becomes "clip.mp4" and gives MP4, while "notes.txt" or a name without
	 * a dot gives OTHER.
	 */
	public FileType detectFileType(DocumentFile file) {
		String f = file.getName().toLowerCase();
		if (f.endsWith(".mp4")) {
			return FileType.MP4;
		}
		if (f.endsWith(".mp3")) {
			return FileType.MP3;
		}
		if (f.endsWith(".pdf")) {
			return FileType.PDF;
		}
		if (f.endsWith(".jpg")) {
			return FileType.JPG;
		}
		if (f.endsWith(".png")) {
			return FileType.PNG;
		}
		if (f.endsWith(".srt")) {
			return FileType.SRT;
		}
		if (f.endsWith(".org")) {
			return FileType.ORG;
		}
		return FileType.OTHER;
	}

}
