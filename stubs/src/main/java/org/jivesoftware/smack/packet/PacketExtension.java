// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.packet.PacketExtension): a
// child element that a packet carries.
package org.jivesoftware.smack.packet;

public interface PacketExtension {

    String getElementName();

    String getNamespace();

    String toXML();
}
