/*
 * Thin static wrappers over Android debug logging, one per area. Connection and camera-view
 * messages use class canonical names as tags; senders and receivers use fixed strings.
 */
package com.quickblox.module.videochat.model.utils;

import android.util.Log;

import com.quickblox.module.videochat.core.QBVideoChat;
import com.quickblox.module.videochat.views.CameraView;

public class Debugger {

    /**
     * Resolved once when the class loads, which loads QBVideoChat and CameraView.
     */
    private static final String CONNECTION_TAG = QBVideoChat.class.getCanonicalName();
    private static final String SENDERS_TAG = "QBDataSenders";
    private static final String RECEIVERS_TAG = "QBDataReceivers";
    private static final String CAMERA_VIEW_TAG = CameraView.class.getCanonicalName();

    public static void logConnection(String msg) {
        Log.d(CONNECTION_TAG, msg);
    }

    public static void logSenders(String msg) {
        Log.d(SENDERS_TAG, msg);
    }

    public static void logReceivers(String msg) {
        Log.d(RECEIVERS_TAG, msg);
    }

    public static void logCameraView(String msg) {
        Log.d(CAMERA_VIEW_TAG, msg);
    }
}
