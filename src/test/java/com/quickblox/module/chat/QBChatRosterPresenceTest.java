/*
 * Integration tests of the roster and presence handling of the chat service logged in as user 1,
 * with raw connections for the other side. Listener callbacks become strings or presences in
 * queues, and ChatTests.next picks the wanted one and skips the rest. The first test adds and
 * removes user 3 and a room entry, the room entry coming from a second session of user 1. The
 * second test runs a subscription handshake with user 2, sends status and repeated automatic
 * presences, and joins a room with a custom presence extension while user 2 joins as well.
 */
package com.quickblox.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quickblox.module.chat.model.PresenceExtension;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.utils.Consts;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.XMPPWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

public class QBChatRosterPresenceTest {

    @Test
    public void rosterAddsListsAndRemovesContactsWithListenerCallbacks() throws Exception {
        XMPPWrapper wrapper = ChatTests.loggedIn().getXmppWrapper();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // Each callback records its kind and the id collection as text, such as "added [3]", so
        // the assertions compare the collection's printed form exactly.
        QBChatRoster roster = wrapper.registerRoster(new QBChatRoster.QBRosterListener() {
            @Override
            public void entriesDeleted(Collection<Integer> usersIds) {
                events.add("deleted " + usersIds);
            }

            @Override
            public void entriesAdded(Collection<Integer> usersIds) {
                events.add("added " + usersIds);
            }

            @Override
            public void entriesUpdated(Collection<Integer> usersIds) {
            }

            @Override
            public void presenceChanged(Presence presence) {
            }
        });
        // Clears any entry left by an earlier run, so the add below yields a fresh added event.
        roster.removeUserFromRoster(3);
        assertFalse(roster.contains(3));

        roster.createEntry(3, "three");
        // next skips any deleted event caused by the cleanup above and waits for the first added
        // one.
        assertEquals("added [3]", ChatTests.next(events, e -> e.startsWith("added")));
        assertTrue(roster.contains(3));
        assertTrue(roster.getUsersId().contains(3));
        roster.removeUserFromRoster(3);
        assertEquals("deleted [3]", ChatTests.next(events, e -> e.startsWith("deleted")));
        assertFalse(roster.contains(3));
        assertFalse(roster.getUsersId().contains(3));

        // A room entry, added and removed by another session of user 1, reaches the listener as -1.
        XMPPConnection otherSession = ChatTests.connect(1);
        try {
            // Changes made by another session of the same user are pushed by the server to every
            // session's roster, so this session's listener hears them.
            String room = QBChatUtils.getRoomJid("roster room");
            // Clears any room entry left by an earlier run before it is added.
            otherSession.getRoster().removeEntry(otherSession.getRoster().getEntry(room));
            otherSession.getRoster().createEntry(room, "room", null);
            assertEquals("added [-1]", ChatTests.next(events, e -> e.startsWith("added")));
            otherSession.getRoster().removeEntry(otherSession.getRoster().getEntry(room));
            assertEquals("deleted [-1]", ChatTests.next(events, e -> e.startsWith("deleted")));
        } finally {
            // Closed even when an assertion fails, so the second session does not linger into
            // later tests.
            otherSession.disconnect();
        }
    }

    @Test
    public void presenceReachesSubscribedContactRepeatsUntilStoppedAndJoinsRoomWithSecondUser() throws Exception {
        XMPPWrapper wrapper = ChatTests.loggedIn().getXmppWrapper();
        final BlockingQueue<Presence> atChat = new LinkedBlockingQueue<Presence>();
        wrapper.addSystemMessageListener(packet -> atChat.add((Presence) packet));
        XMPPConnection contact = ChatTests.connect(2);
        final BlockingQueue<Presence> atContact = new LinkedBlockingQueue<Presence>();
        final String one = QBChatUtils.getChatLoginFull(1);
        // The PacketTypeFilter passes only Presence packets, so the cast in the listener holds.
        contact.addPacketListener(packet -> atContact.add((Presence) packet), new PacketTypeFilter(Presence.class));
        Roster contactRoster = contact.getRoster();
        try {
            // Removing first makes the createEntry below send a new subscription request, even if
            // an earlier run left the contact in place.
            contactRoster.removeEntry(contactRoster.getEntry(one));
            contactRoster.createEntry(one, "one", null);
            // User 1 approves by hand the subscription user 2 asked for.
            assertNotNull(ChatTests.next(atChat, p -> p.getType() == Presence.Type.subscribe));
            // Addresses user 2 by id; the subscribed answer completes the handshake, after which
            // user 2 receives user 1's presences.
            wrapper.sendPresenceToUser(new Presence(Presence.Type.subscribed), 2);
            assertNotNull(ChatTests.next(atContact, p -> p.getType() == Presence.Type.subscribed));

            // The status presence reaches user 2 only because of the subscription above.
            wrapper.sendPresence("busy");
            assertNotNull(ChatTests.next(atContact, p -> "busy".equals(p.getStatus())));
            // Automatic sending is turned on; the loop waits for two plain available presences
            // with no status, which shows that it repeats.
            wrapper.allowAutoSendPresence(1);
            for (int i = 0; i < 2; i++) {
                assertNotNull(ChatTests.next(atContact, p -> p.getType() == Presence.Type.available && p.getStatus() == null));
            }
            wrapper.stopAutoSendPresence();
            // The pause lets a presence already on its way arrive before the clear, so the 2.5 s
            // check that follows sees only what is sent after stopping.
            Thread.sleep(300);
            atContact.clear();
            assertNull(ChatTests.next(atContact, p -> true, 2500));

            // User 1's occupant address in the room: the room address plus the nickname "1".
            String room = QBChatUtils.getRoomJid("chat test") + "/1";
            // The map entry travels as a custom presence extension; reading it back from the
            // room's echo below shows it is carried.
            wrapper.sendPresenceToRoom(Presence.Type.available, "chat test", "1", Collections.singletonMap("mood", "calm"));
            Presence joined = ChatTests.next(atChat, p -> room.equals(p.getFrom()));
            assertEquals(Presence.Type.available, joined.getType());
            DefaultPacketExtension custom = (DefaultPacketExtension) joined.getExtension(
                    Consts.QB_PRESENCE_EXTENSION_ELEMENT_NAME, Consts.QB_PRESENCE_EXTENSION_NAMESPACE);
            assertEquals("calm", custom.getValue("mood"));
            // A second user joins the room the first created and sees the first there.
            Presence join = new Presence(Presence.Type.available);
            join.setTo(QBChatUtils.getRoomJid("chat test") + "/2");
            // The multi-user chat "x" element marks this presence as a room join, as the room
            // protocol expects.
            join.addExtension(new PresenceExtension("x", "http://jabber.org/protocol/muc"));
            contact.sendPacket(join);
            // On joining, user 2 receives the presences of the occupants already there, user 1's
            // among them.
            assertNotNull(ChatTests.next(atContact, p -> room.equals(p.getFrom()) && p.getType() == Presence.Type.available));
            // An unavailable presence leaves the room, and the room echoes it back to user 1.
            wrapper.sendPresenceToRoom(Presence.Type.unavailable, "chat test", "1", Collections.<String, String>emptyMap());
            assertNotNull(ChatTests.next(atChat, p -> room.equals(p.getFrom()) && p.getType() == Presence.Type.unavailable));
        } finally {
            // Stopped again in case an assertion failed before the earlier stop, so automatic
            // presences do not run on into later tests.
            wrapper.stopAutoSendPresence();
            // Removing the entry ends the subscription, so the next run starts without one.
            contactRoster.removeEntry(contactRoster.getEntry(one));
            contact.disconnect();
        }
    }
}
