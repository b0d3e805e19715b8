package com.privaro.android.musicplayer;

/**
 * The states of the player.
 */
enum ExitReason
{
    /**
     * Constants carry no data; inserting one shifts every later ordinal.
     */
    HOME, NEXT, PREVIOUS, NOTENCRYPTED, ERROR, EXIT;

}
