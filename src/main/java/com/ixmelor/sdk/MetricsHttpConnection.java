/*
 * Wraps the connection for a plain http URL so that one request produces one RequestMetrics entry.
 * The constructor opens a second connection to the same URL, and every method forwards to it. The
 * methods that start, read or fail the exchange also update the one metrics object. The first
 * startRequest from connect, getResponseCode or a stream getter fixes the start time, and header
 * reads record the code and proxy method. The first of end of stream, stream close, getContent,
 * disconnect or an IOException logs the entry.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.Map;

/**
 * Plain HTTP twin of SecureMetricsConnection: forwards every call to a second connection and
 * records timing, byte counts, response code, proxy method and errors into one RequestMetrics per
 * instance; the comments on SecureMetricsConnection hold here too.
 */
public final class MetricsHttpConnection extends HttpURLConnection {
    /**
     * Inherited state such as doOutput is never set on this object itself, so every getter must
     * read the delegate.
     */
    private HttpURLConnection delegate;
    /**
     * Shared with the stream wrappers, which add their byte counts and finish calls to this same
     * object.
     */
    private RequestMetrics metrics = null;
    /**
     * Created on the first getOutputStream and returned by later calls, so all writes add to one
     * count.
     */
    private MetricsOutputStream metricsOutputStream = null;
    private MetricsInputStream  metricsInputStream = null;

    protected MetricsHttpConnection(URL url, URLStreamHandler streamHandler, SdkConfig config) throws IOException {
        super(url);
        // TYPE_URL_CONNECTION makes the logged line start with type=0, as the factory test
        // expects.
        this.metrics = new RequestMetrics(config, RequestMetrics.TYPE_URL_CONNECTION);
        this.metrics.setUrl(url);
        this.metrics.isHttps = false;
        // Opened with the explicit handler, so an installed factory does not wrap it again.
        this.delegate = (HttpURLConnection) new URL(null, url.toString(), streamHandler).openConnection();
    }

    /**
     * Plain HTTP passes through the on-device proxy, which names its method in a response header;
     * a missing or non-numeric header gives 0.
     */
    private void recordResponseCode() {
        try {
            // Stays 0 when the header is absent: getHeaderField then returns null and parseInt
            // throws NumberFormatException, the same as for a value such as abc.
            int cproxyMethod = 0;
            try { cproxyMethod = Integer.parseInt(this.delegate.getHeaderField("X-Ixmelor-CProxy-Method")); } catch (NumberFormatException e) { /* do nothing */ }
            // Reads the code from the delegate rather than from this class, so startRequest is not
            // called again; an IOException here is caught below and leaves the metrics unchanged.
            this.metrics.setResponseCodeWithProxyMethod(this.delegate.getResponseCode(), cproxyMethod);
        } catch (IOException e) {
        }
    }

    /**
     * recordError logs the entry with the error, then the same exception object is thrown. The
     * factory test compares the logged error with the caught one.
     */
    private void recordException(IOException e) throws IOException {
        this.metrics.recordError(e);
        throw e;
    }

    /**
     * Finishes before disconnecting so the entry is logged even if the body was never read; a
     * later finish from the input stream then returns early.
     */
    public void disconnect() {
        this.metrics.finish();
        this.delegate.disconnect();
    }

    public InputStream getErrorStream() {
        return this.delegate.getErrorStream();
    }

    public boolean getInstanceFollowRedirects() {
        return this.delegate.getInstanceFollowRedirects();
    }

    public String getRequestMethod() {
        return this.delegate.getRequestMethod();
    }

    /**
     * Marks the start, then records the code and proxy method once the delegate has read the
     * response headers.
     */
    public int getResponseCode() throws IOException {
        try {
            this.metrics.startRequest();
            int responseCode = this.delegate.getResponseCode();
            recordResponseCode();
            return responseCode;
        } catch (IOException e) {
            // recordException always throws, so the return below is never reached; Java needs it
            // to complete this path.
            recordException(e);
            return 0;
        }
    }

    /**
     * Records the code and proxy method but does not call startRequest; the start time comes from
     * whichever of connect, getResponseCode or the stream getters runs first.
     */
    public String getResponseMessage() throws IOException {
        String responseMessage = this.delegate.getResponseMessage();
        recordResponseCode();
        return responseMessage;
    }

    public void setChunkedStreamingMode(int chunkLength) {
        this.delegate.setChunkedStreamingMode(chunkLength);
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        this.delegate.setFixedLengthStreamingMode(contentLength);
    }

    public void setFixedLengthStreamingMode(long contentLength) {
        this.delegate.setFixedLengthStreamingMode(contentLength);
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.delegate.setInstanceFollowRedirects(followRedirects);
    }

    public void setRequestMethod(String method) throws ProtocolException {
        this.delegate.setRequestMethod(method);
    }

    public boolean usingProxy() {
        return this.delegate.usingProxy();
    }

    public void addRequestProperty(String key, String value) {
        this.delegate.addRequestProperty(key, value);
    }

    public boolean getAllowUserInteraction() {
        return this.delegate.getAllowUserInteraction();
    }

    /**
     * startRequest runs before the delegate connects, so totalMs includes connection setup; a
     * failure is logged with its error and rethrown.
     */
    public void connect() throws IOException {
        try {
            this.metrics.startRequest();
            this.delegate.connect();
        } catch (IOException e) {
            recordException(e);
        }
    }

    public int getConnectTimeout() {
        return this.delegate.getConnectTimeout();
    }

    /**
     * The entry is finished as soon as the delegate returns the content; on failure it is logged
     * with the error instead.
     */
    public Object getContent() throws IOException {
        Object obj = null;
        try {
            obj = this.delegate.getContent();
            this.metrics.finish();
        } catch (IOException e) {
            recordException(e);
        }
        return obj;
    }

    public Object getContent(Class[] classes) throws IOException {
        Object obj = null;
        try {
            obj = this.delegate.getContent(classes);
            this.metrics.finish();
        } catch (IOException e) {
            recordException(e);
        }
        return obj;
    }

    public String getContentEncoding() {
        return this.delegate.getContentEncoding();
    }

    public int getContentLength() {
        return this.delegate.getContentLength();
    }

    public String getContentType() {
        return this.delegate.getContentType();
    }

    public long getDate() {
        return this.delegate.getDate();
    }

    public boolean getDefaultUseCaches() {
        return this.delegate.getDefaultUseCaches();
    }

    public boolean getDoInput() {
        return this.delegate.getDoInput();
    }

    public boolean getDoOutput() {
        return this.delegate.getDoOutput();
    }

    public long getExpiration() {
        return this.delegate.getExpiration();
    }

    /**
     * Each header getter records the response code and proxy method, so a caller that reads only
     * headers still fills code= and proxyMethod=; repeated calls write the same values again.
     */
    public String getHeaderField(int i) {
        String headerField = this.delegate.getHeaderField(i);
        recordResponseCode();
        return headerField;
    }

    public String getHeaderField(String name) {
        String headerField = this.delegate.getHeaderField(name);
        recordResponseCode();
        return headerField;
    }

    public long getHeaderFieldDate(String name, long defaultValue) {
        long headerFieldDate = this.delegate.getHeaderFieldDate(name, defaultValue);
        recordResponseCode();
        return headerFieldDate;
    }

    public int getHeaderFieldInt(String name, int defaultValue) {
        int headerFieldInt = this.delegate.getHeaderFieldInt(name, defaultValue);
        recordResponseCode();
        return headerFieldInt;
    }

    public String getHeaderFieldKey(int i) {
        String headerFieldKey = this.delegate.getHeaderFieldKey(i);
        recordResponseCode();
        return headerFieldKey;
    }

    public Map getHeaderFields() {
        Map headerFields = this.delegate.getHeaderFields();
        recordResponseCode();
        return headerFields;
    }

    public long getIfModifiedSince() {
        return this.delegate.getIfModifiedSince();
    }

    /**
     * Only the first successful call wraps the delegate's stream and records the code. Later calls
     * return that same wrapper, which finishes the entry at end of stream or on close.
     */
    public InputStream getInputStream() throws IOException {
        try {
            if (this.metricsInputStream == null) {
                this.metrics.startRequest();
                this.metricsInputStream = new MetricsInputStream(this.delegate.getInputStream(), this.metrics);
                recordResponseCode();
            }
        } catch (IOException e) {
            // If the delegate fails, the wrapper stays null, so a later call asks the delegate
            // again.
            recordException(e);
        }
        return this.metricsInputStream;
    }

    public long getLastModified() {
        long lastModified = this.delegate.getLastModified();
        recordResponseCode();
        return lastModified;
    }

    /**
     * Writing a body counts as the start of the request; startRequest runs on every call, but only
     * the first call sets the time.
     */
    public OutputStream getOutputStream() throws IOException {
        try {
            this.metrics.startRequest();
            if (this.metricsOutputStream == null) {
                this.metricsOutputStream = new MetricsOutputStream(this.delegate.getOutputStream(), this.metrics);
            }
        } catch (IOException e) {
            recordException(e);
        }
        return this.metricsOutputStream;
    }

    public Permission getPermission() throws IOException {
        Permission permission = null;
        try {
            permission = this.delegate.getPermission();
        } catch (IOException e) {
            recordException(e);
        }
        return permission;
    }

    public int getReadTimeout() {
        return this.delegate.getReadTimeout();
    }

    public Map getRequestProperties() {
        return this.delegate.getRequestProperties();
    }

    public String getRequestProperty(String key) {
        return this.delegate.getRequestProperty(key);
    }

    public URL getURL() {
        return this.delegate.getURL();
    }

    public boolean getUseCaches() {
        return this.delegate.getUseCaches();
    }

    public void setAllowUserInteraction(boolean allowUserInteraction) {
        this.delegate.setAllowUserInteraction(allowUserInteraction);
    }

    public void setConnectTimeout(int timeout) {
        this.delegate.setConnectTimeout(timeout);
    }

    public void setDefaultUseCaches(boolean defaultUseCaches) {
        this.delegate.setDefaultUseCaches(defaultUseCaches);
    }

    public void setDoInput(boolean doInput) {
        this.delegate.setDoInput(doInput);
    }

    public void setDoOutput(boolean doOutput) {
        this.delegate.setDoOutput(doOutput);
    }

    public void setIfModifiedSince(long ifModifiedSince) {
        this.delegate.setIfModifiedSince(ifModifiedSince);
    }

    public void setReadTimeout(int timeout) {
        this.delegate.setReadTimeout(timeout);
    }

    public void setRequestProperty(String key, String value) {
        this.delegate.setRequestProperty(key, value);
    }

    public void setUseCaches(boolean useCaches) {
        this.delegate.setUseCaches(useCaches);
    }

    /**
     * Uses the delegate's text, so logs show the underlying connection rather than this wrapper.
     */
    public String toString() {
        return this.delegate.toString();
    }
}
