package com.quickblox.module.videochat.model.objects;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A flat message extension, {@code <extraParams xmlns=""><key>value</key>...</extraParams>}, that
 * VideoChatUtils splits and parses on the receiving side.
 */
public class MessageExtension implements PacketExtension {

    private final String elementName;
    private final String namespace;
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public MessageExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder();
        xml.append('<').append(elementName).append(" xmlns=\"").append(namespace).append("\">");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            xml.append('<').append(entry.getKey()).append('>').append(escape(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        xml.append("</").append(elementName).append('>');
        return xml.toString();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
