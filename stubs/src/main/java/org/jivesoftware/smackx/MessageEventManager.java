// Stand-in for the Smack XMPP client library (org.jivesoftware.smackx.MessageEventManager): passes the
// jabber:x:event notifications (<x xmlns="jabber:x:event"><delivered/><id>...</id></x>) that arrive
// on the connection to its notification listeners.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches each Message on the connection for an x element in the jabber:x:event namespace that
 * names a message by id. It tells every listener of each known event element in it, or of
 * cancellation when there is none. Unknown element names are skipped, and a listener is added only
 * once.
 */
public class MessageEventManager {

    private final List<MessageEventNotificationListener> listeners = new CopyOnWriteArrayList<MessageEventNotificationListener>();

    public MessageEventManager(XMPPConnection connection) {
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                PacketExtension extension = packet.getExtension("x", "jabber:x:event");
                if (extension instanceof DefaultPacketExtension) {
                    notifyListeners(packet.getFrom(), (DefaultPacketExtension) extension);
                }
            }
        }, new PacketTypeFilter(Message.class));
    }

    public void addMessageEventNotificationListener(MessageEventNotificationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageEventNotificationListener(MessageEventNotificationListener listener) {
        listeners.remove(listener);
    }

    /** Only notifications (those naming the message by <id>) are passed on; no event named means cancelled. */
    private void notifyListeners(String from, DefaultPacketExtension event) {
        String id = event.getValue("id");
        if (id == null) {
            return;
        }
        Collection<String> events = event.getNames();
        events.remove("id");
        for (MessageEventNotificationListener listener : listeners) {
            if (events.isEmpty()) {
                listener.cancelledNotification(from, id);
            }
            for (String name : events) {
                if (name.equals("delivered")) {
                    listener.deliveredNotification(from, id);
                } else if (name.equals("displayed")) {
                    listener.displayedNotification(from, id);
                } else if (name.equals("composing")) {
                    listener.composingNotification(from, id);
                } else if (name.equals("offline")) {
                    listener.offlineNotification(from, id);
                }
            }
        }
    }
}
