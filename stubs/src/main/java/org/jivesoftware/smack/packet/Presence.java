// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.packet.Presence): availability,
// status text and subscription requests.
package org.jivesoftware.smack.packet;

public class Presence extends Packet {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;

        /** No type attribute means available. */
        public static Type fromString(String type) {
            try {
                return type == null ? available : valueOf(type);
            } catch (IllegalArgumentException e) {
                // An unknown type gives error here, whereas Smack's parser logs it and keeps the
                // presence available.
                return error;
            }
        }
    }

    private Type type;
    private String status;

    public Presence(Type type) {
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.available : type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toXML() {
        return startXML("presence", type == Type.available ? null : type.name()) + childXML("status", status)
                + extensionsXML() + "</presence>";
    }
}
