/*
 * No-op implementation of ISignalingChannel.MessageHandler. Every callback, whether for close,
 * error, call, accept, reject, ICE candidate, stop or parameter change, ignores its argument and
 * returns. A subclass can therefore override only the events it cares about and leave the rest
 * silently dropped.
 */
package com.quickblox.module.videochat_webrtc.utils;

import com.quickblox.module.videochat_webrtc.ISignalingChannel;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;

import java.util.List;

public class MessageHandlerImpl implements ISignalingChannel.MessageHandler {


    @Override
    public void onClosed(String message) {
    }

    @Override
    public void onError(List<String> messages) {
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
