/*
 * Drives V2LoginActivity. The click helper moves the clock past the screen's debounce, clears
 * toasts, clicks, runs the looper and returns the toast. Login is checked in order for privacy
 * consent, an empty account and the password rule before the request reaches the real-name dialog.
 * The age tip and the privacy tip can be reopened after they are dismissed, and two back presses
 * quit. Without a network the login waits a minute, then continues play with every dialog closed.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.KitTestBase;
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.SecretTipDialog;
import com.velnelia.opalyer.stub.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class V2LoginActivityTest extends KitTestBase {

    private V2LoginActivity open() {
        // The clock moves 5 s forward before the activity is built.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        return Robolectric.buildActivity(V2LoginActivity.class).setup().get();
    }

    /** Clicks after the screen's 3 s debounce and returns the toast it shows, if any. */
    private static String click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        ShadowToast.reset();
        view.performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginNeedsPrivacyConsentAndValidInputThenChecksTheRealName() {
        V2LoginActivity activity = open();
        TextView id = activity.findViewById(R.id.edit_id);
        TextView password = activity.findViewById(R.id.edit_password);
        // The id field is filled asynchronously with a generated account, and the password field
        // holds that account's password.
        await(() -> id.getText().length() > 0);
        String name = id.getText().toString();
        View login = activity.findViewById(R.id.tv_login);

        // Without consent the first toast is "请阅读并同意隐私政策" (read and agree to the privacy policy).
        assertEquals("请阅读并同意隐私政策", click(login));
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        id.setText("");
        // With consent given, an empty account is refused next.
        assertEquals("账号不能为空", click(login));
        id.setText(name);
        String pwd = password.getText().toString();
        // "_abc" has four characters but starts with an underscore, which breaks the
        // first-character rule.
        password.setText("_abc");
        assertEquals("请输入4-16位密码，首位必须为字母或数字", click(login));
        // The generated password is restored, so the login reaches the server.
        password.setText(pwd);
        click(login);

        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameTipDialog);
        // The account is not certified, so play does not continue.
        assertEquals(0, continued.get());
    }

    @Test
    public void ageTipAndPrivacyTipReopen() {
        V2LoginActivity activity = open();
        activity.findViewById(R.id.img_tips).performClick();
        Dialog age = ShadowDialog.getLatestDialog();
        // The age tip mentions the age of 12.
        assertTrue(age instanceof AgeLimitTipDialog && age.isShowing());
        assertTrue(((TextView) age.findViewById(R.id.message)).getText().toString().contains("年满12周岁"));
        age.findViewById(R.id.positive).performClick();
        idle();
        activity.findViewById(R.id.img_tips).performClick();
        // After dismissal, a second click shows a new dialog instance.
        assertTrue(ShadowDialog.getLatestDialog() != age && ShadowDialog.getLatestDialog().isShowing());

        TextView secret = activity.findViewById(R.id.tv_secret);
        // The first clickable span in the privacy text opens the privacy tip.
        ClickableSpan link = ((Spanned) secret.getText()).getSpans(0, secret.length(), ClickableSpan.class)[0];
        link.onClick(secret);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof SecretTipDialog);
        tip.findViewById(R.id.positive).performClick();
        idle();
        link.onClick(secret);
        assertTrue(ShadowDialog.getLatestDialog() != tip && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() {
        V2LoginActivity activity = open();
        // No clock advance happens between the two presses, so they fall within the two-second
        // window: the first shows "再按一次退出" (press again to exit), the second exits.
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertEquals(0, exited.get());
        activity.onBackPressed();
        assertEquals(1, exited.get());
    }

    /** Without a network the login gives up after a minute, covers the game briefly, then plays on. */
    @Test
    public void offlineLoginClearsItsScreensBeforePlayGoesOn() {
        V2LoginActivity activity = open();
        idle();
        // The server stops and the active network is cleared, so the login cannot reach anything.
        SignInServer.stop();
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        ((TextView) activity.findViewById(R.id.edit_id)).setText("mx1");
        ((TextView) activity.findViewById(R.id.edit_password)).setText("a1234567");
        // These credentials pass the local checks, so the login is attempted.
        click(activity.findViewById(R.id.tv_login));
        // The toast "网络异常, 60s后重试" (network error, retry after 60 s) marks the wait.
        await(() -> "网络异常, 60s后重试".equals(ShadowToast.getTextOfLatestToast()));

        // 65 s of looper time covers the 60 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals(1, continued.get());
        // Every dialog shown during the test must be closed by the time play continues.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.getClass().getSimpleName(), dialog.isShowing());
        }
    }
}
