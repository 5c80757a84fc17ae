package com.quickblox.module.chat.listeners;

import com.quickblox.module.chat.QBSignaling;

import org.jivesoftware.smack.packet.Message;

/**
 * Gets the chat messages that the participant of a signaling sends.
 */
public interface QBSignalingListener {

    void processMessage(QBSignaling signaling, Message message);
}
