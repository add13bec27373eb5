// Stand-in for Android's default https handler, which the device supplies; OkHttp 2's
// OkUrlFactory opens an HttpsURLConnection for https. Test and example classpath only.
package com.android.okhttp;

public class HttpsHandler extends HttpHandler {
}
