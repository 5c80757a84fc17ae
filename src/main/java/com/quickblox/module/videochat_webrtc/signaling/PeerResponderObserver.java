/*
 * Drives the answering side: setting the caller's offer as remote description leads to
 * onSetSuccess, which creates an answer if none exists. Once created, the answer's codecs are
 * rewritten, it is set locally and sent as an accept. The settedManual flag keeps the later
 * onSetSuccess, fired by setting that local answer, from sending the accept a second time.
 */
package com.quickblox.module.videochat_webrtc.signaling;

import android.app.Activity;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel;
import com.quickblox.module.videochat_webrtc.model.CallConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class PeerResponderObserver extends PeerOpponentObserver {

	/**
	 * True after a freshly created answer was sent; reset to false whenever a new remote
	 * description is set, so a later success with an existing local description resends it.
	 */
	private AtomicBoolean settedManual = new AtomicBoolean(false);

	private final CallConfig callConfig;

	public PeerResponderObserver(PeerConnection peerConnection,
			Activity activity, MediaConstraints mediaConstraints,
			QBSignalingChannel signalingChannel, CallConfig callConfig) {
		super(activity, mediaConstraints, signalingChannel, callConfig);

		this.callConfig = callConfig;

		setPeerConnection(peerConnection);
	}

	@Override
	public void onCreateSuccess(final SessionDescription sessionDescription) {
		super.onCreateSuccess(sessionDescription);

		activity.runOnUiThread(new Runnable() {
			public void run() {

				// Set before setLocalDescription, whose success callback checks it.
				settedManual.set(true);
				SessionDescription newSessionDescription = generateLocalDescription(sessionDescription);
				peerConnection.setLocalDescription(
						PeerResponderObserver.this, newSessionDescription);

				callConfig.setSessionDescription(newSessionDescription);

				logMsg("parsed description=" + newSessionDescription.description);

				signalingChannel.sendAccept(callConfig);
			}
		});
	}

	@Override
	public void setRemoteDescription(SessionDescription description) {
		settedManual.set(false);
		peerConnection.setRemoteDescription(PeerResponderObserver.this,
				description);
	}

	@Override
	public void onSetSuccess() {
		super.onSetSuccess();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// No local description yet means this success came from the remote offer, so an
				// answer is needed.
				if (peerConnection.getLocalDescription() == null) {
					peerConnection.createAnswer(PeerResponderObserver.this,
							mediaConstraints);
				} else {
					if (!settedManual.get()) {
						callConfig.setSessionDescription(peerConnection.getLocalDescription());
						signalingChannel.sendAccept(callConfig);
					}
				}
			}
		});
	}

}
