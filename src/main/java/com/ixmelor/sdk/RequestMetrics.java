/*
 * Collects the measurements of one HTTP request under the object's lock and writes them as a
 * single debug line. Wrappers call the setters and adders as the exchange goes on. startRequest
 * and markSendStart keep only their first time. finish, called directly or through recordError,
 * logs once and ignores later calls.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.URL;

/**
 * One measured request. finish records the entry as one log line, once.
 */
public final class RequestMetrics {
    /**
     * Evaluates to RequestMetrics; the test support picks out entries by this tag.
     */
    public static final String TAG = RequestMetrics.class.getSimpleName();
    public static final int TYPE_URL_CONNECTION = 0;
    public static final int TYPE_OKHTTP2 = 1;
    public static final int TYPE_OKHTTP3 = 2;

    public boolean isHttps = false;
    private final int type;
    private URL url = null;
    private int responseCode = 0;
    private int proxyMethod = 0;
    private long bytesSent = 0;
    private long bytesReceived = 0;
    /**
     * 0 means the start has not been marked yet, and since treats it as missing.
     */
    private long startTime = 0;
    private long sendStartTime = 0;
    private IOException error = null;
    private boolean finished = false;

    public RequestMetrics(SdkConfig config, int type) {
        this.type = type;
    }

    /**
     * True for http and https URLs whose host is not loopback, judged from the URL's text alone so
     * that no lookup happens: loopback traffic, the SDK's own proxy among it, never leaves the
     * device.
     */
    public static boolean shouldCollect(URL url) {
        String protocol = url.getProtocol();
        if (!protocol.equals("http") && !protocol.equals("https")) {
            return false;
        }
        String host = url.getHost().toLowerCase();
        return !(host.equals("localhost") || host.matches("127(\\.\\d{1,3}){3}") || host.equals("[::1]"));
    }

    public synchronized void setUrl(URL url) {
        this.url = url;
    }

    public synchronized void setResponseCode(int code) {
        this.responseCode = code;
    }

    public synchronized void setResponseCodeWithProxyMethod(int code, int proxyMethod) {
        this.responseCode = code;
        this.proxyMethod = proxyMethod;
    }

    public synchronized void addBytesSent(long n) {
        this.bytesSent += n;
    }

    public synchronized void addBytesReceived(long n) {
        this.bytesReceived += n;
    }

    public synchronized void startRequest() {
        if (this.startTime == 0) {
            this.startTime = System.currentTimeMillis();
        }
    }

    public synchronized void markSendStart() {
        if (this.sendStartTime == 0) {
            this.sendStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Keeps the error and finishes; if the entry was already finished, nothing more is logged.
     */
    public synchronized void recordError(IOException e) {
        this.error = e;
        finish();
    }

    /**
     * Times are milliseconds since startRequest, -1 where a mark is missing.
     */
    public synchronized void finish() {
        if (this.finished) {
            return;
        }
        // Set before logging so that a second call, such as close after end of stream, returns
        // early.
        this.finished = true;
        long now = System.currentTimeMillis();
        Log.debug(TAG, "type=" + this.type + " url=" + this.url + " https=" + this.isHttps
                + " code=" + this.responseCode + " proxyMethod=" + this.proxyMethod
                + " sent=" + this.bytesSent + " received=" + this.bytesReceived
                + " sendStartMs=" + since(this.sendStartTime) + " totalMs=" + since(now)
                + (this.error != null ? " error=" + this.error : ""));
    }

    private long since(long time) {
        // Example: a start of 1000 and a now of 1250 give totalMs=250; with no markSendStart,
        // sendStartMs=-1.
        return this.startTime == 0 || time == 0 ? -1 : time - this.startTime;
    }
}
