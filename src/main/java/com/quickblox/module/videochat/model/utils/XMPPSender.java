/*
 * Sends a Smack message to a user id through the shared chat service instance.
 */
package com.quickblox.module.videochat.model.utils;

import com.quickblox.module.chat.QBChatService;

import org.jivesoftware.smack.packet.Message;

public class XMPPSender {

    public static void sendXMPPMsg(Message message, int opponentId){
        try {
            QBChatService.getInstance().sendMessage(opponentId, message);
        } catch (Exception e) {
            Debugger.logConnection(e.getMessage());
        }
    }

}
