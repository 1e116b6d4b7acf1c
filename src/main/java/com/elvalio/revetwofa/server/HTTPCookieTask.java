package com.elvalio.revetwofa.server;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.revetwofa.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Posts a ready-made form body ("q=<json>" or "name=<text>", sent as it is, not URL-encoded),
 * or with no body sends a GET for HTTPGetTask, with the session id as the cookie ci_session on a
 * pool thread and reports the result to the callback on the main thread.
 */
public class HTTPCookieTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "HTTPCookieTask";
    HttpPostCookieCallback mCallback;
    Context context;
    String body;
    String sessionId;
    boolean networkErrorFlag = false;
    ProgressDialog progressDialog;

    /**
     * The same signature as HTTPPostTask.HttpPostCallback, so one method can implement both.
     */
    public interface HttpPostCookieCallback {
        void onPostExecute(boolean networkError, String response) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, UnsupportedEncodingException;
    }

    private HTTPCookieTask(Context context, HttpPostCookieCallback httpPostCookieCallback, ProgressDialog progressDialog, String body, String sessionId) {
        this.context = context;
        this.mCallback = httpPostCookieCallback;
        this.progressDialog = progressDialog;
        this.body = body;
        this.sessionId = sessionId;
    }

    /**
     * As HTTPPostTask.executeTask: offline, no request runs and the callback is never called.
     */
    public static void executeTask(Context context, HttpPostCookieCallback httpPostCookieCallback, ProgressDialog progressDialog, String body, String sessionId, String url) {
        if (Utils.isNetworkConnected(context)) {
            Utils.myLogs(TAG, "url :" + url);
            new HTTPCookieTask(context, httpPostCookieCallback, progressDialog, body, sessionId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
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
            response = httpConnection(urls[0], this.body, this.sessionId);
        } catch (Exception e) {
            Utils.logStackTrace(TAG, e);
            this.networkErrorFlag = true;
        }
        return response;
    }

    /**
     * The dialog is dismissed before the callback runs; as in HTTPPostTask, only the callback's
     * declared exceptions are caught.
     */
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        Utils.myLogs(TAG, "onPostExecute:" + response);
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        try {
            this.mCallback.onPostExecute(this.networkErrorFlag, response);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException
                | NoSuchProviderException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /** With a null body, a GET. */
    private static String httpConnection(String url, String body, String sessionId) throws IOException {
        HttpURLConnection httpURLConnection = HTTPGetTask.open(url, sessionId);
        if (body == null) {
            return HTTPGetTask.read(httpURLConnection);
        }
        // The form's one field: its value after the first '=' goes URL-encoded.
        int value = body.indexOf('=') + 1;
        byte[] bytes = (body.substring(0, value) + URLEncoder.encode(body.substring(value), "UTF-8")).getBytes(StandardCharsets.UTF_8);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpURLConnection.setRequestProperty("charset", "utf-8");
        httpURLConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
        OutputStream outputStream = httpURLConnection.getOutputStream();
        outputStream.write(bytes);
        outputStream.close();
        return HTTPGetTask.read(httpURLConnection);
    }

    public static ProgressDialog createProgressBarDefault(Context context) {
        return HTTPPostTask.createProgressBarDefault(context);
    }
}
