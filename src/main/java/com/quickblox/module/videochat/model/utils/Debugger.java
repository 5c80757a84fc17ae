/*
 * Static logging helpers that send messages to Android's Log under a fixed tag for each area:
 * connection, senders, receivers, camera view or errors. Every method is gated on the same
 * logEnabled constant, which is false, so as written no call produces any output.
 */
package com.quickblox.module.videochat.model.utils;

import android.util.Log;

import com.quickblox.module.videochat.core.QBVideoChat;
import com.quickblox.module.videochat.views.CameraView;

public class Debugger {
    private static final String CONNECTION_TAG = QBVideoChat.class.getCanonicalName();
    private static final String SENDERS_TAG = "QBDataSenders";
    private static final String RECEIVERS_TAG = "QBDataReceivers";
    private static final String CAMERA_VIEW_TAG = CameraView.class.getCanonicalName();
    private static final String ERROR_TAG = "QBError";

    /**
     * Compile-time constant. Callers still build their message strings even when nothing gets
     * logged.
     */
    private static final boolean logEnabled = false;

    public static void logConnection(String message){
        if(logEnabled){
            Log.d(CONNECTION_TAG, message);
        }
    }

    public static void logSenders(String message){
        if(logEnabled){
            Log.d(SENDERS_TAG, message);
        }
    }

    public static void logReceivers(String message){
        if(logEnabled){
            Log.d(RECEIVERS_TAG, message);
        }
    }

    public static void logCameraView(String message){
        if(logEnabled){
            Log.d(CAMERA_VIEW_TAG, message);
        }
    }

    public static void logError(String message){
        if(logEnabled){
            Log.e(ERROR_TAG, message);
        }
    }

    /**
     * Only the exception's message is logged, not its stack trace.
     */
    public static void logError(Exception e){
        if(logEnabled){
            Log.e(ERROR_TAG, e.getMessage());
        }
    }
}
