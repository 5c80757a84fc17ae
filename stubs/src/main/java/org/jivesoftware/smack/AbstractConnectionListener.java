// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.AbstractConnectionListener): a
// ConnectionListener whose methods do nothing, for subclasses to override.
package org.jivesoftware.smack;

public class AbstractConnectionListener implements ConnectionListener {

    public void connectionClosed() {
    }

    public void connectionClosedOnError(Exception e) {
    }

    public void reconnectingIn(int seconds) {
    }

    public void reconnectionSuccessful() {
    }

    public void reconnectionFailed(Exception e) {
    }
}
