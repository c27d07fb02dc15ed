/*
 * Checks that init(host).start() on the kit singleton starts LongRunningService at once and, after
 * the main looper runs, shows V2LoginDialog. The dialog's id field is filled asynchronously with a
 * new account whose name and password (at least four characters) the kit has stored.
 */
package com.velnelia.opalyer.antiaddictionkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog;
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CgAntiAddictionTest extends KitTestBase {

    @Test
    public void initStartsTheTimerServiceAndStartShowsTheLoginDialogWithANewAccount() {
        // The service start is recorded immediately, but the dialog needs a pass of the main
        // looper, hence idle() before reading it.
        CgAntiAddiction.getInstance().init(host).start();
        Intent service = shadowOf(host.getApplication()).getNextStartedService();
        assertEquals(LongRunningService.class.getName(), service.getComponent().getClassName());

        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof V2LoginDialog && dialog.isShowing());
        TextView id = dialog.findViewById(R.id.edit_id);
        // The id field fills only after the account request answers from another thread.
        await(() -> id.getText().length() > 0);
        assertEquals(CgAntiAddiction.getInstance().getUserName(host), id.getText().toString());
        assertTrue(CgAntiAddiction.getInstance().getPwd(host).length() >= 4);
    }
}
