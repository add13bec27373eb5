/*
 * OkHttp 2 interceptor that measures a request when RequestMetrics accepts its URL and otherwise
 * passes it straight through. For a measured request it records the URL, the scheme and the
 * declared body length. It calls startRequest before proceeding and finish afterwards, taking the
 * response body length and status code in between. Plain-http responses also supply a proxy method
 * number read from a response header.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;

public class OkHttp2Interceptor implements Interceptor {
    public static final String TAG = OkHttp2Interceptor.class.getSimpleName();
    private SdkConfig config;

    public OkHttp2Interceptor(SdkConfig config) {
        this.config = config;
    }

    public Response intercept(Chain okhttpChain) throws IOException
    {
        Request okhttpRequest = okhttpChain.request();
        URL url = okhttpRequest.url();
        if (!RequestMetrics.shouldCollect(url)) 
        {
            Log.debug(TAG, "OkHttp: Not collecting metrics for request, url: " + url.toString());

            // Simply return
            return okhttpChain.proceed(okhttpRequest);
        }
        Log.debug(TAG, "OkHttp: Collecting metrics for request, url: " + url.toString());

        RequestMetrics metrics = new RequestMetrics(config, RequestMetrics.TYPE_OKHTTP2);
        RequestBody body = okhttpRequest.body();

        metrics.setUrl(url);
        metrics.isHttps = okhttpRequest.isHttps();

        if (body != null) {
            // contentLength can be -1 when the length is unknown, and that value is passed on
            // unchanged.
            metrics.addBytesSent(body.contentLength()); // TODO : does this block?
        }

        // Started only after the sizes are read, so timing covers just the proceed call and the
        // work that follows it.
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
            // A missing header falls back to "0". A non-numeric value also leaves 0, because parse
            // errors are swallowed.
            try { cproxyMethod = Integer.parseInt(response.header("X-Ixmelor-CProxy-Method", "0")); } catch (Exception e) { /* do nothing */ }
            metrics.setResponseCodeWithProxyMethod(response.code(), cproxyMethod);
        }

        metrics.finish();

        return response;
    }
}
