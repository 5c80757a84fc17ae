// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.RosterEntry): one roster contact.
package org.jivesoftware.smack;

public class RosterEntry {

    private final String user;
    private final String name;

    RosterEntry(String user, String name) {
        this.user = user;
        this.name = name;
    }

    /** The contact's bare JID. */
    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }
}
