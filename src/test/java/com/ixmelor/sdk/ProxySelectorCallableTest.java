/*
 * Checks the proxy selector that ProxySelectorCallable builds. A chosen host on the chosen port is
 * proxied through the loopback server, while other hosts and ports go to the selector that was the
 * default before. Port 0 installs nothing, and a second build keeps the first selector.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Test;

public class ProxySelectorCallableTest extends SdkTestSupport {
    /**
     * Read when JUnit creates the test instance, before any call, and put back after each test so
     * that one test's selector does not carry into the next.
     */
    private final ProxySelector platform = ProxySelector.getDefault();
    private final List<String> hosts = Collections.singletonList("proxied.test");

    @After
    public void restoreSelector() {
        ProxySelector.setDefault(this.platform);
    }

    @Test
    public void chosenHostGoesThroughTheProxy() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        new ProxySelectorCallable(server.getPort(), 80, hosts).call();
        new OkHttpClient().newCall(new Request.Builder().url("http://proxied.test/").build()).execute().close();
        // The absolute URL in the request line shows that the request reached the server as a
        // proxy, not as the origin.
        assertEquals("GET http://proxied.test/ HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void otherHostsAndPortsGoToThePreviousSelector() {
        ProxySelector selector = (ProxySelector) new ProxySelectorCallable(server.getPort(), 443, hosts).call();
        assertEquals(Proxy.Type.HTTP, selector.select(URI.create("https://proxied.test/")).get(0).type());
        assertEquals(Proxy.Type.HTTP, selector.select(URI.create("http://proxied.test:443/")).get(0).type());
        assertEquals(platform.select(URI.create("https://other.test/")), selector.select(URI.create("https://other.test/")));
        assertEquals(platform.select(URI.create("http://proxied.test/")), selector.select(URI.create("http://proxied.test/")));
    }

    @Test
    public void portZeroInstallsNothingAndASecondBuildDoesNotWrapTheFirst() {
        new ProxySelectorCallable(0, 80, hosts).call();
        assertSame(platform, ProxySelector.getDefault());
        Object first = new ProxySelectorCallable(server.getPort(), 80, hosts).call();
        new ProxySelectorCallable(server.getPort(), 80, hosts).call();
        assertSame(first, ProxySelector.getDefault());
    }
}
