/*
 * Pairs a user and session id with the reason a call is being stopped, for a stop message.
 */
package com.quickblox.module.videochat_webrtc.model;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel;

public class StopConfig extends ConnectionConfig {

    private QBSignalingChannel.STOP_REASON stopReason;

    /**
     * Unlike the platform configs, it carries no orientation or platform.
     */
    public StopConfig(QBUser qbUser, String sessionId, QBSignalingChannel.STOP_REASON stopReason) {
        super(qbUser, sessionId);
        this.stopReason = stopReason;
    }

    public QBSignalingChannel.STOP_REASON getStopReason() {
        return stopReason;
    }

    public void setStopReason(QBSignalingChannel.STOP_REASON stopReason) {
        this.stopReason = stopReason;
    }
}
