/*
 * Wraps an OutputStream so that each write marks the send start and then adds its byte count to
 * the request's RequestMetrics. close and flush pass straight through.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;

public final class MetricsOutputStream extends OutputStream {
    private OutputStream out = null;
    private RequestMetrics metrics = null;

    public MetricsOutputStream(OutputStream streamToWrapAround, RequestMetrics requestMetrics) {
        this.out = streamToWrapAround;
        this.metrics = requestMetrics;
    }

    public final void close() throws IOException {
        this.out.close();
    }

    public final void flush() throws IOException {
        this.out.flush();
    }

    public final void write(byte[] buffer) throws IOException {
        this.metrics.markSendStart();
        this.out.write(buffer);
        // Bytes are added only after the write returns, so a write that throws adds nothing. This
        // overload counts the whole array length.
        this.metrics.addBytesSent(buffer.length);
    }

    public final void write(byte[] buffer, int offset, int length) throws IOException {
        this.metrics.markSendStart();
        this.out.write(buffer, offset, length);
        this.metrics.addBytesSent(length);
    }

    public final void write(int oneByte) throws IOException {
        this.metrics.markSendStart();
        this.out.write(oneByte);
        this.metrics.addBytesSent(1L);
    }
}
