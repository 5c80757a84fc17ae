/*
 * Wraps a Smack Roster so callers work with integer user ids instead of JIDs. The constructor
 * registers one RosterListener that turns each change's addresses into ids and forwards them to an
 * optional QBRosterListener; presence changes pass through unchanged. Lookups and edits go the
 * other way, building the full chat JID from an id through QBChatUtils.getChatLoginFull. Room
 * addresses, recognized by "@muc", map to -1 both in the listener and in getUser.
 */
package com.quickblox.module.chat.model;

import com.quickblox.module.chat.utils.QBChatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class QBChatRoster {

    private Roster roster;

    /**
     * A null qbRosterListener is allowed; the registered listener then drops every event.
     */
    public QBChatRoster(Roster roster, final QBRosterListener qbRosterListener) {
        this.roster = roster;

        this.roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<String> addresses) {
                if (qbRosterListener != null) {
                    qbRosterListener.entriesAdded(getUsersId(addresses));
                }
            }

            @Override
            public void entriesUpdated(Collection<String> addresses) {
                if (qbRosterListener != null) {
                    qbRosterListener.entriesUpdated(getUsersId(addresses));
                }
            }

            @Override
            public void entriesDeleted(Collection<String> addresses) {
                if (qbRosterListener != null) {
                    qbRosterListener.entriesDeleted(getUsersId(addresses));
                }
            }

            @Override
            public void presenceChanged(Presence presence) {
                if (qbRosterListener != null) {
                    qbRosterListener.presenceChanged(presence);
                }
            }

            // Each id is the bare-JID prefix before the first "-", so "123-456@.../res" gives 123.
            // Room entries appear as -1, as in getUser.
            private List<Integer> getUsersId(Collection<String> users) {
                List<Integer> usersId = new ArrayList<Integer>();
                for (String userJid : users) {
                    usersId.add(userJid.contains("@muc") ? -1 : QBChatUtils.parseQBUser(userJid));
                }
                return usersId;
            }
        });
    }

    public boolean contains(int userId) {
        // The id becomes "<id>-<appId>" plus the chat JID postfix, so only entries stored under
        // that exact form match.
        return roster.contains(QBChatUtils.getChatLoginFull(userId));
    }

    public void createEntry(int userId, String name) throws XMPPException {
        // Passing null groups creates the entry outside any roster group; server failures reach
        // the caller as XMPPException.
        roster.createEntry(QBChatUtils.getChatLoginFull(userId), name, null);
    }

    public RosterEntry getEntry(int userId) {
        return roster.getEntry(QBChatUtils.getChatLoginFull(userId));
    }

    /**
     * Ids follow the roster's iteration order, and each room entry adds -1, so the list can hold
     * repeats.
     */
    public List<Integer> getUsersId() {
        List<Integer> usersId = new ArrayList<Integer>();
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            usersId.add(getUser(entry));
        }
        return usersId;
    }

    public void removeUserFromRoster(int userId){
        RosterEntry entry = getEntry(userId);
        try {
            // Checking membership first keeps a null entry from reaching removeEntry; a server
            // failure is printed and not rethrown, so the caller gets no signal.
            if (roster.contains(QBChatUtils.getChatLoginFull(userId))){
                roster.removeEntry(entry);
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    public int getUser(RosterEntry entry) {
        String user = entry.getUser();
        if (user.contains("@muc")) {
            return -1;
        } else {
            // The JID is split only on "-", with no "/" removal first, so "123-456@chat/res" still
            // yields 123; a non-numeric prefix throws NumberFormatException.
            String[] parts = user.split("-");
            return Integer.parseInt(parts[0]);
        }
    }

    public interface QBRosterListener {
        void entriesDeleted(Collection<Integer> usersIds);

        void entriesAdded(Collection<Integer> usersIds);

        void entriesUpdated(Collection<Integer> usersIds);

        void presenceChanged(Presence presence);
    }
}
