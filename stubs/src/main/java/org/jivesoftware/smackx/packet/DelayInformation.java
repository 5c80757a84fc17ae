// Stand-in for the Smack XMPP client library (org.jivesoftware.smackx.packet.DelayInformation): the
// jabber:x:delay extension, the time a stored message was first sent.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DelayInformation implements PacketExtension {

    private final Date stamp;

    public DelayInformation(Date stamp) {
        this.stamp = stamp;
    }

    public Date getStamp() {
        return stamp;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "jabber:x:delay";
    }

    public String toXML() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<x xmlns=\"jabber:x:delay\" stamp=\"" + format.format(stamp) + "\"/>";
    }
}
