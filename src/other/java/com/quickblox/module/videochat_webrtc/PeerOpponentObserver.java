/*
 * Serves as the base SDP observer for one peer connection. It holds the activity, constraints,
 * signaling channel, user and connection that subclasses act on. Each SdpObserver callback is
 * logged and then reported to an optional SessionStatusHandler, with the callback's name as the
 * command and the failure text, or an empty string, as the message. The constructor does not set
 * the connection, so setPeerConnection must run before any subclass code uses peerConnection.
 * Subclasses decide how a remote description is applied.
 */
package com.quickblox.module.videochat_webrtc;

import android.app.Activity;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.users.model.QBUser;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class PeerOpponentObserver implements SdpObserver {
    private final String TAG = WebRTC.TAG + PeerOpponentObserver.class.getSimpleName();
    protected Activity activity;
    protected MediaConstraints mediaConstraints;
    protected ISignalingChannel signalingChannel;
    protected QBUser qbUser;
    protected PeerConnection peerConnection;
    private Lo lo = new Lo(new WebRTC());
    protected SessionStatusHandler sessionStatusHandler;

    public PeerOpponentObserver(Activity activity, MediaConstraints mediaConstraints, ISignalingChannel signalingChannel, QBUser qbUser) {
        super();
        this.activity = activity;
        this.mediaConstraints = mediaConstraints;
        this.signalingChannel = signalingChannel;
        this.qbUser = qbUser;
    }

    /**
     * Rewrites the SDP body for the ISAC 16000 codec through SessionDescrpitionBuilder and keeps
     * the original type, so an answer stays an answer.
     */
    protected SessionDescription generateLocalDescription(SessionDescription sessionDescrption) {
        SessionDescrpitionBuilder parser = new SessionDescrpitionBuilder();
        String parsedDescrption = parser.parse(sessionDescrption.description, ISessionDescriptionParser.AUDIO_CODEC.ISAC_16000);
        return new SessionDescription(sessionDescrption.type, parsedDescrption);
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    /**
     * Each subclass decides how a remote description is handed to peerConnection and what follows
     * once it is set.
     */
    public abstract void setRemoteDescription(SessionDescription sessionDescription);

    public void setUser(QBUser qbUser) {
        this.qbUser = qbUser;
    }

    protected void logMsg(String msg) {
        lo.g(TAG, msg);
    }

    @Override
    public void onSetFailure(String s) {
        logMsg("onSetFailure" + s);
        notifyHandler("onSetFailure", s);
    }

    @Override
    public void onSetSuccess() {
        logMsg("onSetSuccess");
        notifyHandler("onSetSuccess", "");
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        logMsg("onCreateSuccess");
        notifyHandler("onCreateSuccess", "");
    }

    @Override
    public void onCreateFailure(String s) {
        logMsg("onCreateFailure" + s);
        notifyHandler("onCreateFailure", s);
    }

    /**
     * Reports nothing when no handler has been assigned, so every callback can call this without a
     * null check.
     */
    protected void notifyHandler(String command, String message) {
        if (sessionStatusHandler != null)
            sessionStatusHandler.onOperationStatus(command, message);
    }

    /**
     * Receives the callback name, such as onSetSuccess, and its message; success callbacks always
     * send an empty message.
     */
    interface SessionStatusHandler {
        public void onOperationStatus(String command, String message);

    }
}
