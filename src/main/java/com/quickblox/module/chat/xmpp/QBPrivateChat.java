/*
 * Connects chat message listeners to Smack packet listeners on one connection. Each added listener
 * gets a wrapper that checks the message type, kept in a map so removal can find it. Sending goes
 * straight to the connection once it is connected.
 */
package com.quickblox.module.chat.xmpp;

import com.quickblox.module.chat.listeners.ChatMessageListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * One-to-one messages over a logged-in connection. Each chat message listener gets the incoming
 * messages whose type it accepts.
 */
public class QBPrivateChat {

    private final XMPPConnection connection;
    /**
     * Maps each chat listener to its wrapper. The map is concurrent because adds and removes can
     * come from different threads.
     */
    private final Map<ChatMessageListener, PacketListener> packetListeners = new ConcurrentHashMap<ChatMessageListener, PacketListener>();

    public QBPrivateChat(XMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * The message goes out with the recipient and type it holds.
     */
    public void sendMessage(Message message) throws XMPPException {
        // A message sent while disconnected fails here with an XMPPException rather than being
        // queued.
        if (!connection.isConnected()) {
            throw new XMPPException("Not connected to server.");
        }
        connection.sendPacket(message);
    }

    public void addChatMessageListener(final ChatMessageListener listener) {
        PacketListener packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // The cast cannot fail, because the packet filter below lets only Message packets
                // through.
                Message message = (Message) packet;
                if (listener.accept(message.getType())) {
                    listener.processMessage(message);
                }
            }
        };
        // A listener added twice still gets each message once.
        if (packetListeners.putIfAbsent(listener, packetListener) == null) {
            // Only the first wrapper made for a listener is registered. Wrappers made by later
            // adds are discarded.
            connection.addPacketListener(packetListener, new PacketTypeFilter(Message.class));
        }
    }

    public void removeChatMessageListener(ChatMessageListener listener) {
        PacketListener packetListener = packetListeners.remove(listener);
        // A listener that was never added, or was already removed, leaves the connection
        // untouched.
        if (packetListener != null) {
            connection.removePacketListener(packetListener);
        }
    }
}
