package com.ixmelor.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.Callable;

public class ProxySelectorCallable implements Callable {
    public static final String TAG = ProxySelectorCallable.class.getSimpleName();
    private Proxy proxy;
    private int port;
    private List hosts;

    public ProxySelectorCallable(int proxyPort, int port, List hosts) {
        this.proxy = createProxy(proxyPort);
        this.port = port;
        this.hosts = hosts;
    }

    /**
     * Port 0 means no proxy; otherwise an HTTP proxy on loopback at that port. The address is
     * unresolved, so no lookup happens here.
     */
    public static Proxy createProxy(int proxyPort) {
        if (proxyPort == 0) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", proxyPort));
    }

    /**
     * The default selector is replaced only when a proxy exists and the default is not already a
     * IxmelorProxySelector, so repeated calls never wrap one inside another. Otherwise the selector
     * is returned without being installed.
     */
    public final IxmelorProxySelector buildSelector() {
        IxmelorProxySelector ixmelorProxySelector = new IxmelorProxySelector(ProxySelector.getDefault(), this.port, this.hosts);
        if (this.proxy == null) {
            return ixmelorProxySelector;
        }
        if (!(ProxySelector.getDefault() instanceof IxmelorProxySelector)) {
            ixmelorProxySelector.setProxy(this.proxy);
            ProxySelector.setDefault(ixmelorProxySelector);
        }
        return ixmelorProxySelector;
    }

    public Object call() {
        return buildSelector();
    }
}
