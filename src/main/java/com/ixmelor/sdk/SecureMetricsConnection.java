/*
 * HttpsURLConnection that forwards every overridden call to a real connection opened on the saved
 * platform https handler, adding metrics where a request starts, fails or ends. connect,
 * getResponseCode, getInputStream and getOutputStream call startRequest. Header and response
 * accessors copy the status code into metrics, and getContent and disconnect call finish.
 * IOExceptions from wrapped calls are recorded and then rethrown. Each stream is wrapped once, so
 * its byte counts feed the same RequestMetrics as the rest of the connection.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class SecureMetricsConnection extends HttpsURLConnection {
    private HttpsURLConnection delegate;
    private RequestMetrics metrics = null;
    private MetricsOutputStream metricsOutputStream = null;
    private MetricsInputStream  metricsInputStream = null;

    /**
     * The delegate URL carries the handler explicitly, so opening it does not re-enter the
     * installed factory and create a second wrapper.
     */
    protected SecureMetricsConnection(URL url, URLStreamHandler streamHandler, SdkConfig config) throws IOException {
        super(url);
        this.metrics = new RequestMetrics(config, RequestMetrics.TYPE_URL_CONNECTION);
        this.metrics.setUrl(url);
        this.metrics.isHttps = true;
        this.delegate = (HttpsURLConnection) new URL(null, url.toString(), streamHandler).openConnection();
    }

    /**
     * Swallows IOException so that header getters, which cannot throw it, can still record the
     * status. When the code is not yet available, nothing is recorded.
     */
    private void recordResponseCode() {
        try {
            this.metrics.setResponseCode(this.delegate.getResponseCode());
        } catch (IOException e) {
        }
    }

    /**
     * Always rethrows, so callers receive the original exception after it has been recorded.
     */
    private void recordException(IOException e) throws IOException {
        this.metrics.recordError(e);
        throw e;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.delegate.setHostnameVerifier(hostnameVerifier);
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.delegate.setSSLSocketFactory(sslSocketFactory);
    }

    public String getCipherSuite() {
        return this.delegate.getCipherSuite();
    }

    public HostnameVerifier getHostnameVerifier() {
        return this.delegate.getHostnameVerifier();
    }

    public Certificate[] getLocalCertificates() {
        return this.delegate.getLocalCertificates();
    }

    public Principal getLocalPrincipal() {
        return this.delegate.getLocalPrincipal();
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return this.delegate.getPeerPrincipal();
    }

    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return this.delegate.getServerCertificates();
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return this.delegate.getSSLSocketFactory();
    }

    /**
     * finish runs before the delegate disconnects, so the request is closed in metrics even if its
     * body was never read.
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
     * The return 0 in the catch block is never reached, because recordException always throws.
     */
    public int getResponseCode() throws IOException {
        try {
            this.metrics.startRequest();
            int responseCode = this.delegate.getResponseCode();
            recordResponseCode();
            return responseCode;
        } catch (IOException e) {
            recordException(e);
            return 0;
        }
    }

    /**
     * Unlike getResponseCode, this neither starts the request in metrics nor records a failure;
     * the IOException propagates directly.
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
     * A failed connect is recorded and rethrown, so metrics see connection errors before any
     * response exists.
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
     * finish runs once the content has been fetched. On failure the exception is rethrown, so obj
     * is returned only on success.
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
     * Asking for headers implies that the response has arrived, so each header getter also records
     * the status code.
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
     * The wrapped stream is created once and cached. Later calls return the same
     * MetricsInputStream without calling startRequest again. The status is recorded after the
     * stream opens, because by then the response headers are in.
     */
    public InputStream getInputStream() throws IOException {
        try {
            if (this.metricsInputStream == null) {
                this.metrics.startRequest();
                this.metricsInputStream = new MetricsInputStream(this.delegate.getInputStream(), this.metrics);
                recordResponseCode();
            }
        } catch (IOException e) {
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
     * startRequest runs on every call, unlike in getInputStream, while the wrapping stream is
     * still created only once.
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

    /**
     * Only the IOException path touches metrics; a successful lookup records nothing.
     */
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

    /**
     * Request properties are stored only on the delegate, so the factory's X-Forwarded-For header
     * reaches the real request.
     */
    public void setRequestProperty(String key, String value) {
        this.delegate.setRequestProperty(key, value);
    }

    public void setUseCaches(boolean useCaches) {
        this.delegate.setUseCaches(useCaches);
    }

    /**
     * Reports the delegate's description, so logs show the underlying platform connection.
     */
    public String toString() {
        return this.delegate.toString();
    }
}
