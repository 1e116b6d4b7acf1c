package com.elvalio.revetwofa;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start: runs it in its host, Robolectric, from the manifest's launcher activity, with
 * the replacement server and the stand-ins running, and prints each screen it reaches. What the
 * user does comes from the system property "actions", steps separated by ';':
 * wait SECONDS | type ID TEXT | click ID | longclick ID | row ID N | menu ID | back | ok | cancel |
 * notification | sms ID (types the code the sign-in stand-in sent) | push CC NUMBER ORG SERVICE
 * (the replacement server sends a login request).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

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
                case "row": row(host, w[1], Integer.parseInt(w[2])); break;
                case "menu": host.menu(w[1]); break;
                case "back": host.back(); break;
                case "ok": host.dialogButton(DialogInterface.BUTTON_POSITIVE); break;
                case "cancel": host.dialogButton(DialogInterface.BUTTON_NEGATIVE); break;
                case "notification": host.openNotification(); break;
                case "sms": host.type(w[1], com.google.firebase.auth.PhoneAuthProvider.lastCode()); break;
                case "push": push(host, step.trim().split("\\s+")); break;
                default: break;
            }
        }
    }

    /** Taps row N of a list (ListView or RecyclerView) with this id. */
    static void row(AppHost host, String idName, int n) {
        View list = host.view(idName);
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(adapterView.getChildAt(n), n, adapterView.getItemIdAtPosition(n));
        } else {
            ((RecyclerView) list).findViewHolderForAdapterPosition(n).itemView.performClick();
        }
        host.settle();
    }

    static void push(AppHost host, String[] w) throws Exception {
        Map<String, String> details = new HashMap<>();
        details.put("ORG_NAME", w[3]);
        details.put("SERVICE_NAME", w[4]);
        details.put("LOCATION", "Pune");
        details.put("LOGIN_NAME", "alice");
        details.put("LOGIN_IP", "192.0.2.10");
        AppHost.server.createLoginRequest(Integer.parseInt(w[1]), w[2], details, 120);
        host.settle();
    }
}
