package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Sends the chosen hosts on the chosen port through the proxy; every other URI, and every URI
 * while no proxy is set, goes to the previous selector.
 */
public class IxmelorProxySelector extends ProxySelector {
    private final ProxySelector previous;
    private final int port;
    private final List hosts;
    private Proxy proxy = null;

    public IxmelorProxySelector(ProxySelector previous, int port, List hosts) {
        this.previous = previous;
        this.port = port;
        this.hosts = hosts;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public List<Proxy> select(URI uri) {
        int uriPort = uri.getPort();
        if (uriPort == -1) {
            uriPort = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        if (this.proxy != null && this.hosts.contains(uri.getHost()) && uriPort == this.port) {
            return Collections.singletonList(this.proxy);
        }
        return this.previous.select(uri);
    }

    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        this.previous.connectFailed(uri, sa, ioe);
    }
}
