// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.filter.NotFilter): accepts what
// the given filter refuses.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class NotFilter implements PacketFilter {

    private final PacketFilter filter;

    public NotFilter(PacketFilter filter) {
        this.filter = filter;
    }

    public boolean accept(Packet packet) {
        return !filter.accept(packet);
    }
}
