/*
 * Exercises the stream handler path that SdkTestSupport installs once. Plain and TLS URLs to
 * metrics.test come back as the metrics wrappers and log one entry each, while loopback URLs open
 * unwrapped. X-Forwarded-For follows the shared SdkConfig. A connection failure is logged with its
 * error and rethrown, and finishing twice still logs once.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class IxmelorStreamHandlerFactoryTest extends SdkTestSupport {

    @Test
    public void httpRequestIsWrappedAndRecorded() throws Exception {
        server.enqueue(new MockResponse().setBody("ok").addHeader("X-Ixmelor-CProxy-Method", "3"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url("metrics.test")).openConnection();
        assertTrue(connection instanceof MetricsHttpConnection);
        connection.setDoOutput(true);
        // setDoOutput plus a body makes this the POST checked below; the four bytes of ping appear
        // as sent=4.
        connection.getOutputStream().write("ping".getBytes("UTF-8"));
        assertEquals("ok", read(connection.getInputStream()));
        assertEquals("POST", server.takeRequest().getMethod());
        assertEquals(1, entries().size());
        // The line is present only because read closed the stream, which finished the entry.
        assertTrue(entries().get(0), entries().get(0).startsWith("type=0 url=" + url("metrics.test")
                + " https=false code=200 proxyMethod=3 sent=4 received=2 sendStartMs="));
    }

    @Test
    public void httpsRequestIsWrappedAndRecorded() throws Exception {
        // A certificate for metrics.test that the server presents and only this connection trusts,
        // so the TLS handshake with the loopback server succeeds.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("metrics.test").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("ok"));
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url("metrics.test").replace("http:", "https:")).openConnection();
        assertTrue(connection instanceof SecureMetricsConnection);
        connection.setSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // Three billion is beyond the int range, so this goes through the wrapper's long overload.
        connection.setFixedLengthStreamingMode(3_000_000_000L);
        assertEquals(200, connection.getResponseCode());
        assertEquals("ok", read(connection.getInputStream()));
        assertEquals(1, entries().size());
        // No body was written, so sent=0; no proxy header was queued, so proxyMethod=0.
        assertTrue(entries().get(0), entries().get(0).contains(" https=true code=200 proxyMethod=0 sent=0 received=2 "));
    }

    @Test
    public void loopbackUrlOpensDirectly() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url("localhost")).openConnection();
        assertFalse(connection instanceof MetricsHttpConnection);
        assertEquals("ok", read(connection.getInputStream()));
        assertTrue(entries().isEmpty());
    }

    @Test
    public void forwardedForFollowsSettingsAndDevice() throws Exception {
        try {
            // No settings gives no header. Settings with an empty address still give none. An
            // address adds the header, and the disabled flag removes it again.
            assertNull(forwardedFor());
            CONFIG.settings = new SdkConfig.Settings();
            assertNull(forwardedFor());
            CONFIG.device.ipAddress = "10.0.0.7";
            assertEquals("10.0.0.7", forwardedFor());
            CONFIG.settings.forwardedForDisabled = true;
            assertNull(forwardedFor());
        } finally {
            // CONFIG is shared by every test in the JVM, so it is reset even when an assertion
            // fails.
            CONFIG.settings = null;
            CONFIG.device.ipAddress = "";
        }
    }

    private String forwardedFor() throws Exception {
        server.enqueue(new MockResponse());
        HttpURLConnection connection = (HttpURLConnection) new URL(url("metrics.test")).openConnection();
        // getResponseCode sends the request, and disconnect then finishes the entry.
        connection.getResponseCode();
        connection.disconnect();
        return server.takeRequest().getHeader("X-Forwarded-For");
    }

    @Test
    public void ioExceptionIsRecordedAndRethrownUnchanged() throws Exception {
        String closed = url("metrics.test");
        // The URL still names the port, but nothing listens on it after shutdown, so the first
        // call fails.
        server.shutdown();
        HttpURLConnection connection = (HttpURLConnection) new URL(closed).openConnection();
        try {
            connection.getResponseCode();
            fail();
        } catch (IOException e) {
            assertEquals(1, entries().size());
            // The logged line ends with the toString of the very exception caught here, which
            // shows it was rethrown unchanged.
            assertTrue(entries().get(0), entries().get(0).endsWith(" error=" + e));
        }
    }

    @Test
    public void entryIsRecordedOnceHoweverOftenFinished() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url("metrics.test")).openConnection();
        InputStream in = connection.getInputStream();
        while (in.read() != -1) {
        }
        // Reading until -1 has already logged the entry; the close and disconnect below must not
        // add another.
        assertEquals(1, entries().size());
        in.close();
        connection.disconnect();
        assertEquals(1, entries().size());
    }
}
