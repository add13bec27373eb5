/*
 * Runs one POST of "ping" through each of HttpURLConnection, OkHttp 2 and OkHttp 3 against a
 * loopback MockWebServer that acts as the proxy, then prints what the proxy received. The SDK
 * factory is installed and the proxy selector is built before any request is made, so all three
 * calls to api.example.test reach the loopback server. Each call logs one metrics line once its
 * response body is read.
 */
package com.ixmelor.sdk.example;

import com.ixmelor.sdk.IxmelorStreamHandlerFactory;
import com.ixmelor.sdk.OkHttp2Interceptor;
import com.ixmelor.sdk.OkHttp3Interceptor;
import com.ixmelor.sdk.ProxySelectorCallable;
import com.ixmelor.sdk.SdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Plays the app: a loopback server plays the on-device proxy, and one request goes out through
 * HttpURLConnection, OkHttp 2 and OkHttp 3. Each prints one RequestMetrics entry.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        MockWebServer proxy = new MockWebServer();
        // Three queued responses, one for each client below; the header value 2 appears as
        // proxyMethod=2 in their entries.
        for (int i = 0; i < 3; i++) {
            proxy.enqueue(new MockResponse().setBody("hello").addHeader("X-Ixmelor-CProxy-Method", "2"));
        }
        proxy.start();

        SdkConfig config = new SdkConfig();
        // The factory test shows that X-Forwarded-For is sent only when settings are present and
        // not disabled and the device address is set, so both are set before install.
        config.settings = new SdkConfig.Settings();
        config.device.ipAddress = "10.0.0.7";
        IxmelorStreamHandlerFactory.install(config);
        // Routes api.example.test on port 80 to the loopback server's port, so that host needs no
        // real server of its own.
        new ProxySelectorCallable(proxy.getPort(), 80, Collections.singletonList("api.example.test")).call();

        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example.test/upload").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write("ping".getBytes("UTF-8"));
        // read closes the stream, which finishes the metrics entry for this connection.
        System.out.println("HttpURLConnection: " + connection.getResponseCode() + " " + read(connection.getInputStream()));

        com.squareup.okhttp.OkHttpClient okHttp2 = new com.squareup.okhttp.OkHttpClient();
        okHttp2.interceptors().add(new OkHttp2Interceptor(config));
        com.squareup.okhttp.Response response2 = okHttp2.newCall(new com.squareup.okhttp.Request.Builder()
                .url("http://api.example.test/upload")
                .post(com.squareup.okhttp.RequestBody.create(com.squareup.okhttp.MediaType.parse("text/plain"), "ping"))
                .build()).execute();
        System.out.println("OkHttp 2: " + response2.code() + " " + response2.body().string());

        OkHttpClient okHttp3 = new OkHttpClient.Builder().addInterceptor(new OkHttp3Interceptor(config)).build();
        try (Response response3 = okHttp3.newCall(new Request.Builder()
                .url("http://api.example.test/upload")
                .post(RequestBody.create(MediaType.get("text/plain"), "ping"))
                .build()).execute()) {
            System.out.println("OkHttp 3: " + response3.code() + " " + response3.body().string());
        }

        // takeRequest returns requests in arrival order, so this header comes from the
        // HttpURLConnection request.
        System.out.println("The proxy saw: " + proxy.takeRequest().getHeader("X-Forwarded-For") + " as X-Forwarded-For");
        proxy.shutdown();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies the body in chunks of up to 1024 bytes until read returns -1.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
