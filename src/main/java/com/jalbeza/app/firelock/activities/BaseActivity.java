package com.jalbeza.app.firelock.activities;

import android.app.Activity;

import com.camocode.android.ads.AdsManager;

/**
 * The app's activity base: it gives each activity the ads manager.
 */
public class BaseActivity extends Activity {

    protected AdsManager adsManager = new AdsManager();
}
