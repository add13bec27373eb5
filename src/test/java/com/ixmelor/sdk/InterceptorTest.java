/*
 * Checks the OkHttp 2 and OkHttp 3 interceptors against the per-test server. Each collected
 * request logs one entry with its type, byte counts and proxy method, and loopback hosts log
 * nothing. An absent or non-numeric proxy header gives 0. Requests to metrics.test and to the
 * loopback names all reach the same loopback server.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class InterceptorTest extends SdkTestSupport {

    /**
     * Posts the four bytes of ping and reads the whole body, which closes it.
     */
    private String okHttp2(String url) throws Exception {
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        client.interceptors().add(new OkHttp2Interceptor(CONFIG));
        return client.newCall(new com.squareup.okhttp.Request.Builder().url(url)
                .post(com.squareup.okhttp.RequestBody.create(com.squareup.okhttp.MediaType.parse("text/plain"), "ping"))
                .build()).execute().body().string();
    }

    private String okHttp3(String url) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new OkHttp3Interceptor(CONFIG)).build();
        try (Response response = client.newCall(new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.get("text/plain"), "ping")).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void eachInterceptorRecordsItsRequest() throws Exception {
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().setBody("ok").addHeader("X-Ixmelor-CProxy-Method", "3"));
        }
        assertEquals("ok", okHttp2(url("metrics.test")));
        assertEquals("ok", okHttp3(url("metrics.test")));
        // Four bytes sent for ping, two received for ok, and proxy method 3 from the header queued
        // above.
        String entry = " url=" + url("metrics.test") + " https=false code=200 proxyMethod=3 sent=4 received=2 ";
        assertEquals(2, entries().size());
        // Entries appear in call order: OkHttp 2 first as type=1, then OkHttp 3 as type=2.
        assertTrue(entries().get(0), entries().get(0).startsWith("type=1" + entry));
        assertTrue(entries().get(1), entries().get(1).startsWith("type=2" + entry));
    }

    @Test
    public void loopbackRequestPassesThrough() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setBody("ok"));
        assertEquals("ok", okHttp2(url("127.0.0.1")));
        assertEquals("ok", okHttp3(url("localhost")));
        // The server answered both requests, but neither host passes shouldCollect, so no line is
        // logged.
        assertTrue(entries().isEmpty());
    }

    @Test
    public void proxyMethodMissingOrNotANumberIsZero() throws Exception {
        // The queue alternates abc and no header, and the six calls below take responses in order.
        // OkHttp 2, OkHttp 3 and HttpURLConnection therefore each get abc once and no header once.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("ok").addHeader("X-Ixmelor-CProxy-Method", "abc"));
            server.enqueue(new MockResponse().setBody("ok"));
        }
        for (int i = 0; i < 2; i++) {
            okHttp2(url("metrics.test"));
            okHttp3(url("metrics.test"));
            HttpURLConnection connection = (HttpURLConnection) new URL(url("metrics.test")).openConnection();
            read(connection.getInputStream());
        }
        assertEquals(6, entries().size());
        for (String entry : entries()) {
            assertTrue(entry, entry.contains(" code=200 proxyMethod=0 "));
        }
    }
}
