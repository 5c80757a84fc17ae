/*
 * Integration tests of the chat service as user 1, with raw connections for user 2. They cover the
 * login cycle and connection-closed events, private messages in both directions that reach only
 * the listeners whose accept passes their type, and signalings that take messages only from their
 * own participant and only while open. Messages that arrive are collected in queues and read with
 * ChatTests.next.
 */
package com.quickblox.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quickblox.TestServers;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.utils.QBChatUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public class QBChatServiceTest {

    @Test
    public void logsInAfterWrongPasswordRefusesSecondLoginAndDisconnects() throws Exception {
        TestServers.configure();
        QBChatService chat = QBChatService.getInstance();
        final BlockingQueue<String> closed = new LinkedBlockingQueue<String>();
        // Recording closings lets the test wait for a disconnect to finish before it checks the
        // state.
        chat.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                closed.add("closed");
            }
        });
        // The service is shared across tests, so a session another test left open is closed first
        // and the logins below start logged out.
        if (chat.isLoggedIn()) {
            chat.getXmppWrapper().disconnect();
            assertNotNull(closed.poll(ChatTests.TIMEOUT_S, TimeUnit.SECONDS));
        }

        // A wrong password reports an error and leaves the service logged out; the retry on the
        // same instance then succeeds.
        assertFalse(ChatTests.login(chat, "wrong"));
        assertFalse(chat.isLoggedIn());
        assertTrue(ChatTests.login(chat, TestServers.PASSWORD));
        assertTrue(chat.isLoggedIn());
        // Logging in leaves the raw stanza log (credentials and messages) as the app set it.
        assertFalse(Connection.DEBUG_ENABLED);
        try {
            // A connect while already logged in fails with this message and keeps the existing
            // session, as the isLoggedIn check after it shows.
            chat.getXmppWrapper().connect(TestServers.login(1), TestServers.PASSWORD);
            fail("a second login must be refused");
        } catch (XMPPException e) {
            assertEquals("You have already logged in Chat!", e.getMessage());
        }
        assertTrue(chat.isLoggedIn());

        // The closed event is awaited before isLoggedIn is checked.
        chat.getXmppWrapper().disconnect();
        assertNotNull(closed.poll(ChatTests.TIMEOUT_S, TimeUnit.SECONDS));
        assertFalse(chat.isLoggedIn());
    }

    @Test
    public void privateMessagesGoBothWaysAndReachOnlyAcceptingListeners() throws Exception {
        QBChatService chat = ChatTests.loggedIn();
        XMPPConnection other = ChatTests.connect(2);
        final BlockingQueue<Message> atOther = new LinkedBlockingQueue<Message>();
        other.addPacketListener(packet -> atOther.add((Message) packet), new PacketTypeFilter(Message.class));
        final BlockingQueue<Message> atChat = new LinkedBlockingQueue<Message>();
        // accept is asked with each message's type; only chat passes, so the headline sent below
        // never reaches processMessage.
        ChatMessageListener chatOnly = new ChatMessageListener() {
            @Override
            public void processMessage(Message message) {
                atChat.add(message);
            }

            @Override
            public boolean accept(Message.Type messageType) {
                return messageType == Message.Type.chat;
            }
        };
        chat.addChatMessageListener(chatOnly);
        try {
            Message out = new Message();
            out.setBody("to two");
            // Addresses user 2 by id; after parseJid, the sender seen by user 2 must equal user
            // 1's full chat login.
            chat.sendMessage(2, out);
            Message received = ChatTests.next(atOther, m -> true);
            assertEquals("to two", received.getBody());
            assertEquals(QBChatUtils.getChatLoginFull(1), QBChatUtils.parseJid(received.getFrom()));

            // Addressed to user 1's chat login, but of type headline, which chatOnly does not
            // accept.
            Message skipped = new Message(QBChatUtils.getChatLoginFull(1), Message.Type.headline);
            skipped.setBody("headline");
            other.sendPacket(skipped);
            Message accepted = new Message(QBChatUtils.getChatLoginFull(1), Message.Type.chat);
            accepted.setBody("to one");
            other.sendPacket(accepted);
            // Sent in this order on one stream, so a passed headline would come first.
            Message in = ChatTests.next(atChat, m -> true);
            assertEquals("to one", in.getBody());
            // parseQBUser reads the user id from the sender's address, here 2.
            assertEquals(2, QBChatUtils.parseQBUser(in.getFrom()));
        } finally {
            // Removing the listener keeps it from receiving messages in later tests that share the
            // service.
            chat.removeChatMessageListener(chatOnly);
            other.disconnect();
        }
    }

    @Test
    public void signalingCarriesPropertiesWithItsParticipantOnlyUntilClosed() throws Exception {
        QBChatService chat = ChatTests.loggedIn();
        XMPPConnection other = ChatTests.connect(2);
        final BlockingQueue<Message> atOther = new LinkedBlockingQueue<Message>();
        other.addPacketListener(packet -> atOther.add((Message) packet), new PacketTypeFilter(Message.class));
        final BlockingQueue<Message> withTwo = new LinkedBlockingQueue<Message>();
        final BlockingQueue<Message> withFour = new LinkedBlockingQueue<Message>();
        final BlockingQueue<Message> closedOne = new LinkedBlockingQueue<Message>();
        QBSignalingManager manager = chat.getSignalingManager();
        // Three signalings: one with user 2, one with user 4, and a second one with user 2 that is
        // closed at once; only the first should take user 2's messages.
        QBSignaling signaling = manager.createSignaling(2, (s, m) -> withTwo.add(m));
        QBSignaling toFour = manager.createSignaling(4, (s, m) -> withFour.add(m));
        QBSignaling closing = manager.createSignaling(2, (s, m) -> closedOne.add(m));
        closing.close();
        try {
            QBChatMessage out = new QBChatMessage();
            // The value holds characters that XML must escape; getting it back unchanged shows
            // they are escaped and restored.
            out.setProperty("sdp", "v=0 <a&b>");
            signaling.sendMessage(out);
            // The property travels in the message extension under the library's element name and
            // namespace.
            DefaultPacketExtension sent = (DefaultPacketExtension) ChatTests.next(atOther, m -> true)
                    .getExtension(QBChatMessageExtension.ELEMENT_NAME, QBChatMessageExtension.NAMESPACE);
            assertEquals("v=0 <a&b>", sent.getValue("sdp"));

            Message reply = new Message(QBChatUtils.getChatLoginFull(1), Message.Type.chat);
            // The reply takes the form the signaling reads: an "extraParams" extension in the
            // jabber:client namespace that carries a signaling type.
            DefaultPacketExtension params = new DefaultPacketExtension("extraParams", "jabber:client");
            params.setValue("videochat_signaling_type", "qbvideochat_acceptCall");
            reply.addExtension(params);
            other.sendPacket(reply);
            // The incoming extension arrives parsed as a QBChatMessageExtension, so its properties
            // can be read with getProperty.
            QBChatMessageExtension received = (QBChatMessageExtension) ChatTests.next(withTwo, m -> true)
                    .getExtension("extraParams", "jabber:client");
            assertNotNull(received);
            assertEquals("qbvideochat_acceptCall", received.getProperty("videochat_signaling_type"));
            // Neither the signaling with user 4 nor the closed one takes user 2's message.
            assertTrue(withFour.isEmpty());
            assertTrue(closedOne.isEmpty());
        } finally {
            // closing was closed already; only the two open signalings are closed here.
            signaling.close();
            toFour.close();
            other.disconnect();
        }
    }
}
