// Stand-in for the camocode ads library, which can't be had here: it shows no ad.
package com.camocode.android.ads;

import android.app.Activity;

public class AdsManager {

    /** No ad is shown here: the listener goes on at once. */
    public void showInterstitial(Activity activity, ActionAdListener listener) {
        listener.startAction();
    }
}
