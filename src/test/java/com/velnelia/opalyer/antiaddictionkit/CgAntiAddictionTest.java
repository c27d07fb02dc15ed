package com.velnelia.opalyer.antiaddictionkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog;
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService;
import com.velnelia.opalyer.stub.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class CgAntiAddictionTest extends KitTestBase {

    @Test
    public void initStartsTheTimerServiceAndStartShowsTheLoginDialogWithANewAccount() {
        CgAntiAddiction.getInstance().init(host).start();
        Intent service = shadowOf(host.getApplication()).getNextStartedService();
        assertEquals(LongRunningService.class.getName(), service.getComponent().getClassName());

        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof V2LoginDialog && dialog.isShowing());
        TextView id = dialog.findViewById(R.id.edit_id);
        await(() -> id.getText().length() > 0);
        assertEquals(CgAntiAddiction.getInstance().getUserName(host), id.getText().toString());
        assertTrue(CgAntiAddiction.getInstance().getPwd(host).length() >= 4);
    }

    /** A new user: random account, login, real-name check as an adult, then play. */
    @Test
    public void newUserLogsInVerifiesTheRealNameAndPlays() {
        CgAntiAddiction.getInstance().init(host).start();
        idle();
        Dialog login = ShadowDialog.getLatestDialog();
        TextView id = login.findViewById(R.id.edit_id);
        await(() -> id.getText().length() > 0);
        login.findViewById(R.id.tv_login).performClick();
        assertEquals("请阅读并同意隐私政策", ShadowToast.getTextOfLatestToast());
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        login.findViewById(R.id.tv_login).performClick();

        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameTipDialog);
        Dialog realName = ShadowDialog.getLatestDialog();
        assertEquals(0, continued.get());
        ((EditText) realName.findViewById(R.id.edit_id1)).setText("张三");
        ((EditText) realName.findViewById(R.id.edit_id2)).setText(idCard(LocalDate.now().minusYears(30).minusDays(2)));
        clickPositive(realName);

        await(() -> continued.get() == 1);
        assertFalse(realName.isShowing());
        assertFalse(login.isShowing());
        assertEquals(30, CgAntiAddiction.getInstance().getAge(host));
        assertTrue(CgAntiAddiction.getInstance().getUserId(host).length() > 0);
        await(() -> SignInServer.events().stream().anyMatch(e -> e.contains("realname_succes")));
    }
}
