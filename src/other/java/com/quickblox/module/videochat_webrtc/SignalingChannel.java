/*
 * Carries WebRTC call signaling over private XMPP chat messages. The send methods turn config
 * objects into messages of custom qbvideochat types. Each message carries the SDP or candidate
 * JSON in its body, plus an "extraParams" extension with the sender's full name, an avatar, an
 * optional call type and a session value. A listener registered at construction accepts only those
 * message types and drops delayed (offline) messages. It parses the rest into configs and fans
 * them out to every registered MessageHandler through the notify methods.
 */
package com.quickblox.module.videochat_webrtc;

import android.text.TextUtils;

import com.quickblox.internal.core.helper.Lo;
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
import com.quickblox.module.videochat_webrtc.utils.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SignalingChannel extends BaseSignalingChannel {
    private static final String TAG = WebRTC.TAG;
    private Lo log = new Lo(new WebRTC());

    // Uses the private chat instance held by the QBChatService singleton.
    public SignalingChannel() {
        this(QBChatService.getInstance().getPrivateChatInstance());
    }

    public SignalingChannel(QBPrivateChat chat) {
        super(chat);
        // Registers the listener on the chat field that the super constructor set, so it must run
        // after super.
        init(chat);
    }


    @Override
    public void sendReject(ConnectionConfig config) {
        // The body is empty. The receiver acts on the message type alone.
        sendMessage(config.getParticipant(), "", Message.Type.qbvideochat_rejectCall);
    }

    @Override
    public void sendCall(CallConfig config) {
            // Passing the stream code adds the callType extra. VIDEO sends 1 and AUDIO sends 2,
            // and the receiver maps 1 back to VIDEO.
            sendMessage(config.getParticipant(), config.getSessionDescription().description, Message.Type.qbvideochat_call,config.getCallStreamType().getCodeValue());
    }

    @Override
    public void sendAccept(CallConfig config) {
        sendMessage(config.getParticipant(), config.getSessionDescription().description, Message.Type.qbvideochat_acceptCall);
    }

    @Override
    public void sendNewParameters(PlatformConfig config) {
    }

    @Override
    public void sendStop(StopConfig config) {
        // The reason string goes in the body, but the receiver ignores the body and always reports
        // a manual stop.
        sendMessage(config.getParticipant(), STOP_REASON.kStopVideoChatCallStatus_Manually.toString(), Message.Type.qbvideochat_stopCall);
    }

    @Override
    public void sendMessage(Message message) {
    }

    @Override
    public void sendCandidate(CandidateConfig config) {
            // The candidate is serialized as a JSON object under the ICE_CANDIDATE_MODEL keys,
            // which processMessage reads back into an IceCandidate.
            Map map = new HashMap();
            IceCandidate candidate = config.getIceCandidate();

            map.put(WebRTC.ICE_CANDIDATE_MODEL.SDP_LINE_INDEX, candidate.sdpMLineIndex);
            map.put(WebRTC.ICE_CANDIDATE_MODEL.SDP_MID, candidate.sdpMid);
            map.put(WebRTC.ICE_CANDIDATE_MODEL.CANDIDATE, candidate.sdp);
            String iceCandidateString = JsonUtility.modelToString(map);
            sendMessage(config.getParticipant(), iceCandidateString, Message.Type.qbvideochat_candidate);
    }

    private void init(QBPrivateChat chat) {
        this.chat.addChatMessageListener(new VideoWebRtcChatListener());
    }

    private static final String AVATAR = "https://avatars.example/profile.png";


    private void sendMessage(QBUser participant, String messageBody, Message.Type messageType) {
        // A call type of 0 means that no callType extra is added.
        sendMessage(participant, messageBody, messageType,0);

    }

    private void sendMessage(QBUser participant, String messageBody, Message.Type messageType, int callType) {
        // The message is addressed to the participant's full chat login and has the given
        // signaling type.
        Message notification = new Message(QBChatUtils.getChatLoginFull(participant), messageType);
        notification.setBody(messageBody);
        HashMap<String, String> messageExtraFields = new HashMap<String, String>();
        // Reads the full name of the currently logged-in chat user, so a user must be set on
        // QBChatService before anything is sent.
        messageExtraFields.put("full_name", QBChatService.getInstance().getUser().getFullName());
        messageExtraFields.put("avatar", AVATAR);
        // Only nonzero call types are written, so reject, accept, stop and candidate messages
        // carry no callType.
        if (callType!=0){
            log.g("calltype="+callType);
            messageExtraFields.put("callType", String.valueOf(callType));
        }
        DefaultPacketExtension messageExtension = generateMessageExtension(messageExtraFields, "1090");
        notification.addExtension(messageExtension);
        try {
            chat.sendMessage(notification);
        } catch (XMPPException e) {
            e.printStackTrace();
            List<String> error = new ArrayList<String>();
            error.add("Connection failed. Please check your internet connection." +
                    "Or check you chat settings");
            notifyListenersErrors(error);
        }
    }

    private DefaultPacketExtension generateMessageExtension(HashMap<String, String> values, String conversationId) {
        // The element name and namespace here must match those that processMessage looks up on
        // incoming messages.
        DefaultPacketExtension messageExtension = new DefaultPacketExtension("extraParams", "jabber:client");

        if (values != null) {
            Set<String> keys = values.keySet();

            for (String field : keys) {
                messageExtension.setValue(field, values.get(field));
            }
        }
        // This is set after the loop, so it replaces any "session" entry that came in values.
        messageExtension.setValue("session",conversationId);

        return messageExtension;
    }

    private void notifyListenersErrors(List<String> errors) {
        // Each notify method builds one config and passes that same object to every handler in
        // list order.
        for (MessageHandler messageHandler : messageHandlers) {
            messageHandler.onError(errors);
        }
    }

    private void notifyStopCall(QBUser user, String sessionID, STOP_REASON stopReason) {
        StopConfig config = new StopConfig(user, sessionID, stopReason);
        for (MessageHandler messageHandler : messageHandlers) {
            messageHandler.onStop(config);
        }
    }

    private void notifyCandidates(QBUser participant, String session, IceCandidate candidate) {
        CandidateConfig config = new CandidateConfig(participant, session, candidate);
        for (MessageHandler messageHandler : messageHandlers) {
            messageHandler.onIceCandidate(config);
        }
    }

    private void notifyRejectCall(QBUser participant, String session) {
        ConnectionConfig config = new ConnectionConfig(participant, session);
        for (MessageHandler messageHandler : messageHandlers) {
            messageHandler.onRejected(config);
        }
    }

    private void notifyAcceptCall(QBUser participant, String sessionID, SessionDescription sdp, PLATFORM devicePlatform, PLATFORM_DEVICE_ORIENTATION orientation, Map<String, String> connectionParams) {
        CallConfig config = new CallConfig(participant, sessionID, orientation);
        config.setSessionDescription(sdp);
        config.setDevicePlatform(devicePlatform);
        for (MessageHandler messageHandler : messageHandlers) {
            messageHandler.onAccepted(config);
        }
    }

    private void notifyOnCall(int callType, QBUser participant, String sessionID, SessionDescription sdp, PLATFORM devicePlatform, PLATFORM_DEVICE_ORIENTATION orientation, Map<String, String> connectionParams) {
        CallConfig config = new CallConfig(participant, sessionID, orientation);
        // Only code 1 selects VIDEO. A missing, unparsable or other value leaves 0 or that value,
        // which selects AUDIO.
        config.setCallStreamType(callType == WebRTC.AUDIO_VIDEO_CALL ? WebRTC.MEDIA_STREAM.VIDEO : WebRTC.MEDIA_STREAM.AUDIO);
        config.setSessionDescription(sdp);
        config.setDevicePlatform(devicePlatform);
        config.setConnectionSession(sessionID);
        for (MessageHandler messageHandler : messageHandlers) {
            messageHandler.onCall(config);
        }
    }

    private void notifyOnParametersChanged(QBUser participant, String sessionID, PLATFORM_DEVICE_ORIENTATION orientation, Map<String, String> connectionParams) {
        PlatformConfig config = new PlatformConfig(participant, sessionID, orientation);
        for (MessageHandler messageHandler : messageHandlers) {
            messageHandler.onParametersChanged(config);
        }
    }


    private class VideoWebRtcChatListener implements ChatMessageListener {
        @Override
        public boolean accept(Message.Type messageType) {
            // Only these five signaling types reach processMessage. All other chat messages are
            // left to other listeners.
            switch (messageType) {
                case qbvideochat_call:
                case qbvideochat_acceptCall:
                case qbvideochat_rejectCall:
                case qbvideochat_candidate:
                case qbvideochat_stopCall:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void processMessage(Message message) {
            // Messages stored while the user was offline are dropped, so stale signaling from an
            // older call is not acted on.
            if (!isMessageOnline(message)){
                return;
            }
            String messageBody = message.getBody();

            // The participant is built only from the sender id parsed out of the from address and
            // the name in the extension.
            int senderId = QBChatUtils.parseQBUser(message.getFrom());
            QBUser participant = new QBUser(senderId);
            String participantName = "";
            int callType =0;
            PacketExtension packetExtension = message.getExtension("extraParams", "jabber:client");
            if (packetExtension != null && packetExtension instanceof DefaultPacketExtension) {
                DefaultPacketExtension defaultPacketExtension = (DefaultPacketExtension) packetExtension;
                String full_name = defaultPacketExtension.getValue("full_name");
                // A missing or empty full_name leaves the name as "".
                participantName = !TextUtils.isEmpty(full_name) ? full_name : participantName;
                String callTypeRaw = defaultPacketExtension.getValue("callType");
                // A callType of "abc" throws and leaves callType at 0. A missing callType also
                // stays 0. In both cases the call is treated as audio.
                if (!TextUtils.isEmpty(callTypeRaw))
                    try {
                        callType = Integer.parseInt(callTypeRaw);
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
            }

            participant.setFullName(participantName);
            // Every incoming notification gets this same fixed session string, whatever the
            // message carried.
            String session = "121212121212l";
            SessionDescription sessionDescription;
            SignalingChannel.this.log.g("message received");
            switch (message.getType()) {
                case qbvideochat_call:
                    // A call body is taken as the offer SDP. An accept body is taken as the answer
                    // SDP.
                    sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, messageBody);
                    // Platform and orientation are fixed values, not read from the message.
                    // Connection params are passed as null.
                    SignalingChannel.this.notifyOnCall(callType,participant, session, sessionDescription, PLATFORM.android, PLATFORM_DEVICE_ORIENTATION.landscape_left, null);
                    break;
                case qbvideochat_acceptCall:
                    sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, messageBody);
                    SignalingChannel.this.notifyAcceptCall(participant, session, sessionDescription, PLATFORM.android, PLATFORM_DEVICE_ORIENTATION.landscape_left, null);
                    break;
                case qbvideochat_rejectCall:
                    SignalingChannel.this.notifyRejectCall(participant, session);
                    break;
                case qbvideochat_candidate:
                    try {
                        // The body must be the JSON written by sendCandidate. If it fails to parse
                        // as JSON, the failure is only logged and no candidate is passed on.
                        JSONObject sdpPackage = new JSONObject(messageBody);
                        IceCandidate candidate = new IceCandidate((String) sdpPackage.get(WebRTC.ICE_CANDIDATE_MODEL.SDP_MID),
                                sdpPackage.getInt(WebRTC.ICE_CANDIDATE_MODEL.SDP_LINE_INDEX),
                                (String) sdpPackage.get(WebRTC.ICE_CANDIDATE_MODEL.CANDIDATE));
                        SignalingChannel.this.notifyCandidates(participant, session, candidate);
                    } catch (JSONException e) {
                        SignalingChannel.this.log.g("error parse ice candidate");
                    }
                    break;
                case qbvideochat_stopCall:
                    // The stop reason is always reported as manual, whatever the body says.
                    SignalingChannel.this.notifyStopCall(participant, session, STOP_REASON.kStopVideoChatCallStatus_Manually);
                    break;
            }
        }
    }

    private boolean isMessageOnline(Message message){
        // A "jabber:x:delay" extension marks a message that was stored and delivered late. The
        // method returns true only when that extension is absent.
        DelayInformation delayInformation = null;
        try{
            delayInformation = (DelayInformation) message.getExtension("x", "jabber:x:delay");
        }catch(Exception e){
            log.g("message online");
        }
        //Check if message came when user was offline
        return (delayInformation == null);
    }



}
