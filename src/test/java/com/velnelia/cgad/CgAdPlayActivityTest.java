package com.velnelia.cgad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.ad.play.CgAdPlayActivity;
import app.net.HttpUtil2;

import com.velnelia.cgad.ad.listener.CgAdWatchListener;
import com.velnelia.cgad.player.CgAdLandScapePlayActivity;
import com.velnelia.cgad.player.CgAdPortraitScapePlayActivity;
import com.velnelia.cgad.stub.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CgAdPlayActivityTest extends AdTestBase {
    /**
     * The message given to watchAdFail when the user leaves before the countdown ends, as the
     * portrait test shows.
     */
    private static final String NOT_ENOUGH = "观看时间不足，无法获得奖励";
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        // Each outcome becomes one string, e.g. "success 77" or "fail 77 " plus the message, so a
        // test can compare the whole list through toString.
        CgAdSdk.getInstance().getConfig().setCgAdWatchListener(new CgAdWatchListener() {
            @Override
            public void watchAdSuccess(String requestCode) {
                results.add("success " + requestCode);
            }

            @Override
            public void watchAdFail(String requestCode, String msg) {
                results.add("fail " + requestCode + " " + msg);
            }
        });
    }

    /** Opens the play activity as openAdPage does; the videos last 15 s and take 100 ms to prepare. */
    private <T extends CgAdPlayActivity> ActivityController<T> open(Class<T> type) {
        // Both sources are registered because the landscape activity plays the horizontal video
        // and the portrait one the vertical, as the tests assert.
        for (String video : new String[]{"videoHorizontalUrl", "videoVerticalUrl"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media(video)), new ShadowMediaPlayer.MediaInfo(15000, 100));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("KEY_OF_PARAM_GAME_INDEX", 12)
                .putExtra("KEY_OF_PARAM_IS_FULL_SCREEN", true)
                .putExtra("KEY_OF_PARAM_REQUEST_CODE", "77");
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String media(String key) {
        // String.valueOf turns a removed key into "null" rather than throwing, so open still works
        // after a test drops a video.
        return String.valueOf(AdServer.ad.get(key));
    }

    private static void idleFor(long ms) {
        // Runs only messages due within ms of virtual time; no real time passes, so timer steps
        // are exact.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void landscapePlaysTheHorizontalVideoCountsDownAndClosesWithSuccess() {
        CgAdPlayActivity activity = open(CgAdLandScapePlayActivity.class).get();
        await(() -> activity.adDetail != null);
        assertEquals(DataSource.toDataSource(media("videoHorizontalUrl")), Shadows.shadowOf(activity.mediaPlayer).getDataSource());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        // Before playback the countdown shows 5 seconds.
        assertEquals("5s", activity.timerText.getText().toString());

        // 100 ms matches the prepare delay given to MediaInfo, so playback has started.
        idleFor(100);
        assertTrue(activity.mediaPlayer.isPlaying());
        await(() -> reports("play_ad").size() == 1);
        // The 15000 ms media length is reported in seconds: 15.
        assertTrue(reports("play_ad").get(0).contains("\"$ad_duration\":15"));

        idleFor(1000);
        // One second later the countdown has dropped from 5s to 4s, and the close button stays
        // hidden.
        assertEquals("4s", activity.timerText.getText().toString());
        assertEquals(View.INVISIBLE, activity.closeView.getVisibility());
        // 1000 plus 4500 ms puts the clock past the 5 seconds, so close shows and the timer hides.
        idleFor(4500);
        assertEquals(View.VISIBLE, activity.closeView.getVisibility());
        assertEquals(View.INVISIBLE, activity.timerText.getVisibility());

        activity.closeView.performClick();
        // Closing after the full countdown reports success with the request code from the intent,
        // 77.
        assertEquals("[success 77]", results.toString());
        assertTrue(activity.isFinishing());
        await(() -> reports("close_ad").size() == 1);
    }

    @Test
    public void portraitPlaysTheVerticalVideoAndBackBeforeTheEndFails() {
        CgAdPlayActivity activity = open(CgAdPortraitScapePlayActivity.class).get();
        await(() -> activity.adDetail != null);
        assertEquals(DataSource.toDataSource(media("videoVerticalUrl")), Shadows.shadowOf(activity.mediaPlayer).getDataSource());
        // Two seconds is short of the 5-second countdown, so back fails the watch.
        idleFor(2000);

        activity.onBackPressed();
        assertEquals("[fail 77 " + NOT_ENOUGH + "]", results.toString());
        assertTrue(activity.isFinishing());
        await(() -> reports("play_ad").size() == 1 && reports("close_ad").size() == 1);
    }

    @Test
    public void anAdWithoutVideoShowsItsImage() {
        // With no video URLs the activity falls back to the image view and reports a duration of
        // 0.
        AdServer.ad.remove("videoHorizontalUrl");
        AdServer.ad.remove("videoVerticalUrl");
        CgAdPlayActivity activity = open(CgAdLandScapePlayActivity.class).get();
        await(() -> activity.shadowView.getDrawable() != null && reports("play_ad").size() == 1);
        assertEquals(View.VISIBLE, activity.shadowView.getVisibility());
        assertTrue(reports("play_ad").get(0).contains("\"$ad_duration\":0"));
    }

    @Test
    public void aFailedFetchTellsTheUserAndFailsTheWatchOnce() {
        AdServer.fail = true;
        CgAdSdk.getInstance().getConfig().setCgAdHomeListener((advertisingNo, watchTime) -> results.add("home"));
        CgAdPlayActivity activity = open(CgAdLandScapePlayActivity.class).get();
        await(() -> !received("advertisingInfo/addAdvertisingLogInfo").isEmpty());
        assertEquals("没有获取到广告,即将返回", ShadowToast.getTextOfLatestToast());
        // The fail is not sent with the toast; it arrives only after the delay below.
        assertTrue(results.isEmpty());

        // After 2 seconds the fail carries the toast's message and the activity finishes.
        idleFor(2000);
        assertEquals("[fail 77 没有获取到广告,即将返回]", results.toString());
        assertTrue(activity.isFinishing());
        // Home and recent with no ad: nothing to tell the home listener, and no crash.
        for (String reason : new String[]{"homekey", "recentapps"}) {
            activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            idleFor(2000);
        }
        // Still one result: the home listener was never called and the fail was not sent twice.
        assertEquals(1, results.size());
    }

    @Test
    public void theSoundButtonTogglesTheVolume() {
        CgAdPlayActivity activity = open(CgAdLandScapePlayActivity.class).get();
        await(() -> activity.adDetail != null);
        // Sound starts on; the first click mutes the player to volume 0 and the second sets it
        // back to 1.
        assertTrue(activity.soundView.isSelected());

        activity.soundView.performClick();
        assertFalse(activity.soundView.isSelected());
        assertEquals(0f, Shadows.shadowOf(activity.mediaPlayer).getLeftVolume(), 0);
        activity.soundView.performClick();
        assertEquals(1f, Shadows.shadowOf(activity.mediaPlayer).getLeftVolume(), 0);
    }

    @Test
    public void theDownloadImageOpensTheAdsAddress() {
        CgAdPlayActivity activity = open(CgAdLandScapePlayActivity.class).get();
        await(() -> activity.downloadView.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.downloadView.getVisibility());

        activity.downloadView.performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://example.org/"), view.getData());
        await(() -> reports("click_ad").size() == 1);
    }

    @Test
    public void theHomeKeyIsReportedOnceInTwoSeconds() {
        List<String> homes = new ArrayList<>();
        CgAdSdk.getInstance().getConfig().setCgAdHomeListener((advertisingNo, watchTime) -> homes.add(advertisingNo));
        CgAdPlayActivity activity = open(CgAdLandScapePlayActivity.class).get();
        await(() -> activity.adDetail != null);
        idleFor(2000);

        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        RuntimeEnvironment.getApplication().sendBroadcast(home);
        RuntimeEnvironment.getApplication().sendBroadcast(home);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1001]", homes.toString());
        await(() -> reports("play_ad").size() == 1 && reports("ad_home").size() == 1);
    }

    @Test
    public void pauseAndResumeKeepTheCountdownAndTheVideo() {
        ActivityController<CgAdLandScapePlayActivity> controller = open(CgAdLandScapePlayActivity.class);
        CgAdPlayActivity activity = controller.get();
        await(() -> activity.adDetail != null);
        idleFor(2500);
        // 2500 ms into a 5-second countdown: ticks at 1 s and 2 s leave 3s.
        assertEquals("3s", activity.timerText.getText().toString());

        controller.pause();
        assertFalse(activity.mediaPlayer.isPlaying());
        // While paused, ten virtual seconds pass with no tick: still 3s and close stays hidden.
        idleFor(10000);
        assertEquals("3s", activity.timerText.getText().toString());
        assertEquals(View.INVISIBLE, activity.closeView.getVisibility());

        controller.resume();
        assertTrue(activity.mediaPlayer.isPlaying());
        // After resume, the remaining 3 seconds run out and close shows.
        idleFor(3000);
        assertEquals(View.VISIBLE, activity.closeView.getVisibility());
        // A pause and resume after the countdown ends does not undo it; back then reports success.
        controller.pause().resume();
        activity.onBackPressed();
        assertEquals("[success 77]", results.toString());
        await(() -> reports("close_ad").size() == 1);
    }

    @Test
    public void theCoverImageIsCachedAndShownWhenTheVideoEnds() {
        // With the horizontal image gone, the test expects the vertical image to be the cover that
        // gets cached.
        AdServer.ad.remove("imageHorizontalUrl");
        CgAdPlayActivity activity = open(CgAdLandScapePlayActivity.class).get();
        File cover = HttpUtil2.getCacheFile(media("imageVerticalUrl"));
        assertNotNull(cover);
        // getCacheFile names the file before it exists; a length above 0 means the download has
        // written data.
        await(() -> cover.length() > 0);
        idleFor(100);
        assertTrue(activity.mediaPlayer.isPlaying());
        idleFor(1000);
        assertEquals(View.INVISIBLE, activity.shadowView.getVisibility());

        // Simulates the video reaching its end, which should bring up the cached cover.
        Shadows.shadowOf(activity.mediaPlayer).invokeCompletionListener();
        assertEquals(View.VISIBLE, activity.shadowView.getVisibility());
        assertNotNull(activity.shadowView.getDrawable());
        await(() -> reports("play_ad").size() == 1);

        // A file the server does not have (404) leaves nothing under its name.
        HttpUtil2.downloadFile(AdServer.baseUrl() + "gone.png", true);
        await(() -> !received("gone.png").isEmpty());
        // A failed download leaves no file under that cache name.
        assertFalse(HttpUtil2.getCacheFile("gone.png").exists());
    }
}
