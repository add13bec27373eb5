/*
 * Registers a process-wide URL stream handler factory so that http and https URLs opened
 * afterwards reach openConnection here. install must run first. It loads the platform okhttp
 * handlers by reflection and registers the factory only if both load, because those handlers do
 * the real network I/O. openConnection then either wraps the request in a metrics connection built
 * on a saved handler, or reopens the same URL directly on that handler when RequestMetrics
 * declines it. The SdkConfig given to install is shared by every connection this factory creates.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Process-wide handler factory: http and https get a IxmelorStreamHandler, which calls back into
 * openConnection so requests can be wrapped for metrics while the saved platform handlers do the
 * actual I/O.
 */
public class IxmelorStreamHandlerFactory implements URLStreamHandlerFactory {
    public static final String TAG = IxmelorStreamHandlerFactory.class.getSimpleName();
    /**
     * Set once by install and never cleared. Its null check turns every later install call into a
     * no-op.
     */
    private static IxmelorStreamHandlerFactory instance = null;
    private SdkConfig config = null;
    /**
     * These are captured before registration. URLs built with them explicitly bypass this factory,
     * so opening them cannot recurse into openConnection.
     */
    private URLStreamHandler httpHandler;
    private URLStreamHandler httpsHandler;

    private IxmelorStreamHandlerFactory(SdkConfig config) {
        this.config = config;
    }

    /**
     * Returns null instead of throwing on any reflection failure, such as a runtime without these
     * classes. install checks for null before it registers anything.
     */
    private static URLStreamHandler loadDefaultHandler(String className) {
        try {
            return (URLStreamHandler) Class.forName(className).getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Log.error(TAG, "Failed to get default handler: " + className, e);
            return null;
        } catch (NoSuchMethodException e2) {
            Log.error(TAG, "Failed to get default handler: " + className, e2);
            return null;
        } catch (InstantiationException e3) {
            Log.error(TAG, "Failed to get default handler: " + className, e3);
            return null;
        } catch (IllegalAccessException e4) {
            Log.error(TAG, "Failed to get default handler: " + className, e4);
            return null;
        } catch (InvocationTargetException e5) {
            Log.error(TAG, "Failed to get default handler: " + className, e5);
            return null;
        }
    }

    /**
     * IxmelorStreamHandler calls this for both of its openConnection overloads. The protocol check
     * is repeated in each branch, so anything other than http or https throws
     * IllegalArgumentException.
     */
    final URLConnection openConnection(URL url) throws IOException {
        String protocol = url.getProtocol();
        Log.debug(TAG, "Opening a connection for URL: " + url.toString());
        if (RequestMetrics.shouldCollect(url)) {
            HttpURLConnection metricsConnection;
            Log.debug(TAG, "Collecting Metrics for request, url: " + url.toString());
            if (protocol.equals("http")) {
                Log.debug(TAG, "Using Acme HTTP URLStreamHandler to open connection");
                metricsConnection = new MetricsHttpConnection(url, this.httpHandler, this.config);
            } else if (protocol.equals("https")) {
                Log.debug(TAG, "Using Acme HTTPS URLStreamHandler to open a connection");
                metricsConnection = new SecureMetricsConnection(url, this.httpsHandler, this.config);
            } else {
                Log.error(TAG, "Unexpected protocol: " + protocol);
                throw new IllegalArgumentException("Unexpected protocol: " + protocol);
            }
            // The header is set only when settings exist, forwardedForDisabled is false, and the
            // device IP string is non-empty. Null settings skip it.
            if (!(this.config.settings == null || this.config.settings.forwardedForDisabled)) {
                if (this.config.device.ipAddress.length() > 0) {
                    Log.debug(TAG, "Adding X-Forwarded-For header for " + url.toString());
                    metricsConnection.setRequestProperty("X-Forwarded-For", this.config.device.ipAddress);
                }
            }
            return metricsConnection;
        }
        Log.debug(TAG, "Not collecting Metrics for request, url: " + url.toString());
        if (protocol.equals("http")) {
            Log.debug(TAG, "Using default HTTP URLStreamHandler to open connection");
            // Passing the saved handler explicitly makes this URL skip the installed factory.
            // Without it, opening the URL would call this method again.
            return new URL(null, url.toString(), this.httpHandler).openConnection();
        } else if (protocol.equals("https")) {
            Log.debug(TAG, "Using default HTTPS URLStreamHandler to open a connection");
            return new URL(null, url.toString(), this.httpsHandler).openConnection();
        } else {
            Log.error(TAG, "Unexpected protocol: " + protocol);
            throw new IllegalArgumentException("Unexpected protocol: " + protocol);
        }
    }

    /**
     * Returning null for other protocols leaves java.net.URL to use its built-in lookup for them.
     */
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.equals("http") || protocol.equals("https")) {
            Log.debug(TAG, "Creating a new URLStreamHandler for protocol: " + protocol);
            return new IxmelorStreamHandler(this, protocol);
        }
        Log.error(TAG, "Unsupported protocol: " + protocol);
        return null;
    }


    /**
     * Synchronizing with the instance check stops concurrent callers from registering twice.
     * URL.setURLStreamHandlerFactory throws an Error if it is called a second time in the process.
     */
    public static synchronized void install(SdkConfig sdkConfig) {
        if (instance == null) {
            Log.debug(TAG, "Initializing URLStreamHandlerFactory");
            instance = new IxmelorStreamHandlerFactory(sdkConfig);
            Log.debug(TAG, "Initializing default handlers for HTTP & HTTPS");
            instance.httpHandler = loadDefaultHandler("com.android.okhttp.HttpHandler");
            instance.httpsHandler = loadDefaultHandler("com.android.okhttp.HttpsHandler");
            // If either handler is null, the factory is not registered, but instance stays set.
            // Later install calls then do nothing rather than retrying.
            if (!(instance.httpHandler == null || instance.httpsHandler == null)) {
                URL.setURLStreamHandlerFactory(instance);
            } else {
                Log.error(TAG, "Not setting URLStreamHandlerFactory");
            }
        }
    }
}
