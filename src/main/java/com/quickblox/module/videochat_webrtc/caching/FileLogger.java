package com.quickblox.module.videochat_webrtc.caching;

/**
 * A log that an observer may be given (PeerOpponentObserver.setFileLogger); nothing writes to it
 * yet, so it is a type only.
 */
public class FileLogger {
}
