package com.quickblox.module.videochat_webrtc.model;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.ISignalingChannel;

/**
 * Connection data plus the reason the call is being stopped, which may be null.
 */
public class StopConfig extends ConnectionConfig {

    private ISignalingChannel.STOP_REASON stopReason;

    public StopConfig(QBUser QBUser, String sessionId, ISignalingChannel.STOP_REASON stopReason) {
        super(QBUser, sessionId);
        this.stopReason = stopReason;
    }

    public ISignalingChannel.STOP_REASON getStopReason() {
        return stopReason;
    }

    public void setStopReason(ISignalingChannel.STOP_REASON stopReason) {
        this.stopReason = stopReason;
    }
}
