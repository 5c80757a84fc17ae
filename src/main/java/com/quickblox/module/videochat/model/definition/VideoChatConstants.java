/*
 * Constants for the video chat module: packet type markers and buffer sizes for UDP and TCP media
 * transfer, dialog texts, keys for call parameters, transport timeouts, JPEG quality levels, the
 * relay host and port, and camera frame-rate bounds.
 */
package com.quickblox.module.videochat.model.definition;

import com.quickblox.core.QBSettings;

public interface VideoChatConstants {
    // strings
    String UDP_AUDIO_DATA_TYPE = "FFFEFDFCFBFAF8F7";
    String UDP_VIDEO_DATA_TYPE = "FFFEFDFCFBFAF9FF";
    String UDP_VIDEO_DATA_TYPE_ = "FFFEFDFCFBFAF9";

    String TCP_AUDIO_DATA_TYPE = "F5F6F7F8";
    String TCP_VIDEO_DATA_TYPE = "F1F2F3F4";

    String TCP_PACKET_SEPARATOR = "FFFFFFFFFFFFFFFF";

    // UDP
    byte UDP_VIDEO_TYPE_LENGTH = 7;
    byte UDP_AUDIO_TYPE_LENGTH = 8;

    // TCP
    byte TCP_AUDIO_VIDEO_LENGTH = 4;

    int DATA_TYPE_SIZE = 8;

    int MAX_UDP_DATAGRAM_LEN = 50000;
    int MAX_TCP_INCOMING_DATA_LENGTH = 4000;

    // alert dialog
    String YES = "Yes";
    String NO = "No";
    String CALL_DIALOG_TITLE = "Calling";
    String CALL_DIALOG_MESSAGE = "Someone calling";

    // chat connection host data
    String SERVER_IP = QBSettings.getInstance().getTurnServerDomain();

    /**
     * 3478 is the standard STUN/TURN port. SERVER_IP, declared just above, is not a compile-time
     * constant: it is read from QBSettings once, when this interface is initialized, so a domain
     * set after that point is not seen.
     */
    int SERVER_PORT = 3478;

    /**
     * These are JPEG quality values on the 0–100 scale; CameraView compresses every outgoing frame
     * with LOW_QUALITY.
     */
    byte LOW_QUALITY = 30;
    byte MEDIUM_QUALITY = 60;
    byte HIGH_QUALITY = 100;

    String CALL_TYPE = "callType";
    String SESSION_ID = "sessionID";
    String SESSION = "session";
    String EXTRA_PARAMS = "extraParams";
    String DEFAULT_XMPP_NAMESPACE = "jabber:client";

    String PROTOCOL = "protocol";
    String UDP_TRANSFER_PROTOCOL = "udp";
    int DEFAULT_CALL_COUNT = 10;
    String TCP_TRANSFER_PROTOCOL = "tcp";
    int TIMEOUT_SWITCH_TO_TCP = 2 * 1000; // in ms
    int TIMEOUT_WAITING_FOR_TCP_PACKETS = 5 * 1000; // in ms
    int TIMEOUT_TCP_RECEIVER = 5 * 1000; // in ms

    String START_CALL_MESSAGE = "start_chat";

    String SUSPEND_STREAM = "xB3xB3xFFxFFxFFxFFxFFxFFxFFxFF";

    /**
     * Equals the character count of SUSPEND_STREAM (ten 3-character groups).
     */
    int SUSPEND_STREAM_LENGTH = 30;

    // camera settings
    int MIN_FPS_RANGE = 2000;
    int MAX_FPS_RANGE = 3000;

    String RANDOM_IP = "/203.0.113.70";
    String RANDOM_PORT = "348";
    String SG2 = "Samsung GT-I9100";
}
