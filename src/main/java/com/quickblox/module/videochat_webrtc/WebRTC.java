/*
 * Shared constants for the WebRTC video chat signaling: extension and JSON key names, call type
 * codes and capture error texts. The other classes use these so that what a sender writes and what
 * a receiver reads use the same names and codes.
 */
package com.quickblox.module.videochat_webrtc;

public class WebRTC {

    public static final String TAG = WebRTC.class.getSimpleName();

    public static final String VIDEOCHAT_SIGNALING_TYPE_EXTENSION = "videochat_signaling_type";
    public static final String SESSION_DESCRIPTION_EXTENSION = "sdp";
    public static final String SESSION_ID_EXTENSION = "sessionID";
    public static final String STOP_REASON_EXTENSION = "reason";
    public static final String PLATFORM_EXTENSION = "platform";
    public static final String RECEIVE_AUDIO = "OfferToReceiveAudio";
    public static final String RECEIVE_VIDEO = "OfferToReceiveVideo";
    public static final String TRUE_FLAG = "true";

    public static final String ORIENTATION_EXTENSION = "device_orientation";

    /**
     * These codes travel as the "callType" extra of a call message. A received value of 1 becomes
     * a video stream, and any other value becomes an audio stream.
     */
    public static final int AUDIO_VIDEO_CALL = 1;
    public static final int AUDIO_CALL = 2;
    public static final String CAMERA_CAPTURE_FAIL = "Can not connect to camera";
    public static final String AUDIO_CAPTURE_FAIL = "Can not connect to audio manager";

    /**
     * The code values match the call type codes above, so a stream type can be sent as its number
     * and mapped back on receipt. VIDEO sends 1, which is read back as VIDEO, and AUDIO sends 2,
     * which is read back as AUDIO.
     */
    public  static enum MEDIA_STREAM {
        VIDEO(1),
        AUDIO(2);
        private final int codeValue;

        private MEDIA_STREAM(int codeValue) {
            this.codeValue = codeValue;
        }

        public int getCodeValue() {
            return codeValue;
        }
    }

    /**
     * JSON keys for an ICE candidate. They are written when a candidate is sent and read when one
     * arrives, so both sides must use the same three names.
     */
    static class ICE_CANDIDATE_MODEL {
        public static final String SDP_LINE_INDEX = "sdpMLineIndex";
        public static final String SDP_MID = "sdpMid";
        public static final String CANDIDATE = "candidate";
    }
}
