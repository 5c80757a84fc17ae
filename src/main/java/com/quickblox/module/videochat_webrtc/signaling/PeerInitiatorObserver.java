/*
 * Drives the calling side's SDP exchange: initiate creates an offer on the UI thread, and when
 * WebRTC reports it created, the offer's codecs are rewritten, it becomes the local description
 * and is sent as a call. If a local description already exists, initiate resends that one instead
 * of creating a new offer. The peer's answer comes back through setRemoteDescription.
 */
package com.quickblox.module.videochat_webrtc.signaling;

import android.app.Activity;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel;
import com.quickblox.module.videochat_webrtc.WebRTC;
import com.quickblox.module.videochat_webrtc.model.CallConfig;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class PeerInitiatorObserver extends PeerOpponentObserver {

	private final CallConfig callConfig;
    private int callType;

    public PeerInitiatorObserver(Activity activity, PeerConnection peerConnection, MediaConstraints mediaConstraints,
                                 QBSignalingChannel signalingChannel, CallConfig callConfig) {
        super(activity, mediaConstraints, signalingChannel, callConfig);

        this.callConfig = callConfig;

        // The connection must be set before initiate runs, since every step dereferences it.
        setPeerConnection(peerConnection);
    }

	@Override
    public void setRemoteDescription(SessionDescription description) {
        // This observer receives the result, so onSetSuccess and onSetFailure report it through
        // the parent's status handler.
        peerConnection.setRemoteDescription(PeerInitiatorObserver.this, description);
	}

	@Override
	public void onCreateSuccess(final SessionDescription sessionDescription) {
		// The parent only logs and notifies the status handler; the offer itself is handled below.
		super.onCreateSuccess(sessionDescription);
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The codec-rewritten copy is both the local description and the one the call
				// carries.
				SessionDescription newSessionDescription = generateLocalDescription(sessionDescription);
				logMsg("parsed description=" + newSessionDescription.description);
				peerConnection.setLocalDescription(PeerInitiatorObserver.this, newSessionDescription);
				callConfig.setSessionDescription(newSessionDescription);
				signalingChannel.sendCall(callConfig);
			}
		});
	}

	public void initiate() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
                // A null local description means no offer has been made yet; otherwise the stored
                // one is sent again as it is.
                if (peerConnection.getLocalDescription() == null) {
                    peerConnection.createOffer(PeerInitiatorObserver.this, mediaConstraints);
                } else {
                    callConfig.setSessionDescription(peerConnection.getLocalDescription());
                    signalingChannel.sendCall(callConfig);
                }
			}
		});
	}
}
