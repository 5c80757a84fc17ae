package com.quickblox.module.videochat_webrtc.signaling;

/**
 * The signaling step a message belongs to; a send that fails reports it to the listeners' onError.
 */
public enum SIGNAL_STATE {
    CALL, ACCEPT, PARAMETERS_CHANGED, NEW_CANDIDATE, STOP, REJECT
}
