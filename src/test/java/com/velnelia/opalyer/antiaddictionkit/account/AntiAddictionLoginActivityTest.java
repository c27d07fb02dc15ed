/*
 * Drives AntiAddictionLoginActivity against the sign-in server. Logging in an account that is not
 * real-name certified must end at RealNameTipDialog with the typed password stored. The register
 * link opens PortraitRegisterActivity, which fetches a new "mx" account; registering it logs it in
 * and also reaches the real-name dialog.
 */
package com.velnelia.opalyer.antiaddictionkit.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.KitTestBase;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionLoginActivityTest extends KitTestBase {

    private AntiAddictionLoginActivity open() {
        // The system clock moves 5 s forward before the activity is built, the same step
        // V2LoginActivityTest takes ahead of its time-checked clicks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        return Robolectric.buildActivity(AntiAddictionLoginActivity.class).setup().get();
    }

    /** An unverified account is sent to the real-name check, and its password is kept for later logins. */
    @Test
    public void unverifiedLoginAsksForTheRealNameAndKeepsThePassword() throws Exception {
        JsonObject account = newAccount();
        // Credentials come from a freshly registered account that has not been certified.
        AntiAddictionLoginActivity activity = open();
        ((EditText) activity.findViewById(R.id.edit_id)).setText(account.get("loginName").getAsString());
        ((EditText) activity.findViewById(R.id.edit_password)).setText(account.get("loginPassword").getAsString());
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        // The consent box was ticked just before, and the click sends the login request.
        activity.findViewById(R.id.tv_login).performClick();

        // The dialog appears only after the server answers, so the test polls for it.
        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameTipDialog);
        // The typed password is what the kit keeps for later logins.
        assertEquals(account.get("loginPassword").getAsString(), CgAntiAddiction.getInstance().getPwd(host));
    }

    @Test
    public void registerPageGetsANewAccountAndLogsItIn() {
        AntiAddictionLoginActivity login = open();
        login.findViewById(R.id.tv_go_register).performClick();
        // The register click's start is recorded on the login activity's shadow.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(PortraitRegisterActivity.class.getName(), intent.getComponent().getClassName());

        // Building from the recorded intent passes on its extras.
        RegisterActivity register = Robolectric.buildActivity(PortraitRegisterActivity.class, intent).setup().get();
        EditText id = register.findViewById(R.id.edit_id);
        // The account id arrives asynchronously from the server.
        await(() -> id.getText().length() > 0);
        assertTrue(id.getText().toString().startsWith("mx"));
        register.findViewById(R.id.tv_register).performClick();

        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameTipDialog);
        // After registering, the kit's stored user name is the generated id.
        assertEquals(id.getText().toString(), CgAntiAddiction.getInstance().getUserName(host));
    }
}
