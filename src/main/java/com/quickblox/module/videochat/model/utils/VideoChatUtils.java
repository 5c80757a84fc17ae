/*
 * Static helpers for the video chat module. They parse sender ids, relay addresses and
 * public-address bodies from strings, and cut the protocol and session id out of the first
 * extension of a Smack message. They also convert between hex strings and bytes, find a 0xff
 * packet separator in raw data and pick camera preview sizes. The methods share only the log tag
 * and the hex digit table, so they can be called in any order.
 */
package com.quickblox.module.videochat.model.utils;

import android.hardware.Camera;
import android.util.Log;

import com.quickblox.module.videochat.core.QBVideoChatService;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.objects.PublicAddressMsg;
import com.quickblox.module.videochat.model.objects.VideoChatTransferProtocol;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoChatUtils {

    private static final String TAG = "QBVideoChat";

    /**
     * Takes the text before the first '@', then the part before the first '-', and parses it as an
     * int: "123-456@host" gives 123. A non-numeric prefix throws NumberFormatException.
     */
    public static int getSenderId(String from) {
        String[] userJid = from.split("@");
        String[] opponentId = userJid[0].split("-");
        return Integer.parseInt(opponentId[0]);
    }

    public static boolean isEqual(InetAddress myAddress, InetAddress opponentAddress) {
        Log.v(TAG, "my_address: " + myAddress + "opponent_address: " + opponentAddress);

        Log.v(TAG, "equals: " + myAddress.equals(opponentAddress));

        return myAddress.equals(opponentAddress);
    }

    public static String getRelayIp(String relayAddress) {
        return relayAddress.split(":")[0];
    }

    public static int getRelayPort(String relayAddress) {
        return Integer.parseInt(relayAddress.split(":")[1]);
    }

    /**
     * Reports true exactly when the static service reference is non-null.
     */
    public static boolean isVideoChatServiceRunning() {
        QBVideoChatService service = QBVideoChatService.getService();
        if (service != null) {
            return true;
        } else {
            return false;
        }
    }

    // The separator is a run of 8 bytes of 0xff; returns -1 when none is found.
    public static int findPackageSeparatorPosition(byte[] data) {
        // separatorBytesCount counts consecutive 0xff bytes and resets on any other byte; a run
        // longer than 8 is reported at its 8th byte.
        int packetSeparatorLength = 8;
        byte separatorBytesCount = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte) 0xff) {
                separatorBytesCount++;
                if (separatorBytesCount == packetSeparatorLength) {
                    // Returns the index of the byte just before the run. For one non-0xff byte
                    // followed by eight 0xff bytes, the 8th is at i = 8 and the result is 0.
                    return i - packetSeparatorLength;
                }
            } else {
                separatorBytesCount = 0;
            }
        }
        return -1;
    }

    // Body format: "publicIp:port,localIp:port,xorAddress"
    public static PublicAddressMsg parseToPublicAddressMsg(String body) {
        String[] data = body.split(",");

        PublicAddressMsg publicAddressMsg = new PublicAddressMsg();
        publicAddressMsg.setIp(data[0].replace("/", "").split(":")[0].replace(" ", ""));
        publicAddressMsg.setPort(data[0].replace("/", "").split(":")[1]);
        publicAddressMsg.setLocalIp(data[1].split(":")[0].replace("/", ""));
        publicAddressMsg.setLocalPort(data[1].split(":")[1]);
        publicAddressMsg.setXorAddress(data[2].replace(" ", ""));

        Debugger.logConnection(publicAddressMsg.toString());
        return publicAddressMsg;
    }

    public static byte[] fromHexToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters forms one byte, high nibble first: "0AFF" gives {0x0A,
            // (byte) 0xFF}. An odd-length string throws when charAt(i + 1) runs past the end.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
                    .digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Maps a 4-bit value from 0 to 15 to its uppercase hex digit for bytesToHex.
     */
    protected static final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
            'B', 'C', 'D', 'E', 'F'};

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            // A null array yields the literal "0x00", while real input is converted with no
            // prefix.
            return "0x00";
        }
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and prints as "FF"
            // instead of giving a negative index.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static HashMap<String, String> getExtraParams(String extraParams) {
        Log.d("_LOCATION_", extraParams);

        HashMap<String, String> extraParamsHashMap = new HashMap<String, String>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput( new StringReader ( extraParams ) );
            int eventType = xpp.getEventType();
            String key = "";
            String value = "";
            // key holds the last start tag name and value the last text seen, and every end tag
            // stores that pair. For "<p><a>1</a></p>", the end of a stores a=1 and the end of p
            // stores a=1 again, so wrapper tags add no entry of their own.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    key = xpp.getName();
                } else if(eventType == XmlPullParser.END_TAG) {
                    extraParamsHashMap.put(key, value);
                } else if(eventType == XmlPullParser.TEXT) {
                    value = xpp.getText();
                }
                eventType = xpp.next();
            }

            for (String extraKey : extraParamsHashMap.keySet()){
                Log.d("getExtraParams", "key=" + extraKey +"value=" + extraParamsHashMap.get(extraKey));
            }

        } catch (XmlPullParserException e) {
            // On malformed XML or a read error, the trace is printed and the entries stored so far
            // are still returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return extraParamsHashMap;
    }

    public static VideoChatTransferProtocol getTransferProtocol(Message message) {
        // Reads only the first extension's XML and takes the text between the first <protocol> and
        // </protocol>. A message with no extensions throws NoSuchElementException, and a missing
        // tag throws ArrayIndexOutOfBoundsException. Any value other than the UDP constant selects
        // TCP.
        String protocol = message.getExtensions().iterator().next().toXML().split("<protocol>")[1].split("</protocol>")[0];

        if (protocol.equals(VideoChatConstants.UDP_TRANSFER_PROTOCOL)) {
            return VideoChatTransferProtocol.UDP;
        } else {
            return VideoChatTransferProtocol.TCP;
        }
    }

    public static String getSessionID(Message message) {
        // Uses the same first-extension text cut as getTransferProtocol, with the same exceptions
        // when the extension or tag is absent.
        return message.getExtensions().iterator().next().toXML().split("<sessionID>")[1].split("</sessionID>")[0];
    }


    public static String generateSessionId() {
        // The id is the current time in milliseconds as a decimal string, so two calls within one
        // millisecond return the same id.
        return String.valueOf(System.currentTimeMillis());
    }

    public static int getNumberOfCameras() {
        try {
            // NoSuchMethodError is caught for platforms whose Camera class lacks this method, and
            // they are reported as having no cameras.
            return Camera.getNumberOfCameras();
        } catch (NoSuchMethodError err) {
            return 0;
        }
    }

    public static int[] findLowResolution(List<Camera.Size> sizes){
        int min_height = sizes.get(0).height;
        int min_width = sizes.get(0).width;
        for(int i = 0;i<sizes.size();i++){
            // A size replaces the current one when either side is smaller, so the result depends
            // on list order and need not be the smallest area: 640x480, 800x400, 320x600 ends at
            // 320x600. An empty list throws on get(0).
            if(sizes.get(i).height < min_height || sizes.get(i).width < min_width){
                min_height = sizes.get(i).height;
                min_width = sizes.get(i).width;
            }
            Log.v("surfaceChanged", sizes.get(i).width + " x " + sizes.get(i).height);
        }
        return new int[]{min_width, min_height};
    }

    public static int[] findHighResolution(List<Camera.Size> sizes){
        int max_height = sizes.get(0).height;
        int max_width = sizes.get(0).width;
        for(int i = 0;i<sizes.size();i++){
            // As in findLowResolution, a size wins when either side is larger: 640x480, 320x720,
            // 1280x360 ends at 1280x360. The result is {width, height}.
            if(sizes.get(i).height > max_height || sizes.get(i).width > max_width){
                max_height = sizes.get(i).height;
                max_width = sizes.get(i).width;
            }
            Log.v("findHighResolution", sizes.get(i).width + " x " + sizes.get(i).height);
        }

        return new int[]{max_width, max_height};
    }

}
