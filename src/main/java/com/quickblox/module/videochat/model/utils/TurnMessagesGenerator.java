/*
 * Builds STUN/TURN request messages as byte arrays. Each one starts with the same 20-byte header:
 * 2-byte message type, 2-byte attribute length, 4-byte magic cookie and 12-byte transaction id.
 * Some are followed by a single attribute made of a 4-byte attribute header and its value. Each
 * built message is also logged in hex.
 */
package com.quickblox.module.videochat.model.utils;

public class TurnMessagesGenerator {

    private static final int CONNECTION_ID_LENGTH = 4;

    public static byte[] getBindingRequestMessage() {

        // Header only, so the length field is 0.
        byte[] bindingMessage = new byte[20];

        bindingMessage[0] = 0x00;
        bindingMessage[1] = 0x01;
        bindingMessage[2] = 0x00;
        bindingMessage[3] = 0x00;

        System.arraycopy(generateMagicCookie(), 0, bindingMessage, 4, 4);
        System.arraycopy(generateTransactionId(), 0, bindingMessage, 8, 12);

        printMessage(bindingMessage, "getBindingRequestMessage");

        return bindingMessage;
    }

    public static byte[] getAllocationRequestMessage() {

        // The header length 0x08 counts the 8 bytes after the 20-byte header: a 4-byte attribute
        // header plus a 4-byte value (28 - 20 = 8).
        byte[] allocationMessage = new byte[28];

        allocationMessage[0] = 0x00;
        allocationMessage[1] = 0x03;
        allocationMessage[2] = 0x00;
        allocationMessage[3] = 0x08;

        System.arraycopy(generateMagicCookie(), 0, allocationMessage, 4, 4);
        System.arraycopy(generateTransactionId(), 0, allocationMessage, 8, 12);

        allocationMessage[20] = 0x00;
        allocationMessage[21] = 0x19;
        allocationMessage[22] = 0x00;
        allocationMessage[23] = 0x04;
        allocationMessage[24] = 0x06;
        allocationMessage[25] = 0x00;
        allocationMessage[26] = 0x00;
        allocationMessage[27] = 0x00;

        printMessage(allocationMessage, "getAllocationRequestMessage");

        return allocationMessage;
    }

    public static byte[] getGetPermissionRequestMessage(byte[] xorAddress) {

        // The header length 0x0C and attribute length 0x08 match only an 8-byte xorAddress: 24 + 8
        // = 32 bytes, 32 - 20 = 12.
        byte[] createPermissionMessage = new byte[24 + xorAddress.length];

        createPermissionMessage[0] = 0x00;
        createPermissionMessage[1] = 0x08;
        createPermissionMessage[2] = 0x00;
        createPermissionMessage[3] = 0x0C;

        System.arraycopy(generateMagicCookie(), 0, createPermissionMessage, 4, 4);
        System.arraycopy(generateTransactionId(), 0, createPermissionMessage, 8, 12);

        createPermissionMessage[20] = 0x00;
        createPermissionMessage[21] = 0x12;
        createPermissionMessage[22] = 0x00;
        createPermissionMessage[23] = 0x08;
        System.arraycopy(xorAddress, 0, createPermissionMessage, 24, xorAddress.length);

        printMessage(createPermissionMessage, "CreatePermission");

        return createPermissionMessage;
    }

    public static byte[] getConnectionBindRequestMessage(byte[] connectionId){

        // connectionId must be exactly 4 bytes: a shorter one makes the copy throw, and a longer
        // one leaves zero bytes beyond what the header's length 8 declares.
        byte[] connectionBindMessage = new byte[24 + connectionId.length];

        connectionBindMessage[0] = 0x00;
        connectionBindMessage[1] = 0x0B;
        connectionBindMessage[2] = 0x00;
        connectionBindMessage[3] = 0x08;

        System.arraycopy(generateMagicCookie(), 0, connectionBindMessage, 4, 4);
        System.arraycopy(generateTransactionId(), 0, connectionBindMessage, 8, 12);

        connectionBindMessage[20] = 0x00;
        connectionBindMessage[21] = 0x2A;
        connectionBindMessage[22] = 0x00;
        connectionBindMessage[23] = CONNECTION_ID_LENGTH;

        System.arraycopy(connectionId, 0, connectionBindMessage, 24, CONNECTION_ID_LENGTH);

        printMessage(connectionBindMessage, "getConnectionBindRequestMessage");

        return connectionBindMessage;
    }

    // STUN magic cookie
    public static byte[] generateMagicCookie() {
        // Returns a new array each call, so callers may change it freely.
        return new byte[]{0x21, 0x12, (byte)0xA4, 0x42};
    }

    // transaction id, fixed value
    private static byte[] generateTransactionId() {
        return new byte[]{1,1,1,1,1,1,1,1,1,1,1,1};
    }

    /**
     * Each byte becomes "x" plus two uppercase hex digits, for example 0x21 gives "x21"; a null
     * message logs nothing.
     */
    private static void printMessage(byte[] message, String messageName) {
        if (message != null) {
            StringBuilder messageAsString = new StringBuilder();
            for (int i = 0; i < message.length; i++) {
                messageAsString.append(String.format("x%02X", message[i]));
            }
            Debugger.logConnection(messageName + ": " + messageAsString);
        }
    }
}
