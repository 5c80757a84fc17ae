/*
 * Static helpers that translate between user ids, room names and the JIDs the chat server uses.
 * Outgoing addresses are built as "<userId>-<appId>" plus a chat postfix, or "<appId>_<cleaned
 * name>" plus a MUC postfix, with the application id read from QBSettings; the parse methods take
 * these forms apart again.
 */
package com.quickblox.module.chat.utils;

import com.quickblox.core.QBSettings;
import com.quickblox.module.users.model.QBUser;

import java.text.Normalizer;
import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DelayInformation;

public class QBChatUtils {

    public static String getChatServerDomain() {
        return Consts.QB_CHAT_SERVER_DOMAIN;
    }

    public static String getMucServerDomain() {
        return Consts.QB_MUC_SERVER_DOMAIN;
    }

    public static ConnectionConfiguration getMucServerConfiguration() {
        return new ConnectionConfiguration(getMucServerDomain());
    }

    public static ConnectionConfiguration getChatServerConfiguration() {
        return new ConnectionConfiguration(getChatServerDomain());
    }

    public static Date parseTime(Packet pPacket) {
        DelayInformation delayInformation = (DelayInformation) pPacket.getExtension(
                "jabber:x:delay");

        // Returns null when the packet has no "jabber:x:delay" extension and so carries no
        // original send time.
        return delayInformation == null ? null : delayInformation.getStamp();
    }

    public static String parseJid(String participant) {
        // Drops the resource: "12-34@host/res" becomes "12-34@host"; a JID without "/" is returned
        // whole.
        return participant.split("/")[0];
    }

    public static int parseQBUser(String jid) {
        // "12-34@host/res" gives 12; a non-numeric prefix throws NumberFormatException.
        return Integer.parseInt(parseJid(jid).split("-")[0]);
    }

    public static String getChatLoginShort(QBUser user) {
        String chatLogin = null;

        // A null user yields null rather than a login.
        if (user != null) {
            String appId = QBSettings.getInstance().getApplicationId();
            chatLogin = String.format("%s-%s", user.getId(), appId);
        }

        return chatLogin;
    }

    public static String getChatLoginShort(int userId) {
        return getChatLoginShort(new QBUser(userId));
    }

    public static String getChatLoginFull(QBUser user) {
        return getChatLoginShort(user) + Consts.QB_CHAT_JID_POSTFIX;
    }

    public static String getChatLoginFull(int userId) {
        return getChatLoginFull(new QBUser(userId));
    }

    public static String parseRoomOccupant(String participant) {
        String occupant = null;

        if (participant.contains("/")) {
            // Takes the part after the first "/", so "room@muc/nick" gives "nick"; without a slash
            // the result is null.
            occupant = participant.split("/")[1];
        }
        return occupant;
    }

    public static String parseRoomName(String jid, String applicationId) {
        int position = jid.indexOf(applicationId);
        String normalizedRoomName = null;

        // With no app id in the JID the local part is returned; with the app id at the start the
        // "<appId>_" prefix from getNormalizedRoomName is stripped; otherwise the name ends one
        // character before the app id, so app id "42" and "lobby_42@host" give "lobby".
        if (position == -1) {
            normalizedRoomName = jid.split("@")[0];
        } else if (position == 0) {
            normalizedRoomName = jid.split("@")[0].split("_", 2)[1];
        } else {
            normalizedRoomName = jid.substring(0, position - 1);
        }
        return normalizedRoomName;
    }

    public static String getNormalizedRoomName(String name) {
        // With app id "42", "My Room!" becomes "My_Room" after the first two steps and
        // "42_My_Room" at the end; spaces must become underscores first or the \W pass would
        // delete them.
        String normalizedName = name.replaceAll(" ", "_");
        normalizedName = normalizedName.replaceAll("[\\W]|\\uFFFD", "");
        normalizedName = Normalizer.normalize(normalizedName, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");

        String appId = QBSettings.getInstance().getApplicationId();

        return String.format("%s_%s", appId, normalizedName);
    }

    public static String getRoomJid(String name) {
        String normalizedName = getNormalizedRoomName(name);
        return normalizedName + Consts.QB_MUC_JID_POSTFIX;
    }
}
