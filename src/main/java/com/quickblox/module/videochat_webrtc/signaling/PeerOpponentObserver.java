/*
 * Forwards the outcome of WebRTC SDP create and set operations for one opponent to logging and an
 * optional status handler, sending failures to the error callback and everything else to the
 * normal status callback. Subclasses supply setRemoteDescription and work through the protected
 * constraints, signaling channel, connection config and peer connection. The constructor leaves
 * the peer connection and handler null, so the setters must be called before subclass code or
 * status reporting needs them. generateLocalDescription rewrites local SDP text for the ISAC 16000
 * audio codec option.
 */
package com.quickblox.module.videochat_webrtc.signaling;

import android.app.Activity;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel;
import com.quickblox.module.videochat_webrtc.WebRTC;
import com.quickblox.module.videochat_webrtc.caching.FileLogger;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.utils.ISessionDescriptionParser;
import com.quickblox.module.videochat_webrtc.utils.SessionDescrpitionBuilder;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class PeerOpponentObserver implements SdpObserver {
    private final String TAG = WebRTC.TAG + PeerOpponentObserver.class.getSimpleName();
    protected Activity activity;
    protected MediaConstraints mediaConstraints;
    protected PeerConnection peerConnection;
    protected QBSignalingChannel signalingChannel;
    protected ConnectionConfig connectionConfig;
    protected SessionStatusHandler sessionStatusHandler;
    private Lo logger = new Lo(new WebRTC());
    private FileLogger fileLogger;

    public PeerOpponentObserver(Activity activity, MediaConstraints mediaConstraints,
                                QBSignalingChannel signalingChannel, ConnectionConfig connectionConfig) {
        this.activity = activity;
        this.mediaConstraints = mediaConstraints;
        this.signalingChannel = signalingChannel;
        this.connectionConfig = connectionConfig;
    }

    public void setSessionStatusHandler(SessionStatusHandler sessionStatusHandler) {
        this.sessionStatusHandler = sessionStatusHandler;
    }

    /**
     * Builds a new description with the original type whose SDP text the builder has rewritten for
     * the ISAC 16000 codec choice, so the caller gets a separate object to apply or send.
     */
    protected SessionDescription generateLocalDescription(SessionDescription localDescription) {
        SessionDescrpitionBuilder sessionDescrpitionBuilder = new SessionDescrpitionBuilder();
        String parsedDescription = sessionDescrpitionBuilder.parse(localDescription.description, ISessionDescriptionParser.AUDIO_CODEC.ISAC_16000);
        return new SessionDescription(localDescription.type, parsedDescription);
    }

    /**
     * The constructor does not take the peer connection, so subclass code that touches
     * peerConnection depends on this having been called first.
     */
    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public abstract void setRemoteDescription(SessionDescription sessionDescription);

    protected void logMsg(String msg) {
        logger.g(TAG, msg);
    }

    @Override
    public void onSetFailure(String s) {
        // The failure text is joined to the event name with no separator, so a failure reason "bad
        // sdp" is logged as "onSetFailurebad sdp".
        logMsg("onSetFailure" + s);
        notifyHandler("onSetFailure", s, true);
    }

    @Override
    public void onSetSuccess() {
        logMsg("onSetSuccess");
        notifyHandler("onSetSuccess", "", false);
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // The created description is not applied or sent here; only the event name reaches the
        // handler, with an empty message.
        logMsg("onCreateSuccess");
        notifyHandler("onCreateSuccess", "", false);
    }

    @Override
    public void onCreateFailure(String s) {
        logMsg("onCreateFailure" + s);
        notifyHandler("onCreateFailure", s, true);
    }

    /*
     * Notifies the SessionStatusHandler, if set, about operation status changes */
    protected void notifyHandler(String observerMethod, String message, boolean isErrorMsg) {
        // With no handler set, events are only logged and callers get no status.
        if (sessionStatusHandler != null) {
            if (isErrorMsg) {
                sessionStatusHandler.onOperationErrorStatus(observerMethod, message);
            } else {
                sessionStatusHandler.onOperationStatus(observerMethod, message);
            }
        }
    }

    public void setFileLogger(FileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    /**
     * observerMethod carries the SdpObserver callback name, such as "onCreateFailure", and message
     * carries the failure text, or an empty string on success.
     */
    public interface SessionStatusHandler {

        public void onOperationStatus(String observerMethod, String message);

        public void onOperationErrorStatus(String observerMethod, String message);
    }


}
