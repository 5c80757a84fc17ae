/*
 * Pairs one ICE candidate with the opponent and session id kept by ConnectionConfig.
 */
package com.quickblox.module.videochat_webrtc.model;

import com.quickblox.module.users.model.QBUser;

import org.webrtc.IceCandidate;

/**
 * Connection data plus one ICE candidate, for sendCandidate and onIceCandidate.
 */
public class CandidateConfig extends ConnectionConfig {

    private IceCandidate iceCandidate;

    public CandidateConfig(QBUser qbUser, String sessionId, IceCandidate iceCandidate) {
        super(qbUser, sessionId);
        // Stored without a null check; the getter returns this value until setIceCandidate
        // replaces it.
        this.iceCandidate = iceCandidate;
    }

    public IceCandidate getIceCandidate() {
        return iceCandidate;
    }

    public void setIceCandidate(IceCandidate iceCandidate) {
        this.iceCandidate = iceCandidate;
    }
}
