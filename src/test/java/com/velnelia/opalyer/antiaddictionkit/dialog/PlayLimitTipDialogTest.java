/*
 * Sets the kit's China time with setChinaTime and checks the minors' play window. DateUtil.canPlay
 * is true Friday to Sunday from 20:00 up to, but not including, 21:00. A 15-year-old logging in
 * outside the window gets PlayLimitTipDialog with only a quit button that back does not dismiss.
 * Logged in inside the window, the minor continues play, and a running LongRunningService shows
 * the dialog again once the clock reaches 21:00.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.KitTestBase;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager;
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayLimitTipDialogTest extends KitTestBase {

    /** Logs a certified 15-year-old in at the given China time and returns the limit dialog shown. */
    private Dialog loginMinorAt(int year, int month, int day, int hour, int minute) throws Exception {
        // The clock is set before the login, so the kit's check sees that time.
        setChinaTime(year, month, day, hour, minute);
        JsonObject minor = certifiedAccount(15);
        NetRequestManager.login(host, minor.get("loginName").getAsString(), minor.get("loginPassword").getAsString(), ok -> { });
        await(() -> ShadowDialog.getLatestDialog() instanceof PlayLimitTipDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** 2026-12-18 is a Friday, 2026-12-17 a Thursday, 2026-12-20 a Sunday (China time). */
    @Test
    public void minorsMayPlayOnlyFridayToSundayFrom20To21() {
        // One minute before 20:00 on the Friday is still closed.
        setChinaTime(2026, 12, 18, 19, 59);
        assertFalse(DateUtil.INSTANCE.canPlay());
        setChinaTime(2026, 12, 18, 20, 0);
        assertTrue(DateUtil.INSTANCE.canPlay());
        // Sunday 20:59 is the last open minute of the weekend.
        setChinaTime(2026, 12, 20, 20, 59);
        assertTrue(DateUtil.INSTANCE.canPlay());
        // 21:00 itself is already closed.
        setChinaTime(2026, 12, 18, 21, 0);
        assertFalse(DateUtil.INSTANCE.canPlay());
        // A Thursday evening is closed even inside the hours.
        setChinaTime(2026, 12, 17, 20, 30);
        assertFalse(DateUtil.INSTANCE.canPlay());
    }

    @Test
    public void minorOutsideTheHoursCanOnlyQuit() throws Exception {
        // A Wednesday morning, two days before the Friday, is outside the window.
        Dialog limit = loginMinorAt(2026, 12, 16, 10, 0);
        // The only button reads "退出游戏" (exit game).
        assertEquals("退出游戏", ((TextView) limit.findViewById(R.id.positive)).getText().toString());
        // Back does not dismiss the dialog.
        limit.onBackPressed();
        assertTrue(limit.isShowing());

        clickPositive(limit);
        // The button exits once and never continues play.
        assertEquals(1, exited.get());
        assertEquals(0, continued.get());
    }

    /** Let in at 20:30 on a Friday, the minor is stopped by the timer service once 21:00 passes. */
    @Test
    public void timerServiceStopsAMinorWhenTheHourEnds() throws Exception {
        // At 20:30 on the Friday the dialog's button continues play.
        clickPositive(loginMinorAt(2026, 12, 18, 20, 30));
        assertEquals(1, continued.get());

        // The service starts with flags 0 and start id 1.
        Robolectric.buildService(LongRunningService.class).create().startCommand(0, 1);
        // The clock reaches 21:00 only after the service is running.
        setChinaTime(2026, 12, 18, 21, 0);
        // Advancing the main looper 61 s runs the service's delayed work due in that span, which
        // finds the hour over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit instanceof PlayLimitTipDialog && limit.isShowing());
        assertEquals("退出游戏", ((TextView) limit.findViewById(R.id.positive)).getText().toString());
        clickPositive(limit);
        assertEquals(1, exited.get());
    }
}
