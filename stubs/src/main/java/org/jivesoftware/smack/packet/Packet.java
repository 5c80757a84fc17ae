// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.packet.Packet): the common part
// of message and presence stanzas (id, addresses, extensions).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Only the id, addresses and extensions are kept. Smack's Packet also holds an XMPPError and named
 * properties, which this stub neither stores nor writes.
 */
public abstract class Packet {

    private static final String ID_PREFIX = Integer.toString(new Random().nextInt(0x100000) | 0x100000, 36);
    private static final AtomicLong ID = new AtomicLong();

    private String packetID = nextID();
    private String to;
    private String from;
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();

    public static String nextID() {
        return ID_PREFIX + "-" + ID.incrementAndGet();
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Collection<PacketExtension> getExtensions() {
        return Collections.unmodifiableList(extensions);
    }

    /** The first extension of this namespace. */
    public PacketExtension getExtension(String namespace) {
        return getExtension(null, namespace);
    }

    /** The first extension of this element name (any, when null) and namespace. */
    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension extension : extensions) {
            if ((elementName == null || elementName.equals(extension.getElementName()))
                    && namespace.equals(extension.getNamespace())) {
                return extension;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    public void removeExtension(PacketExtension extension) {
        extensions.remove(extension);
    }

    public abstract String toXML();

    /** The element's start: name, id, to and from, then the given type when there is one. */
    protected String startXML(String element, String type) {
        StringBuilder sb = new StringBuilder("<").append(element);
        appendAttribute(sb, "id", packetID);
        appendAttribute(sb, "to", to);
        appendAttribute(sb, "from", from);
        appendAttribute(sb, "type", type);
        return sb.append('>').toString();
    }

    protected String extensionsXML() {
        StringBuilder sb = new StringBuilder();
        for (PacketExtension extension : extensions) {
            sb.append(extension.toXML());
        }
        return sb.toString();
    }

    protected static String childXML(String element, String text) {
        return text == null ? "" : "<" + element + ">" + XmlElement.escape(text) + "</" + element + ">";
    }

    private static void appendAttribute(StringBuilder sb, String name, String value) {
        if (value != null && value.length() > 0) {
            sb.append(' ').append(name).append("=\"").append(XmlElement.escape(value)).append('"');
        }
    }
}
