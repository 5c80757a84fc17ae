package com.quickblox.module.videochat.model.objects;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * The flat signalling extension, {@code <extraParams xmlns=""><key>value</key>...</extraParams>},
 * that VideoChatUtils splits and parses on the receiving side.
 */
public class MessageExtension extends DefaultPacketExtension {

    public MessageExtension(String elementName, String namespace) {
        super(elementName, namespace);
    }
}
