package com.velnelia.cgad;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import ad.helper.PrefsHelper;
import ad.helper.TimeHelper;

import com.lanvilia.alone.R;
import com.velnelia.cgad.stub.AdServer;
import com.velnelia.cgad.util.CgInitContentProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the ad server stand-in and configures the SDK from the app's settings, as the app does. */
public abstract class AdTestBase {

    @Before
    public void startServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(CgInitContentProvider.class);
        CgAdSdk.instance = null;
        PrefsHelper.prefs = null;
        TimeHelper.serverTimeOffset = 0;
        AdServer.start(0);
        CgAdSdk.getInstance().getConfig()
                .setAppId(context.getString(R.string.cg_ad_app_id))
                .setAppSecret(context.getString(R.string.cg_ad_app_secret))
                .setPublicKey(context.getString(R.string.cg_ad_public_key))
                .setBaseUrl(AdServer.baseUrl());
    }

    @After
    public void stopServer() {
        AdServer.stop();
    }

    /** Runs the main looper's work until the condition holds (the SDK's requests run on threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    public static List<AdServer.Request> received(String path) {
        List<AdServer.Request> list = new ArrayList<>();
        for (AdServer.Request request : AdServer.received) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    /** The decrypted watch reports of the given event. */
    public static List<String> reports(String event) {
        List<String> list = new ArrayList<>();
        for (AdServer.Request request : received("v1/advertisementReport/reportInfo")) {
            if (request.auth != null && request.auth.contains("\"$event\":\"" + event + "\"")) {
                list.add(request.auth);
            }
        }
        return list;
    }
}
