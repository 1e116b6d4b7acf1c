/*
 * Runs one request to the push server. run() opens a TLS socket to the given address, checks the
 * host name against the server certificate, writes the JSON request and reads a single reply. The
 * constructor builds trust managers from the platform's default trust store and keeps the request,
 * address and status. A new ResponseSuk gets the outcome: a connection failure or an unusable
 * socket is reported as failed, and a written request as a success. For PUSH_FETCHED the server
 * reply is passed on and the socket is left open; for any other status the socket is closed and
 * the request bytes are passed on instead.
 */
package com.elvalio.revetwofa.home;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

public class SSLSocketConnect implements Runnable {

    public static String TAG = "SendSSL";
    static HashSet<String> hash = new HashSet<>();
    SSLSocketFactory sf;
    byte[] recvData;
    byte[] packet_rec_data;
    TrustManager[] trustManagers;
    DatagramSocket udp_socket;
    JSONObject json;
     SSLSocket c;
     OutputStreamWriter out;
    DataInputStream input;
    DataOutputStream output;
    int port;
    String sendData;
    SSLContext sc;
    TrustManagerFactory tmf;
    KeyManagerFactory kmf;
    KeyStore ks;
    String ksName;
    char[] ksPass;
    char[] ctPass;


    int sslTimeout;
    String ip;
    int ctr;
    boolean isBsRequest = false;
    long timeBalanceStart, timeBalanceEnd;
    DatagramPacket packet_recv;
    String push_status;

    /**
     * All steps share one try whose catch does nothing, so if the keystore setup fails, the fields
     * set before it (trust managers, ip and port) are kept and those set after it stay null.
     */
    public SSLSocketConnect(JSONObject json, String ip, int port, String push_status) {

        try {

            udp_socket = new DatagramSocket();
            udp_socket.setSoTimeout(3000);
            this.json = json;
            this.push_status = push_status;

            Utils.myLogs(TAG, ""+json.toString());
            sslTimeout = 40000;

            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            trustManagers = tmf.getTrustManagers();

            sendData = json.toString();
            this.ip = ip;
            this.port = port;
            ctr = 1;

            Log.d(TAG, "hello bytes 11111111");

 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

     TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

     // The keystore is read from the app asset "cert" in BKS format, through the Bouncy Castle
     // provider added a few lines below.
     InputStream in = MainActivity.context.getAssets().open("cert");

     ksPass = "KEYSTORE_PASSWORD".toCharArray();
     ctPass = "KEYSTORE_PASSWORD".toCharArray();
     Security.addProvider(new BouncyCastleProvider());

     ks = KeyStore.getInstance("BKS");

     kmf = KeyManagerFactory.getInstance(KeyManagerFactory
             .getDefaultAlgorithm());

     kmf.init(ks, ctPass);

     sc = SSLContext.getInstance("TLSv1.2");
     sc.init(kmf.getKeyManagers(), trustManagers, null);

     ks.load(in, ksPass);

 }

            recvData = new byte[4096];
            packet_rec_data = new byte[4096];
        } catch (Exception e) {
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void run() {

        try {

            // The 5 s handshake timeout applies only to this factory's socket. c is reassigned
            // further down to a socket from a fresh TLSv1.2 context that holds only the trust
            // managers and no key managers, and that later socket is the one that connects.
            SSLCertificateSocketFactory socketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(5 * 1000);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                socketFactory.setTrustManagers(trustManagers);
            }

            c = (SSLSocket) socketFactory.createSocket();
            c.setTcpNoDelay(true);
            c.setEnabledProtocols(c.getSupportedProtocols());

            Log.d(TAG, "in run");
            sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, trustManagers, null);
            sf = sc.getSocketFactory();
            c = (SSLSocket) sf.createSocket();

        } catch (Exception e) {
        }

        try {
            // A socket straight from createSocket() is unconnected, so the connect branch is
            // taken.
            if (c.isConnected() && !c.isOutputShutdown()) {
                Utils.myLogs(TAG, " Socket already created 165" );
            }else {
                Utils.myLogs(TAG, " Connecting to  Socket 167" );
                // The same 40 s value bounds the connect here and, through setSoTimeout, every
                // later read.
                c.connect(new InetSocketAddress(ip,port), sslTimeout);
                c.setTcpNoDelay(true);
                c.setSoTimeout(sslTimeout);
                c.startHandshake();
                // The check compares ip, as passed in, with the names in the server certificate.
                // SSLPeerUnverifiedException is an IOException, so a mismatch lands in the catch
                // below and is reported as a failure.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(ip, c.getSession())) {
                    c.close();
                    throw new SSLPeerUnverifiedException("Host name verification failed for " + ip);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A closed socket still reports itself connected, so the failure is reported here and
            // nothing is sent.
            new ResponseSuk().processPushResponseFail(json.toString().getBytes(), json.toString().getBytes().length);
            return;
        }

        try {

            String jsonOBJ = json.toString();
            Log.d(TAG, "Send Length ["+jsonOBJ.getBytes()+"]");
            Log.d(TAG, "Send Length ["+jsonOBJ.getBytes().length+"]");

            boolean isValid =c.isConnected() && !c.isOutputShutdown();
            Log.d(TAG, "Valid:    "+isValid);
            if (isValid) {
                Log.d(TAG, "Inside Valid");
                // The request goes out as the JSON text in the platform default charset, with no
                // length prefix or terminator.
                c.getOutputStream().write(jsonOBJ.getBytes());
                c.getOutputStream().flush();

                byte[] buffer = new byte[4096];
                // One read takes at most 4096 bytes and may return only part of the reply, or -1
                // at end of stream.
                int len = c.getInputStream().read(buffer, 0, buffer.length);
                Log.d(TAG, "Read Length ["+len+"]");
                Log.d(TAG, "Read Length : "+ new String(buffer));

                Log.d(TAG, "PUSH_FETCHED : "+push_status);

                // In the else branch the socket is closed and success is reported with the request
                // bytes. Those bytes are non-empty, so ResponseSuk signals PUSH_RECEIVED.
                if (push_status.equalsIgnoreCase("PUSH_FETCHED")){
                    Log.d(TAG, "PUSH_FETCHED : "+push_status);
                    ResponseSuk resppush = new ResponseSuk();

                    // Passes the whole 4096-byte buffer and its capacity rather than len, so the
                    // length given to ResponseSuk is always 4096.
                    resppush.processPushResponseSuccess(buffer, buffer.length, push_status);
                }else{
                    Log.d(TAG, "PUSH_FETCHED : "+push_status);
                    c.close();
                    ResponseSuk resppush = new ResponseSuk();
                    resppush.processPushResponseSuccess(jsonOBJ.getBytes(), jsonOBJ.getBytes().length, push_status);
                }
            } else {
                c.close();
                Log.d(TAG, "PUSH_FAILED : "+push_status);
                ResponseSuk resppush = new ResponseSuk();
                resppush.processPushResponseFail(jsonOBJ.getBytes(), jsonOBJ.getBytes().length);
            }

            // While the socket is still open, this read waits up to sslTimeout (40 s) for more
            // data. After one of the closes above it throws instead, and the catch below only
            // prints the trace.
            byte[] buffer = new byte[2048];
            int len = c.getInputStream().read(buffer);
        Log.d(TAG, "Read Length ["+len+"]");

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
