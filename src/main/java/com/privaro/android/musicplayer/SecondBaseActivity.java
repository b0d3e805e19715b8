package com.privaro.android.musicplayer;

import android.app.Activity;

/**
 * Empty abstract base; subclasses get only what Activity itself provides.
 */
public abstract class SecondBaseActivity extends Activity
{
}
