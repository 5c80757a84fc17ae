// Stand-in for the Smack XMPP client library (org.jivesoftware.smack): reads the incoming XML
// stream element by element and turns stanzas into packets with their extensions.
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class PacketParserUtils {

    public static final String STREAM = "stream:stream";

    /** A message or presence stanza as a packet; null for anything else. */
    public static Packet parsePacket(XmlElement e) {
        Packet packet;
        if ("message".equals(e.getName())) {
            Message message = new Message();
            message.setType(Message.Type.fromString(e.attr("type")));
            XmlElement body = e.child("body");
            message.setBody(body != null ? body.getText() : null);
            packet = message;
        } else if ("presence".equals(e.getName())) {
            Presence presence = new Presence(Presence.Type.fromString(e.attr("type")));
            XmlElement status = e.child("status");
            presence.setStatus(status != null ? status.getText() : null);
            packet = presence;
        } else {
            return null;
        }
        packet.setPacketID(e.attr("id"));
        packet.setTo(e.attr("to"));
        packet.setFrom(e.attr("from"));
        for (XmlElement c : e.getChildren()) {
            String n = c.getName();
            // The show, priority, subject and thread children are dropped here, whereas Smack
            // reads them into the presence's mode and priority and the message's subject and
            // thread.
            if (!n.equals("body") && !n.equals("status") && !n.equals("subject") && !n.equals("thread")
                    && !n.equals("show") && !n.equals("priority")) {
                packet.addExtension(parseExtension(c));
            }
        }
        return packet;
    }

    /** jabber:x:delay becomes a DelayInformation; any other child a generic extension keeping its XML. */
    public static PacketExtension parseExtension(final XmlElement c) {
        // Only jabber:x:delay is mapped to a typed extension. Smack instead looks up extension
        // providers registered by element name and namespace, so any other extension a program
        // registers arrives here as a generic one.
        if ("x".equals(c.getName()) && "jabber:x:delay".equals(c.getNamespace())) {
            return new DelayInformation(parseLegacyStamp(c.attr("stamp")));
        }
        DefaultPacketExtension extension = new DefaultPacketExtension(c.getName(), c.getNamespace()) {
            @Override
            public String toXML() {
                return c.toXML();
            }
        };
        for (XmlElement child : c.getChildren()) {
            extension.setValue(child.getName(), child.getText());
        }
        return extension;
    }

    private static Date parseLegacyStamp(String stamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return stamp == null ? null : format.parse(stamp);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Reads an XMPP stream. next() gives each element directly under the stream root once it is
     * complete, the root itself (without children) each time a stream (re)starts, and null at the
     * stream's end.
     */
    public static class StreamReader {
        private final Reader in;

        public StreamReader(Reader in) {
            this.in = in;
        }

        public XmlElement next() throws IOException {
            Deque<XmlElement> open = new ArrayDeque<XmlElement>();
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = read();
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                if (!open.isEmpty() && text.length() > 0) {
                    open.peek().appendText(unescape(text.toString()));
                }
                text.setLength(0);
                c = read();
                if (c == '?') {
                    skipPast("?>");
                } else if (c == '!') {
                    if (read() == '[') {
                        skipPast("CDATA[");
                        String data = readPast("]]>");
                        if (!open.isEmpty()) {
                            open.peek().appendText(data);
                        }
                    } else {
                        skipPast("-->");
                    }
                } else if (c == '/') {
                    String name = readPast(">").trim();
                    if (name.equals(STREAM)) {
                        return null;
                    }
                    XmlElement done = open.pop();
                    if (open.isEmpty()) {
                        return done;
                    }
                } else {
                    XmlElement e = readStartTag((char) c, open.isEmpty() ? "jabber:client" : open.peek().getNamespace());
                    boolean empty = lastTagEmpty;
                    if (e.getName().equals(STREAM)) {
                        return e;
                    }
                    if (!open.isEmpty()) {
                        open.peek().getChildren().add(e);
                    }
                    if (!empty) {
                        open.push(e);
                    } else if (open.isEmpty()) {
                        return e;
                    }
                }
            }
        }

        private boolean lastTagEmpty;

        /** Reads a start tag after its "<"; lastTagEmpty tells whether it was closed by "/>". */
        private XmlElement readStartTag(char first, String namespace) throws IOException {
            StringBuilder name = new StringBuilder().append(first);
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            lastTagEmpty = false;
            int c = read();
            while (c != '>' && c != '/' && !Character.isWhitespace(c)) {
                name.append((char) c);
                c = read();
            }
            while (c != '>') {
                if (c == '/') {
                    lastTagEmpty = true;
                } else if (!Character.isWhitespace(c)) {
                    StringBuilder attr = new StringBuilder();
                    while (c != '=') {
                        attr.append((char) c);
                        c = read();
                    }
                    int quote = read();
                    while (quote != '"' && quote != '\'') {
                        quote = read();
                    }
                    attributes.put(attr.toString().trim(), unescape(readPast(String.valueOf((char) quote))));
                }
                c = read();
            }
            return new XmlElement(name.toString(), attributes, namespace);
        }

        private int read() throws IOException {
            int c = in.read();
            if (c < 0) {
                throw new EOFException("The stream ended");
            }
            return c;
        }

        private void skipPast(String end) throws IOException {
            readPast(end);
        }

        private String readPast(String end) throws IOException {
            StringBuilder sb = new StringBuilder();
            while (sb.length() < end.length() || !sb.substring(sb.length() - end.length()).equals(end)) {
                sb.append((char) read());
            }
            return sb.substring(0, sb.length() - end.length());
        }
    }

    public static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = s.indexOf(';', i);
            if (c != '&' || semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String entity = s.substring(i + 1, semi);
            if (entity.startsWith("#x")) {
                sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
            } else {
                sb.append(entity.equals("lt") ? "<" : entity.equals("gt") ? ">" : entity.equals("quot") ? "\""
                        : entity.equals("apos") ? "'" : "&");
            }
            i = semi + 1;
        }
        return sb.toString();
    }
}
