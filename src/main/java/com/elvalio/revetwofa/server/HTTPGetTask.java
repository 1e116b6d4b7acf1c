package com.elvalio.revetwofa.server;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.revetwofa.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a GET with the session id as the cookie ci_session on a pool thread and reports the
 * result to the callback on the main thread.
 */
public class HTTPGetTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "HTTPGetTask";
    /** The server reads the session id from this cookie. */
    static final String SESSION_COOKIE = "ci_session";
    HttpGetCallback mCallback;
    Context context;
    String sessionId;
    boolean networkErrorFlag = false;
    ProgressDialog progressDialog;

    public interface HttpGetCallback {
        void onPostExecute(boolean networkError, String response);
    }

    private HTTPGetTask(Context context, HttpGetCallback httpGetCallback, ProgressDialog progressDialog, String sessionId) {
        this.context = context;
        this.mCallback = httpGetCallback;
        this.progressDialog = progressDialog;
        this.sessionId = sessionId;
    }

    /**
     * As HTTPPostTask.executeTask: offline, no request runs and the callback is never called.
     */
    public static void executeTask(Context context, HttpGetCallback httpGetCallback, ProgressDialog progressDialog, String sessionId, String url) {
        if (Utils.isNetworkConnected(context)) {
            Utils.myLogs(TAG, "url :" + url);
            new HTTPGetTask(context, httpGetCallback, progressDialog, sessionId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            return;
        }
        if (progressDialog != null) {
            Utils.infoDialog(context, "Alert", "Internet not Available.");
        }
    }

    protected void onPreExecute() {
        this.networkErrorFlag = false;
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
        super.onPreExecute();
    }

    protected String doInBackground(String... urls) {
        String response = null;
        try {
            response = httpConnection(this.context, urls[0], this.sessionId);
        } catch (Exception e) {
            Utils.logStackTrace(TAG, e);
            this.networkErrorFlag = true;
        }
        return response;
    }

    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        Utils.myLogs(TAG, "onPostExecute:" + response);
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.mCallback.onPostExecute(this.networkErrorFlag, response);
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
