// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.SmackException): client-side
// failures, such as sending without a connection.
package org.jivesoftware.smack;

public class SmackException extends Exception {

    public SmackException(String message) {
        super(message);
    }

    public static class NotConnectedException extends SmackException {

        public NotConnectedException() {
            super("Client is not, or no longer, connected");
        }
    }
}
