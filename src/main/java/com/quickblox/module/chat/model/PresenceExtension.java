package com.quickblox.module.chat.model;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * Custom presence parameters, sent as flat children: <element xmlns="namespace"><key>value</key></element>.
 */
public class PresenceExtension extends DefaultPacketExtension {

    public PresenceExtension(String elementName, String namespace) {
        super(elementName, namespace);
    }
}
