// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.Roster): the contact list
// (jabber:iq:roster get, set, remove and server pushes), subscription requests by mode, and
// presence changes of contacts.
package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.XmlElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Roster {

    public enum SubscriptionMode {
        accept_all, reject_all, manual
    }

    private static final String NAMESPACE = "jabber:iq:roster";

    private final XMPPConnection connection;
    private final Map<String, RosterEntry> entries = new ConcurrentHashMap<String, RosterEntry>();
    private final List<RosterListener> listeners = new CopyOnWriteArrayList<RosterListener>();
    private volatile SubscriptionMode subscriptionMode = SubscriptionMode.accept_all;

    Roster(XMPPConnection connection) {
        this.connection = connection;
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                processPresence((Presence) packet);
            }
        }, new PacketTypeFilter(Presence.class));
    }

    public void setSubscriptionMode(SubscriptionMode subscriptionMode) {
        this.subscriptionMode = subscriptionMode;
    }

    public void addRosterListener(RosterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeRosterListener(RosterListener listener) {
        listeners.remove(listener);
    }

    public boolean contains(String user) {
        return user != null && entries.containsKey(key(user));
    }

    public RosterEntry getEntry(String user) {
        return user == null ? null : entries.get(key(user));
    }

    public Collection<RosterEntry> getEntries() {
        return new ArrayList<RosterEntry>(entries.values());
    }

    /** Adds the contact on the server, then asks for its presence subscription. */
    public void createEntry(String user, String name, String[] groups) throws XMPPException {
        StringBuilder item = new StringBuilder("<item jid=\"").append(XmlElement.escape(user)).append('"');
        if (name != null) {
            item.append(" name=\"").append(XmlElement.escape(name)).append('"');
        }
        item.append('>');
        if (groups != null) {
            for (String group : groups) {
                item.append("<group>").append(XmlElement.escape(group)).append("</group>");
            }
        }
        connection.sendIq("set", "<query xmlns=\"" + NAMESPACE + "\">" + item + "</item></query>");
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(user);
        connection.sendPacket(subscribe);
    }

    /** Removes the contact on the server (which also ends the subscriptions); unknown entries are ignored. */
    public void removeEntry(RosterEntry entry) throws XMPPException {
        if (entry == null || !contains(entry.getUser())) {
            return;
        }
        connection.sendIq("set", "<query xmlns=\"" + NAMESPACE + "\"><item jid=\""
                + XmlElement.escape(entry.getUser()) + "\" subscription=\"remove\"/></query>");
    }

    void reload() throws XMPPException {
        processItems(connection.sendIq("get", "<query xmlns=\"" + NAMESPACE + "\"/>"));
    }

    /** A roster result or push: each item is added, updated or (subscription "remove") deleted. */
    void processItems(XmlElement iq) {
        XmlElement query = iq.child("query");
        if (query == null) {
            return;
        }
        final List<String> added = new ArrayList<String>();
        final List<String> updated = new ArrayList<String>();
        final List<String> deleted = new ArrayList<String>();
        for (XmlElement item : query.getChildren()) {
            String user = key(item.attr("jid"));
            if ("remove".equals(item.attr("subscription"))) {
                if (entries.remove(user) != null) {
                    deleted.add(user);
                }
            } else {
                (entries.put(user, new RosterEntry(user, item.attr("name"))) == null ? added : updated).add(user);
            }
        }
        connection.deliver(new Runnable() {
            public void run() {
                for (RosterListener listener : listeners) {
                    if (!added.isEmpty()) {
                        listener.entriesAdded(added);
                    }
                    if (!updated.isEmpty()) {
                        listener.entriesUpdated(updated);
                    }
                    if (!deleted.isEmpty()) {
                        listener.entriesDeleted(deleted);
                    }
                }
            }
        });
    }

    /**
     * Presences go to the listeners but are never stored in this stub, unlike Smack's Roster,
     * which keeps each contact's latest presence for getPresence.
     */
    private void processPresence(Presence presence) {
        String from = presence.getFrom();
        if (presence.getType() == Presence.Type.subscribe && subscriptionMode != SubscriptionMode.manual) {
            Presence answer = new Presence(subscriptionMode == SubscriptionMode.accept_all
                    ? Presence.Type.subscribed : Presence.Type.unsubscribed);
            answer.setTo(from);
            connection.sendPacket(answer);
        } else if ((presence.getType() == Presence.Type.available || presence.getType() == Presence.Type.unavailable)
                && contains(from)) {
            for (RosterListener listener : listeners) {
                listener.presenceChanged(presence);
            }
        }
    }

    /** The bare JID in lower case. */
    private static String key(String user) {
        int slash = user.indexOf('/');
        return (slash < 0 ? user : user.substring(0, slash)).toLowerCase(Locale.ROOT);
    }
}
