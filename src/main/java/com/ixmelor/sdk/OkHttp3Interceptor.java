/*
 * OkHttp 3 interceptor that measures requests whose URL RequestMetrics accepts and passes the
 * others through untouched. A measured request has its URL, scheme and request body length
 * recorded, then startRequest is called. The chain proceeds, and the response body length and
 * status code are recorded. Plain-http responses also record a proxy method number taken from a
 * header before finish is called.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.URL;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttp3Interceptor implements Interceptor {
    public static final String TAG = OkHttp3Interceptor.class.getSimpleName();
    private SdkConfig config;

    public OkHttp3Interceptor(SdkConfig config) {
        this.config = config;
    }

    public Response intercept(Chain okhttpChain) throws IOException
    {
        Request okhttpRequest = okhttpChain.request();
        // The HttpUrl is converted because shouldCollect and setUrl take a java.net.URL.
        URL url = okhttpRequest.url().url();
        if (!RequestMetrics.shouldCollect(url)) 
        {
            Log.debug(TAG, "OkHttp3: Not collecting metrics for request, url: " + url.toString());

            // Simply return
            return okhttpChain.proceed(okhttpRequest);
        }
        Log.debug(TAG, "OkHttp3: Collecting metrics for request, url: " + url.toString());

        RequestMetrics metrics = new RequestMetrics(config, RequestMetrics.TYPE_OKHTTP3);
        RequestBody body = okhttpRequest.body();

        metrics.setUrl(url);
        metrics.isHttps = okhttpRequest.isHttps();

        if (body != null) {
            // contentLength returns -1 when unknown, and that value is recorded as-is.
            metrics.addBytesSent(body.contentLength()); // TODO : does this block?
        }

        metrics.startRequest();

        Response response = okhttpChain.proceed(okhttpRequest);

        ResponseBody respBody = response.body();
        if (respBody != null) {
            metrics.addBytesReceived(respBody.contentLength()); // TODO : does this block?
        }

        if (okhttpRequest.isHttps()) {
            metrics.setResponseCode(response.code());
        } else {
            int cproxyMethod = 0;
            // The header defaults to "0", and an unparsable value leaves cproxyMethod at 0.
            try { cproxyMethod = Integer.parseInt(response.header("X-Ixmelor-CProxy-Method", "0")); } catch (Exception e) { /* do nothing */ }
            metrics.setResponseCodeWithProxyMethod(response.code(), cproxyMethod);
        }

        metrics.finish();

        return response;
    }
}
