/*
 * Calls NetRequestManager directly against the sign-in server and records each boolean callback
 * result in results. getRandomUser must store an "mx" account and give the same one again for the
 * same device. The launch flow logs in silently with no dialog, and a wrong password is refused. A
 * login is routed by age: an adult continues play and is written to the shared config without its
 * password, an unverified account gets the real-name dialog, and a minor gets the play-limit
 * dialog.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.gson.JsonObject;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.KitTestBase;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.data.DataHelper;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.stub.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetRequestManagerTest extends KitTestBase {
    /**
     * Callback results in arrival order. Tests wait on its size.
     */
    private final List<Boolean> results = new ArrayList<>();

    /** The game's register call: a new account for the device, stored for later logins. */
    @Test
    public void getRandomUserStoresANewAccount() {
        NetRequestManager.getRandomUser(host, "device-1", results::add);
        await(() -> results.size() == 1);
        assertTrue(results.get(0));
        String name = CgAntiAddiction.getInstance().getUserName(host);
        assertTrue(name.startsWith("mx"));
        assertTrue(CgAntiAddiction.getInstance().getPwd(host).length() >= 4);
        // The server also records a "login_page" event for the new account.
        await(() -> SignInServer.events().stream().anyMatch(e -> e.contains("login_page")));

        // The same device id must give back the stored name, not a new account.
        NetRequestManager.getRandomUser(host, "device-1", results::add);
        await(() -> results.size() == 2);
        assertEquals(name, CgAntiAddiction.getInstance().getUserName(host));
    }

    /** The game's start without a user: random account, then the silent login gives a user id. */
    @Test
    public void launchLoginLogsInTheRandomAccountWithoutADialog() {
        NetRequestManager.getLaunchRandomUser(host, "device-2", results::add);
        await(() -> results.size() == 1);
        assertTrue(results.get(0));

        NetRequestManager.launchLogin(host, CgAntiAddiction.getInstance().getUserName(host),
                CgAntiAddiction.getInstance().getPwd(host), results::add);
        await(() -> results.size() == 2);
        assertTrue(results.get(1));
        // The silent login stores a positive numeric user id.
        assertTrue(Integer.parseInt(CgAntiAddiction.getInstance().getUserId(host)) > 0);
        // No dialog was shown during the whole test.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        JsonObject account = newAccount();
        NetRequestManager.login(host, account.get("loginName").getAsString(), "wrong1", results::add);
        await(() -> results.size() == 1);
        assertFalse(results.get(0));
        // The refusal shows "登录失败" (login failed), play does not continue, and no user id is
        // stored.
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, continued.get());
        assertEquals("", CgAntiAddiction.getInstance().getUserId(host));
    }

    @Test
    public void loginSendsEachAgeToItsCheck() throws Exception {
        // The Music directory under external storage must exist for the shared file to be written.
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs(); // as on a device
        JsonObject adult = certifiedAccount(20);
        NetRequestManager.login(host, adult.get("loginName").getAsString(), adult.get("loginPassword").getAsString(), results::add);
        await(() -> continued.get() == 1);
        assertEquals(adult.get("loginPassword").getAsString(), CgAntiAddiction.getInstance().getPwd(host));
        // the Music file that other apps read shares the account but not its password
        String name = adult.get("loginName").getAsString();
        AtomicReference<LoginResult> shared = new AtomicReference<>(); // one read each time: a write may be under way
        // Each poll reads the file once and keeps that result, so the assertion below checks the
        // same read that matched.
        await(() -> {
            shared.set(DataHelper.INSTANCE.readConfig(host));
            return shared.get() != null && name.equals(shared.get().getLoginName());
        });
        // The shared copy carries the account without its password.
        assertNull(shared.get().getLoginPassword());

        JsonObject unverified = newAccount();
        NetRequestManager.login(host, unverified.get("loginName").getAsString(), unverified.get("loginPassword").getAsString(), results::add);
        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameTipDialog);

        JsonObject minor = certifiedAccount(12);
        NetRequestManager.login(host, minor.get("loginName").getAsString(), minor.get("loginPassword").getAsString(), results::add);
        await(() -> ShadowDialog.getLatestDialog() instanceof PlayLimitTipDialog);
        // The count stays 1: neither the unverified login nor the minor's login continues play.
        assertEquals(1, continued.get());
    }
}
