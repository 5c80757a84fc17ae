/*
 * Creates signalings bound to this chat service.
 */
package com.quickblox.module.chat;

import com.quickblox.module.chat.listeners.QBSignalingListener;

/**
 * Creates the signalings of the chat service, one per participant.
 */
public class QBSignalingManager {

    private final QBChatService chatService;

    public QBSignalingManager(QBChatService chatService) {
        this.chatService = chatService;
    }

    /**
     * Each call builds a new signaling with its own registration, so two calls for one participant
     * both receive that participant's messages.
     */
    public QBSignaling createSignaling(int participantId, QBSignalingListener listener) {
        QBSignaling signaling = new QBSignaling(chatService, participantId);
        if (listener != null) {
            signaling.addMessageListener(listener);
        }
        return signaling;
    }
}
