package com.privaro.android.musicplayer;

import android.content.Context;

import media.FileHeaderReader;
import source.MediaSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaItem implements Serializable {
	public MediaSource file;
	public MediaSource outputFile;
	public MediaSource parentFile;
	public SourceType sourceType;		// local/http file
	public FileType type;
	public FileHeaderReader metadata;
	public List<TrackInfo> tracks = new ArrayList<TrackInfo>();
	
	private Context context;
	
	/**
	 * sourceType is always LOCAL here; outputFile receives the entry's parent folder, and
	 * parentFile is left unset.
	 */
	public MediaItem(Context context, MainActivity.PlaylistEntry fileEntry) {
		this.context = context;
		type = detectFileType(fileEntry.sourceFile);
		file = fileEntry.sourceFile;
		sourceType = SourceType.LOCAL;
		metadata = new FileHeaderReader(this.context, fileEntry.sourceFile);
		outputFile = fileEntry.parentFolder;
		
		// Each subtitle becomes a TrackInfo in list order: language goes to path, name to title,
		// length to duration, index to trackNumber.
		for (int i=0; i<fileEntry.subtitles.size(); i++ )
		{
			MainActivity.SubtitleFile subtitle = (MainActivity.SubtitleFile) fileEntry.subtitles.get(i);
			TrackInfo info = new TrackInfo();
			info.source = subtitle.file;
			info.path = subtitle.language;
			info.title = subtitle.name;
			info.duration = subtitle.length;
			info.trackNumber = subtitle.index;
			tracks.add(info);
		}
	}
	
	/**
	 * Case-insensitive suffix test: "Song.MP3" gives MP3, while ".jpeg" or ".m4a" gives OTHER.
	 */
	public FileType detectFileType(MediaSource file) {
		String f = file.getPath().toLowerCase();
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
