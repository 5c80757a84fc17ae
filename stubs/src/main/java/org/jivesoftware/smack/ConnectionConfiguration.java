// Stand-in for the Smack XMPP client library (org.jivesoftware.smack.ConnectionConfiguration): the
// XMPP domain, reached at the host of that name on the standard client port.
package org.jivesoftware.smack;

public class ConnectionConfiguration {

    private final String serviceName;
    private final String host;
    private final int port;

    public ConnectionConfiguration(String serviceName) {
        this(serviceName, 5222, serviceName);
    }

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
