// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.packet.DefaultPacketExtension):
// an extension of flat name/value children, <element xmlns="namespace"><name>value</name>...</element>.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultPacketExtension implements PacketExtension {

    private final String elementName;
    private final String namespace;
    /**
     * Children keep their insertion order in this stub, whereas Smack's own DefaultPacketExtension
     * keeps them in a hash map, so its order is not fixed.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public DefaultPacketExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    public String getElementName() {
        return elementName;
    }

    public String getNamespace() {
        return namespace;
    }

    public synchronized Collection<String> getNames() {
        return new ArrayList<String>(values.keySet());
    }

    public synchronized String getValue(String name) {
        return values.get(name);
    }

    public synchronized void setValue(String name, String value) {
        values.put(name, value);
    }

    public synchronized String toXML() {
        StringBuilder sb = new StringBuilder("<").append(elementName).append(" xmlns=\"")
                .append(XmlElement.escape(namespace)).append("\">");
        for (Map.Entry<String, String> v : values.entrySet()) {
            sb.append('<').append(v.getKey()).append('>').append(XmlElement.escape(v.getValue()))
                    .append("</").append(v.getKey()).append('>');
        }
        return sb.append("</").append(elementName).append('>').toString();
    }
}
