/*
 * Unit checks of building and parsing chat names under the TestServers configuration, whose 77
 * part appears in every login and room name. They cover short and full logins, normalized room
 * names and room addresses, and parsing of user ids, room occupants, room names and delay stamps.
 */
package com.quickblox.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quickblox.TestServers;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.users.model.QBUser;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.junit.Test;

public class QBChatUtilsTest {

    @Test
    public void chatNamesCarryApplicationIdAndDomain() {
        TestServers.configure();
        // The short login is the user id, a dash and the 77 part; the full one adds "@" and the
        // domain.
        assertEquals("5-77", QBChatUtils.getChatLoginShort(5));
        assertEquals("5-77@localhost", QBChatUtils.getChatLoginFull(5));
        assertNull(QBChatUtils.getChatLoginShort((QBUser) null));
        // Spaces become underscores, and "é" and "!" are dropped, so "My Café!" gives "My_Caf";
        // capitals are kept, and the 77_ prefix is added.
        assertEquals("77_My_Caf", QBChatUtils.getNormalizedRoomName("My Café!"));
        assertEquals("77_my_room@muc.localhost", QBChatUtils.getRoomJid("my room"));
    }

    @Test
    public void parsingTakesUserRoomOccupantAndDelay() {
        TestServers.configure();
        assertEquals(123, QBChatUtils.parseQBUser("123-77@localhost/res"));
        assertEquals("res", QBChatUtils.parseRoomOccupant("77_room@muc.localhost/res"));
        assertNull(QBChatUtils.parseRoomOccupant("77_room@muc.localhost"));
        // The given part is removed whether it stands before or after the name with an underscore;
        // a name without it is returned as it is.
        assertEquals("room", QBChatUtils.parseRoomName("room@muc.localhost", "77"));
        assertEquals("my_room", QBChatUtils.parseRoomName("77_my_room@muc.localhost", "77"));
        assertEquals("room", QBChatUtils.parseRoomName("room_77@muc.localhost", "77"));

        Message message = new Message();
        // A message without a delay extension has no time, so parseTime returns null; once one is
        // added, its stamp comes back.
        assertNull(QBChatUtils.parseTime(message));
        Date sent = new Date(1000000000000L);
        message.addExtension(new DelayInformation(sent));
        assertEquals(sent, QBChatUtils.parseTime(message));
    }
}
