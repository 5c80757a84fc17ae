// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.XMPPConnection): a plain TCP
// XMPP client connection (stream, SASL PLAIN, resource bind chosen by the server, session, roster,
// initial presence), a reader thread for the incoming stream, and one listener thread that hands
// packets to packet listeners in the order they arrived.
package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class XMPPConnection extends Connection {

    private static final Logger LOG = Logger.getLogger(XMPPConnection.class.getName());
    /**
     * A fixed wait used for connecting, for stream elements and for IQ replies, whereas Smack
     * takes its reply timeout from SmackConfiguration.
     */
    private static final int TIMEOUT_MS = 10000;
    /** Put on the stream queue when the incoming stream ends. */
    private static final XmlElement END = new XmlElement("end", null, null);

    private final ConnectionConfiguration config;
    private final Map<PacketListener, PacketFilter> packetListeners = new ConcurrentHashMap<PacketListener, PacketFilter>();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final Map<String, CompletableFuture<XmlElement>> pendingIqs = new ConcurrentHashMap<String, CompletableFuture<XmlElement>>();
    private final BlockingQueue<XmlElement> streamElements = new LinkedBlockingQueue<XmlElement>();
    private Socket socket;
    private Writer writer;
    private ExecutorService listenerExecutor;
    private volatile boolean connected;
    private volatile boolean authenticated;
    private volatile boolean closing;
    private volatile String user;
    private Roster roster;

    public XMPPConnection(ConnectionConfiguration config) {
        this.config = config;
    }

    public String getServiceName() {
        return config.getServiceName();
    }

    /** The full JID the server bound, once logged in. */
    public String getUser() {
        return user;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /** The roster, loaded at login; null before. */
    public Roster getRoster() {
        return roster;
    }

    /**
     * Only a plain socket to the configured host is opened. Unlike Smack, no TLS or stream
     * compression is negotiated, whatever the configuration asks, and the features of this first
     * stream are read and then dropped.
     */
    public synchronized void connect() throws XMPPException {
        if (connected) {
            return;
        }
        streamElements.clear();
        closing = false;
        try {
            socket = openSocket();
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            final PacketParserUtils.StreamReader reader = new PacketParserUtils.StreamReader(
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
            listenerExecutor = Executors.newSingleThreadExecutor(daemon("Smack Listener Processor"));
            daemon("Smack Packet Reader").newThread(new Runnable() {
                public void run() {
                    readStream(reader);
                }
            }).start();
            openStream();
            expect("stream:features");
        } catch (IOException e) {
            shutdown();
            throw new XMPPException("Connection failed to " + config.getHost() + ":" + config.getPort(), e);
        } catch (XMPPException e) {
            shutdown();
            listenerExecutor.shutdown();
            throw e;
        }
        connected = true;
    }

    /** SASL PLAIN; a failure leaves the stream open, so login may be tried again. */
    public synchronized void login(String username, String password) throws XMPPException {
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            throw new IllegalStateException("Already logged in to server.");
        }
        String credentials = Base64.getEncoder().encodeToString(
                ("\0" + username + "\0" + password).getBytes(StandardCharsets.UTF_8));
        send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">" + credentials + "</auth>");
        XmlElement result = next();
        if (!"success".equals(result.getName())) {
            String condition = result.getChildren().isEmpty() ? result.getName() : result.getChildren().get(0).getName();
            throw new XMPPException("SASL authentication PLAIN failed: " + condition);
        }
        openStream();
        XmlElement features = expect("stream:features");
        XmlElement bound = sendIq("set", "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/>");
        user = bound.child("bind").child("jid").getText();
        if (features.child("session") != null) {
            sendIq("set", "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
        }
        authenticated = true;
        // The roster load and the initial available presence happen on every login here, whereas
        // Smack skips each one when the connection configuration turns it off.
        roster = new Roster(this);
        roster.reload();
        sendPacket(new Presence(Presence.Type.available));
    }

    /** Sends unavailable presence, ends the stream and tells the connection listeners. */
    public void disconnect() {
        if (!connected) {
            return;
        }
        closing = true;
        try {
            send("<presence type=\"unavailable\"/></stream:stream>");
        } catch (IllegalStateException ignored) {
            // the socket is gone already
        }
        shutdown();
        for (final ConnectionListener listener : connectionListeners) {
            deliver(new Runnable() {
                public void run() {
                    listener.connectionClosed();
                }
            });
        }
        listenerExecutor.shutdown();
    }

    public void sendPacket(Packet packet) {
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        // The XML is written and flushed on the calling thread, unlike Smack, which queues packets
        // for its writer thread.
        send(packet.toXML());
    }

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        packetListeners.put(listener, filter != null ? filter : new PacketFilter() {
            public boolean accept(Packet packet) {
                return true;
            }
        });
    }

    public void removePacketListener(PacketListener listener) {
        packetListeners.remove(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Sends an IQ of this type with this child and waits for its result; an error result throws. */
    XmlElement sendIq(String type, String childXml) throws XMPPException {
        String id = Packet.nextID();
        CompletableFuture<XmlElement> reply = new CompletableFuture<XmlElement>();
        pendingIqs.put(id, reply);
        try {
            send("<iq type=\"" + type + "\" id=\"" + id + "\">" + childXml + "</iq>");
            XmlElement result = reply.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (result == END) {
                throw new XMPPException("Connection closed.");
            }
            if ("error".equals(result.attr("type"))) {
                XmlElement error = result.child("error");
                throw new XMPPException("IQ error: " + (error == null || error.getChildren().isEmpty()
                        ? "unknown" : error.getChildren().get(0).getName()));
            }
            return result;
        } catch (XMPPException e) {
            throw e;
        } catch (Exception e) {
            throw new XMPPException("No response from the server.", e);
        } finally {
            pendingIqs.remove(id);
        }
    }

    /** Runs on the listener thread, after what is already queued there. */
    void deliver(Runnable task) {
        try {
            listenerExecutor.execute(task);
        } catch (RuntimeException e) {
            LOG.fine("dropped after shutdown: " + e);
        }
    }

    private Socket openSocket() throws IOException {
        IOException failure = null;
        for (InetAddress address : InetAddress.getAllByName(config.getHost())) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(address, config.getPort()), TIMEOUT_MS);
                return s;
            } catch (IOException e) {
                s.close();
                failure = e;
            }
        }
        throw failure;
    }

    private void openStream() {
        send("<?xml version=\"1.0\"?><stream:stream to=\"" + XmlElement.escape(config.getServiceName())
                + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
    }

    private void send(String xml) {
        if (DEBUG_ENABLED) {
            LOG.fine("SENT " + xml);
        }
        try {
            synchronized (this.streamElements) {
                writer.write(xml);
                writer.flush();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Not connected to server.", e);
        }
    }

    /** The next top-level element that is not a stream header or a packet. */
    private XmlElement next() throws XMPPException {
        try {
            XmlElement e;
            do {
                e = streamElements.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } while (e != null && e.getName().equals(PacketParserUtils.STREAM));
            if (e == null) {
                throw new XMPPException("No response from the server.");
            }
            if (e == END || e.getName().equals("stream:error")) {
                throw new XMPPException("Connection closed by the server.");
            }
            return e;
        } catch (InterruptedException e) {
            throw new XMPPException("Interrupted", e);
        }
    }

    private XmlElement expect(String name) throws XMPPException {
        XmlElement e = next();
        if (!e.getName().equals(name)) {
            throw new XMPPException("Unexpected " + e.getName() + " instead of " + name);
        }
        return e;
    }

    private void readStream(PacketParserUtils.StreamReader reader) {
        Exception failure = null;
        try {
            XmlElement e;
            while ((e = reader.next()) != null) {
                if (DEBUG_ENABLED) {
                    LOG.fine("RECV " + e.toXML());
                }
                // IQs never reach packet listeners in this stub, unlike Smack, which delivers IQ
                // packets to listeners whose filters accept them.
                if (e.getName().equals("iq")) {
                    processIq(e);
                } else if (e.getName().equals("message") || e.getName().equals("presence")) {
                    processPacket(PacketParserUtils.parsePacket(e));
                } else {
                    if (e.getName().equals("stream:error")) {
                        failure = new XMPPException("Stream error: " + (e.getChildren().isEmpty()
                                ? "unknown" : e.getChildren().get(0).getName()));
                    }
                    streamElements.add(e);
                }
            }
        } catch (IOException e) {
            failure = e;
        } catch (RuntimeException e) {
            // such as an answer that can no longer be sent
            failure = e;
        }
        streamElements.add(END);
        for (CompletableFuture<XmlElement> reply : pendingIqs.values()) {
            reply.complete(END);
        }
        if (closing || !connected) {
            return;
        }
        // No reconnection follows here, unlike Smack, whose reconnection manager reacts to
        // connectionClosedOnError when the configuration allows reconnection.
        shutdown();
        final Exception cause = failure != null ? failure : new XMPPException("Connection closed by the server.");
        for (final ConnectionListener listener : connectionListeners) {
            deliver(new Runnable() {
                public void run() {
                    listener.connectionClosedOnError(cause);
                }
            });
        }
        listenerExecutor.shutdown();
    }

    private void processIq(XmlElement iq) {
        String type = iq.attr("type");
        if ("result".equals(type) || "error".equals(type)) {
            CompletableFuture<XmlElement> reply = pendingIqs.get(iq.attr("id"));
            if (reply != null) {
                reply.complete(iq);
            }
            return;
        }
        // Apart from matching result and error replies, only roster pushes are acted on. Every
        // other get or set is answered with service-unavailable rather than being handed to any
        // handler.
        XmlElement query = iq.child("query");
        boolean rosterPush = "set".equals(type) && roster != null && query != null
                && "jabber:iq:roster".equals(query.getNamespace());
        if (rosterPush) {
            roster.processItems(iq);
        }
        String to = iq.attr("from") == null ? "" : " to=\"" + XmlElement.escape(iq.attr("from")) + "\"";
        send("<iq type=\"" + (rosterPush ? "result" : "error") + "\" id=\"" + XmlElement.escape(iq.attr("id")) + "\"" + to
                + (rosterPush ? "/>" : "><error type=\"cancel\"><service-unavailable"
                + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>"));
    }

    private void processPacket(final Packet packet) {
        deliver(new Runnable() {
            public void run() {
                for (Map.Entry<PacketListener, PacketFilter> entry : packetListeners.entrySet()) {
                    try {
                        if (entry.getValue().accept(packet)) {
                            entry.getKey().processPacket(packet);
                        }
                    } catch (RuntimeException e) {
                        LOG.warning("packet listener failed: " + e);
                    }
                }
            }
        });
    }

    private void shutdown() {
        connected = false;
        authenticated = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(final String name) {
        return new java.util.concurrent.ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
