/*
 * Gives an empty body to each signaling callback it overrides, so a subclass can override only the
 * call, accept, reject, ICE candidate, stop, parameter-change, close or error events it needs.
 */
package com.quickblox.module.videochat_webrtc.utils;

import com.quickblox.module.chat.exceptions.QBChatException;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.signaling.SIGNAL_STATE;

public class SignalingListenerImpl implements QBSignalingChannel.SignalingListener {

    @Override
    public void onClosed(String message) {

    }

    /**
     * Errors not overridden by a subclass are dropped silently with no logging.
     */
    @Override
    public void onError(SIGNAL_STATE state, QBChatException e) {

    }

    @Override
    public void onCall(ConnectionConfig config) {
    }

    @Override
    public void onAccepted(ConnectionConfig config) {
    }

    @Override
    public void onRejected(ConnectionConfig config) {
    }

    @Override
    public void onIceCandidate(ConnectionConfig config) {
    }

    @Override
    public void onStop(ConnectionConfig config) {

    }

    @Override
    public void onParametersChanged(ConnectionConfig config) {
    }

}
