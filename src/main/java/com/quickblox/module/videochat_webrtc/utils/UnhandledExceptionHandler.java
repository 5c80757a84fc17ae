package com.quickblox.module.videochat_webrtc.utils;

import android.app.Activity;
import android.util.Log;

import com.quickblox.module.videochat_webrtc.QBVideoChat;
import com.quickblox.module.videochat_webrtc.WebRTC;

/**
 * The default handler while a video chat runs: an exception nobody caught is logged, the chat's
 * connection, camera and signaling are released, and the exception then goes to the handler that
 * was the default before, so the app ends as it would have.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;
    private final QBVideoChat videoChat;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public UnhandledExceptionHandler(Activity activity, QBVideoChat videoChat) {
        this.activity = activity;
        this.videoChat = videoChat;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(WebRTC.TAG, "Uncaught exception in " + thread.getName() + " of " + activity, e);
        videoChat.disposeConnection();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }
}
