// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.PacketListener): gets the
// incoming packets its filter accepts, one at a time on the connection's listener thread.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {

    void processPacket(Packet packet);
}
