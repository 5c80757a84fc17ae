package com.quickblox.module.videochat;

import com.quickblox.TestServers;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

/** The other side of a call: a test user on its own chat connection. */
public class Peer implements AutoCloseable {

    private final XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
    public final List<Message> received = new CopyOnWriteArrayList<>();

    public Peer(int userId) throws XMPPException {
        connection.connect();
        // Messages kept offline from earlier runs carry a delay and are left out.
        connection.addPacketListener(packet -> {
            if (packet.getExtension("urn:xmpp:delay") == null) {
                received.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        connection.login(TestServers.login(userId), TestServers.PASSWORD);
    }

    public void send(Message message, int userId) {
        message.setTo(TestServers.login(userId) + "@localhost");
        connection.sendPacket(message);
    }

    public long count(Message.Type type, String sessionId) {
        return received.stream().filter(m -> m.getType() == type
                && (sessionId == null || sessionId.equals(VideoChatUtils.getSessionID(m)))).count();
    }

    /** The first message of this type (and session, unless null), waiting for it. */
    public Message await(Message.Type type, String sessionId) throws InterruptedException {
        RecordingListener.await(type + " " + sessionId, () -> count(type, sessionId) > 0);
        return received.stream().filter(m -> m.getType() == type
                && (sessionId == null || sessionId.equals(VideoChatUtils.getSessionID(m)))).findFirst().get();
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
