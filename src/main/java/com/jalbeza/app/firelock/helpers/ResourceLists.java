package com.jalbeza.app.firelock.helpers;

import android.content.Context;

/**
 * The app's lists of resources, made once for the application.
 */
public class ResourceLists {

    private static ResourceLists instance;

    private ResourceLists() {
    }

    public static synchronized ResourceLists getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceLists();
        }
        return instance;
    }
}
