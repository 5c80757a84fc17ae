package com.quickblox.module.videochat_webrtc.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the chosen audio codec the preferred one: its payload type moves to the front of the
 * m=audio line's list. The rest of the text is kept as it is, also when the codec or the audio
 * line is missing.
 */
public class SessionDescrpitionBuilder implements ISessionDescriptionParser {

    private static final Pattern AUDIO_LINE = Pattern.compile("^m=audio [^\r\n]*", Pattern.MULTILINE);

    @Override
    public String parse(String description, AUDIO_CODEC codec) {
        Matcher rtpMap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec.getType()) + "(?=[/\r\n]|$)",
                Pattern.MULTILINE).matcher(description);
        Matcher audioLine = AUDIO_LINE.matcher(description);
        if (!rtpMap.find() || !audioLine.find()) {
            return description;
        }
        String payloadType = rtpMap.group(1);
        // "m=audio <port> <protocol> <payload types...>"
        String[] fields = audioLine.group().split(" ");
        if (fields.length < 4) {
            return description;
        }
        StringBuilder line = new StringBuilder(fields[0]).append(' ').append(fields[1]).append(' ').append(fields[2])
                .append(' ').append(payloadType);
        boolean listed = false;
        for (int i = 3; i < fields.length; i++) {
            if (fields[i].equals(payloadType)) {
                listed = true;
            } else {
                line.append(' ').append(fields[i]);
            }
        }
        if (!listed) {
            return description;
        }
        return description.substring(0, audioLine.start()) + line + description.substring(audioLine.end());
    }
}
