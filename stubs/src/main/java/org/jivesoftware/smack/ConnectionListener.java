// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.ConnectionListener): told when
// the connection closes (this stand-in never reconnects by itself).
package org.jivesoftware.smack;

public interface ConnectionListener {

    void connectionClosed();

    void connectionClosedOnError(Exception e);

    void reconnectingIn(int seconds);

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);
}
