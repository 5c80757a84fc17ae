/*
 * Declares the contract for a call signaling channel: callers send call, accept, reject,
 * candidate, parameter-change and stop signals through the send methods, and incoming signals come
 * back through registered SignalingListener callbacks. The nested enums supply the shared
 * vocabulary for those messages: device orientation with its rotation angles, sender platform,
 * message kind and stop reason.
 */
package com.quickblox.module.videochat_webrtc;

import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.CandidateConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.model.PlatformConfig;
import com.quickblox.module.videochat_webrtc.model.StopConfig;

import java.util.List;

import com.quickblox.module.chat.exceptions.QBChatException;
import com.quickblox.module.videochat_webrtc.signaling.SIGNAL_STATE;

public interface QBSignalingChannel {
    /**
     * Each constant carries two rotation angles in degrees. In every constant the Android angle is
     * the iOS angle plus 90: landscape_right maps -90 to 0, and portrait_upside_down maps 180 to
     * 270.
     */
    public enum PLATFORM_DEVICE_ORIENTATION{
        portrait(0,90),portrait_upside_down(180, 270),landscape_left(90, 180), landscape_right(-90, 0);
        private int degreeIosRotation;
        private int degreeAndroidRotation;
        private  PLATFORM_DEVICE_ORIENTATION(int degreeIos, int degreeAndroidRotation){
            this.degreeIosRotation = degreeIos;
            this.degreeAndroidRotation = degreeAndroidRotation;
        }
        public int getDegreeIosRotation(){
            return this.degreeIosRotation;
        }
        public int getDegreeAndroidRotation(){
            return this.degreeAndroidRotation;
        }
    }


    public enum PLATFORM{
        android,ios,web;
    }

    /**
     * One constant per kind of signaling message, plus error. The listener below has a callback
     * for each incoming kind except error.
     */
    public enum VIDEO_CHAT_SIGNALING_TYPE{
        qbvideochat_call, qbvideochat_rejectCall, qbvideochat_callParametersChanged,
        qbvideochat_candidate, qbvideochat_acceptCall, qbvideochat_stopCall, error
    }

    public enum STOP_REASON{
        kStopVideoChatCallStatus_Manually,
        kStopVideoChatCallStatus_BadConnection,
        kStopVideoChatCallStatus_Cancel,
        kStopVideoChatCallStatus_OpponentDidNotAnswer
    }

    /**
     * Receives incoming signals as config objects. onClosed reports the channel closing with an
     * error text, and onError pairs a signaling state with the chat exception behind it.
     */
    public interface SignalingListener {
        public void onClosed(String error);
        public void onError(SIGNAL_STATE state, QBChatException e);
        public void onCall(ConnectionConfig connectionConfig);
        public void onAccepted(ConnectionConfig connectionConfig);
        public void onRejected(ConnectionConfig connectionConfig);
        public void onIceCandidate(ConnectionConfig connectionConfig);
        public void onStop(ConnectionConfig connectionConfig);
        public void onParametersChanged(ConnectionConfig connectionConfig);
    }
    public void sendCall(CallConfig callConfig);
    public void sendAccept(CallConfig callConfig);
    public void sendNewParameters(PlatformConfig platformConfig);
    public void sendCandidate(CandidateConfig candidateConfig);
    public void sendStop(StopConfig connectionConfig);
    public void sendReject(ConnectionConfig connectionConfig);
    /**
     * Listeners are registered and removed here, and getSignalingListeners exposes the list of
     * those that will be notified.
     */
    public void addSignalingListener(SignalingListener signalingListener);
    public void removeSignalingListener(SignalingListener signalingListener);
    public List<SignalingListener> getSignalingListeners();
    public void close();
}
