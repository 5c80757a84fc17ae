/*
 * Carries call signaling as XMPP headline messages whose fields sit in one "extraParams"
 * extension. Each send method clears a shared map, fills the fields for its signal and hands it to
 * sendMessage. sendMessage adds sender name, avatar, call type and session id, builds the
 * extension with the signaling type, and sends through the inherited chat. A send failure reaches
 * every handler as onError. Incoming headline messages go to the inner listener registered in
 * init, which drops delayed ones, parses the fields with defaults for missing or unknown values,
 * and passes a config object to every handler through the notify methods.
 */
package com.quickblox.module.videochat_webrtc;

import android.text.TextUtils;

import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.CandidateConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.model.PlatformConfig;
import com.quickblox.module.videochat_webrtc.model.StopConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class ExtensionSignalingChannel extends BaseSignalingChannel {
    /**
     * One map reused by every send. Each send method clears it first, so it holds only the current
     * message's fields.
     */
    private Map<String, String> extraParams;
    /**
     * Sent as the avatar value in every outgoing message.
     */
    private static final String AVATAR = "https://images.example/avatar.png";

    public ExtensionSignalingChannel() {
        this(QBChatService.getInstance().getPrivateChatInstance());
    }

    public ExtensionSignalingChannel(QBPrivateChat chat) {
        super(chat);
        // Runs after the super constructor because it registers the listener on the chat field
        // that the super constructor set, not on its own parameter.
        init(chat);
    }

    @Override
    public void sendCall(CallConfig callConfig) {
        extraParams.clear();
        // The orientation enum name goes out as text, and the receiver maps it back with valueOf
        // in obtainOrientationFromMessage.
        extraParams.put("device_orientation", callConfig.getDeviceOrientation().toString());
        extraParams.put("sdp", callConfig.getSessionDescription().description);
        extraParams.put("platform", PLATFORM.android.toString());
        // The call type code comes from the stream type. A zero code would leave callType out of
        // the message.
        sendMessage(extraParams, callConfig.getParticipant(), ISignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_call,
                callConfig.getCallStreamType().getCodeValue(), callConfig.getConnectionSession());
    }

    @Override
    public void sendAccept(CallConfig callConfig) {
        extraParams.clear();
        extraParams.put("device_orientation", callConfig.getDeviceOrientation().toString());
        extraParams.put("sdp", callConfig.getSessionDescription().description);
        extraParams.put("platform", PLATFORM.android.toString());
        // Call type 0 means sendMessage omits callType from an accept.
        sendMessage(extraParams, callConfig.getParticipant(), ISignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_acceptCall, 0, callConfig.getConnectionSession());
    }

    @Override
    public void sendNewParameters(PlatformConfig platformConfig) {
        // Carries only orientation and platform, with no SDP.
        extraParams.clear();
        extraParams.put("device_orientation", platformConfig.getDeviceOrientation().toString());
        extraParams.put("platform", PLATFORM.android.toString());
        sendMessage(extraParams, platformConfig.getParticipant(), VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_callParametersChanged, 0, platformConfig.getConnectionSession());
    }

    @Override
    public void sendCandidate(CandidateConfig candidateConfig) {
        extraParams.clear();
        IceCandidate iceCandidate = candidateConfig.getIceCandidate();
        // The index is sent as text. The receiver parses it back with Integer.parseInt and drops
        // the candidate if it is not a number.
        extraParams.put("sdpMLineIndex", String.valueOf(iceCandidate.sdpMLineIndex));
        extraParams.put("sdpMid", iceCandidate.sdpMid);
        extraParams.put("candidate", iceCandidate.sdp);
        sendMessage(extraParams, candidateConfig.getParticipant(), VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_candidate, 0, candidateConfig.getConnectionSession());
    }

    @Override
    public void sendStop(StopConfig connectionConfig) {
        extraParams.clear();
        // The reason enum name is sent. The receiver restores it with valueOf and falls back to
        // OpponentDidNotAnswer.
        extraParams.put("reason", connectionConfig.getStopReason().toString());
        sendMessage(extraParams, connectionConfig.getParticipant(), VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_stopCall, 0, connectionConfig.getConnectionSession());
    }

    @Override
    public void sendMessage(Message message) {
    }

    @Override
    public void sendReject(ConnectionConfig connectionConfig) {
        extraParams.clear();
        // A reject always carries the Manually reason. The receiving reject branch does not read
        // it.
        extraParams.put("reason", STOP_REASON.kStopVideoChatCallStatus_Manually.toString());
        sendMessage(extraParams, connectionConfig.getParticipant(), VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_rejectCall, 0, connectionConfig.getConnectionSession());
    }

    private void init(QBPrivateChat qbPrivateChat) {
        // Listener registration happens before the map is created. This is harmless because the
        // listener never touches the map.
        chat.addChatMessageListener(new VideoWebRtcChatListener());
        extraParams = new HashMap<String, String>();
    }


    private void sendMessage(Map<String, String> extraParams, QBUser user, VIDEO_CHAT_SIGNALING_TYPE signalingType, int callType,
                             String currentSession) {
        // Addressed to the user's full chat login. The headline type matches what the inner
        // listener's accept lets through on the other side.
        Message message = new Message(QBChatUtils.getChatLoginFull(user), Message.Type.headline);
        extraParams.put("full_name", QBChatService.getInstance().getUser().getFullName());
        extraParams.put("avatar", AVATAR);
        // Zero means no call type. The receiver also treats a missing callType as 0.
        if (callType != 0) {
            lo.g("calltype=" + callType);
            extraParams.put("callType", String.valueOf(callType));
        }
        extraParams.put("sessionID", currentSession);
        DefaultPacketExtension extension = generateMessageExtension(extraParams, signalingType);
        message.addExtension(extension);
        // Send failures are not rethrown. They become one error string passed to every handler's
        // onError.
        try {
            chat.sendMessage(message);
        } catch (XMPPException e) {
            e.printStackTrace();
            List<String> errors = new ArrayList<String>();
            errors.add("Connection failed. Please check your internet connection.Or check you chat settings");
            notifyListenersErrors(errors);
        }
    }

    private DefaultPacketExtension generateMessageExtension(Map<String, String> extraParams, VIDEO_CHAT_SIGNALING_TYPE signalingType) {
        // Element name and namespace must match the pair the receiver passes to getExtension, or
        // incoming messages are ignored.
        DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "jabber:client");
        if (extraParams != null) {
            for (String extraParamKeys : extraParams.keySet()) {
                extension.setValue(extraParamKeys, extraParams.get(extraParamKeys));
            }
        }
        // Set after the map entries, so it wins over any map key of the same name.
        extension.setValue("videochat_signaling_type", signalingType.toString());
        return extension;
    }


    private void notifyListenersErrors(List<String> errors) {
        for (MessageHandler handler : messageHandlers) {
            handler.onError(errors);
        }
    }

    private void notifyStopCall(QBUser user, String sessionID, STOP_REASON reason) {
        // One config object is built and the same instance is passed to every handler.
        StopConfig stopConfig = new StopConfig(user, sessionID, reason);
        for (MessageHandler handler : messageHandlers) {
            handler.onStop(stopConfig);
        }
    }

    private void notifyCandidates(QBUser user, String sessionID, IceCandidate candidate) {
        CandidateConfig candidateConfig = new CandidateConfig(user, sessionID, candidate);
        for (MessageHandler handler : messageHandlers) {
            handler.onIceCandidate(candidateConfig);
        }
    }

    private void notifyRejectCall(QBUser user, String sessionID) {
        ConnectionConfig connectionConfig = new ConnectionConfig(user, sessionID);
        for (MessageHandler handler : messageHandlers) {
            handler.onRejected(connectionConfig);
        }
    }

    private void notifyAcceptCall(QBUser user, String sessionID, SessionDescription sessionDescription, PLATFORM platform,
                                  PLATFORM_DEVICE_ORIENTATION deviceOrientation, Map<String, String> extraParams) {
        // The accept config gets the session id only through the constructor. notifyOnCall also
        // sets the connection session explicitly.
        CallConfig callConfig = new CallConfig(user, sessionID, deviceOrientation);
        callConfig.setSessionDescription(sessionDescription);
        callConfig.setDevicePlatform(platform);
        for (MessageHandler handler : messageHandlers) {
            handler.onAccepted(callConfig);
        }
    }


    private void notifyOnCall(int callType, QBUser user, String sessionID, SessionDescription sessionDescription, PLATFORM platform,
                              PLATFORM_DEVICE_ORIENTATION deviceOrientation, Map<String, String> extraParams) {
        CallConfig callConfig = new CallConfig(user, sessionID, deviceOrientation);
        // Only AUDIO_VIDEO_CALL gives VIDEO. Any other value, including the 0 left by a missing or
        // unparseable callType, gives AUDIO.
        WebRTC.MEDIA_STREAM callStreamType = (callType == WebRTC.AUDIO_VIDEO_CALL) ? WebRTC.MEDIA_STREAM.VIDEO : WebRTC.MEDIA_STREAM.AUDIO;
        callConfig.setCallStreamType(callStreamType);
        callConfig.setSessionDescription(sessionDescription);
        callConfig.setDevicePlatform(platform);
        callConfig.setConnectionSession(sessionID);
        for (MessageHandler handler : messageHandlers) {
            handler.onCall(callConfig);
        }
    }

    private void notifyOnParametersChanged(QBUser user, String sessionID, PLATFORM_DEVICE_ORIENTATION deviceOrientation,
                                           Map<String, String> extraParams) {
        PlatformConfig platformConfig = new PlatformConfig(user, sessionID, deviceOrientation);
        for (MessageHandler handler : messageHandlers) {
            handler.onParametersChanged(platformConfig);
        }
    }


    /**
     * Turns incoming headline messages into handler notifications. Messages with no extension or
     * no known signaling type produce nothing.
     */
    private class VideoWebRtcChatListener implements ChatMessageListener {
        @Override
        public void processMessage(Message message) {
            int opponentId;
            QBUser user;
            DefaultPacketExtension msgExtension;
            String fullName = "";
            int callType = 0;
            lo.g("message received");
            // Messages carrying a delay stamp are dropped, so signals stored while this client was
            // offline never reach handlers.
            if (!isMessageOnline(message)) {
                return;
            }

            // The user is built from the numeric id parsed from the sender address, plus the full
            // name from the message.
            opponentId = QBChatUtils.parseQBUser(message.getFrom());
            user = new QBUser(opponentId);
            VIDEO_CHAT_SIGNALING_TYPE videoChatSignalingType = null;
            PacketExtension pExt = message.getExtension("extraParams", "jabber:client");
            if (pExt != null && pExt instanceof DefaultPacketExtension) {
                msgExtension = (DefaultPacketExtension) pExt;
                // A missing or empty full_name leaves the name as an empty string.
                fullName = (!TextUtils.isEmpty(msgExtension.getValue("full_name"))) ? msgExtension.getValue("full_name") : fullName;
                user.setFullName(fullName);
                if (!TextUtils.isEmpty(msgExtension.getValue("callType"))) {
                    // An unparseable callType is logged and stays 0, which later means an audio
                    // call.
                    try {
                        callType = Integer.parseInt(msgExtension.getValue("callType"));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }

                String videoChatTypeSignalRaw = msgExtension.getValue("videochat_signaling_type");
                if (!TextUtils.isEmpty(videoChatTypeSignalRaw)) {
                    try {
                        videoChatSignalingType = ISignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.valueOf(videoChatTypeSignalRaw);
                    } catch (IllegalArgumentException iae) {
                        lo.ge("unknown signaling type " + videoChatTypeSignalRaw);
                    }
                }
                // A missing or unrecognised signaling type ends processing here.
                if (videoChatSignalingType == null) {
                    return;
                }

                String sessionID = msgExtension.getValue("sessionID");

                // The error type has no case, so it is received and ignored.
                switch (videoChatSignalingType) {
                    case qbvideochat_call:
                        // A call carries the caller's OFFER SDP. An accept carries the ANSWER in
                        // the same sdp field.
                        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER,
                                msgExtension.getValue("sdp"));
                        PLATFORM platform = obtainPlatformFromMessage(msgExtension);
                        PLATFORM_DEVICE_ORIENTATION deviceOrientation = obtainOrientationFromMessage(msgExtension);
                        notifyOnCall(callType, user, sessionID, sessionDescription, platform, deviceOrientation, null);
                        break;
                    case qbvideochat_acceptCall:
                        SessionDescription sessionDescriptionAccept = new SessionDescription(SessionDescription.Type.ANSWER,
                                msgExtension.getValue("sdp"));
                        PLATFORM platformAccept = obtainPlatformFromMessage(msgExtension);
                        PLATFORM_DEVICE_ORIENTATION platformDeviceOrientation = obtainOrientationFromMessage(msgExtension);
                        notifyAcceptCall(user, sessionID, sessionDescriptionAccept, platformAccept, platformDeviceOrientation, null);
                        break;
                    case qbvideochat_rejectCall:
                        notifyRejectCall(user, sessionID);
                        break;
                    case qbvideochat_candidate:
                        try {
                            // A missing or non-numeric index makes parseInt throw
                            // NumberFormatException, so the candidate is logged and dropped.
                            int sdpMLineIndex = Integer.parseInt(msgExtension.getValue("sdpMLineIndex"));
                            String sdpMid = msgExtension.getValue("sdpMid");
                            String sdpCandidate = msgExtension.getValue("candidate");
                            IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdpCandidate);
                            notifyCandidates(user, sessionID, iceCandidate);
                        } catch (NumberFormatException nfe) {
                            lo.ge("error parse ice candidate");
                        }
                        break;
                    case qbvideochat_callParametersChanged:
                        try {
                            PLATFORM_DEVICE_ORIENTATION newOrientation = obtainOrientationFromMessage(msgExtension);
                            notifyOnParametersChanged(user, sessionID, newOrientation, null);
                        } catch (NumberFormatException nfe) {
                            lo.ge("error parse ice candidate");
                        }
                        break;
                    case qbvideochat_stopCall:
                        String reasonString = msgExtension.getValue("reason");
                        lo.g("stop reason" + reasonString);
                        // OpponentDidNotAnswer is used when the reason is missing or not a known
                        // enum name.
                        STOP_REASON stop_reason = ISignalingChannel.STOP_REASON.kStopVideoChatCallStatus_OpponentDidNotAnswer;
                        if (!TextUtils.isEmpty(reasonString)) {
                            try {
                                stop_reason = ISignalingChannel.STOP_REASON.valueOf(reasonString);
                            } catch (IllegalArgumentException iae) {
                                lo.ge("unknown stop reason " + reasonString);
                            }
                        }
                        notifyStopCall(user, sessionID, stop_reason);
                        break;
                }
            }
        }

        @Override
        public boolean accept(Message.Type type) {
            switch (type) {
                case headline:
                    return true;
                default:
                    return false;
            }

        }
    }

    /**
     * Defaults to android. For example "ios" gives ios, but "iphone" is logged and stays android.
     */
    private PLATFORM obtainPlatformFromMessage(DefaultPacketExtension msgExtension) {
        String platformTypeRaw = msgExtension.getValue("platform");
        PLATFORM platform = PLATFORM.android;
        if (!TextUtils.isEmpty(platformTypeRaw)) {
            try {
                platform = PLATFORM.valueOf(platformTypeRaw);
            } catch (IllegalArgumentException iae) {
                lo.ge("unknown platform " + platformTypeRaw);
            }
        }
        return platform;
    }

    /**
     * Defaults to landscape_left when the field is missing or not a known constant name.
     */
    private PLATFORM_DEVICE_ORIENTATION obtainOrientationFromMessage(DefaultPacketExtension msgExtension) {
        String orientationTypeRaw = msgExtension.getValue("device_orientation");
        PLATFORM_DEVICE_ORIENTATION deviceOrientation = PLATFORM_DEVICE_ORIENTATION.landscape_left;
        if (!TextUtils.isEmpty(orientationTypeRaw)) {
            try {
                deviceOrientation = PLATFORM_DEVICE_ORIENTATION.valueOf(orientationTypeRaw);
            } catch (IllegalArgumentException iae) {
                lo.ge("unknown device orientation " + orientationTypeRaw);
            }
        }
        return deviceOrientation;
    }

    /**
     * True when there is no delay extension. If the lookup or cast throws, delayInformation stays
     * null and the message still counts as online.
     */
    private boolean isMessageOnline(Message message) {
        DelayInformation delayInformation = null;
        try {
            delayInformation = (DelayInformation) message.getExtension("x", "jabber:x:delay");
        } catch (Exception e) {
            lo.g("message online");
        }
        return (delayInformation == null);
    }
}
