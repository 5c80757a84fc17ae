/*
 * Turns incoming chat messages into video-call events for registered listeners. processMessage
 * drops delayed messages and messages without an "extraParams" extension or a known signaling
 * type. It then reads sender, name, call type and session, and uses the signaling type to choose
 * one of six notify methods. Each notify method builds one config object and passes it to every
 * listener in order. Platform, orientation and stop reason fall back to fixed defaults when they
 * are missing or unknown. Listeners live in a copy-on-write list, so adding or removing one during
 * a notification does not disturb the loop in progress.
 */
package com.quickblox.module.videochat_webrtc;

import android.text.TextUtils;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.chat.QBChatMessageExtension;
import com.quickblox.module.chat.QBSignaling;
import com.quickblox.module.chat.listeners.QBSignalingListener;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.CandidateConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.model.PlatformConfig;
import com.quickblox.module.videochat_webrtc.model.StopConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class VideoSignalingListener implements QBSignalingListener {

    protected Lo lo;
    /**
     * Copy-on-write: each loop walks a snapshot, so a listener that removes itself inside a
     * callback causes no ConcurrentModificationException.
     */
    protected final List<QBSignalingChannel.SignalingListener> signalingListeners;

    protected static final String TAG = WebRTC.TAG;

    public VideoSignalingListener() {
        lo = new Lo(new WebRTC());
        signalingListeners = new CopyOnWriteArrayList<QBSignalingChannel.SignalingListener>();
    }

    public void addSignalingListener(QBSignalingChannel.SignalingListener signalingListener) {
        // The contains check stops double registration, so a listener added twice still gets one
        // callback per event.
        if (!signalingListeners.contains(signalingListener)) {
            signalingListeners.add(signalingListener);
        }
    }

    public void removeSignalingListener(QBSignalingChannel.SignalingListener signalingListener) {
        signalingListeners.remove(signalingListener);
    }

    /**
     * Returns the live list itself; VideoSenderChannel walks it to report send errors.
     */
    public List<QBSignalingChannel.SignalingListener> getSignalingListeners() {
        return signalingListeners;
    }

    @Override
    public void processMessage(QBSignaling signal, Message message) {
        lo.g("message received");

        // A message with a delay extension was stored and delivered later, so it is ignored to
        // keep old offers from being treated as new.
        if (!isMessageOnline(message)) return;

        // The numeric user id is taken from the sender address; only the full name is filled in
        // from the message.
        int fromUserId = QBChatUtils.parseQBUser(message.getFrom());
        QBUser fromUser = new QBUser(fromUserId);
        String opponentName = "";
        // Stays 0 when callType is absent or not a number, which notifyOnCall maps to audio.
        int callType = 0;
        String reasonString;

        QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE signalingType = null;

        PacketExtension extension = message.getExtension("extraParams", "jabber:client");
        // Messages without this extension are ignored, as are those with no usable signaling type
        // below.
        if (extension != null && extension instanceof QBChatMessageExtension) {

            QBChatMessageExtension msgExtension = (QBChatMessageExtension) extension;

            opponentName = !TextUtils.isEmpty(msgExtension.getProperty("full_name"))
                    ? msgExtension.getProperty("full_name") : opponentName;
            fromUser.setFullName(opponentName);

            if (!TextUtils.isEmpty(msgExtension.getProperty("callType"))) {
                try {
                    // A malformed value only prints a stack trace, and the call is still delivered
                    // with callType 0.
                    callType = Integer.parseInt(msgExtension.getProperty("callType"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            String signalingRawType = msgExtension.getProperty("videochat_signaling_type");
            if (!TextUtils.isEmpty(signalingRawType)) {
                try {
                    // valueOf needs the exact enum name, so a misspelled or unknown type leaves
                    // signalingType null and the message is dropped.
                    signalingType = QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.valueOf(signalingRawType);
                } catch (IllegalArgumentException exception) {
                    lo.ge("unknown signaling type");
                }
            }

            if (signalingType == null) {
                return;
            }

            // May be null when the sender left it out; it is passed through as is.
            String session = msgExtension.getProperty("sessionID");
            SessionDescription sdp;
            QBSignalingChannel.PLATFORM platform;
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation;
            QBSignalingChannel.STOP_REASON stop_reason;
            IceCandidate candidate;

            switch (signalingType) {
                case qbvideochat_call:
                    // An offer's SDP is wrapped as OFFER and an accept's as ANSWER, matching the
                    // message roles.
                    sdp = new SessionDescription(SessionDescription.Type.OFFER, msgExtension.getProperty("sdp"));
                    platform = obtainPlatformFromMessage(msgExtension);
                    orientation = obtainOrientationFromMessage(msgExtension);
                    notifyOnCall(callType, fromUser, session, sdp, platform, orientation, null);
                    break;
                case qbvideochat_acceptCall:
                    sdp = new SessionDescription(SessionDescription.Type.ANSWER, msgExtension.getProperty("sdp"));
                    platform = obtainPlatformFromMessage(msgExtension);
                    orientation = obtainOrientationFromMessage(msgExtension);
                    notifyAcceptCall(fromUser, session, sdp, platform, orientation, null);
                    break;
                case qbvideochat_rejectCall:
                    notifyRejectCall(fromUser, session);
                    break;
                case qbvideochat_candidate:
                    try {
                        // A missing sdpMLineIndex makes parseInt throw NumberFormatException, so
                        // the candidate is logged and dropped instead of delivered.
                        int sdpLineIndex = Integer.parseInt(msgExtension.getProperty("sdpMLineIndex"));
                        String sdpMid = msgExtension.getProperty("sdpMid");
                        String sdpCandidate = msgExtension.getProperty("candidate");

                        candidate = new IceCandidate(sdpMid, sdpLineIndex, sdpCandidate);
                        notifyCandidates(fromUser, session, candidate);
                    } catch (NumberFormatException exception) {
                        lo.ge("error parse ice candidate");
                    }
                    break;
                case qbvideochat_callParametersChanged:
                    try {
                        orientation = obtainOrientationFromMessage(msgExtension);
                        notifyOnParametersChanged(fromUser, session, orientation, null);
                    } catch (NumberFormatException exception) {
                        lo.ge("error parse ice candidate");
                    }
                    break;

                case qbvideochat_stopCall:
                    reasonString = msgExtension.getProperty("reason");
                    lo.g("stop reason" + reasonString);
                    // Default when the reason is missing or unknown: a stop with reason "foo"
                    // reaches listeners as OpponentDidNotAnswer.
                    stop_reason = QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_OpponentDidNotAnswer;

                    if (!TextUtils.isEmpty(reasonString)) {
                        try {
                            stop_reason = QBSignalingChannel.STOP_REASON.valueOf(reasonString);
                        } catch (IllegalArgumentException exception) {
                            lo.ge("unknown stop reason");
                        }
                    }
                    notifyStopCall(fromUser, session, stop_reason);
                    break;
            }
        }
    }

    private void notifyStopCall(QBUser qbUser, String session, QBSignalingChannel.STOP_REASON reason) {
        // One StopConfig instance is shared by all listeners, so a change made by one listener is
        // seen by the next.
        StopConfig stopConfig = new StopConfig(qbUser, session, reason);
        for (QBSignalingChannel.SignalingListener signalingListener : signalingListeners) {
            signalingListener.onStop(stopConfig);
        }
    }

    private void notifyCandidates(QBUser qbUser, String session, IceCandidate candidate) {
        CandidateConfig candidateConfig = new CandidateConfig(qbUser, session, candidate);
        for (QBSignalingChannel.SignalingListener signalingListener : signalingListeners) {
            signalingListener.onIceCandidate(candidateConfig);
        }
    }

    private void notifyRejectCall(QBUser qbUser, String sessionID) {
        ConnectionConfig connectionConfig = new ConnectionConfig(qbUser, sessionID);
        for (QBSignalingChannel.SignalingListener signalingListener : signalingListeners) {
            signalingListener.onRejected(connectionConfig);
        }
    }

    private void notifyAcceptCall(QBUser qbUser, String session, SessionDescription sessionDescription,
                                  QBSignalingChannel.PLATFORM platform, QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation, Map<String, String> params) {
        // The remote user goes in as the constructor's first argument, unlike notifyOnCall, which
        // passes null and sets the sender separately.
        CallConfig callConfig = new CallConfig(qbUser, session, orientation);
        callConfig.setSessionDescription(sessionDescription);
        callConfig.setDevicePlatform(platform);
        for (QBSignalingChannel.SignalingListener signalinglistener : signalingListeners) {
            signalinglistener.onAccepted(callConfig);
        }
    }

    private void notifyOnCall(int callType, QBUser sender, String session, SessionDescription sessionDescription,
                              QBSignalingChannel.PLATFORM platform, QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation, Map<String, String> extraParams) {
        // The sender is set through setFromUser, and the session is given both to the constructor
        // and to setConnectionSession.
        CallConfig callConfig = new CallConfig(null, session, orientation);
        callConfig.setFromUser(sender);

        // Only the value 1 selects video; 0 (absent) or any other number gives audio.
        WebRTC.MEDIA_STREAM callStreamType = callType == 1 ? WebRTC.MEDIA_STREAM.VIDEO : WebRTC.MEDIA_STREAM.AUDIO;
        callConfig.setCallStreamType(callStreamType);
        callConfig.setSessionDescription(sessionDescription);
        callConfig.setDevicePlatform(platform);
        callConfig.setConnectionSession(session);
        for (QBSignalingChannel.SignalingListener signalingListener : signalingListeners) {
            signalingListener.onCall(callConfig);
        }
    }

    private void notifyOnParametersChanged(QBUser qbUser, String session, QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation, Map<String, String> params) {
        // Only orientation reaches listeners; a platform sent with the change is not read.
        PlatformConfig platformConfig = new PlatformConfig(qbUser, session, orientation);
        for (QBSignalingChannel.SignalingListener signalingListener : signalingListeners) {
            signalingListener.onParametersChanged(platformConfig);
        }
    }

    private QBSignalingChannel.PLATFORM obtainPlatformFromMessage(QBChatMessageExtension msgExtension) {
        String platformRawType = msgExtension.getProperty("platform");
        // Used when the property is missing or not an enum name.
        QBSignalingChannel.PLATFORM platform = QBSignalingChannel.PLATFORM.android;
        if (!TextUtils.isEmpty(platformRawType)) {
            try {
                platform = QBSignalingChannel.PLATFORM.valueOf(platformRawType);
            } catch (IllegalArgumentException exception) {
                lo.ge("unknown platform");
            }
        }
        return platform;
    }


    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION obtainOrientationFromMessage(QBChatMessageExtension msgExtension) {
        String orientationRawType = msgExtension.getProperty("device_orientation");
        // landscape_left is used when the orientation is missing or not an enum name.
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation = QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left;
        if (!TextUtils.isEmpty(orientationRawType)) {
            try {
                orientation = QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.valueOf(orientationRawType);
            } catch (IllegalArgumentException exception) {
                lo.ge("unknown device orientation");
            }
        }
        return orientation;
    }

    /**
     * True when the message has no delay extension. An exception while reading it, such as a
     * failed cast, also counts as online.
     */
    private boolean isMessageOnline(Message message){
        DelayInformation inf = null;
        try {
            inf = (DelayInformation)message.getExtension("x", "jabber:x:delay");
        } catch (Exception e) {
            lo.g("message online");
        }

        return inf == null;

    }
}
