/*
 * Sends video-call signaling (call, accept, parameter change, ICE candidate, stop, reject) as chat
 * messages whose properties carry the call data, and routes incoming signaling to registered
 * listeners through one VideoSignalingListener attached to the underlying QBSignaling. The
 * constructor needs a non-null signaling; init then creates the shared parameter map and the
 * listener. Each send method clears and refills that one map, and sendMessage adds callType and
 * sessionID, turns the map into a QBChatMessage and sends it. A send failure becomes a
 * QBChatException passed to every listener's onError with the matching signal state. After close
 * the signaling is null, and later sends only log and return.
 */
package com.quickblox.module.videochat_webrtc;

import android.text.TextUtils;

import com.quickblox.module.chat.QBChatMessage;
import com.quickblox.module.chat.QBSignaling;
import com.quickblox.module.chat.exceptions.QBChatException;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.CandidateConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.model.PlatformConfig;
import com.quickblox.module.videochat_webrtc.model.StopConfig;
import com.quickblox.module.videochat_webrtc.signaling.SIGNAL_STATE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.webrtc.IceCandidate;

public class VideoSenderChannel extends BaseSignalingChannel {

    /**
     * Created once in init and attached again by reInitSignaling and reCreate, so
     * SignalingListeners registered earlier keep receiving after the signaling object is replaced.
     */
    private VideoSignalingListener videoSignalinglistener;
    private int participantId;
    /**
     * One map reused by every send method. Each clears it first, so keys from an earlier message
     * do not carry over: a call puts callType and full_name, and a following accept (callType 0)
     * sends neither.
     */
    private Map<String, String> extraParams;
    /**
     * Sent unchanged as the "avatar" property of every call offer.
     */
    private final static String AVATAR = "https://avatars.example/profile.png";
    private QBUser initiator;

    public VideoSenderChannel(QBSignaling signaling) {
        init(signaling);
    }

    /**
     * Replaces the signaling without closing the previous one and attaches the existing listener
     * to it. Needs a non-null argument and a completed init, or the listener call throws
     * NullPointerException.
     */
    public void reInitSignaling(QBSignaling signaling) {
        this.signaling = signaling;
        this.signaling.addMessageListener(videoSignalinglistener);
    }

    public void setInitiator(QBUser initiator) {
        this.initiator = initiator;
    }


    /**
     * Asks the signaling manager for a signaling bound to this participant and the same listener,
     * overwriting the current field without closing the old one.
     */
    public void reCreate(int participantId) {
        this.participantId = participantId;
        initSignaling(participantId);
    }

    @Override
    public void addSignalingListener(QBSignalingChannel.SignalingListener signalingListener) {
        // Delegates to the shared listener, which ignores a listener that is already registered.
        videoSignalinglistener.addSignalingListener(signalingListener);
    }

    @Override
    public List<QBSignalingChannel.SignalingListener> getSignalingListeners() {
        // A channel whose init refused its signaling has no listener but still hears connection
        // closes, and answers with the base class's empty list.
        return videoSignalinglistener != null ? videoSignalinglistener.getSignalingListeners() : signalingListeners;
    }

    @Override
    public void removeSignalingListener(QBSignalingChannel.SignalingListener signalingListener) {
        videoSignalinglistener.removeSignalingListener(signalingListener);
    }

    private void initSignaling(int participantId) {
        signaling = signalingManager.createSignaling(participantId, videoSignalinglistener);
    }

    @Override
    public void close() {
        // Once this runs, sendMessage sees a null signaling and returns without sending or
        // notifying listeners of an error.
        closeSignaling();
    }

    @Override
    public void sendCall(CallConfig callConfig) {
        extraParams.clear();
        // Orientation and platform go out as enum names because the receiving listener parses them
        // back with valueOf.
        extraParams.put("device_orientation", callConfig.getDeviceOrientation().toString());
        extraParams.put("sdp", callConfig.getSessionDescription().description);
        extraParams.put("platform", QBSignalingChannel.PLATFORM.android.toString());
        QBUser sender = callConfig.getFromUser();
        // full_name is only added when the sender is known; the receiver then uses an empty name.
        if (sender != null) {
            extraParams.put("full_name", sender.getFullName());
        }
        extraParams.put("avatar", AVATAR);

        // The stream type code travels as callType. sendMessage writes it only when it is
        // non-zero, and the receiver treats 1 as video and anything else, including an absent
        // value, as audio.
        sendMessage(extraParams, callConfig.getToUser(), QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_call,
                callConfig.getCallStreamType().getCodeValue(), callConfig.getConnectionSession(), SIGNAL_STATE.CALL);
    }

    @Override
    public void sendAccept(CallConfig callConfig) {
        extraParams.clear();
        extraParams.put("device_orientation", callConfig.getDeviceOrientation().toString());
        extraParams.put("sdp", callConfig.getSessionDescription().description);
        extraParams.put("platform", QBSignalingChannel.PLATFORM.android.toString());
        // Passing 0 as the call type keeps callType out of the accept message.
        sendMessage(extraParams, callConfig.getToUser(), QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_acceptCall,
                0, callConfig.getConnectionSession(), SIGNAL_STATE.ACCEPT);
    }

    @Override
    public void sendNewParameters(PlatformConfig platformConfig) {
        extraParams.clear();
        extraParams.put("device_orientation", platformConfig.getDeviceOrientation().toString());
        extraParams.put("platform", QBSignalingChannel.PLATFORM.android.toString());
        sendMessage(extraParams, platformConfig.getToUser(), QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_callParametersChanged,
                0, platformConfig.getConnectionSession(), SIGNAL_STATE.PARAMETERS_CHANGED);
    }

    @Override
    public void sendCandidate(CandidateConfig candidateConfig) {
        extraParams.clear();

        IceCandidate iceCandidate = candidateConfig.getIceCandidate();
        // Sent as text; the receiver parses it with Integer.parseInt and drops the candidate if
        // parsing fails.
        extraParams.put("sdpMLineIndex", String.valueOf(iceCandidate.sdpMLineIndex));
        extraParams.put("sdpMid", iceCandidate.sdpMid);
        extraParams.put("candidate", iceCandidate.sdp);
        sendMessage(extraParams, candidateConfig.getToUser(), QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_candidate,
                0, candidateConfig.getConnectionSession(), SIGNAL_STATE.NEW_CANDIDATE);
    }

    @Override
    public void sendStop(StopConfig connectionConfig) {
        extraParams.clear();
        extraParams.put("reason", connectionConfig.getStopReason().toString());
        sendMessage(extraParams, connectionConfig.getToUser(), QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_stopCall,
                0, connectionConfig.getConnectionSession(), SIGNAL_STATE.STOP);
    }

    @Override
    public void sendReject(ConnectionConfig connectionConfig) {
        extraParams.clear();
        // A reject always carries the manual stop reason, whatever caused it.
        extraParams.put("reason", QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_Manually.toString());
        sendMessage(extraParams, connectionConfig.getToUser(), QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE.qbvideochat_rejectCall,
                0, connectionConfig.getConnectionSession(), SIGNAL_STATE.REJECT);
    }

    private void init(QBSignaling signaling) {
        // Fails before any field is set, so no half-built channel is left attached to a signaling.
        if (signaling == null) {
            throw new IllegalArgumentException("Signaling was not set properly");
        }
        this.extraParams = new HashMap<String, String>();
        this.signaling = signaling;
        this.videoSignalinglistener = new VideoSignalingListener();
        this.signaling.addMessageListener(videoSignalinglistener);
    }

     private void sendMessage(Map<String, String> extensionParams, QBUser opponent,
            QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE type, int callType, String sessionId, SIGNAL_STATE state) {
        // Zero marks "no call type", so only the call offer carries this key.
        if (callType != 0) {
            lo.g("calltype=" + callType);
            extensionParams.put("callType", String.valueOf(callType));
        }

        // Checked after callType was put; the leftover key does no harm because the next send
        // clears the map.
        if (signaling == null) {
            lo.ge("Signaling closed!!!");
            return;
        }

        // Every message carries the session id, which the receiver passes to listeners to match
        // signals to a call.
        extensionParams.put("sessionID", sessionId);

        String error = null;
        // XMPP errors and lost connections are mapped to readable messages; other exceptions are
        // not caught here and reach the caller.
        try {
            QBChatMessage chatMessage = generateMessage(extensionParams, type);
            signaling.sendMessage(chatMessage);
        } catch (XMPPException e) {
            e.printStackTrace();
            error = "Errors occurred while sending messages.Check you chat settings";
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            error = "Connection closed. Please check your internet or chat settings.";
        }

        if(!TextUtils.isEmpty(error)){
            QBChatException chatException = new QBChatException(error);
            notifyListenersErrors(state, chatException);
        }
    }

    private QBChatMessage generateMessage(Map<String, String> customParams, QBSignalingChannel.VIDEO_CHAT_SIGNALING_TYPE signalingType) {
        QBChatMessage chatMessage = new QBChatMessage();
        // The signaling type is its own property next to the custom ones; the receiver drops any
        // message whose type is missing or unknown.
        chatMessage.setProperty("videochat_signaling_type", signalingType.toString());

        // A null map yields a message that carries only the signaling type.
        if (customParams != null) {
            for (String key : customParams.keySet()) {
                chatMessage.setProperty(key, customParams.get(key));
            }
        }

        return chatMessage;
    }

    private void notifyListenersErrors(final SIGNAL_STATE state, final QBChatException exception) {
        // Callbacks run synchronously on the thread that attempted the send.
        for (QBSignalingChannel.SignalingListener signalinglistener : getSignalingListeners()) {
            signalinglistener.onError(state, exception);
        }
    }

    private void closeSignaling() {
        // The null check makes repeated close calls harmless, and clearing the field is what makes
        // later sends return early.
        if (signaling != null) {
            signaling.close();
            signaling = null;
        }
    }
}
