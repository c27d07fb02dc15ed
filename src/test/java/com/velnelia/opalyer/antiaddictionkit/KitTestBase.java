/*
 * Each test gets a fresh host Activity, with the kit singleton pointed at it and at SignInServer.
 * The kit's continue and exit callbacks are counted in continued and exited. Helpers call the
 * server directly over HTTP to create and certify accounts, shift DateUtil.serverTimeOffset to set
 * the kit's China time, and drive the main looper. Teardown empties the dialog and activity
 * registries, resets the offset and stops the server, because the singleton and static fields
 * would otherwise carry state into the next test.
 */
package com.velnelia.opalyer.antiaddictionkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.stub.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Starts the sign-in stand-in, points the kit at it and gives each test a host activity. */
public abstract class KitTestBase {
    protected Activity host;
    /**
     * Incremented by the kit's callbacks. Tests assert exact counts, for example 1 after one adult
     * login.
     */
    protected final AtomicInteger continued = new AtomicInteger();
    protected final AtomicInteger exited = new AtomicInteger();

    @Before
    public void setUpKit() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        CgAntiAddiction.getInstance().updateActivity(host);
        // setEnv receives what SignInServer.start(0) returns, so kit requests go to that server,
        // and the callback replaces any set by a previous test.
        CgAntiAddiction.getInstance().setEnv(SignInServer.start(0)).setCallback(new AntiAddictionCheckCallback() {
            @Override
            public void continuePlay() {
                continued.incrementAndGet();
            }

            @Override
            public void exit() {
                exited.incrementAndGet();
            }
        });
    }

    @After
    public void tearDownKit() {
        // Idling first lets pending main-thread work finish before the registries are emptied, so
        // it cannot show a dialog afterwards. The second idle runs whatever the clearing posts.
        idle();
        BaseDialog.Companion.clear();
        BaseActivityDialog.Companion.clear();
        ActivityManager.INSTANCE.clear();
        idle();
        // The offset is static, so a time set by setChinaTime would otherwise leak into later
        // tests.
        DateUtil.serverTimeOffset = 0L;
        SignInServer.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
    protected static void await(BooleanSupplier condition) {
        // The deadline is 10 s in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Running the looper before each check lets callbacks posted from HTTP threads take
            // effect.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked only after the condition, so a condition that becomes true
            // just at the deadline still passes.
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** An 18-character ID number of someone born on the given day. */
    protected static String idCard(LocalDate birthday) {
        // Example: a birthday in 1990 on 1 January gives "110101" + "19900101" + "1234", 18
        // characters.
        return "110101" + birthday.toString().replace("-", "") + "1234";
    }

    /** Registers a new account at the stand-in and returns it as {uid, loginName, loginPassword}. */
    protected static JsonObject newAccount() throws Exception {
        // The "data" object of the server's answer is returned.
        return call("user/getLoginNameRandomNew?deviceId=test&sourcePlatFrom=1&sourceGindex=1").getAsJsonObject("data");
    }

    /** A new account, real-name certified with the given age. */
    protected static JsonObject certifiedAccount(int age) throws Exception {
        JsonObject account = newAccount();
        // The birthday falls one day before the anniversary, so the age has already been reached.
        // For age 15, the birthday is 15 years and one day before today in China time.
        LocalDate birthday = LocalDate.now(ZoneId.of("Asia/Shanghai")).minusYears(age).minusDays(1);
        // Certifies the account by its uid with the name "A" and the computed ID number.
        call("user/certificationUser?idCard=" + idCard(birthday) + "&userName=A&uId=" + account.get("uid").getAsInt() + "&gindex=1");
        return account;
    }

    private static JsonObject call(String path) throws Exception {
        // The stream closes in every case. The body is read as UTF-8 and must be a JSON object, or
        // parsing throws.
        try (InputStream in = new URL(SignInServer.baseUrl() + "apiuser/v1/independent/" + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Makes the kit's server-time clock read the given China time. */
    protected static void setChinaTime(int year, int month, int day, int hour, int minute) {
        long target = ZonedDateTime.of(year, month, day, hour, minute, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        // The offset is the gap measured now. For a target one hour ahead of the system clock it
        // is 3,600,000 ms, and it keeps that size as both clocks advance.
        DateUtil.serverTimeOffset = target - System.currentTimeMillis();
    }

    protected static void clickPositive(Dialog dialog) {
        TextView positive = dialog.findViewById(com.hhcoco.wangliang.mylibrary.R.id.positive);
        positive.performClick();
    }
}
