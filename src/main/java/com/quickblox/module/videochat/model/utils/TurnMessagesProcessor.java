/*
 * Parses raw TURN responses into what the request runnables need: XOR-mapped address bytes, relay
 * "ip:port" text, a connection id, or a success flag. Each process method logs the message in hex
 * and runs hasError. It then finds an attribute by its two-byte type with getValuePosition and
 * copies a fixed-length value after isInBounds. Types are compared as text from getHexString.
 * Failures return null, an empty string or false instead of throwing.
 */
package com.quickblox.module.videochat.model.utils;

import android.util.Log;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public class TurnMessagesProcessor {

    /**
     * Value sizes in bytes. The XOR-mapped value is reserved, family, 2-byte port and 4-byte
     * address.
     */
    private static final byte ALLOCATION_IP_LENGTH = 4;
    private static final byte XOR_MAPPED_ADDRESS_LENGTH = 8;
    private static final byte ALLOCATION_PORT_LENGTH = 2;
    private static final byte CONNECTION_ID_LENGTH = 4;

    /**
     * Attribute types in the text form getHexString produces, so bytes 0x00 0x20 match "x00x20".
     * Any change of case or format breaks every lookup.
     */
    private static final String XOR_MAPPED_ADDRESS = "x00x20";
    private static final String ALLOCATION_ADDRESS = "x00x16";
    private static final String CONNECTION_ID = "x00x2A";
    private static final String TURN_ERROR_CODE = "x00x09";

    private static final String TAG = "QBVideoChat";
    /**
     * Labels placed before the hex dumps that printMessage logs.
     */
    private static final String BINDING_RESPONSE = "processBindingResponse:";
    private static final String ALLOCATION_RESPONSE = "processAllocationRequest:";
    private static final String CREATE_PERMISSION_REQUEST = "processCreatePermissionRequest:";
    private static final String CONNECTION_ATTEMPT_RESPONSE = "processConnectionAttempt:";
    private static final String CONNECTION_BIND_RESPONSE = "processConnectionBindResponse:";

    private static final String XOR_ADDRESS = "xorAddress:";
    private static final String ALLOCATION_IP = "allocationIP:";
    private static final String ALLOCATION_PORT = "allocationPort:";
    private static final String CONNECTION_ID_TAG = "connectionID:";

    /**
     * Returned by getValuePosition when the type is absent. A real match is never below 1.
     */
    private static final int NONE = -1;

    public static byte[] processBindingResponse(byte[] bindingResponseArray){
        printMessage(bindingResponseArray, BINDING_RESPONSE);

        byte[] xorAddressArray = null;

        if(!hasError(bindingResponseArray)) {
            int xorAddressPosition = getValuePosition(bindingResponseArray, XOR_MAPPED_ADDRESS);
            if (xorAddressPosition == NONE) {
                return null;
            }
            // The match index is the type's second byte. Adding 1 reaches the 2-byte length field,
            // and adding 2 more skips it. A type at bytes 20-21 gives 21 + 3 = 24 as the value
            // start.
            xorAddressPosition+=1+2;
            // A 32-byte response with the value at 24 passes, since 24 + 8 = 32. A 31-byte
            // response returns null.
            if (!isInBounds(bindingResponseArray, xorAddressPosition, XOR_MAPPED_ADDRESS_LENGTH)) {
                return null;
            }
            xorAddressArray = new byte[XOR_MAPPED_ADDRESS_LENGTH];
            System.arraycopy(bindingResponseArray, xorAddressPosition, xorAddressArray, 0,
                    XOR_MAPPED_ADDRESS_LENGTH);

            System.arraycopy(bindingResponseArray, xorAddressPosition, xorAddressArray, 0,
                    XOR_MAPPED_ADDRESS_LENGTH);

            printMessage(xorAddressArray, XOR_ADDRESS);
        }
        return xorAddressArray;
    }

    public static String processAllocationRequest(byte[] allocationResponseArray){
        printMessage(allocationResponseArray, ALLOCATION_RESPONSE);

        if(!hasError(allocationResponseArray)) {
            int position = getValuePosition(allocationResponseArray, ALLOCATION_ADDRESS);
            if (position == NONE) {
                return "";
            }
            // Adding 3 reaches the value start, and 2 more skip the reserved and family bytes. The
            // port starts here and the address two bytes later.
            position+=5;
            if (!isInBounds(allocationResponseArray, position, 2 + ALLOCATION_IP_LENGTH)) {
                return "";
            }

            byte[] allocationIpArray = new byte[ALLOCATION_IP_LENGTH];
            byte[] allocationPortArray = new byte[ALLOCATION_PORT_LENGTH];

            System.arraycopy(allocationResponseArray, position, allocationPortArray, 0, ALLOCATION_PORT_LENGTH);
            System.arraycopy(allocationResponseArray, position+2, allocationIpArray, 0, ALLOCATION_IP_LENGTH);

            // Removes the magic-cookie XOR. The port uses the cookie's first two bytes and the
            // address its first four.
            allocationIpArray = xorFunction(allocationIpArray);
            allocationPortArray = xorFunction(allocationPortArray);

            printMessage(allocationIpArray, ALLOCATION_IP);
            printMessage(allocationPortArray, ALLOCATION_PORT);

            String allocationIpAsString = null;
            try {
                allocationIpAsString = Inet4Address.getByAddress(allocationIpArray).getHostAddress().replace("/", "");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            String allocationPortAsString = String.valueOf(twoBytesToInteger(allocationPortArray));
            return allocationIpAsString + ":" + allocationPortAsString;
        }
        // An error response gives an empty string, which the allocation request passes on to its
        // listener unchanged.
        return "";
    }

    public static byte[] processConnectionAttempt(byte[] connectionAttemptArray){
        printMessage(connectionAttemptArray, CONNECTION_ATTEMPT_RESPONSE);

        byte[] connectionIdArray = null;

        if(!hasError(connectionAttemptArray)) {
            int position = getValuePosition(connectionAttemptArray, CONNECTION_ID);
            if (position == NONE) {
                return null;
            }
            // The same 3-byte step as the binding parse, from the type's second byte past the
            // length field to the 4-byte id.
            position+=3;
            Log.d(TAG, "position"+String.valueOf(position));
            if (!isInBounds(connectionAttemptArray, position, CONNECTION_ID_LENGTH)) {
                return null;
            }
            connectionIdArray = new byte[CONNECTION_ID_LENGTH];

            System.arraycopy(connectionAttemptArray, position, connectionIdArray, 0, CONNECTION_ID_LENGTH);

            printMessage(connectionIdArray, CONNECTION_ID_TAG);
        }
        return connectionIdArray;
    }

    /**
     * Returns true exactly when hasError finds no error type. A null response counts as an error.
     */
    public static boolean processConnectionBindResponse(byte[] connectionBindResponseArray){
        printMessage(connectionBindResponseArray, CONNECTION_BIND_RESPONSE);

        if(!hasError(connectionBindResponseArray)) {
        } else {
            return false;
        }

        return true;
    }

    /**
     * Only logs the response, and through hasError any error text. No outcome is returned.
     */
    public static void processSetPermissionRequest(byte[] setPermissionResponseArray){
        printMessage(setPermissionResponseArray, CREATE_PERMISSION_REQUEST);

        if(!hasError(setPermissionResponseArray)) {
        }
    }

    /**
     * Big-endian. Bytes 0x1F, 0x90 give 31 × 256 + 144 = 8080. The masks keep 0x90, which is -112
     * as a signed byte, from making the result negative.
     */
    private static int twoBytesToInteger(byte[] value) {
        int highByte = value[0] & 0xFF;
        int lowByte = value[1] & 0xFF;

        return (highByte << 8) + lowByte;
    }

    /**
     * Checks even offsets only, so an odd-offset match is not seen. An empty array gives false. A
     * null array throws in the loop and is reported as an error.
     */
    private static boolean hasError(byte[] data){

        try {
        for(int i = 0; i < data.length - 1; i+=2){
            if((getHexString(data[i], data[i + 1])).equals(TURN_ERROR_CODE)){
                // Skips the 2-byte type and 2-byte length, then copies up to 50 value bytes; the
                // rest of the buffer stays zero. With a 30-byte message and the type at 20, 6
                // bytes are copied. A match in the last pair copies none.
                int position = i + 2 + 2;

                byte[] errorArray = new byte[50];

                int errorLength = Math.max(0, Math.min(errorArray.length, data.length - position));
                if (errorLength > 0) {
                    System.arraycopy(data, position, errorArray, 0, errorLength);
                }

                Log.d(TAG, "ERROR : " + new String(errorArray));
                return true;
            }
        }

        } catch (NullPointerException ex){
            return true;
        }

        return false;
    }

    /**
     * Written as position <= length - len, so a large position cannot overflow int. Position 24
     * with length 8 in a 32-byte array passes.
     */
    private static boolean isInBounds(byte[] array, int position, int length) {
        return position >= 0 && length >= 0 && position <= array.length - length;
    }

    /**
     * Formatter prints a negative byte as unsigned, so (byte) 0xAB gives "xAB", and 0x00, 0x2A
     * give "x00x2A".
     */
    private static String getHexString(byte firstByte, byte secondByte){
        return (String.format("x%02X", firstByte)+String.format("x%02X", secondByte));
    }

    /**
     * Tests every offset, including the header and value bytes, and returns the first match. The
     * result is the pair's second byte: a match at 20-21 returns 21.
     */
    private static int getValuePosition(byte[] array, String identifier){
        for(int i = 0; i < array.length - 1; i++){
            if((getHexString(array[i], array[i + 1])).equals(identifier)) {
                i++;
                return i;
            }
        }
        return NONE;
    }

    /**
     * Byte i is XORed with cookie byte i, so the input must not be longer than the cookie. The
     * same XOR both encodes and decodes.
     */
    private static byte[] xorFunction(byte[] ipPortArray){
        byte[] magicCookie = TurnMessagesGenerator.generateMagicCookie();
        byte[] encodeIpPortArray = new byte[ipPortArray.length];


        int i = 0;
        for(byte b : ipPortArray){
            encodeIpPortArray[i] = (byte)(b ^ magicCookie[i++]);
        }
        return encodeIpPortArray;
    }

    /**
     * Skips null. Each byte is logged as xHH, so a 20-byte message gives 60 characters after the
     * label.
     */
    private static void printMessage(byte[] message, String messageName) {
        if (message != null) {
            StringBuilder messageAsString = new StringBuilder();
            for (int i = 0; i < message.length; i++) {
                messageAsString.append(String.format("x%02X", message[i]));
            }
            Log.d(TAG, messageName + ": " + messageAsString);
        }
    }
}
