/*
 * Exercises the ad SDK under Robolectric against AdServer, whose static fields (ad, fail,
 * clockAheadMs) shape what it answers. The inherited helpers received and reports read back what
 * was sent. The private init registers a listener that appends each outcome to events, then starts
 * CgAdSdk initialisation. Because answers arrive on other threads, every test polls with await
 * before asserting. The tests cover initialisation success and failure, the server-clock offset,
 * which play activity opens for each screen orientation, resending queued ad reports, and the
 * daily read counter kept in prefs.
 */
package com.velnelia.cgad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import ad.helper.JsonHelper;
import ad.helper.PrefsHelper;
import ad.helper.ReadRecords;
import ad.helper.TimeHelper;
import app.adreport.AdReporter;
import app.net.HttpUtil2;
import app.net.ResponseCallback;

import com.velnelia.cgad.ad.data.CgAdDetail;
import com.velnelia.cgad.ad.data.CgAdReadRecord;
import com.velnelia.cgad.ad.listener.CgAdInitListener;
import com.velnelia.cgad.config.CgAdSdkConfig;
import com.velnelia.cgad.player.CgAdLandScapePlayActivity;
import com.velnelia.cgad.player.CgAdPortraitScapePlayActivity;
import com.velnelia.cgad.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CgAdSdkTest extends AdTestBase {
    /**
     * Outcomes in call order. Tests compare its toString, so "[success]" means exactly one success
     * and no failure.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The listener is set before init() runs, so the callback of this run is captured.
     */
    private void init() {
        CgAdSdk.getInstance().getConfig().setCgAdInitListener(new CgAdInitListener() {
            @Override
            public void initSuccess() {
                events.add("success");
            }

            @Override
            public void initFail(String msg) {
                events.add("fail " + msg);
            }
        });
        CgAdSdk.getInstance().init();
    }

    @Test
    public void initStoresTheServersApplicationNumber() {
        // The server's ad answer carries applicationNo 77, and after a successful init the same
        // number must be read back from prefs under KEY_OF_APP_NO.
        AdServer.ad.put("applicationNo", 77);
        init();
        await(() -> !events.isEmpty());
        assertEquals("[success]", events.toString());
        assertEquals(77, PrefsHelper.getInt(CgAdSdkConfig.KEY_OF_APP_NO));
        // The random-ad request's auth text is JSON that must include the app secret from the test
        // configuration.
        String auth = received("advertisingInfo/getAdvertisingInfoRandom").get(0).auth;
        assertTrue(auth, auth.contains("\"appSecret\":\"alone-test-secret\""));
    }

    @Test
    public void initFailsAndUploadsTheErrorLogWhenTheServerFails() {
        // With fail set, the server answers with an error, and the expected failure message ends
        // in status 500.
        AdServer.fail = true;
        init();
        // The failure callback and the error-log upload arrive independently, so the test waits
        // for both.
        await(() -> !events.isEmpty() && !received("advertisingInfo/addAdvertisingLogInfo").isEmpty());
        assertEquals("[fail java.lang.Exception: 错误响应:500]", events.toString());
        // No answer was stored, so the app number stays at its default 0.
        assertEquals(0, CgAdSdk.getInstance().getConfig().getAppNo());
        AdServer.Request log = received("advertisingInfo/addAdvertisingLogInfo").get(0);
        assertEquals("alone-test-app", log.params.get("appId"));
        // The uploaded log names the request path that failed.
        assertTrue(log.params.get("logAuth").contains("\"path\":\"advertisingInfo/getAdvertisingInfoRandom\""));

        // postForm sends its body as a form.
        HttpUtil2.postForm("advertisingInfo/addAdvertisingLogInfo", "appId=form", null, new ResponseCallback<Object>() {
        });
        // This is the second request on the log path: the form post made just above, whose appId
        // field is "form".
        await(() -> received("advertisingInfo/addAdvertisingLogInfo").size() == 2);
        assertEquals("form", received("advertisingInfo/addAdvertisingLogInfo").get(1).params.get("appId"));
    }

    @Test
    public void syncServerTimeKeepsTheServersClockOffset() {
        // The server's clock runs one hour (3,600,000 ms) ahead of the local clock.
        AdServer.clockAheadMs = 3_600_000;
        TimeHelper.syncServerTime();
        // A nonzero offset signals that the sync answer has arrived.
        await(() -> TimeHelper.serverTimeOffset != 0);
        // A 5000 ms tolerance absorbs the request's round-trip time.
        assertEquals(3_600_000, TimeHelper.serverTimeOffset, 5000);
        // Seconds follow the same offset: local seconds plus 3600, within 5.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, TimeHelper.currentTimeSeconds(), 5);
    }

    @Test
    public void openAdPageStartsThePlayActivityOfTheScreenOrientation() {
        // The "land" qualifier selects the landscape play activity.
        RuntimeEnvironment.setQualifiers("land");
        // The returned id must come back as the request-code extra, and "12" arrives as the int
        // extra 12.
        String clid = CgAdSdk.getInstance().openAdPage("12");
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CgAdLandScapePlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12, intent.getIntExtra("KEY_OF_PARAM_GAME_INDEX", -1));
        assertTrue(intent.getBooleanExtra("KEY_OF_PARAM_IS_FULL_SCREEN", false));
        assertEquals(clid, intent.getStringExtra("KEY_OF_PARAM_REQUEST_CODE"));
        // The start is recorded on the application, and an activity started from a non-activity
        // context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // After switching to "port", the same call must open the portrait activity.
        RuntimeEnvironment.setQualifiers("port");
        CgAdSdk.getInstance().openAdPage("12");
        intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CgAdPortraitScapePlayActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** A browser as the system lists it: the package and its browsable VIEW activity. */
    private static void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "9.1";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.nonLocalizedLabel = "Browser";
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = browser.packageName;
        resolve.activityInfo.name = "org.example.browser.Main";
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(browser);
        // The resolve info answers only this exact VIEW + BROWSABLE + DEFAULT intent. The report's
        // $browser and $browser_version come from this package's label "Browser" and versionName
        // "9.1".
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                .addCategory(Intent.CATEGORY_DEFAULT), resolve);
    }

    @Test
    public void failedReportsAreKeptAndSentAgainOnTheNextInit() {
        installBrowser();
        // A minimal ad detail with advertising number 1001 is parsed from JSON.
        CgAdDetail ad = JsonHelper.fromJson("{\"applicationNo\":1,\"advertisingNo\":1001}", CgAdDetail.class);
        AdServer.fail = true;
        // Times are given in milliseconds and reported in seconds: 3000 ms becomes
        // "$watch_second":3 and 15000 ms becomes "$ad_duration":15.
        AdReporter.reportAdEvent("click_ad", 12, ad, 3000, 15000);
        AdReporter.reportAdEvent("close_ad", 12, ad, 4000, 15000);
        // While the server fails, both reports are kept in the ReadRecords upload queue. The test
        // waits until the queue holds two.
        await(() -> ReadRecords.getUploadParams() != null && ReadRecords.getUploadParams().size() == 2);
        String report = reports("click_ad").get(0);
        assertTrue(report, report.contains("\"$ad_id\":1001") && report.contains("\"$watch_second\":3")
                && report.contains("\"$ad_duration\":15") && report.contains("\"gindex\":12")
                && report.contains("\"$browser\":\"Browser\",\"$browser_version\":\"9.1\""));

        AdServer.fail = false;
        // The next successful init resends the queue, so each event is then seen twice and the
        // queue ends empty.
        init();
        await(() -> reports("click_ad").size() == 2 && reports("close_ad").size() == 2
                && ReadRecords.getUploadParams().isEmpty());
        assertEquals("[success]", events.toString());
    }

    @Test
    public void readRecordsCountTheAdsOfTheDay() {
        // The check holds while fewer than two reads are recorded today: true at 0 and 1 reads,
        // false after the second.
        assertTrue(ReadRecords.isFirstDayToday());
        ReadRecords.recordRead();
        assertTrue(ReadRecords.isFirstDayToday());
        ReadRecords.recordRead();
        assertFalse(ReadRecords.isFirstDayToday());
        CgAdReadRecord record = PrefsHelper.getObject("KEY_OF_READ_RECORD", CgAdReadRecord.class);
        assertEquals(2, record.getCount());

        // Moving the stored date into the past makes the record stale. isFirstDayToday is true
        // again, and the next read restarts the count at 1.
        record.setDate("2000-01-01");
        PrefsHelper.putObject("KEY_OF_READ_RECORD", record);
        assertTrue(ReadRecords.isFirstDayToday());
        ReadRecords.recordRead();
        assertEquals(1, PrefsHelper.getObject("KEY_OF_READ_RECORD", CgAdReadRecord.class).getCount());
    }
}
