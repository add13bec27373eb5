/*
 * Routes every connection that java.net.URL opens for this protocol back to the factory that
 * created the handler, and keeps the protocol only to report default ports.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class IxmelorStreamHandler extends URLStreamHandler {
    final IxmelorStreamHandlerFactory factory;
    final String protocol;

    IxmelorStreamHandler(IxmelorStreamHandlerFactory factory, String protocol) {
        this.factory = factory;
        this.protocol = protocol;
    }

    protected final URLConnection openConnection(URL url) throws IOException {
        return this.factory.openConnection(url);
    }

    protected final URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return this.factory.openConnection(url);
    }

    protected final int getDefaultPort() {
        if (this.protocol.equals("http")) {
            return 80;
        }
        if (this.protocol.equals("https")) {
            return 443;
        }
        // Other protocols cannot occur, because the factory builds handlers only for http and
        // https.
        throw new AssertionError();
    }
}
