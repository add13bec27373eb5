/*
 * Shared base for the SDK tests: it installs the handler factory with one static SdkConfig and
 * gives each test its own MockWebServer. It captures standard output during each test, so entries
 * returns only the metrics lines that test logged.
 */
package com.ixmelor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

/**
 * One install and one SdkConfig for every test in the JVM; a loopback server per test, reached
 * as metrics.test through the test hosts file; the metrics entries that a test's requests log.
 */
abstract class SdkTestSupport {
    static final SdkConfig CONFIG = new SdkConfig();

    static {
        IxmelorStreamHandlerFactory.install(CONFIG);
    }

    @Rule
    public final MockWebServer server = new MockWebServer();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureLog() {
        this.stdout = System.out;
        // Autoflush, so each println reaches the buffer at once.
        System.setOut(new PrintStream(this.log, true));
    }

    @After
    public void restoreLog() {
        System.setOut(this.stdout);
        // Replays the captured output on the real standard output after the test.
        System.out.print(this.log);
    }

    String url(String host) {
        return "http://" + host + ":" + this.server.getPort() + "/";
    }

    List<String> entries() {
        List<String> entries = new ArrayList<String>();
        for (String line : this.log.toString().split("\n")) {
            if (line.startsWith("D/" + RequestMetrics.TAG + ": ")) {
                // Drops the prefix made of D/, the tag and a colon with a space, which is the tag
                // plus four characters; for RequestMetrics that is 18 characters.
                entries.add(line.substring(RequestMetrics.TAG.length() + 4));
            }
        }
        return entries;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time, so when the stream is a MetricsInputStream its single-byte
        // read is the one exercised.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
