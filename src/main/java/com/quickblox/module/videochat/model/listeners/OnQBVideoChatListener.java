/*
 * Base class for video chat callbacks. Camera, microphone and opponent media callbacks are
 * abstract and run on whatever thread invokes them; PacketsReceiver drives the opponent ones from
 * parsed packets. Progress and call-state changes instead go through the final run...UI wrappers,
 * which post onto the main thread.
 */
package com.quickblox.module.videochat.model.listeners;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;

public abstract class OnQBVideoChatListener {

    /**
     * Bound to the main looper, so every posted Runnable runs on the UI thread no matter which
     * thread calls the wrappers.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onCameraDataReceive(byte[] videoData, byte frameNumber);

    public abstract void onMicrophoneDataReceive(byte[] audioData);

    public abstract void onOpponentVideoDataReceive(byte[] videoData);

    public abstract void onOpponentAudiDataReceive(byte[] audioData);

    /**
     * Posts instead of calling directly, so onProgress runs after the caller returns, in the order
     * the posts were made.
     */
    public final void runOnProgressUI(final boolean isShow) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProgress(isShow);
            }
        });
    }

    public abstract void onProgress(boolean isShow);

    /**
     * The state and config references are captured as they are; later changes to the config object
     * are visible when the posted callback finally runs.
     */
    public final void runOnVideoChatStateChangeUI(final CallState callState, final VideoChatConfig videoChatConfig) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onVideoChatStateChange(callState, videoChatConfig);
            }
        });
    }

    public abstract void onVideoChatStateChange(CallState callState, VideoChatConfig videoChatConfig);
}
