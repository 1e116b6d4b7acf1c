package com.elvalio.revetwofa;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.security.Encryption;

import org.json.JSONArray;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start: runs it in its host, Robolectric, from the manifest's launcher activity, with
 * the replacement server and the stand-ins running, and prints each screen it reaches. What the
 * user does comes from the system property "actions", steps separated by ';':
 * wait SECONDS | type ID TEXT | click ID | longclick ID | row ID N | longrow ID N | drag ID HANDLE FROM TO |
 * menu ID | back | ok | cancel | notification | sms ID (types the code the sign-in stand-in sent) |
 * push CC NUMBER ORG SERVICE [TTL] (the replacement server sends a login request, 120 s) | grant PERMISSION |
 * qr TEXT (the camera sees a QR code of TEXT) | org CC NUMBER QRCODE (the server gets an organisation's
 * account for the user) | accounts CC NUMBER (prints the server's backup, decrypted) |
 * tap TEXT (the shown view with this text, e.g. a keypad key) | select ID N |
 * allow / deny / denyforever (answers the system's permission dialog) | home | return | launch | show (prints the top screen again) |
 * pull ID (pulls down the list in this SwipeRefreshLayout) | message TITLE BODY (an informational push) |
 * answer (prints the server's record of the answer to the last login request) | offline | online |
 * reinstall (clears the app's storage; "launch" then starts it fresh) | expire (the server ends every
 * session) | backup CC NUMBER (prints the server's stored backup list of the user) | passworduser CC
 * NUMBER PASSWORD URI (the server gets a user who signs in with this password, with one account
 * backed up under it) | reencode CC NUMBER (after passworduser: that backup goes to the number's key first,
 * through the server's reEncode) | minversion VERSION (the server asks older apps to update) |
 * failnext PATH (the server answers its next call to PATH, e.g. v3/user/data/sync, with an error page, not JSON) |
 * refusenext PATH (the server refuses its next call to PATH with HTTP 404, a network error to the app).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static String lastRequest;

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.advance(Duration.ofSeconds(5));
        for (String step : System.getProperty("actions", "").split(";")) {
            String[] w = step.trim().split("\\s+", 3);
            System.out.println("> " + step.trim());
            switch (w[0]) {
                case "wait": host.advance(Duration.ofSeconds(Long.parseLong(w[1]))); break;
                case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "click": host.click(w[1]); break;
                case "longclick": host.longClick(w[1]); break;
                case "row": row(host, w[1], Integer.parseInt(w[2]), false); break;
                case "longrow": row(host, w[1], Integer.parseInt(w[2]), true); break;
                case "drag": drag(host, step.trim().split("\\s+")); break;
                case "grant": host.grant(w[1]); break;
                case "qr": host.showQrCode(step.trim().substring(3).trim()); break;
                case "org": AppHost.server.addOrgAccount(Integer.parseInt(w[1]), w[2].split(" ")[0], w[2].split(" ")[1], ""); break;
                case "menu": host.menu(w[1]); break;
                case "back": host.back(); break;
                case "ok": host.dialogButton(DialogInterface.BUTTON_POSITIVE); break;
                case "cancel": host.dialogButton(DialogInterface.BUTTON_NEGATIVE); break;
                case "notification": host.openNotification(); break;
                case "sms": host.type(w[1], com.google.firebase.auth.PhoneAuthProvider.lastCode()); break;
                case "push": push(host, step.trim().split("\\s+")); break;
                case "pull": host.pullDown(w[1]); break;
                case "message": message(host, step.trim().split("\\s+", 3)); break;
                case "answer": System.out.println("server's answer: " + AppHost.server.getAnswer(lastRequest)); break;
                case "tap": host.tap(step.trim().split("\\s+", 2)[1]); break;
                case "select": host.select(w[1], Integer.parseInt(w[2])); break;
                case "allow": host.answerPermission(true, false); break;
                case "deny": host.answerPermission(false, false); break;
                case "denyforever": host.answerPermission(false, true); break;
                case "home": host.background(); break;
                case "return": host.foreground(); break;
                case "launch": host.launch(); break;
                case "show": host.show(); break;
                case "accounts": backup(w[1], w[2]); break;
                case "offline": host.network(false); break;
                case "online": host.network(true); break;
                case "reinstall": host.reinstall(); break;
                case "expire": AppHost.server.expireSessions(); break;
                case "backup": System.out.println("server's backup: " + AppHost.server.getBackup(Integer.parseInt(w[1]), w[2])); break;
                case "passworduser": AppHost.addPasswordUser(Integer.parseInt(w[1]), w[2].split(" ")[0], w[2].split(" ")[1], w[2].split(" ")[2]); break;
                case "reencode": AppHost.server.requireReEncode(Integer.parseInt(w[1]), w[2]); break;
                case "minversion": AppHost.server.setMinimumVersion(w[1]); break;
                case "failnext": AppHost.server.failNext(w[1]); break;
                case "refusenext": AppHost.server.refuseNext(w[1]); break;
                default: break;
            }
        }
    }

    /** Taps (or long-presses) row N of a list (ListView, RecyclerView, or a view holding one) with this id. */
    public static void row(AppHost host, String idName, int n, boolean longPress) {
        View list = host.view(idName);
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            View item = adapterView.getChildAt(n - adapterView.getFirstVisiblePosition());
            // A row with its own click listener takes the tap itself, as on a device.
            if (item != null && item.hasOnClickListeners() && !longPress) {
                item.performClick();
            } else {
                adapterView.performItemClick(item, n, adapterView.getItemIdAtPosition(n));
            }
        } else {
            RecyclerView recycler = list instanceof RecyclerView ? (RecyclerView) list
                    : (RecyclerView) ((ViewGroup) list).getChildAt(0);
            View row = recycler.findViewHolderForAdapterPosition(n).itemView;
            View item = taker(row, longPress) != null ? taker(row, longPress) : row;
            if (longPress) {
                item.performLongClick();
            } else {
                item.performClick();
            }
        }
        host.settle();
    }

    /** The view that takes a tap (or long press): this one, or else the first one in it that does; null if none. */
    static View taker(View view, boolean longPress) {
        if (longPress ? view.isLongClickable() : view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = taker(((ViewGroup) view).getChildAt(i), longPress);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** drag ID HANDLE FROM TO: drags row FROM of the list by its handle over row TO. */
    static void drag(AppHost host, String[] w) {
        host.drag(w[1], w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    /** Prints the user's backup as the server holds it, each entry decrypted with the app's key. */
    static void backup(String countryCode, String number) throws Exception {
        JSONArray list = AppHost.server.getBackup(Integer.parseInt(countryCode), number);
        String key = new AccountPreferences(RuntimeEnvironment.getApplication()).getString("com.elvalio.revetwofa.hash_password");
        for (int i = 0; i < list.length(); i++) {
            System.out.println("backup: " + Encryption.decrytpion_(list.getJSONObject(i).getString("EncAccountData"), key));
        }
    }

    /** message TITLE BODY: the app's organisation sends this install an informational (CUSTOM) data message. */
    static void message(AppHost host, String[] w) {
        Map<String, String> data = new HashMap<>();
        data.put("Type", "CUSTOM");
        data.put("OrgName", "Acme");
        data.put("MESSAGE_TITLE", w[1]);
        data.put("MESSAGE_BODY", w[2]);
        data.put("SOUND", "default");
        FirebaseMessaging.send(FirebaseInstanceId.getInstance().getToken(), data);
        host.settle();
    }

    static void push(AppHost host, String[] w) throws Exception {
        Map<String, String> details = new HashMap<>();
        details.put("ORG_NAME", w[3]);
        details.put("SERVICE_NAME", w[4]);
        details.put("LOCATION", "Pune");
        details.put("LOGIN_NAME", "alice");
        details.put("LOGIN_IP", "192.0.2.10");
        lastRequest = AppHost.server.createLoginRequest(Integer.parseInt(w[1]), w[2], details,
                w.length > 5 ? Integer.parseInt(w[5]) : 120);
        host.settle();
    }
}
