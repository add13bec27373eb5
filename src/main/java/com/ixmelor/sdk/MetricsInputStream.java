/*
 * Wraps a response body stream so that the bytes read are added to a RequestMetrics, and finishes
 * the entry when the body ends or is closed.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pass-through stream that adds every byte read to the request's received count and finishes the
 * request at end of stream or on close.
 */
public final class MetricsInputStream extends InputStream {
    private InputStream in = null;
    private RequestMetrics metrics = null;

    public MetricsInputStream(InputStream streamToWrapAround, RequestMetrics requestMetrics) {
        this.in = streamToWrapAround;
        this.metrics = requestMetrics;
    }

    public final int available() throws IOException {
        return this.in.available();
    }

    /**
     * Finishes before closing the inner stream, so the entry is logged even if the inner close
     * throws.
     */
    public final void close() throws IOException {
        this.metrics.finish();
        this.in.close();
    }

    public final int read() throws IOException {
        int b = this.in.read();
        if (b == -1) {
            this.metrics.finish();
        } else {
            this.metrics.addBytesReceived(1L);
        }
        return b;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int n = this.in.read(buffer, offset, length);
        // A read returning 0 adds nothing; -1 finishes, and RequestMetrics ignores any finish
        // after the first.
        if (n == -1) {
            this.metrics.finish();
        } else {
            this.metrics.addBytesReceived(n);
        }
        return n;
    }
}
