/*
 * Turns incoming chat signaling messages into call events and hands them to registered listeners,
 * each gated by its own ignore filter. processMessage reads the sender and the "extraParams"
 * extension properties and resolves the signaling packet type. It then calls one notify helper per
 * type, which builds the matching config object and passes it to notifyListeners. notifyListeners
 * asks each listener's filter whether to skip the packet, and notifyListener routes it to the
 * callback for that type. The listener-to-filter map is the only shared state, and a listener must
 * be registered with addSignalingListener before addSignalingIgnoreFilter has any effect on it.
 */
package com.quickblox.module.videochat_webrtc;

import android.text.TextUtils;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.chat.QBChatMessageExtension;
import com.quickblox.module.chat.QBSignaling;
import com.quickblox.module.chat.listeners.QBSignalingListener;
import com.quickblox.module.chat.utils.Utils;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.WebRTC.MEDIA_STREAM;
import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.CandidateConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.model.PlatformConfig;
import com.quickblox.module.videochat_webrtc.model.StopConfig;
import com.quickblox.module.videochat_webrtc.signalings.QBSignalingChannel;
import com.quickblox.module.videochat_webrtc.signalings.QBSignalingChannel.PLATFORM;
import com.quickblox.module.videochat_webrtc.signalings.QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION;
import com.quickblox.module.videochat_webrtc.signalings.QBSignalingChannel.PacketType;
import com.quickblox.module.videochat_webrtc.signalings.QBSignalingChannel.STOP_REASON;
import com.quickblox.module.videochat_webrtc.signalings.SignalingIgnoreFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class VideoSignalingListener implements QBSignalingListener {

    protected static final String TAG = WebRTC.TAG;
    protected Lo lo = new Lo(new WebRTC());
    /**
     * Maps each registered listener to the filter deciding which packets it skips.
     */
    private Map<QBSignalingChannel.SignalingListener, SignalingIgnoreFilter> filterSignalingListenerMap = new ConcurrentHashMap<QBSignalingChannel.SignalingListener, SignalingIgnoreFilter>();

    /**
     * Registrations and dispatch go through a ConcurrentHashMap, so adding or removing listeners
     * while notifyListeners is iterating does not throw ConcurrentModificationException.
     */
    public VideoSignalingListener() {

        filterSignalingListenerMap = new ConcurrentHashMap<QBSignalingChannel.SignalingListener, SignalingIgnoreFilter>();
    }

    /**
     * Registering the same listener twice keeps whatever filter it already has, so a custom filter
     * is not reset to the default by a repeated add.
     */
    public void addSignalingListener(QBSignalingChannel.SignalingListener signalingListener){
        if (filterSignalingListenerMap.containsKey(signalingListener)){
            // user listener has been already added earlier
            return;

        } else {

            // add listener with default filter
            setDefaultFilterForListener(signalingListener);
        }
    }

    /**
     * Null arguments are ignored, and so is a listener that was never registered: the filter is
     * not stored, and the listener is not added by this call.
     */
    public void addSignalingIgnoreFilter(QBSignalingChannel.SignalingListener signalingListener, SignalingIgnoreFilter signalingIgnoreFilter){
        if(signalingListener == null || signalingIgnoreFilter == null){
            return;
        }

        if (filterSignalingListenerMap.containsKey(signalingListener)){
            // user listener has been already added earlier
            filterSignalingListenerMap.put(signalingListener, signalingIgnoreFilter);
        }
    }

    /**
     * Restores the default filter rather than removing the entry, so the listener keeps receiving
     * packets; an unregistered listener is left untouched.
     */
    public void removeSignalingIgnoreFilter(QBSignalingChannel.SignalingListener signalingListener){
        if (filterSignalingListenerMap.containsKey(signalingListener)) {
            // set default filter for the listener
            setDefaultFilterForListener(signalingListener);
        }
    }

    private void setDefaultFilterForListener(QBSignalingChannel.SignalingListener signalingListener) {
        filterSignalingListenerMap.put(signalingListener, new SignalingIgnoreFilter.DefaultSignalingIgnoreFilter());
    }


    /**
     * Drops both the listener and its filter; registering it again later starts it with the
     * default filter.
     */
    public void removeSignalingListener(QBSignalingChannel.SignalingListener signalingListener) {
        filterSignalingListenerMap.remove(signalingListener);
    }

    /**
     * Returns a copy of the current keys, so editing the returned list does not change which
     * listeners are registered.
     */
    public List<QBSignalingChannel.SignalingListener> getSignalingListeners() {
        return new ArrayList<QBSignalingChannel.SignalingListener>(filterSignalingListenerMap.keySet());
    }

    @Override
    public void processMessage(QBSignaling signal, Message message) {
        lo.g("message received");

        // get user info
        int userID = Utils.parseUserId(message.getFrom());
        QBUser qbUser = new QBUser(userID);

        // extract params from extension
        PacketExtension packetExtension = message.getExtension("extraParams", "jabber:client");

        String full_name = "";
        String avatar = "";
        int callType = 0;
        PacketType signalingPacketType = null;
        String sessionID = null;

        // A message without the extension, or with an extension of another class, is dropped
        // before any listener sees it.
        if (!(packetExtension instanceof QBChatMessageExtension)) {
            return;
        }

        QBChatMessageExtension msgExtension = (QBChatMessageExtension) packetExtension;
        // A missing or empty full_name or avatar keeps the initial default instead of storing null
        // on the user.
        full_name = (!TextUtils.isEmpty(msgExtension.getProperty("full_name")))
                ? msgExtension.getProperty("full_name")
                : full_name;

        qbUser.setFullName(full_name);

        avatar = (!TextUtils.isEmpty(msgExtension.getProperty("avatar")))
                ? msgExtension.getProperty("avatar")
                : avatar;

        // The avatar value is stored in the user's website field.
        qbUser.setWebsite(avatar);

        // callType stays 0 when the property is absent or not numeric; notifyOnCall maps only 1 to
        // VIDEO, so such calls become AUDIO.
        if (!TextUtils.isEmpty(msgExtension.getProperty("callType"))) {
            try {
                callType = Integer.parseInt(msgExtension.getProperty("callType"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // extract the signaling packet type
        String signalingRawType = msgExtension.getProperty("videochat_signaling_type");
        // The raw type must exactly match a PacketType constant name, for example
        // "qbvideochat_call". An unknown name is logged and the message dropped, and a missing one
        // leaves the type null, which the next check rejects.
        if (!TextUtils.isEmpty(signalingRawType)) {
            try {
                signalingPacketType = PacketType.valueOf(signalingRawType);
            } catch (IllegalArgumentException e) {
                lo.ge("unknown signaling type");
                return;
            }
        }
        if (signalingPacketType == null) {
            return;
        }

        // A call carries the caller's SDP as an OFFER and an accept carries an ANSWER. Platform
        // and orientation fall back to defaults when absent or unrecognised.
        if (signalingPacketType == PacketType.qbvideochat_call){

            sessionID = msgExtension.getProperty("sessionID");

            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, msgExtension.getProperty("sdp"));
            PLATFORM devicePlatform = obtainPlatformFromMessage(msgExtension);
            PLATFORM_DEVICE_ORIENTATION deviceOrientation = obtainOrientationFromMessage(msgExtension);

            notifyOnCall(callType, qbUser, sessionID, sessionDescription, devicePlatform, deviceOrientation, null);

        }else if(signalingPacketType == PacketType.qbvideochat_acceptCall){

            sessionID = msgExtension.getProperty("sessionID");

            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, msgExtension.getProperty("sdp"));
            PLATFORM devicePlatform = obtainPlatformFromMessage(msgExtension);
            PLATFORM_DEVICE_ORIENTATION deviceOrientation = obtainOrientationFromMessage(msgExtension);

            notifyAcceptCall(qbUser, sessionID, sessionDescription, devicePlatform, deviceOrientation, null);

        }else if(signalingPacketType == PacketType.qbvideochat_rejectCall){

            // A reject only needs the sender and session, so it is delivered as a plain
            // ConnectionConfig.
            sessionID = msgExtension.getProperty("sessionID");
            notifyRejectCall(qbUser, sessionID);

        }else if(signalingPacketType == PacketType.qbvideochat_candidate){

            sessionID = msgExtension.getProperty("sessionID");

            try {
                // If sdpMLineIndex is missing, Integer.parseInt receives null and throws
                // NumberFormatException, so the candidate is logged and dropped and no listener is
                // notified.
                int sdpMLineIndex = Integer.parseInt(msgExtension.getProperty("sdpMLineIndex"));
                String sdpMid = msgExtension.getProperty("sdpMid");
                String sdp = msgExtension.getProperty("candidate");

                IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);

                notifyCandidates(qbUser, sessionID, iceCandidate);

            } catch (NumberFormatException e) {
                lo.ge("error parse ice candidate");
                return;
            }

        } else if (signalingPacketType == PacketType.qbvideochat_callParametersChanged) {

            sessionID = msgExtension.getProperty("sessionID");

            try {
                // The orientation falls back to landscape_left when the property is missing or
                // unknown.
                PLATFORM_DEVICE_ORIENTATION orientation = obtainOrientationFromMessage(msgExtension);
                notifyOnParametersChanged(qbUser, sessionID, orientation,null);

            } catch (NumberFormatException e) {
                lo.ge("error parse ice candidate");
                return;
            }

        } else if (signalingPacketType == PacketType.qbvideochat_stopCall) {

            sessionID = msgExtension.getProperty("sessionID");

            String rawStopReason = msgExtension
                    .getProperty("reason");
            lo.g("stop reason" + rawStopReason);

            // A stop with no reason, or with one that is not a STOP_REASON constant name, is
            // reported as OpponentDidNotAnswer.
            STOP_REASON stopReason = STOP_REASON.kStopVideoChatCallStatus_OpponentDidNotAnswer;
            if(!TextUtils.isEmpty(rawStopReason)){
                try {
                    stopReason = STOP_REASON.valueOf(rawStopReason);
                } catch (IllegalArgumentException e) {
                    lo.ge("unknown stop reason");
                }
            }

            notifyStopCall(qbUser, sessionID, stopReason);

        }
    }

    private void notifyStopCall(QBUser qbUser, String sessionID, STOP_REASON status) {

        // The reason travels inside a StopConfig so it reaches onStop through the shared
        // ConnectionConfig-typed dispatch.
        StopConfig stopConfig = new StopConfig(qbUser, sessionID, status);

        notifyListeners(PacketType.qbvideochat_stopCall, stopConfig);

    }

    private void notifyCandidates(QBUser qbUser, String sessionID, IceCandidate iceCandidate) {

        // The ICE candidate is wrapped with its session so a listener can match it to the right
        // connection.
        CandidateConfig candidateConfig = new CandidateConfig(qbUser, sessionID, iceCandidate);

        notifyListeners(PacketType.qbvideochat_candidate, candidateConfig);
    }

    private void notifyRejectCall(QBUser qbUser, String sessionID) {

        ConnectionConfig connectionConfig = new ConnectionConfig(qbUser, sessionID);

        notifyListeners(PacketType.qbvideochat_rejectCall, connectionConfig);
    }

    private void notifyAcceptCall(QBUser qbUser, String sessionID, SessionDescription sessionDescription,
                                  PLATFORM devicePlatform, PLATFORM_DEVICE_ORIENTATION orientation,
                                  Map<String, String> params) {

        // Unlike notifyOnCall, the sender is passed through the constructor here, and the
        // call-type stream is not set.
        CallConfig callConfig = new CallConfig(qbUser, sessionID, orientation);
        callConfig.setSessionDescription(sessionDescription);
        callConfig.setDevicePlatform(devicePlatform);

        notifyListeners(PacketType.qbvideochat_acceptCall, callConfig);
    }

    private void notifyOnCall(int callType, QBUser qbUser, String sessionID, SessionDescription sessionDescription,
                              PLATFORM devicePlatform, PLATFORM_DEVICE_ORIENTATION orientation,
                              Map<String, String> params){

        // The user is passed as null to the constructor and set afterwards through setFromUser,
        // and the sessionID is also stored as the connection session. Example: callType 1 gives
        // VIDEO, while 0 or 2 gives AUDIO.
        CallConfig callConfig = new CallConfig(null, sessionID, orientation);
        callConfig.setFromUser(qbUser);
        MEDIA_STREAM callStreamType = callType == 1 ? MEDIA_STREAM.VIDEO : MEDIA_STREAM.AUDIO;
        callConfig.setCallStreamType(callStreamType);
        callConfig.setSessionDescription(sessionDescription);
        callConfig.setDevicePlatform(devicePlatform);
        callConfig.setConnectionSession(sessionID);

        notifyListeners(PacketType.qbvideochat_call, callConfig);
    }

    private void notifyOnParametersChanged(QBUser qbUser, String sessionID,
                                           PLATFORM_DEVICE_ORIENTATION orientation,
                                           Map<String, String> params){

        // Only orientation travels with a parameters change; the platform is not parsed for this
        // packet type.
        PlatformConfig platformConfig = new PlatformConfig(qbUser, sessionID, orientation);

        notifyListeners(PacketType.qbvideochat_callParametersChanged, platformConfig);
    }


    /**
     * Listeners run synchronously on the thread that called processMessage, in the map's
     * unspecified iteration order. A null filter counts as "do not ignore", and an exception
     * thrown by a callback propagates out of the loop, so the remaining listeners are skipped.
     */
    private void notifyListeners(PacketType packetType, ConnectionConfig connectionConfig){
        for (Map.Entry<QBSignalingChannel.SignalingListener, SignalingIgnoreFilter> signalingListenerEntry : filterSignalingListenerMap.entrySet()){
            boolean ignorePacket = false;
            SignalingIgnoreFilter signalingIgnoreFilter = signalingListenerEntry.getValue();
            if (signalingIgnoreFilter != null){
                ignorePacket = signalingIgnoreFilter.ignorePacket(packetType);
            }
            if (!ignorePacket){
                notifyListener(packetType, connectionConfig, signalingListenerEntry.getKey());
            }
        }
    }

    /**
     * Each of the six handled packet types maps to exactly one callback; any other type matches
     * the default case and calls nothing.
     */
    private void notifyListener(PacketType packetType, ConnectionConfig connectionConfig, QBSignalingChannel.SignalingListener signalingListener){
        switch (packetType) {
            case qbvideochat_call:
                signalingListener.onCall(connectionConfig);
                break;
            case qbvideochat_acceptCall:
                signalingListener.onAccepted(connectionConfig);
                break;
            case qbvideochat_rejectCall:
                signalingListener.onRejected(connectionConfig);
                break;
            case qbvideochat_candidate:
                signalingListener.onIceCandidate(connectionConfig);
                break;
            case qbvideochat_callParametersChanged:
                signalingListener.onParametersChanged(connectionConfig);
                break;
            case qbvideochat_stopCall:
                signalingListener.onStop(connectionConfig);
                break;
            default:
                break;
        }
    }


    /**
     * Unlike orientation, the platform defaults to android when the property is missing or is not
     * a PLATFORM constant name.
     */
    private PLATFORM obtainPlatformFromMessage(QBChatMessageExtension msgExtension) {
        String platformRawType = (msgExtension.getProperty("platform"));
        PLATFORM devicePlatform = PLATFORM.android;
        if (!TextUtils.isEmpty(platformRawType)) {
            try {
                devicePlatform = QBSignalingChannel.PLATFORM.valueOf(platformRawType);
            } catch (IllegalArgumentException e) {
                lo.ge("unknown platform");
            }
        }
        return devicePlatform;
    }

    /**
     * Only exact PLATFORM_DEVICE_ORIENTATION constant names are accepted; anything else keeps
     * landscape_left and is logged.
     */
    private PLATFORM_DEVICE_ORIENTATION obtainOrientationFromMessage(QBChatMessageExtension msgExtension) {
        String orientationRawType = (msgExtension.getProperty("device_orientation"));
        PLATFORM_DEVICE_ORIENTATION orientation = PLATFORM_DEVICE_ORIENTATION.landscape_left;
        if (!TextUtils.isEmpty(orientationRawType)) {
            try {
                orientation = QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.valueOf(orientationRawType);
            } catch (IllegalArgumentException e) {
                lo.ge("unknown device orientation");
            }
        }
        return orientation;
    }

    /**
     * A message without a delay extension counts as live. If the lookup throws, for example
     * because the cast to DelayInformation fails, the variable stays null and the message is also
     * reported as live.
     */
    private boolean isMessageOnline(Message message) {
        DelayInformation delayInformation = null;
        try {
            delayInformation = (DelayInformation)message.getExtension("x", "jabber:x:delay");
        } catch (Exception e) {
            lo.g("message online");
        }

        return  delayInformation == null;

    }
}
