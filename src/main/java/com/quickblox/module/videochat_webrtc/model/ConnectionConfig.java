package com.quickblox.module.videochat_webrtc.model;

import com.quickblox.module.users.model.QBUser;

/**
 * The data every signaling message carries: the opponent and the connection session id that ties
 * the messages of one call together. An incoming call also names its sender.
 */
public class ConnectionConfig {

    private final QBUser toUser;
    private QBUser fromUser;
    private String connectionSession;

    public ConnectionConfig(QBUser toUser, String connectionSession) {
        this.toUser = toUser;
        this.connectionSession = connectionSession;
    }

    public QBUser getToUser() {
        return toUser;
    }

    public QBUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(QBUser fromUser) {
        this.fromUser = fromUser;
    }

    public String getConnectionSession() {
        return connectionSession;
    }

    public void setConnectionSession(String connectionSession) {
        this.connectionSession = connectionSession;
    }
}
