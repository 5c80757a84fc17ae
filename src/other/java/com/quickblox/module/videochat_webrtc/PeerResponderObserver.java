/*
 * Handles the answering side of a call. setRemoteDescription clears the flag and hands the remote
 * offer to the peer connection. When that succeeds, onSetSuccess creates an answer.
 * onCreateSuccess then rewrites the answer, sets it as the local description and sends an accept
 * that carries it. The flag makes the onSetSuccess that follows the local set skip a second
 * accept.
 */
package com.quickblox.module.videochat_webrtc;

import android.app.Activity;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.model.CallConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class PeerResponderObserver extends PeerOpponentObserver {
    /**
     * True once this observer has set the local description itself and already sent its accept. It
     * is written both from setRemoteDescription and from runnables on the UI thread.
     */
    private AtomicBoolean settedManual = new AtomicBoolean(false);


    public PeerResponderObserver(PeerConnection peerConnection, Activity activity, MediaConstraints mediaConstraints, ISignalingChannel signalingChannel, QBUser qbUser) {
        super(activity, mediaConstraints, signalingChannel, qbUser);
        this.setPeerConnection(peerConnection);
    }


    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        super.onCreateSuccess(sessionDescription);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Set before setLocalDescription so the onSetSuccess it triggers finds the flag
                // true and does not send the accept again.
                settedManual.set(true);

                SessionDescription newSdp = generateLocalDescription(sessionDescription);
                peerConnection.setLocalDescription(PeerResponderObserver.this, newSdp);

                logMsg("parsed description=" + newSdp.description);
                // Builds the accept with a fixed string argument and the landscape_left
                // orientation, then attaches the rewritten SDP.
                CallConfig callConfig = new CallConfig(qbUser, String.valueOf(120192012L), ISignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left);
                callConfig.setSessionDescription(newSdp);
                signalingChannel.sendAccept(callConfig);

            }
        });

    }

    @Override
    public void setRemoteDescription(final SessionDescription sessionDescription) {
        settedManual.set(false);
        peerConnection.setRemoteDescription(this, sessionDescription);

    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: remote offer set, then onSetSuccess with no local description, then
                // createAnswer, then onCreateSuccess sets the flag and the local description, then
                // onSetSuccess finds both set and does nothing.
                if (peerConnection.getLocalDescription() == null) {
                    peerConnection.createAnswer(PeerResponderObserver.this, mediaConstraints);
                } else if (!settedManual.get()) {
                    CallConfig callConfig = new CallConfig(qbUser, String.valueOf(120192012L), ISignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left);
                    callConfig.setSessionDescription(peerConnection.getLocalDescription());
                    signalingChannel.sendAccept(callConfig);
                }
            }
        });
    }
}
