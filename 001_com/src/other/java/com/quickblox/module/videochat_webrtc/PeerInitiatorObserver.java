package com.quickblox.module.videochat_webrtc;

import android.app.Activity;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.model.objects.CallType;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class PeerInitiatorObserver extends PeerOpponentObserver {
    private CallType callType;

    public PeerInitiatorObserver(Activity activity, PeerConnection peerConnection, MediaConstraints mediaConstraints, ISignalingChannel signalingChannel, CallType callType, QBUser qbUser) {
        super(activity, mediaConstraints, signalingChannel, qbUser);
        this.callType = callType;
        this.setPeerConnection(peerConnection);
    }

    public void initiate() {
        // The check and the peerConnection calls run on the UI thread, not on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no local description yet, the offer is created first and onCreateSuccess
                // sends the call. Otherwise the existing local description is sent again.
                if (peerConnection.getLocalDescription() == null) {
                    peerConnection.createOffer(PeerInitiatorObserver.this, mediaConstraints);
                } else {
                    signalingChannel.sendCall(qbUser, callType, peerConnection.getLocalDescription(), 1212121L);
                }
            }
        });
    }

    @Override
    public void setRemoteDescription(SessionDescription sessionDescription) {
        peerConnection.setRemoteDescription(this, sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        // The local description set here is the codec-rewritten copy. The call is sent with the
        // description exactly as created.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                SessionDescription newSdp = generateLocalDescription(sessionDescription);
                logMsg("parsed description=" + newSdp.description);
                peerConnection.setLocalDescription(PeerInitiatorObserver.this, newSdp);
                signalingChannel.sendCall(qbUser, callType, sessionDescription, 1212121L);
            }
       });
    }
}
