// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.filter.PacketFilter): picks the
// packets a listener gets.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {

    boolean accept(Packet packet);
}
