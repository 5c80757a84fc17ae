package com.quickblox.internal.core.helper;

import android.util.Log;

/**
 * A logger whose tag is the simple class name of the object it is made for (or the text itself).
 */
public class Lo {

    private final String tag;

    public Lo(Object owner) {
        tag = owner instanceof String ? (String) owner : owner.getClass().getSimpleName();
    }

    public void g(String message) {
        Log.d(tag, message);
    }

    public void g(String tag, String message) {
        Log.d(tag, message);
    }

    public void ge(String message) {
        Log.e(tag, message);
    }
}
