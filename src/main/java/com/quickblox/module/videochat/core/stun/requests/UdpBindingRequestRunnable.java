package com.quickblox.module.videochat.core.stun.requests;

import com.quickblox.module.videochat.core.stun.requests.listeners.OnUdpBindingRequestListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Sends a UDP binding request to the turn server and reports the resulting
 * external and local addresses to the listener.
 */
public class UdpBindingRequestRunnable implements Runnable {

    private OnUdpBindingRequestListener listener;
    private DatagramSocket dataSocket;

    public UdpBindingRequestRunnable(OnUdpBindingRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Debugger.logConnection("BindingRequestByUdp");
        byte[] responseData = sendBindingRequest();
        // On a send or receive failure, or no reply in time, the socket is closed and the listener
        // is never called.
        if (responseData == null) {
            return;
        }

        String fullAddress = processBindingResponse(responseData);

        // Do not close DatagramSocket, because in further it is being used.

        listener.onCompleteHandler(dataSocket, fullAddress);
    }

    /**
     * Send a udp binding request to the turn server
     *
     * @return a byte array presenting the response from the server
     */
    private byte[] sendBindingRequest() {
        byte[] bindingRequestArray = TurnMessagesGenerator.getBindingRequestMessage();
        try {
            dataSocket = new DatagramSocket();
            // The buffer is fixed at 128 bytes, and a longer datagram is truncated. getData
            // returns the whole array, so unused trailing bytes stay zero.
            byte[] buf = new byte[128];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);

            DatagramPacket out = new DatagramPacket(
                    bindingRequestArray,
                    bindingRequestArray.length,
                    InetAddress.getByName(VideoChatConstants.SERVER_IP),
                    VideoChatConstants.SERVER_PORT);

            dataSocket.send(out);
            // A lost reply ends the wait after the timeout, as the TCP binding's connect does; the
            // media receiver later uses the socket without one.
            dataSocket.setSoTimeout(VideoChatConstants.TIMEOUT_TCP_RECEIVER);
            dataSocket.receive(dp);
            dataSocket.setSoTimeout(0);
            return dp.getData();
        } catch (Exception e) {
            e.printStackTrace();
            if (dataSocket != null) {
                dataSocket.close();
            }
        }

        return null;
    }

    private String processBindingResponse(byte[] responseArray) {
        // These are fixed offsets into the reply: port bytes at 38..39 and IPv4 bytes at 40..43.
        // They are used as they stand, with no XOR applied.
        final int IP_INDEX = 40;
        final int PORT_INDEX = 38;

        byte[] ip = new byte[4];
        System.arraycopy(responseArray, IP_INDEX, ip, 0, 4);
        try {
            InetAddress inet4Address = Inet4Address.getByAddress(ip);
            byte[] portArray = new byte[2];
            System.arraycopy(responseArray, PORT_INDEX, portArray, 0, 2);
            int port = twoBytesToInteger(portArray);
            // The result has the form "externalIp:port,localIp:localPort,<fixed suffix>". The
            // socket's own local port is included because the same socket is handed to the
            // listener.
            return inet4Address.toString().replace("/", "") + ":" + port + "," + getLocalIpAddress() + ":" + dataSocket.getLocalPort() + "," + "0001cb03 714e44b4";
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Returns an empty address string if the IP bytes are rejected.
        return "";
    }

    /**
     * Find the local ip address of the client
     *
     * @return a string with a representation of the internal ip address
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            System.out.println("ex: " + ex.toString());
        }
        return "";
    }

    /**
     * Reads two bytes as an unsigned big-endian value. For example, {0x0D, (byte) 0x96} gives 13 *
     * 256 + 150 = 3478. The 0xFF mask stops 0x96, which is -106 as a byte, from going negative.
     */
    private int twoBytesToInteger(byte[] value) {
        int highByte = value[0] & 0xFF;
        int lowByte = value[1] & 0xFF;
        return (highByte << 8) + lowByte;
    }
}
