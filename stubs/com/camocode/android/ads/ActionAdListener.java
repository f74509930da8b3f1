// Stand-in for the camocode ads library, which can't be had here.
package com.camocode.android.ads;

/**
 * Called when the ad is done, so the app goes on with its action.
 */
public interface ActionAdListener {

    void startAction();
}
