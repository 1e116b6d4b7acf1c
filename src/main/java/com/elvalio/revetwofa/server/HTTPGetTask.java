package com.elvalio.revetwofa.server;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a GET with the session id as the cookie ci_session on a pool thread and reports the
 * result to the callback on the main thread: an HTTPCookieTask with no body.
 */
public class HTTPGetTask {
    /** The server reads the session id from this cookie. */
    static final String SESSION_COOKIE = "ci_session";

    public interface HttpGetCallback {
        void onPostExecute(boolean networkError, String response);
    }

    /**
     * As HTTPPostTask.executeTask: offline, no request runs and the callback is never called.
     */
    public static void executeTask(Context context, HttpGetCallback httpGetCallback, ProgressDialog progressDialog, String sessionId, String url) {
        HTTPCookieTask.executeTask(context, httpGetCallback::onPostExecute, progressDialog, null, sessionId, url);
    }

    /**
     * Synchronous: callers run it off the main thread. A 4xx or 5xx status throws from
     * getInputStream.
     */
    public static String httpConnection(Context context, String url, String sessionId) throws IOException {
        return read(open(url, sessionId));
    }

    /** A connection with the timeouts of HTTPPostTask and the session cookie when there is one. */
    static HttpURLConnection open(String url, String sessionId) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        httpURLConnection.setReadTimeout(60000);
        httpURLConnection.setConnectTimeout(60000);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setUseCaches(false);
        if (sessionId != null && !sessionId.isEmpty()) {
            httpURLConnection.setRequestProperty("Cookie", SESSION_COOKIE + "=" + sessionId);
        }
        return httpURLConnection;
    }

    /** Lines are joined with no separator, as in HTTPPostTask. */
    static String read(HttpURLConnection httpURLConnection) throws IOException {
        InputStream inputStream = httpURLConnection.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuilder response = new StringBuilder();
        for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
            response.append(line);
        }
        bufferedReader.close();
        return response.toString();
    }

    public static ProgressDialog createProgressBarDefault(Context context) {
        return HTTPPostTask.createProgressBarDefault(context);
    }
}
