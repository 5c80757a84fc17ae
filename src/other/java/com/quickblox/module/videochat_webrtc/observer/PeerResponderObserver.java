/*
 * Answers a remote WebRTC offer on a peer connection that is passed in. The flow runs in this
 * order: setRemoteDescription applies the offer, and the following onSetSuccess creates an answer.
 * onCreateSuccess then installs a generated copy of that answer as the local description. The
 * settedManual flag, shared across these callbacks, keeps the second onSetSuccess from creating
 * another answer.
 */
package com.quickblox.module.videochat_webrtc.observer;

import android.app.Activity;

import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.signalings.QBSignalingChannel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class PeerResponderObserver extends PeerOpponentObserver {

    private final CallConfig callConfig;
    /**
     * False from a remote set until an answer is created, true after that; onSetSuccess creates an
     * answer only while it is false.
     */
    private AtomicBoolean settedManual = new AtomicBoolean(false);

    public PeerResponderObserver(PeerConnection peerConnection, Activity activity, MediaConstraints mediaConstraints,
                              QBSignalingChannel signalingChannel, CallConfig callConfig) {
        super(activity, mediaConstraints, signalingChannel, callConfig);
        this.callConfig = callConfig;
        setPeerConnection(peerConnection);
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Set before the local description is applied, so that set's onSetSuccess sees
                // true.
                settedManual.set(true);
                // The generated copy is both the local description and the one the superclass
                // reports.
                SessionDescription generatedLocalDescription = generateLocalDescription(sessionDescription);
                peerConnection.setLocalDescription(PeerResponderObserver.this, generatedLocalDescription);
                PeerResponderObserver.super.onCreateSuccess(generatedLocalDescription);

            }
        });
    }

    @Override
    public void setRemoteDescription(SessionDescription remoteSdp) {
        // Cleared before the remote set so the onSetSuccess that follows creates an answer.
        settedManual.set(false);
        peerConnection.setRemoteDescription(this, remoteSdp);
    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();
        // Runs after every successful set; createAnswer works only once the remote offer has been
        // applied, and the set of this observer's own answer creates none.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!settedManual.get()) {
                    peerConnection.createAnswer(PeerResponderObserver.this, mediaConstraints);
                }
            }
        });
    }
}
