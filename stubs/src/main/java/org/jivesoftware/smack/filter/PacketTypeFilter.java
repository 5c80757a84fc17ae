// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.filter.PacketTypeFilter):
// accepts packets of one class (Message, Presence).
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketTypeFilter implements PacketFilter {

    private final Class<?> packetType;

    public PacketTypeFilter(Class<?> packetType) {
        this.packetType = packetType;
    }

    public boolean accept(Packet packet) {
        return packetType.isInstance(packet);
    }
}
