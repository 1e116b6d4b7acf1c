/*
 * Stand-in for the app's backend server, which can't be had here: the one behind
 * https://<host>/R2faREST/rest/... on every host the app names (dashboard.example, auth.example
 * and the others in the hosts file beside this folder). An HTTPS server on 127.0.0.1 that keeps
 * users (by country code and number), their devices, backups and organisation accounts, sessions
 * and login requests in memory, and answers each call from that state.
 *
 * Protocol, as the app speaks it: POST bodies are forms, "q=" plus URL-encoded JSON, or
 * "name=<text>" for deviceName; the session id comes in the cookie ci_session; every reply is
 * HTTP 200 with a JSON "code" (status "success" or "failure", and a message).
 * The key and certificate come from the PKCS12 file named by the system property
 * stubserver.keystore (password changeit), as make-cert.sh makes it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StubServer {
    /** The cookie that carries the session id; HTTPCookieTask and HTTPGetTask send it. */
    public static final String SESSION_COOKIE = "ci_session";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int FEEDBACK_MAX = 1000;
    private static final String[] PUSH_KEYS = {"ORG_NAME", "SERVICE_NAME", "LOCATION", "LOGIN_NAME", "LOGIN_IP"};

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, LoginRequest> requests = new LinkedHashMap<>();
    private HttpsServer server;
    private PushSender pushSender;
    private String minimumVersion;
    /** What the next call to a path gets instead of its own reply; null is no reply (HTTP 404). */
    private final Map<String, String> nextReplies = new HashMap<>();

    private static class User {
        String countryCode, mobile, salt, firebaseUid;
        /** Set only for a user who signs in with a password; otherwise the app sends cc+mobile. */
        String password;
        /** The backup is not yet under the app's salted key: replies ask for AccEncrypt. */
        boolean accEncrypt;
        /** The backup is still under the password and goes to the number's key: replies ask for reEncode. */
        boolean reEncode;
        long lastSyncTime;
        JSONArray backup = new JSONArray();
        JSONArray registerOrg = new JSONArray();
        Map<String, Device> devices = new LinkedHashMap<>();
    }

    private static class Device {
        String id, name, pushId, platform, ip;
        int appLockStatus;
        long lastSyncTime;
    }

    private static class Session {
        String id, userKey, deviceId;
        /** The login/check request that opened the session, or null. */
        JSONObject login;
        boolean otpVerified, signedIn, ended;
    }

    private static class LoginRequest {
        String userKey, answer;
        JSONObject fields;
        long expireTime;
    }

    public StubServer(int port) {
        this.port = port;
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        // The JVM's default TLS provider: under Robolectric that is Conscrypt, next to which the
        // JDK's own (SunJSSE) fails to set up its elliptic curves.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubserver.address", "127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/R2faREST/rest/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- control surface: what the other party does at the real server ----

    public synchronized void setPushSender(PushSender pushSender) {
        this.pushSender = pushSender;
    }

    /** The next call to this path ("v3/user/data/sync", ...) is answered with an error page instead of JSON. */
    public synchronized void failNext(String path) {
        nextReplies.put(path, "<html><body><h1>Service Unavailable</h1></body></html>");
    }

    /** The next call to this path is answered with this failure code and message instead of its own reply. */
    public synchronized void failNext(String path, int code, String message) throws JSONException {
        nextReplies.put(path, reply(code, message).toString());
    }

    /** The next call to this path gets no answer but HTTP 404, which the app takes as a network error. */
    public synchronized void refuseNext(String path) {
        nextReplies.put(path, null);
    }

    /** A version below this one ("1.6", ...) gets forceUpdate 1; null turns the check off. */
    public synchronized void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    /**
     * A user who signs in with a password (login/check answers 8) and whose backup, entries of
     * {EncAccountData, CreationTime} encrypted under that password, still has to be re-encrypted:
     * the sign-in's tokens reply asks for AccEncrypt, which the app decrypts with the password.
     */
    public synchronized void addPasswordUser(int countryCode, String mobile, String password, JSONArray backup) {
        User user = user(String.valueOf(countryCode), mobile);
        user.password = password;
        user.accEncrypt = true;
        user.backup = backup;
    }

    /**
     * The password user's backup goes to the number's key first: the sign-in's tokens reply asks
     * for reEncode instead of AccEncrypt, and once v3/user/reEncode has the list the user signs in
     * with the number, and replies ask for AccEncrypt until EncAccount arrives.
     */
    public synchronized void requireReEncode(int countryCode, String mobile) {
        User user = user(String.valueOf(countryCode), mobile);
        user.reEncode = true;
        user.accEncrypt = false;
    }

    /** An organisation's account for the user (created if new), sent in registerOrg. */
    public synchronized void addOrgAccount(int countryCode, String mobile, String qrCode, String imgSrc) throws JSONException {
        user(String.valueOf(countryCode), mobile).registerOrg.put(new JSONObject().put("qrCode", qrCode).put("imgSrc", imgSrc));
    }

    /**
     * A login at an organisation's service waiting for the user's answer, pushed to each of the
     * user's device tokens. details holds ORG_NAME, SERVICE_NAME, LOCATION, LOGIN_NAME, LOGIN_IP
     * and optionally OS_NAME, BROWSER_NAME, IS_MOBILE. Returns the PUSH_TXN_ID.
     */
    public String createLoginRequest(int countryCode, String mobile, Map<String, String> details, int ttlSeconds) throws JSONException {
        Map<String, String> data = new HashMap<>();
        List<String> tokens = new ArrayList<>();
        PushSender sender;
        synchronized (this) {
            User user = users.get(key(String.valueOf(countryCode), mobile));
            if (user == null) {
                throw new IllegalArgumentException("no user +" + countryCode + " " + mobile);
            }
            LoginRequest request = new LoginRequest();
            request.userKey = key(user.countryCode, user.mobile);
            request.fields = new JSONObject();
            for (String name : PUSH_KEYS) {
                request.fields.put(name, "");
            }
            for (Map.Entry<String, String> detail : details.entrySet()) {
                request.fields.put(detail.getKey(), detail.getValue());
            }
            long now = now();
            request.expireTime = now + ttlSeconds;
            String txnId = newId();
            request.fields.put("PUSH_TXN_ID", txnId).put("REQUEST_TIME", "" + now).put("EXPIRE_TIME", "" + request.expireTime);
            requests.put(txnId, request);
            data.put("Type", "AUTH");
            data.put("MESSAGE_TITLE", "Authentication Request");
            for (String name : new String[]{"PUSH_TXN_ID", "ORG_NAME", "SERVICE_NAME", "REQUEST_TIME", "EXPIRE_TIME"}) {
                data.put(name, request.fields.getString(name));
            }
            for (Device device : user.devices.values()) {
                if (device.pushId != null && !device.pushId.isEmpty()) {
                    tokens.add(device.pushId);
                }
            }
            sender = pushSender;
        }
        for (String token : sender == null ? new ArrayList<String>() : tokens) {
            sender.send(token, data);
        }
        return data.get("PUSH_TXN_ID");
    }

    /** Ends every session: the next call with one gets code 10. */
    public synchronized void expireSessions() {
        for (Session session : sessions.values()) {
            session.ended = true;
        }
    }

    /** A copy of the user's stored backup list, or null for an unknown user. */
    public synchronized JSONArray getBackup(int countryCode, String mobile) throws JSONException {
        User user = users.get(key(String.valueOf(countryCode), mobile));
        return user == null ? null : new JSONArray(user.backup.toString());
    }

    /** The app-lock status (0 or 1) that the user's newest device last reported. */
    public synchronized int getAppLockStatus(int countryCode, String mobile) {
        int status = -1;
        for (Device device : users.get(key(String.valueOf(countryCode), mobile)).devices.values()) {
            status = device.appLockStatus;
        }
        return status;
    }

    /** PUSH_APPROVED or PUSH_DENY once the app answered the login request, else null. */
    public synchronized String getAnswer(String txnId) {
        LoginRequest request = requests.get(txnId);
        return request == null ? null : request.answer;
    }

    // ---- the protocol ----

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String path = exchange.getRequestURI().getPath().substring("/R2faREST/rest/".length());
        String reply;
        synchronized (this) {
            if (nextReplies.containsKey(path)) {
                reply = nextReplies.remove(path);
            } else try {
                JSONObject answer = answer(path, new String(body.toByteArray(), StandardCharsets.UTF_8), session(exchange),
                        exchange.getRemoteAddress().getAddress().getHostAddress());
                reply = answer == null ? null : answer.toString();
            } catch (JSONException e) {
                reply = "{\"code\":1,\"status\":\"failure\",\"message\":\"Invalid Request\"}";
            }
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    /** The live session named by the request's cookie, or null. */
    private Session session(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? new ArrayList<String>() : headers) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    Session session = sessions.get(pair[1]);
                    return session == null || session.ended ? null : session;
                }
            }
        }
        return null;
    }

    private JSONObject answer(String path, String body, Session session, String ip) throws JSONException {
        switch (path) {
            case "v4/login/check":
                return check(query(body));
            case "v4/login/checkOTP":
                return session == null ? expired() : checkOtp(session, query(body));
            case "v4/login/matchDetails":
                return matchDetails(session, query(body), ip);
            case "v4/login/deleteUser":
                return session == null ? expired() : deleteUser(session);
            case "v3/user/logout":
                return session == null ? expired() : logout(session);
            default:
                break;
        }
        User user = session == null || !session.signedIn ? null : users.get(session.userKey);
        if (user == null) {
            return expired();
        }
        switch (path) {
            case "v3/user/tokens":
                return backupReply(user, session);
            case "v3/user/data/sync":
                return storeBackup(user, session, body) ? backupReply(user, session) : reply(3, "Insufficient Data");
            case "v3/user/reEncode":
                if (!storeBackup(user, session, body)) {
                    return reply(3, "Insufficient Data");
                }
                user.accEncrypt = user.accEncrypt || user.reEncode;
                user.reEncode = false;
                user.password = null;
                return reply(0, "Accounts Updated");
            case "v3/user/EncAccount":
                if (!storeBackup(user, session, body)) {
                    return reply(3, "Insufficient Data");
                }
                user.accEncrypt = false;
                user.password = null;
                return reply(0, "Accounts Updated");
            case "v3/user/deviceDetails":
                return deviceDetails(user.devices.get(session.deviceId), query(body));
            case "v3/user/deviceName":
                return deviceName(user.devices.get(session.deviceId), body);
            case "v3/user/feedback":
                return feedback(query(body));
            case "pushNotify/pushSendAllNotify":
                return pendingRequests(user);
            case "pushNotify/pushFetch":
                return fetchRequest(user, query(body));
            case "pushNotify/pushAccDenyNotify":
                return answerRequest(user, query(body));
            default:
                return null;
        }
    }

    private JSONObject check(JSONObject q) throws JSONException {
        if (!q.has("CountryCode") || q.optString("Number").isEmpty()) {
            return reply(3, "Insufficient Data");
        }
        Session session = newSession(key(q.getString("CountryCode"), q.getString("Number")));
        session.login = q;
        User user = users.get(session.userKey);
        boolean password = user != null && user.password != null;
        return reply(password ? 8 : 4, password ? "Password required" : "SMS code required")
                .put("sessionId", session.id).put("forceUpdate", forceUpdate(q));
    }

    /** The sign-in service's ID token must name the uid the app sends (JWT claim "sub"). */
    private JSONObject checkOtp(Session session, JSONObject q) throws JSONException {
        String uid = q.optString("firebaseUid");
        if (uid.isEmpty() || !key(q.optString("cCode"), q.optString("mobNumber")).equals(session.userKey)
                || !uid.equals(tokenSubject(q.optString("authToken")))) {
            return reply(5, "Unauthorised Access");
        }
        User user = users.get(session.userKey);
        if (user == null) {
            String[] parts = session.userKey.split("/");
            user = user(parts[0], parts[1]);
        }
        if (user.firebaseUid != null && !user.firebaseUid.equals(uid)) {
            return reply(5, "Unauthorised Access");
        }
        user.firebaseUid = uid;
        session.otpVerified = true;
        return reply(0, "Verified").put("getUserPassword", user.password != null);
    }

    /**
     * With a live cookie the user is the one the session was opened for (after checkOTP unless
     * the user has a password); without one, the user whose device this is. Both the cookie's
     * session and a new one are signed in.
     */
    private JSONObject matchDetails(Session session, JSONObject q, String ip) throws JSONException {
        String deviceId = q.optString("deviceId");
        String password = q.optString("password");
        if (deviceId.isEmpty() || password.isEmpty()) {
            return reply(3, "Insufficient Data");
        }
        User user = null;
        if (session != null) {
            user = users.get(session.userKey);
            if (user != null && user.password == null && !session.otpVerified && !session.signedIn) {
                user = null;
            }
        } else {
            for (User candidate : users.values()) {
                if (candidate.devices.containsKey(deviceId) && (user == null || password.equals(password(candidate)))) {
                    user = candidate;
                }
            }
        }
        if (user == null) {
            return reply(5, "Unauthorised");
        }
        if (!password.equals(password(user))) {
            return reply(9, "Incorrect Credential");
        }
        JSONObject login = session != null && session.login != null ? session.login : new JSONObject();
        Device device = user.devices.get(deviceId);
        if (device == null) {
            device = new Device();
            device.id = deviceId;
            device.name = login.optString("modelName", "Android");
            device.platform = login.optString("platformType", "1");
            user.devices.put(deviceId, device);
        }
        device.pushId = login.optString("pushId", device.pushId);
        device.appLockStatus = login.optInt("appLockStatus", device.appLockStatus);
        device.ip = ip;
        Session signedIn = newSession(key(user.countryCode, user.mobile));
        for (Session each : new Session[]{session, signedIn}) {
            if (each != null) {
                each.signedIn = true;
                each.deviceId = deviceId;
            }
        }
        return reply(0, "Success").put("sessionId", signedIn.id).put("forceUpdate", forceUpdate(q))
                .put("SaltToEncAcc", user.salt);
    }

    private JSONObject deleteUser(Session session) throws JSONException {
        users.remove(session.userKey);
        for (Session each : sessions.values()) {
            each.ended = each.ended || each.userKey.equals(session.userKey);
        }
        return reply(0, "User Deleted");
    }

    /** Ends the session; the device leaves the user's list and gets no more login requests. */
    private JSONObject logout(Session session) throws JSONException {
        session.ended = true;
        User user = users.get(session.userKey);
        if (user != null && session.signedIn) {
            user.devices.remove(session.deviceId);
        }
        return reply(0, "Logged Out");
    }

    /** Replaces the stored list with the posted one, in its order. */
    private boolean storeBackup(User user, Session session, String body) throws JSONException {
        Object posted = body.startsWith("q=") ? new JSONTokener(formValue(body)).nextValue() : null;
        if (posted instanceof JSONObject) {
            JSONObject wrapper = (JSONObject) posted;
            for (Iterator<String> keys = wrapper.keys(); keys.hasNext() && !(posted instanceof JSONArray); ) {
                posted = wrapper.get(keys.next());
            }
        }
        if (posted instanceof JSONArray && ((JSONArray) posted).length() == 1 && ((JSONArray) posted).get(0) instanceof JSONArray) {
            posted = ((JSONArray) posted).get(0);
        }
        if (!(posted instanceof JSONArray)) {
            return false;
        }
        user.backup = (JSONArray) posted;
        user.lastSyncTime = System.currentTimeMillis();
        Device device = user.devices.get(session.deviceId);
        if (device != null) {
            device.lastSyncTime = user.lastSyncTime;
        }
        return true;
    }

    private JSONObject backupReply(User user, Session session) throws JSONException {
        JSONArray deviceList = new JSONArray();
        for (Device device : user.devices.values()) {
            deviceList.put(new JSONObject().put("DeviceName", device.name).put("LastLoggedIP", device.ip)
                    .put("Platform", device.platform).put("LastSyncTime", "" + device.lastSyncTime)
                    .put("currentDevice", device.id.equals(session.deviceId)));
        }
        Device current = user.devices.get(session.deviceId);
        JSONObject reply = reply(0, "Success").put("registerOrg", user.registerOrg).put("Accounts", user.backup)
                .put("SaltToEncAcc", user.salt).put("deviceName", current == null ? "" : current.name)
                .put("deviceList", deviceList.toString()).put("lastSyncTime", "" + user.lastSyncTime)
                .put("AccEncrypt", user.accEncrypt);
        return user.reEncode ? reply.put("reEncode", "1") : reply;
    }

    private JSONObject deviceDetails(Device device, JSONObject q) throws JSONException {
        if (device != null) {
            device.pushId = q.optString("mobPushId", device.pushId);
            device.appLockStatus = q.optInt("appLockStatus", device.appLockStatus);
        }
        return reply(0, "Success");
    }

    private JSONObject deviceName(Device device, String body) throws JSONException {
        String name = body.startsWith("name=") ? formValue(body).trim() : "";
        if (name.isEmpty() || device == null) {
            return reply(3, "Insufficient Data");
        }
        device.name = name;
        return reply(0, "Device Name Updated");
    }

    private JSONObject feedback(JSONObject q) throws JSONException {
        String text = q.optString("feedback").trim();
        if (text.isEmpty()) {
            return reply(3, "Insufficient Data");
        }
        return text.length() > FEEDBACK_MAX ? reply(21, "Feedback length Too long") : reply(0, "Feedback Submitted");
    }

    private JSONObject pendingRequests(User user) throws JSONException {
        JSONArray pending = new JSONArray();
        for (LoginRequest request : requests.values()) {
            if (request.userKey.equals(key(user.countryCode, user.mobile)) && request.answer == null && now() < request.expireTime) {
                pending.put(request.fields);
            }
        }
        return reply(pending.length() == 0 ? 17 : 0, pending.length() == 0 ? "No Requests" : "Success").put("pendingNotify", pending);
    }

    private JSONObject fetchRequest(User user, JSONObject q) throws JSONException {
        LoginRequest request = requests.get(q.optString("PUSH_TXN_ID"));
        if (request == null || !request.userKey.equals(key(user.countryCode, user.mobile))) {
            return reply(19, "Unknown Txn Id");
        }
        if (request.answer != null || now() >= request.expireTime) {
            return reply(15, "Request Expired");
        }
        return reply(0, "Success").put("pushFetch", request.fields);
    }

    private JSONObject answerRequest(User user, JSONObject q) throws JSONException {
        String answer = q.optString("PUSH_STATUS");
        if (!answer.equals("PUSH_APPROVED") && !answer.equals("PUSH_DENY")) {
            return reply(3, "Insufficient Data");
        }
        JSONObject fetched = fetchRequest(user, q);
        if (fetched.getInt("code") == 0) {
            requests.get(q.getString("PUSH_TXN_ID")).answer = answer;
            return reply(0, "Response Recorded");
        }
        return fetched;
    }

    // ---- helpers ----

    /** What the app sends as the password: the user's own, or else country code and number. */
    private static String password(User user) {
        return user.password != null ? user.password : user.countryCode + user.mobile;
    }

    private static JSONObject query(String body) throws JSONException {
        return new JSONObject(body.startsWith("q=") ? formValue(body) : body);
    }

    /** The value of a one-field form body "key=value", URL-decoded. */
    private static String formValue(String body) {
        try {
            return URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject reply(int code, String message) throws JSONException {
        String status = code == 0 || code == 4 || code == 8 ? "success" : "failure";
        return new JSONObject().put("code", code).put("status", status).put("message", message);
    }

    private static JSONObject expired() throws JSONException {
        return reply(10, "Session Expired");
    }

    private int forceUpdate(JSONObject q) {
        if (minimumVersion == null) {
            return 0;
        }
        String[] app = q.optString("appVersion").split("\\D+");
        String[] minimum = minimumVersion.split("\\D+");
        for (int i = 0; i < Math.max(app.length, minimum.length); i++) {
            int difference = Integer.compare(versionPart(app, i), versionPart(minimum, i));
            if (difference != 0) {
                return difference < 0 ? 1 : 0;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
    }

    /** The "sub" claim of a JWT-shaped token, or "" when the token is not one. */
    private static String tokenSubject(String token) {
        String[] parts = token.split("\\.");
        try {
            return parts.length != 3 ? "" : new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).optString("sub");
        } catch (IllegalArgumentException | JSONException e) {
            return "";
        }
    }

    private static String key(String countryCode, String mobile) {
        return countryCode.replaceFirst("^\\+", "") + "/" + mobile;
    }

    private User user(String countryCode, String mobile) {
        String key = key(countryCode, mobile);
        User user = users.get(key);
        if (user == null) {
            user = new User();
            user.countryCode = countryCode.replaceFirst("^\\+", "");
            user.mobile = mobile;
            user.salt = newId();
            users.put(key, user);
        }
        return user;
    }

    private Session newSession(String userKey) {
        Session session = new Session();
        session.id = newId();
        session.userKey = userKey;
        sessions.put(session.id, session);
        return session;
    }

    private String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
