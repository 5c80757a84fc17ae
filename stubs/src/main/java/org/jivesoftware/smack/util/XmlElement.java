// Stand-in for the Smack XMPP client library (org.jivesoftware.smack): one element of the XML
// stream, as read by PacketParserUtils.StreamReader.
package org.jivesoftware.smack.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one parsed element: its name, its attributes, its child elements and its text. The
 * namespace comes from the element's own xmlns attribute, or else from the inherited one. toXML
 * writes the element back, escaping attribute values and text.
 */
public class XmlElement {

    private final String name;
    private final String namespace;
    private final Map<String, String> attributes;
    private final List<XmlElement> children = new ArrayList<XmlElement>();
    private final StringBuilder text = new StringBuilder();

    public XmlElement(String name, Map<String, String> attributes, String inheritedNamespace) {
        this.name = name;
        this.attributes = attributes != null ? attributes : new LinkedHashMap<String, String>();
        String xmlns = this.attributes.get("xmlns");
        this.namespace = xmlns != null ? xmlns : inheritedNamespace;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String attr(String attrName) {
        return attributes.get(attrName);
    }

    public List<XmlElement> getChildren() {
        return children;
    }

    /** The first child of that name, or null. */
    public XmlElement child(String childName) {
        for (XmlElement c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    public String getText() {
        return text.toString();
    }

    void appendText(String s) {
        text.append(s);
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (children.isEmpty() && text.length() == 0) {
            return sb.append("/>").toString();
        }
        sb.append('>').append(escape(text.toString()));
        for (XmlElement c : children) {
            sb.append(c.toXML());
        }
        return sb.append("</").append(name).append('>').toString();
    }

    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
