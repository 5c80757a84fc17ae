package com.quickblox.module.videochat.model.objects;

/**
 * Kind of call. The call message carries ordinal() + 1, and the receiver reads "1" as VIDEO_AUDIO,
 * so VIDEO_AUDIO stays first.
 */
public enum CallType {
    VIDEO_AUDIO,
    AUDIO,
    VIDEO
}
