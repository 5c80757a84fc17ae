/*
 * Holds the UDP endpoints for a call: the local port the receiver binds and the opponent host and
 * port. It creates the STUN client, the audio/video receiver and the packet senders, all of which
 * share this object. setLocalPort must come before startAudioVideoReceiver, since the receiver
 * copies the port when it is built. close stops the receiver and interrupts the STUN client.
 */
package com.quickblox.module.chat.videochat.stun;

import android.util.Log;

import com.quickblox.module.chat.videochat.listeners.OnAudioVideoReceiverListener;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class UDPDataClient  {

    int localPort;
    private UdpStunClient udpStunClient;
    private UDPAudioVideoReceiver audioVideoReceiver;
    private static final String TAG = "VideoChat";
    private InetAddress opponentAddress;
    private int opponentPort;
    InetAddress localAddress;

    public InetAddress getOpponentAddress() {
        // Call only after parseOpponentAddress has succeeded; with a null address this log call
        // throws NullPointerException.
        Log.d("getOpponentAddress",opponentAddress.getHostAddress());
        return opponentAddress;
    }

    public int getOpponentPort() {
        Log.d("getOpponentPort",String.valueOf(opponentPort));
        return opponentPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void startAudioVideoReceiver(OnAudioVideoReceiverListener onAudioVideoReceiverListener){
        audioVideoReceiver = new UDPAudioVideoReceiver(this, onAudioVideoReceiverListener);
        audioVideoReceiver.startReceivingData();
    }

    public void close(){
        Log.d("VideoChat", "closeUDP");
        if (audioVideoReceiver != null) {
            audioVideoReceiver.finishVideoCall();
        }
        if (udpStunClient != null) {
            udpStunClient.interrupt();
        }
        // Only the receiver reference is cleared; udpStunClient is kept after being interrupted.
        audioVideoReceiver = null;
    }

    public void sendBindingRequestByUdp(UdpStunClient.UdpClientListener listener) {
        udpStunClient = new UdpStunClient(this, listener);
        udpStunClient.sendBindingRequest();
    }

    public PacketSender getPacketSender(){
        // Returns a new sender on each call, bound to this client.
        return new UDPPacketSender(this);
    }

    public void parseOpponentAddress(String[] hostAndPort) {
      try {
          Log.d(TAG, hostAndPort[0] + ":" + hostAndPort[1]);
          // Expects the host at index 0 and the port at index 1, and getByName may block on a DNS
          // lookup. An unknown host leaves both fields unchanged, while a NumberFormatException
          // from the port is not caught here.
          opponentAddress = InetAddress.getByName(hostAndPort[0]);
          opponentPort = Integer.parseInt(hostAndPort[1]);
      }catch (UnknownHostException e){
          Log.d(TAG,"UnknownHostException");
          e.printStackTrace();
        }
    }
}
