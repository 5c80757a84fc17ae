/*
 * Builds the Smack Message objects used for video chat signalling: call, accept, reject, stop,
 * peer-to-peer-not-possible, public address, TURN relay address and the start-call notice. Each
 * builder creates a Message with an empty recipient and a video-chat type. It then attaches one
 * extension from getMessageExtension, holding any custom entries plus sessionID. The two address
 * builders also put the address string in the body. Only getStartCallMessage sets a recipient and
 * uses the plain chat type, and every message is returned without being sent.
 */
package com.quickblox.module.videochat.model.utils;

import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.MessageExtension;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.objects.VideoChatTransferProtocol;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;

public class XMPPMessagesGenerator {

    /**
     * The address goes into the body unchanged, and the extension holds the protocol entry plus
     * sessionID.
     */
    public static Message getPublicAddressMsg(String ipAddress, String sessionID, VideoChatTransferProtocol protocol) {
        Debugger.logConnection("sendPublicAddressMsg = "+ipAddress);
        Message message = new Message("", Message.Type.qbvideochat_sendPublicAddress);

        // Capacity 1 fits because this map only ever holds the protocol entry; sessionID is added
        // to the extension, not to this map.
        HashMap<String, String> extraParams = new HashMap<String, String>(1);
        // getTransferProtocol reads "udp" back as UDP and everything else as TCP; a null protocol
        // throws here.
        if(protocol.equals(VideoChatTransferProtocol.UDP)){
            extraParams.put(VideoChatConstants.PROTOCOL, VideoChatConstants.UDP_TRANSFER_PROTOCOL);
        }else{
            extraParams.put(VideoChatConstants.PROTOCOL, VideoChatConstants.TCP_TRANSFER_PROTOCOL);
        }

        message.addExtension(getMessageExtension(extraParams, sessionID));

        message.setBody(ipAddress);
        return message;
    }

    /**
     * Same shape as getPublicAddressMsg, but with no protocol entry, so the extension carries only
     * sessionID.
     */
    public static Message getTurnRelayAddress(String ipAddress, String sessionID) {
        Debugger.logConnection("sendTurnReplayAddress=" + ipAddress);

        Message message = new Message("", Message.Type.qbvideochat_sendTURNRelayAddress);
        message.addExtension(getMessageExtension(null, sessionID));
        message.setBody(ipAddress);
        return message;
    }

    /**
     * Has no body; the receiver gets only the stop-call type and sessionID.
     */
    public static Message getFinishVideoChatMsg(String sessionID) {
        Debugger.logConnection("sendFinishVideoChatMessage");
        Message message = new Message("", Message.Type.qbvideochat_stopCall);
        message.addExtension(getMessageExtension(null, sessionID));

        return message;
    }

    /**
     * customParams may be null; the extension then carries only sessionID.
     */
    public static Message getAcceptCallMsg(HashMap<String, String> customParams, String sessionID) {
        Debugger.logConnection("sendAcceptCallMessage");
        Message message = new Message("", Message.Type.qbvideochat_acceptCall);
        message.addExtension(getMessageExtension(customParams, sessionID));

        return message;
    }

    public static Message getP2pIsNotPossibleMsg(String sessionID) {
        Debugger.logConnection("sendP2PIsNotPossibleMessage");
        Message message = new Message("", Message.Type.qbvideochat_p2pIsNotPossible);
        message.addExtension(getMessageExtension(null, sessionID));

        return message;
    }

    public static Message getRejectCallMsg(String sessionID) {
        Debugger.logConnection("sendRejectCallMsg");
        Message message = new Message("", Message.Type.qbvideochat_rejectCall);
        message.addExtension(getMessageExtension(null, sessionID));

        return message;
    }

    /**
     * If the caller's map already has a "callType" key, the put below overwrites it, because
     * HashMap keeps one value per key.
     */
    public static Message getCallMsg(HashMap<String, String> customParams, CallType callType, String sessionID) {
        Debugger.logConnection("sendCallMessage");
        Message message = new Message("", Message.Type.qbvideochat_call);
        // A null map is replaced; a map passed in gains the "callType" entry.
        if(customParams == null){
            customParams = new HashMap<String, String>();
        }
        // Sent as ordinal + 1, so the first CallType constant is "1"; reordering the enum changes
        // the values on the wire.
        customParams.put(VideoChatConstants.CALL_TYPE, String.valueOf(callType.ordinal() + 1));
        message.addExtension(getMessageExtension(customParams, sessionID));

        return message;
    }

    /**
     * config.getExtraParams() may be null, since getMessageExtension skips a null map and still
     * adds sessionID.
     */
    public static Message getStartCallMessage(VideoChatConfig config) {
        Debugger.logConnection("sendStartCallMessage");
        // Uses the ordinary chat type with a fixed body, so it travels like a normal chat message
        // rather than a video-chat signal.
        Message notification = new Message("", Message.Type.chat);
        notification.setBody(VideoChatConstants.START_CALL_MESSAGE);
        // Addressed to the opponent ID, unlike the other builders, whose recipient is left empty.
        notification.setTo(String.valueOf(config.getOpponentId()));
        notification.addExtension(getMessageExtension(config.getExtraParams(), config.getSessionId()));
        return notification;
    }

    /**
     * Builds the "extraParams" extension from every custom entry and then sessionID, which the
     * other getters here always include.
     */
    private static MessageExtension getMessageExtension(HashMap<String, String> customParams, String sessionID) {
        MessageExtension messageExtension = new MessageExtension(VideoChatConstants.EXTRA_PARAMS, "");
        if(customParams != null){
            // HashMap iteration order is unspecified, so the order of custom entries in the
            // extension is not fixed from one message to the next.
            for (String key : customParams.keySet()) {
                messageExtension.setValue(key, customParams.get(key));
            }
        }

        messageExtension.setValue(VideoChatConstants.SESSION_ID, sessionID);
        return messageExtension;
    }

}
