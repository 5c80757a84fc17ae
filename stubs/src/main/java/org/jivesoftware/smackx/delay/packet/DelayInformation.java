// Stand-in for the Smack XMPP client library (org.jivesoftware.smackx.delay.packet.DelayInformation,
// the newer package of the same jabber:x:delay extension). Incoming delays are parsed into this
// class, so callers of either package can cast them.
package org.jivesoftware.smackx.delay.packet;

import java.util.Date;

public class DelayInformation extends org.jivesoftware.smackx.packet.DelayInformation {

    public DelayInformation(Date stamp) {
        super(stamp);
    }
}
