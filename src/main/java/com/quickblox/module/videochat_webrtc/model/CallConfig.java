/*
 * Carries what a call or accept message needs beyond the user, session and orientation: the
 * session description to send and the kind of media stream.
 */
package com.quickblox.module.videochat_webrtc.model;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel;
import com.quickblox.module.videochat_webrtc.WebRTC;

import org.webrtc.SessionDescription;

public class CallConfig extends PlatformConfig {
	/**
	 * Left null by the constructor; the observers fill it with the codec-rewritten or already
	 * existing local description just before sending.
	 */
	private SessionDescription sessionDescription;
    private WebRTC.MEDIA_STREAM callStreamType;

	public CallConfig(QBUser qbUser, String sessionId,
			QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation) {
		super(qbUser, sessionId, deviceOrientation);
	}

	public SessionDescription getSessionDescription() {
		return sessionDescription;
	}

	public void setSessionDescription(SessionDescription sessionDescription) {
		this.sessionDescription = sessionDescription;
	}

    public WebRTC.MEDIA_STREAM getCallStreamType() {
        return callStreamType;
    }

    public void setCallStreamType(WebRTC.MEDIA_STREAM callStreamType) {
        this.callStreamType = callStreamType;
    }
}
