package com.quickblox.module.videochat_webrtc.utils;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.videochat_webrtc.WebRTC;
import com.quickblox.module.videochat_webrtc.signaling.PeerOpponentObserver;

/**
 * Logs the status of the session description operations an observer reports, errors as errors.
 */
public class SessionOperationHandler implements PeerOpponentObserver.SessionStatusHandler {

    private final Lo lo = new Lo(new WebRTC());

    @Override
    public void onOperationStatus(String observerMethod, String message) {
        lo.g(observerMethod + " " + message);
    }

    @Override
    public void onOperationErrorStatus(String observerMethod, String message) {
        lo.ge(observerMethod + " failed: " + message);
    }
}
