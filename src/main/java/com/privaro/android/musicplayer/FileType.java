package com.privaro.android.musicplayer;

/**
 * Picked by MediaItem.detectFileType from the lowercased name suffix; unmatched suffixes give
 * OTHER.
 */
enum FileType {
	MP4, 
	MP3,
	PDF,
	JPG,
	PNG,
	SRT,
	OTHER,
	ORG,
}
