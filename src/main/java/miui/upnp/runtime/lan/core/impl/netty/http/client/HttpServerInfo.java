/*
 * Records one target address and a connected flag. The two-argument check is true only when the
 * flag is set and both port and IP match the stored ones.
 */
package miui.upnp.runtime.lan.core.impl.netty.http.client;

/**
 * The server that the client's one channel goes to, and whether it is connected. Netty's thread
 * writes the flag and the sender reads it.
 */
public class HttpServerInfo {
    private volatile String ip;
    private volatile int port;
    private volatile boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnected(String ip, int port) {
        // The port is compared first; ip must not be null, since equals is called on it.
        return connected && port == this.port && ip.equals(this.ip);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
