/*
 * Plain data holder with no methods: every field is public, unchecked, and starts at its Java
 * default.
 */
package com.privaro.android.musicplayer;

import androidx.documentfile.provider.DocumentFile;

class TrackInfo
{
	public DocumentFile source;
	public String path;	
	public int trackNumber;	
	public long size;	
	public String language;
}
