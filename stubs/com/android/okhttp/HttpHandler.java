// Stand-in for Android's default http handler, which the device supplies; it hands on to
// OkHttp 2's OkUrlFactory. Test and example classpath only.
package com.android.okhttp;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class HttpHandler extends URLStreamHandler {
    private final OkUrlFactory factory = new OkUrlFactory(new OkHttpClient());

    protected URLConnection openConnection(URL url) {
        return this.factory.open(url);
    }
}
