/*
 * Kinds of media source; the MediaItem constructor assigns LOCAL.
 */
package com.privaro.android.musicplayer;

enum SourceType { 
	LOCAL, 
	HTTP,
	DIR,
}
