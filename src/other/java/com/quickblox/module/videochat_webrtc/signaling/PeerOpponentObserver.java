/*
 * Shared base for both call sides as a WebRTC SdpObserver: it holds the connection, constraints,
 * signaling channel and call identity, rewrites created descriptions to a fixed audio codec, and
 * forwards each create or set outcome to an optional status handler. Subclasses extend
 * onCreateSuccess and onSetSuccess, calling these versions first so logging and notification
 * happen before their own work, and they supply setRemoteDescription.
 */
package com.quickblox.module.videochat_webrtc.signaling;

import android.app.Activity;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.ISignalingChannel;
import com.quickblox.module.videochat_webrtc.WebRTC;
import com.quickblox.module.videochat_webrtc.utils.ISessionDescriptionParser;
import com.quickblox.module.videochat_webrtc.utils.SessionDescrpitionBuilder;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class PeerOpponentObserver implements SdpObserver {

	private final String TAG = WebRTC.TAG + PeerOpponentObserver.class.getSimpleName();

	protected PeerConnection peerConnection;
	protected MediaConstraints mediaConstraints;
	protected ISignalingChannel signalingChannel;
	protected Activity activity;
	protected QBUser qbUser;
	protected String sessionId;
	protected ISignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation;
    private Lo lo = new Lo(new WebRTC());

	/**
	 * May be null; notifyHandler then reports nothing.
	 */
	protected SessionStatusHandler sessionStatusHandler;

	public PeerOpponentObserver(Activity activity,
			MediaConstraints mediaConstraints,
			ISignalingChannel signalingChannel, QBUser qbUser,
			String sessionId, ISignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation) {
		this.activity = activity;
		this.mediaConstraints = mediaConstraints;
		this.signalingChannel = signalingChannel;
		this.qbUser = qbUser;
		this.sessionId = sessionId;
		this.deviceOrientation = deviceOrientation;
	}

	public void setSessionStatusHandler(SessionStatusHandler sessionStatusHandler) {
		this.sessionStatusHandler = sessionStatusHandler;
	}

	/**
	 * Parses the SDP text with the builder, requesting the ISAC_16000 audio codec, and wraps the
	 * result in a new description with the original type, so an offer stays an offer and an answer
	 * stays an answer.
	 */
	protected SessionDescription generateLocalDescription(SessionDescription sessionDescription){
		SessionDescrpitionBuilder builder = new SessionDescrpitionBuilder();
		String newDescription = builder.parse(sessionDescription.description, ISessionDescriptionParser.AUDIO_CODEC.ISAC_16000);
		return new SessionDescription(sessionDescription.type, newDescription);
	}

    /**
     * Subclasses set it in their constructors; their callbacks dereference it without a null
     * check.
     */
    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public abstract void setRemoteDescription(SessionDescription description);

    public void setUser(final QBUser qbUser) {
        this.qbUser = qbUser;
    }


    protected void logMsg(String msg){
        lo.g(TAG, msg);
    }

	@Override
	public void onSetFailure(String errorString) {
		logMsg("onSetFailure" + errorString);
		notifyHandler("onSetFailure", errorString, true);
	}

	@Override
	public void onSetSuccess() {
		logMsg("onSetSuccess");
		// Success carries an empty error string.
		notifyHandler("onSetSuccess", "", false);
	}


	@Override
	public void onCreateSuccess(final SessionDescription sessionDescription) {
		logMsg("onCreateSuccess");
		notifyHandler("onCreateSuccess", "", false);
	}
	
	@Override
	public void onCreateFailure(String errorString) {
		logMsg("onCreateFailure"+errorString);
		notifyHandler("onCreateFailure", errorString, true);
	}

	/**
	 * Routes by isError: failures go to onOperationErrorStatus with the WebRTC error text,
	 * successes go to onOperationStatus with the empty string, and the method name tells which
	 * callback fired.
	 */
	protected void notifyHandler(String method, String error, boolean isError) {
		if (sessionStatusHandler != null){
			if (isError){
				sessionStatusHandler.onOperationErrorStatus(method, error);
			}else{
				sessionStatusHandler.onOperationStatus(method, error);
			}
		}
	}

	public interface SessionStatusHandler {
		void onOperationStatus(String method, String error);
		void onOperationErrorStatus(String method, String error);
	}
}
