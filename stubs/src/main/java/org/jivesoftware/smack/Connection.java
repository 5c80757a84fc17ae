// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.Connection): the base of
// XMPPConnection; DEBUG_ENABLED logs the XML sent and received (java.util.logging, level FINE).
package org.jivesoftware.smack;

public abstract class Connection {

    public static boolean DEBUG_ENABLED = false;
}
