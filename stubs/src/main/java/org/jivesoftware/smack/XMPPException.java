// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.XMPPException): a failed
// connect, login or request.
package org.jivesoftware.smack;

public class XMPPException extends Exception {

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(String message, Throwable cause) {
        super(message, cause);
    }
}
