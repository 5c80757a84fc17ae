/*
 * Stages of a call, delivered with its config through onVideoChatStateChange.
 */
package com.quickblox.module.videochat.model.objects;

public enum CallState {
    ON_CALLING,
    ON_CALL_START,
    ON_CALL_END,
    ON_DID_NOT_ANSWERED,
    ON_REJECTED_BY_USER,
    ON_ACCEPT_BY_USER,
    ON_CHAT_INITIALIZED
}
