// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.RosterListener): roster changes
// by bare JID, and presence changes of roster contacts.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Presence;

import java.util.Collection;

public interface RosterListener {

    void entriesAdded(Collection<String> addresses);

    void entriesUpdated(Collection<String> addresses);

    void entriesDeleted(Collection<String> addresses);

    void presenceChanged(Presence presence);
}
