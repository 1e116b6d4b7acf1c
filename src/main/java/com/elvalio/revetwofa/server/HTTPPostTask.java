/*
 * Sends a JSON object to a URL as a form-encoded POST off the main thread and hands the reply text
 * to a caller's callback on the UI thread. executeTask checks connectivity and starts the task;
 * onPreExecute shows the optional progress dialog, doInBackground runs httpConnection, and
 * onPostExecute dismisses the dialog and calls the callback. networkErrorFlag carries the outcome
 * from the background step to the post step: it is true only when httpConnection threw, and then
 * the response is null. If there is no network, no task starts and the callback is never called.
 */
package com.elvalio.revetwofa.server;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPPostTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "HTTPPostTask";
    HttpPostCallback mCallback;
    Context context;
    JSONObject dataToSend;
    /**
     * Reset in onPreExecute and set only in doInBackground. AsyncTask runs onPostExecute after
     * doInBackground, so the callback always sees this run's value.
     */
    boolean networkErrorFlag = false;
    /**
     * May be null. Every use checks for null, so a request can run with no visible progress.
     */
    ProgressDialog progressDialog;

    /**
     * Runs on the UI thread once per started task. The checked exceptions it declares are caught
     * and printed in onPostExecute and never reach the code that called executeTask.
     */
    public interface HttpPostCallback {
        void onPostExecute(boolean networkError, String response) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, UnsupportedEncodingException;
    }

    private HTTPPostTask(Context context, HttpPostCallback httpPostCallback, ProgressDialog progressDialog, JSONObject dataToSend) {
        this.context = context;
        this.mCallback = httpPostCallback;
        this.progressDialog = progressDialog;
        this.dataToSend = dataToSend;
    }

    /**
     * THREAD_POOL_EXECUTOR lets several posts run at once instead of queuing one after another on
     * AsyncTask's default serial executor.
     */
    public static void executeTask(Context context, HttpPostCallback httpPostCallback, ProgressDialog progressDialog, JSONObject dataToSend, String url) {
        if (Utils.isNetworkConnected(context)) {
            Utils.myLogs(TAG, "url :" + url);
            new HTTPPostTask(context, httpPostCallback, progressDialog, dataToSend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            return;
        }
        // With a null dialog, a missing network is reported neither to the user nor to the
        // callback.
        if (progressDialog != null) {
            Utils.infoDialog(context, "Alert", "Internet not Available.");
        }
    }

    protected void onPreExecute() {
        this.networkErrorFlag = false;
        if (progressDialog != null) {
            progressDialog.show();
        }
        super.onPreExecute();
    }

    /**
     * Only urls[0] is used. Any exception is logged and becomes networkErrorFlag true with a null
     * response. This includes an HTTP status of 400 or above, which makes getInputStream throw.
     */
    protected String doInBackground(String... urls) {
        String response = null;
        Utils.myLogs(TAG, "doInBackground");
        try {
            response = httpConnection(this.context, urls[0], this.dataToSend);
        } catch (Exception e) {
            Utils.logStackTrace(TAG, e);
            this.networkErrorFlag = true;
        }
        return response;
    }

    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        Utils.myLogs(TAG, "onPostExecute:" + response);
        // isShowing avoids dismissing a dialog that is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        try {
            this.mCallback.onPostExecute(this.networkErrorFlag, response);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is "q=" plus the URL-encoded JSON text; for example {"a":1} is sent as
     * q=%7B%22a%22%3A1%7D. Content-Length is the UTF-8 byte count, not the character count.
     */
    public static String httpConnection(Context context, String url, JSONObject data) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException, JSONException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 60000 ms, so a dead server can hold the task for up to a minute at each
        // stage.
        httpURLConnection.setReadTimeout(60000);
        httpURLConnection.setConnectTimeout(60000);
        httpURLConnection.setDoInput(true);
        String body = "q=" + URLEncoder.encode(String.valueOf(data), "UTF-8");
        byte[] bytes = new byte[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bytes = body.getBytes(StandardCharsets.UTF_8);
        }
        int length = bytes.length;
        httpURLConnection.setDoOutput(true);
        // A 3xx reply is not followed; its body is read as the response.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpURLConnection.setRequestProperty("charset", "utf-8");
        httpURLConnection.setRequestProperty("Content-Length", Integer.toString(length));
        httpURLConnection.setUseCaches(false);
        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
        dataOutputStream.write(bytes);
        dataOutputStream.flush();
        dataOutputStream.close();
        httpURLConnection.connect();
        // This waits for the server's reply and fails with an IOException for error statuses.
        InputStream inputStream = httpURLConnection.getInputStream();
        String response = null;
        if (inputStream != null) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            response = "";
            // Lines are joined with their line breaks dropped, so a body of "a\nb" is returned as
            // "ab". An empty body gives "" rather than null.
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                response = response + readLine;
            }
            inputStream.close();
        }
        return response;
    }

    /**
     * Not cancelable, so the back key cannot close it. Only onPostExecute dismisses it.
     */
    public static ProgressDialog createProgressBarDefault(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progress_dialog_message));
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
