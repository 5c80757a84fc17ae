package com.quickblox.module.chat;

import org.jivesoftware.smack.packet.Message;

/**
 * A chat message whose string properties travel in its QBChatMessageExtension.
 */
public class QBChatMessage extends Message {

    private final QBChatMessageExtension extension = new QBChatMessageExtension();

    public QBChatMessage() {
        setType(Type.chat);
        addExtension(extension);
    }

    public void setProperty(String name, String value) {
        extension.setProperty(name, value);
    }
}
