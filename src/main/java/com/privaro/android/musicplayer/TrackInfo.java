package com.privaro.android.musicplayer;

/**
 * Plain mutable holder; fields stay null or zero until assigned.
 */
class TrackInfo
{
	public MusicSource.SourceRequest source;
	public String title;	
	public int trackNumber;	
	public long duration;	
	public String path;
}
