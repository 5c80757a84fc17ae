/*
 * Holds constants shared across the video chat: the TURN server host and port, media packet marker
 * strings and their lengths, dialog texts, extra keys, quality levels, timeouts and frame-rate
 * bounds.
 */
package com.quickblox.module.videochat.model.definition;

public interface VideoChatConstants {
    //turn constants
    String UDP_AUDIO_DATA_TYPE = "FFFEFDFCFBFAF8F7";
    String UDP_VIDEO_DATA_TYPE = "FFFEFDFCFBFAF9FF";
    String UDP_VIDEO_DATA_TYPE_ = "FFFEFDFCFBFAF9";
    String TCP_AUDIO_DATA_TYPE = "F5F6F7F8";
    String TCP_VIDEO_DATA_TYPE = "F1F2F3F4";
    String TCP_PACKET_SEPARATOR = "FFFFFFFFFFFFFFFF";

    /**
     * Each hex pair is one byte, so the 14-character UDP_VIDEO_DATA_TYPE_ gives 7, the
     * 16-character audio marker 8, and the 8-character TCP markers 4.
     */
    byte UDP_VIDEO_TYPE_LENGTH = 7;
    byte UDP_AUDIO_TYPE_LENGTH = 8;
    byte TCP_AUDIO_VIDEO_LENGTH = 4;

    int DATA_TYPE_SIZE = 8;

    int MAX_UDP_DATAGRAM_LEN = 50000;
    int MAX_TCP_INCOMING_DATA_LENGTH = 1000;

    //dialog
    String YES = "Yes";
    String NO = "No";
    String CALL_DIALOG_TITLE = "Calling";
    String CALL_DIALOG_MESSAGE = "Someone calling";

    //server constants
    String SERVER_IP = "turnserver.quickblox.com";
    /**
     * With SERVER_IP, this is where the UDP binding request and the TCP allocation request are
     * sent.
     */
    int SERVER_PORT = 3478;

    //quality constants
    byte LOW_QUALITY = 30;
    byte MEDIUM_QUALITY = 60;
    byte HIGH_QUALITY = 100;

    //extra
    String CALL_TYPE = "callType";
    String SESSION_ID = "sessionID";
    String EXTRA_PARAMS = "extraParams";

    //protocol
    String PROTOCOL = "protocol";
    String UDP_TRANSFER_PROTOCOL = "udp";

    int DEFAULT_CALL_COUNT = 10;

    //protocol
    String TCP_TRANSFER_PROTOCOL = "tcp";

    //timeouts
    int TIMEOUT_SWITCH_TO_TCP = 2000;
    int TIMEOUT_WAITING_FOR_TCP_PACKETS = 5000;
    /**
     * The UDP binding request also uses this as its receive timeout in milliseconds, and gives up
     * when no reply arrives in time.
     */
    int TIMEOUT_TCP_RECEIVER = 5000;

    //start call message
    String START_CALL_MESSAGE = "start_chat";

    //suspended stream
    String SUSPEND_STREAM = "xB3xB3xFFxFFxFFxFFxFFxFFxFFxFF";
    /**
     * Matches the 30 characters of SUSPEND_STREAM.
     */
    int SUSPEND_STREAM_LENGTH = 30;

    //fps range
    int MIN_FPS_RANGE = 2000;
    int MAX_FPS_RANGE = 3000;

    //fake values
    String RANDOM_IP = "/203.0.113.70";
    String RANDOM_PORT = "348";
}
