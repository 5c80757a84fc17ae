/*
 * Holds a chat message's custom string properties as flat child elements. QBSignaling recognises
 * incoming copies by this element name and namespace.
 */
package com.quickblox.module.chat;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * The custom properties of a chat message: <extraParams xmlns="jabber:client"><key>value</key>...</extraParams>.
 */
public class QBChatMessageExtension extends DefaultPacketExtension {

    public static final String ELEMENT_NAME = "extraParams";
    public static final String NAMESPACE = "jabber:client";

    public QBChatMessageExtension() {
        super(ELEMENT_NAME, NAMESPACE);
    }

    public String getProperty(String name) {
        // For a name that was never set, this gives whatever DefaultPacketExtension.getValue
        // returns.
        return getValue(name);
    }

    public void setProperty(String name, String value) {
        setValue(name, value);
    }
}
