/*
 * Runs the calling side of a WebRTC call. initiate either creates an SDP offer or resends the
 * existing local description. When the offer is ready, onCreateSuccess passes it through
 * generateLocalDescription, sets the result as the local description and sends it as a call
 * through the signaling channel. Answers arrive through setRemoteDescription.
 */
package com.quickblox.module.videochat_webrtc;

import android.app.Activity;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat_webrtc.model.CallConfig;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class PeerInitiatorObserver extends PeerOpponentObserver {
    /**
     * AUDIO gives an audio stream type in the call config; any other value, null included, gives
     * video.
     */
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
                    // Both send paths use the fixed id string "1212121" and the landscape_left
                    // orientation.
                    CallConfig callConfig = new CallConfig(qbUser, String.valueOf(1212121L), ISignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left);
                    callConfig.setSessionDescription(peerConnection.getLocalDescription());
                    callConfig.setCallStreamType(CallType.AUDIO.equals(callType) ? WebRTC.MEDIA_STREAM.AUDIO : WebRTC.MEDIA_STREAM.VIDEO);
                    signalingChannel.sendCall(callConfig);
                }
            }
        });
    }

    @Override
    public void setRemoteDescription(SessionDescription sessionDescription) {
        // This object is the observer, so the set result comes back to onSetSuccess here.
        peerConnection.setRemoteDescription(this, sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        // Only delegates to the superclass handler; no extra initiator step runs after a
        // description is set.
        super.onSetSuccess();
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        // The codec-rewritten copy is both the local description and the one the call carries.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                SessionDescription newSdp = generateLocalDescription(sessionDescription);
                logMsg("parsed description=" + newSdp.description);
                // Passing this object as the observer sends the set result to onSetSuccess. The
                // call is sent right after, without waiting for that result.
                peerConnection.setLocalDescription(PeerInitiatorObserver.this, newSdp);
                CallConfig callConfig = new CallConfig(qbUser, String.valueOf(1212121L), ISignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left);
                callConfig.setSessionDescription(newSdp);
                callConfig.setCallStreamType(CallType.AUDIO.equals(callType) ? WebRTC.MEDIA_STREAM.AUDIO : WebRTC.MEDIA_STREAM.VIDEO);
                signalingChannel.sendCall(callConfig);
            }
       });
    }
}
