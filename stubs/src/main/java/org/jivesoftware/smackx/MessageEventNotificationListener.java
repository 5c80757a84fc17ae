// Stand-in for the Smack XMPP client library (org.jivesoftware.smackx.MessageEventNotificationListener):
// told of jabber:x:event notifications about messages sent earlier.
package org.jivesoftware.smackx;

public interface MessageEventNotificationListener {

    void deliveredNotification(String from, String packetID);

    void displayedNotification(String from, String packetID);

    void composingNotification(String from, String packetID);

    void offlineNotification(String from, String packetID);

    void cancelledNotification(String from, String packetID);
}
