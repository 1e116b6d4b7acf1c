package com.elvalio.revetwofa;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.elvalio.revetwofa.database.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Plays the OS for tests: what Android does at the app's process start and with started services. */
public final class Host {
    private Host() {
    }

    /**
     * Creates the manifest's ContentProviders, as Android does at process start (Robolectric does not).
     * A new process also starts without the last one's database helper singleton, which Robolectric's
     * shared class loader would otherwise keep (with the last test's database) from test to test.
     */
    public static void startProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** Runs each service intent recorded by startService (Robolectric only records them), until none is left. */
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1).destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
