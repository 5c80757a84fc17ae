/*
 * Binds chat messages to one participant. The constructor registers a private ChatMessageListener
 * with the chat service, so a signaling made before login starts receiving once login attaches
 * stored listeners. Incoming messages are checked against the participant's JID. Matches are
 * copied so their extraParams become a QBChatMessageExtension, and each copy is handed to every
 * signaling listener. Sending also goes through the chat service, which addresses the message to
 * the participant.
 */
package com.quickblox.module.chat;

import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.QBSignalingListener;
import com.quickblox.module.chat.utils.QBChatUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Chat messages with one participant over the chat service, until close. Each incoming chat
 * message from the participant reaches the listeners with its extraParams as a
 * QBChatMessageExtension.
 */
public class QBSignaling {

    private final QBChatService chatService;
    private final int participantId;
    private final List<QBSignalingListener> listeners = new CopyOnWriteArrayList<QBSignalingListener>();

    /**
     * Each signaling has its own listener instance, so close removes only this signaling's
     * registration.
     */
    private final ChatMessageListener chatMessageListener = new ChatMessageListener() {
        @Override
        public void processMessage(Message message) {
            String from = message.getFrom();
            // The parsed sender address is compared case-insensitively with the participant's full
            // JID. Messages from anyone else, and messages with no sender, are ignored.
            if (from == null || !QBChatUtils.parseJid(from).equalsIgnoreCase(QBChatUtils.getChatLoginFull(participantId))) {
                return;
            }
            // Copied once per message, so all listeners share the same copy.
            Message signalingMessage = withPropertiesExtension(message);
            for (QBSignalingListener listener : listeners) {
                listener.processMessage(QBSignaling.this, signalingMessage);
            }
        }

        @Override
        public boolean accept(Message.Type messageType) {
            return messageType == Message.Type.chat;
        }
    };

    QBSignaling(QBChatService chatService, int participantId) {
        this.chatService = chatService;
        this.participantId = participantId;
        // Registration happens before any listener is added, so a message arriving now reaches an
        // empty list and is dropped.
        chatService.addChatMessageListener(chatMessageListener);
    }

    public void addMessageListener(QBSignalingListener listener) {
        // Adding the same listener again has no effect, so it is never called twice for one
        // message.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        // Checked here so a missing login surfaces as NotConnectedException. The chat service then
        // also checks for a private chat.
        if (!chatService.isLoggedIn()) {
            throw new SmackException.NotConnectedException();
        }
        chatService.sendMessage(participantId, message);
    }

    /**
     * Stops receiving; later messages from the participant reach no listener.
     */
    public void close() {
        // Removal from the chat service comes first, so no message can reach the listeners while
        // they are being cleared.
        chatService.removeChatMessageListener(chatMessageListener);
        listeners.clear();
    }

    /**
     * A copy of the message whose extraParams extension is a QBChatMessageExtension; the message
     * itself stays as other listeners see it.
     */
    private static Message withPropertiesExtension(Message message) {
        // Copies the recipient, type, packet id, sender and body. Other fields of the original are
        // left out.
        Message copy = new Message(message.getTo(), message.getType());
        copy.setPacketID(message.getPacketID());
        copy.setFrom(message.getFrom());
        copy.setBody(message.getBody());
        for (PacketExtension extension : message.getExtensions()) {
            // Only an extension with both the extraParams element name and the jabber:client
            // namespace is rebuilt. An extension matching just one of them passes through as it
            // is.
            if (extension instanceof DefaultPacketExtension
                    && QBChatMessageExtension.ELEMENT_NAME.equals(extension.getElementName())
                    && QBChatMessageExtension.NAMESPACE.equals(extension.getNamespace())) {
                DefaultPacketExtension params = (DefaultPacketExtension) extension;
                QBChatMessageExtension properties = new QBChatMessageExtension();
                for (String name : params.getNames()) {
                    properties.setProperty(name, params.getValue(name));
                }
                extension = properties;
            }
            // Other extensions are added as the same objects the original holds, not copies.
            copy.addExtension(extension);
        }
        return copy;
    }
}
