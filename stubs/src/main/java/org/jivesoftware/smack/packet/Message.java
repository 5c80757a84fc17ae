// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.packet.Message), in the shape
// of the fork this SDK uses: Message.Type has the SDK's video chat signalling types, sent and read
// as the message's type attribute.
package org.jivesoftware.smack.packet;

public class Message extends Packet {

    public enum Type {
        normal, chat, groupchat, headline, error,
        qbvideochat_call, qbvideochat_acceptCall, qbvideochat_rejectCall, qbvideochat_stopCall,
        qbvideochat_sendPublicAddress, qbvideochat_sendTURNRelayAddress, qbvideochat_p2pIsNotPossible;

        /** A missing or unknown type reads as normal. */
        public static Type fromString(String type) {
            try {
                return type == null ? normal : valueOf(type);
            } catch (IllegalArgumentException e) {
                return normal;
            }
        }
    }

    private Type type = Type.normal;
    private String body;

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.normal : type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toXML() {
        return startXML("message", type == Type.normal ? null : type.name()) + childXML("body", body)
                + extensionsXML() + "</message>";
    }
}
