/*
 * Declares a contract for rewriting SDP text for a chosen audio codec; each constant carries a
 * codec name and clock rate in SDP rtpmap style.
 */
package com.quickblox.module.videochat_webrtc.utils;

public interface ISessionDescriptionParser {
    enum AUDIO_CODEC {

        ISAC_16000("ISAC/16000"), ILBC_8000("ILBC/8000");

        private String type;

        AUDIO_CODEC(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public String parse(String description, AUDIO_CODEC codec);
}
