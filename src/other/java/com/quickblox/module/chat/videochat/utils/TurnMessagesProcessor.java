/*
 * Parses binary response messages held in byte arrays and returns values pulled from them. Each
 * public method logs the raw bytes as hex and calls hasError; only when that finds no error tag
 * does it locate a two-byte tag with getValuePosition and copy the value bytes at a fixed offset
 * after it. Allocation values are also XORed with the cookie bytes from TurnMessagesGenerator
 * before being turned into an "ip:port" string. All members are static and share only constants,
 * so calls need no order.
 */
package com.quickblox.module.chat.videochat.utils;

import android.util.Log;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public class TurnMessagesProcessor {

    private static final String TAG = "VideoChat";
    private static final int NONE = -1;
    private static final byte XOR_MAPPED_ADDRESS_LENGTH = 0x08;
    private static final byte CONNECTION_ID_LENGTH = 0x04;
    private static final byte ALLOCATION_IP_LENGTH = 0x04;
    private static final byte ALLOCATION_PORT_LENGTH = 0x02;

    /**
     * These tags are compared with getHexString output for two adjacent bytes, so they must keep
     * the form of "x" plus two uppercase hex digits, twice.
     */
    private static final String XOR_MAPPED_ADDRESS = "x00x20";
    private static final String ALLOCATION_ADDRESS = "x00x16";
    private static final String CONNECTION_ID = "x00x2A";
    private static final String TURN_ERROR_CODE = "x00x09";

    private static final String XOR_ADDRESS = "xorAddress:";
    private static final String ALLOCATION_IP = "allocationIP:";
    private static final String ALLOCATION_PORT = "allocationPort:";
    private static final String CONNECTION_ID_TAG = "connectionID:";

    private static final String BINDING_RESPONSE = "processBindingResponse:";
    private static final String ALLOCATION_RESPONSE = "processAllocationRequest:";
    private static final String CREATE_PERMISSION_REQUEST = "processCreatePermissionRequest:";
    private static final String CONNECTION_ATTEMPT_RESPONSE = "processConnectionAttempt:";
    private static final String CONNECTION_BIND_RESPONSE = "processConnectionBindResponse:";

    public static byte[] processBindingResponse(byte[] bindingResponseArray) {
        printMessage(bindingResponseArray, BINDING_RESPONSE);
        byte[] xorAddressArray = null;
        if (!hasError(bindingResponseArray)) {
            xorAddressArray = new byte[XOR_MAPPED_ADDRESS_LENGTH];

            int position = getValuePosition(bindingResponseArray, XOR_MAPPED_ADDRESS);
            // getValuePosition returns the index of the tag's second byte, so adding 1 + 2 lands
            // four bytes after the tag start; for example, a tag at 20 gives 21 and the value is
            // read from 24.
            int xorAddressPosition = position + 1 + 2;

            System.arraycopy(bindingResponseArray, xorAddressPosition, xorAddressArray, 0, XOR_MAPPED_ADDRESS_LENGTH);
            System.arraycopy(bindingResponseArray, xorAddressPosition, xorAddressArray, 0, XOR_MAPPED_ADDRESS_LENGTH);

            printMessage(xorAddressArray, XOR_ADDRESS);
        }

        return xorAddressArray;
    }

    public static String processAllocationRequest(byte[] allocationResponseArray) {
        printMessage(allocationResponseArray, ALLOCATION_RESPONSE);
        if (!hasError(allocationResponseArray)) {

            int position = getValuePosition(allocationResponseArray, ALLOCATION_ADDRESS);
            // Adding 5 to the second tag byte's index skips six bytes from the tag start; a tag at
            // 20 gives 26, so the port is read from 26–27 and the IP from 28–31.
            position += 5;

            byte[] allocationIpArray = new byte[ALLOCATION_IP_LENGTH];
            byte[] allocationPortArray = new byte[ALLOCATION_PORT_LENGTH];

            System.arraycopy(allocationResponseArray, position, allocationPortArray, 0, ALLOCATION_PORT_LENGTH);
            System.arraycopy(allocationResponseArray, position + ALLOCATION_PORT_LENGTH, allocationIpArray, 0, ALLOCATION_IP_LENGTH);

            // Each array is XORed from cookie index 0, so the port uses the first two cookie bytes
            // and the IP the first four.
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

            // For example, decoded port bytes 0x1F and 0x90 give "8080".
            String allocationPortAsString = String.valueOf(twoBytesToInteger(allocationPortArray));

            return allocationIpAsString + ":" + allocationPortAsString;
        }

        // An empty string is returned when an error tag is present.
        return "";
    }

    public static byte[] processConnectionAttempt(byte[] connectionAttemptArray){
        printMessage(connectionAttemptArray, CONNECTION_ATTEMPT_RESPONSE);

        byte[] connectionIdArray = null;

        if(!hasError(connectionAttemptArray)) {

            connectionIdArray = new byte[CONNECTION_ID_LENGTH];

            int position = getValuePosition(connectionAttemptArray, CONNECTION_ID);
            int connectionIdValuePosition = position + 1 + 2;

            Log.d(TAG, "position" + String.valueOf(connectionIdValuePosition));

            System.arraycopy(connectionAttemptArray, connectionIdValuePosition, connectionIdArray, 0, CONNECTION_ID_LENGTH);
            printMessage(connectionIdArray, CONNECTION_ID_TAG);
        }

        return connectionIdArray;
    }

    public static boolean processConnectionBindResponse(byte[] connectionBindResponseArray){
        printMessage(connectionBindResponseArray, CONNECTION_BIND_RESPONSE);

        // The result is true only when hasError finds no error tag, and false for a null array.
        if (!hasError(connectionBindResponseArray))
            return true;
        else
            return false;
    }

    public static void processSetPermissionRequest(byte[] setPermissionResponseArray) {
        printMessage(setPermissionResponseArray, CREATE_PERMISSION_REQUEST);
        if(!hasError(setPermissionResponseArray)){

        }
    }

    /**
     * Reads the two bytes big-endian; masking with 0xff keeps negative bytes from sign-extending,
     * so 0x1F, 0x90 gives 31 * 256 + 144 = 8080.
     */
    private static int twoBytesToInteger(byte[] value) {
        int highByte = value[0] & 0xff;
        int lowByte = value[1] & 0xff;

        return (highByte << 8) + lowByte;
    }

    private static boolean hasError(byte[] data) {
        String el;
        try {
            // Stepping by two from index 0 checks only tags that start at even offsets; stopping
            // at length - 1 keeps i + 1 in range.
            for (int i = 0; i < data.length - 1; i += 2) {
                el = getHexString(data[i], data[i + 1]);
                if (el.equals(TURN_ERROR_CODE)) {
                    // The logged text starts four bytes after the tag and is clamped to the array
                    // end; with length 30 and a match at 20, bytes 24–29 are logged.
                    int position = Math.min(i + 2 + 2, data.length);
                    byte[] errorArray = new byte[Math.min(50, data.length - position)];
                    System.arraycopy(data, position, errorArray, 0, errorArray.length);
                    Log.d(TAG, "ERROR : " + new String(errorArray));
                    return true;
                }
            }
        } catch (NullPointerException ex) {
            return true;
        }

        return false;
    }

    private static String getHexString(byte el, byte el1) {
        // A negative byte formats as its unsigned value, so each byte always gives exactly two hex
        // digits.
        return String.format("x%02X", el) + String.format("x%02X", el1);
    }

    private static int getValuePosition(byte[] array, String identifier) {
        String el;
        // Unlike hasError, every offset is checked, and the first match wins.
        for (int i = 0; i < array.length - 1; i++) {
            el = getHexString(array[i], array[i + 1]);
            if (el.equals(identifier)) {
                return ++i;
            }
        }
        return NONE;
    }

    private static byte[] xorFunction(byte[] ipPortArray) {
        // The cookie is indexed in step with the input, so it must be at least as long as the
        // array passed in.
        byte[] magicCookie = TurnMessagesGenerator.generateMagicCookie();
        byte[] encodeIpPortArray = new byte[ipPortArray.length];

        int i = 0;
        for (byte b : ipPortArray) {
            encodeIpPortArray[i] = (byte) (b ^ magicCookie[i++]);
        }

        return encodeIpPortArray;
    }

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
