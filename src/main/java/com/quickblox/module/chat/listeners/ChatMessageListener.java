package com.quickblox.module.chat.listeners;

import org.jivesoftware.smack.packet.Message;

/**
 * Gets the incoming chat messages whose type it accepts.
 */
public interface ChatMessageListener {

    void processMessage(Message message);

    boolean accept(Message.Type messageType);
}
