/*
 * Types a name and an ID number into RealNameTipDialog, clicks its positive button and returns the
 * toast shown. Input is checked in order: a blank name, a sample name, an empty ID and an ID
 * without 18 characters are each refused with their own toast. A well-formed ID with an impossible
 * birth date is refused by the server and the dialog stays open. A valid ID of a 30-year-old
 * closes the dialog, stores age 30 and continues play once.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.KitTestBase;
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class RealNameTipDialogTest extends KitTestBase {

    private String submit(RealNameTipDialog dialog, String name, String idCard) {
        ((EditText) dialog.findViewById(R.id.edit_id1)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_id2)).setText(idCard);
        // Resetting means a null result shows that no toast appeared, rather than an earlier toast
        // leaking through.
        ShadowToast.reset();
        // Each submit moves the clock 1 s, so successive clicks never fall at the same instant.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        clickPositive(dialog);
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checksTheInputAndKeepsTheDialogUntilTheServerAccepts() {
        NetRequestManager.getRandomUser(host, "device-3", ok -> { });
        // The account needs a user id before it can be certified.
        await(() -> CgAntiAddiction.getInstance().getUserId(host).length() > 0);
        RealNameTipDialog dialog = new RealNameTipDialog(host, true).build();
        dialog.show();

        // A name of only a space counts as empty.
        assertEquals("姓名不能为空", submit(dialog, " ", "110101199001011234"));
        assertEquals("出错，请填写真实有效信息", submit(dialog, "例 张三", "110101199001011234"));
        assertEquals("身份证不能为空", submit(dialog, "张三", ""));
        // This ID has 15 characters.
        assertEquals("请输入18位身份证号", submit(dialog, "张三", "110101900101123"));
        // The birth part 19900230 is no real date. This passes the local checks, and the server's
        // refusal arrives later as a toast.
        submit(dialog, "张三", "110101199002301234");
        await(() -> "身份证号无效".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        // A refused ID leaves the age at 0.
        assertEquals(0, CgAntiAddiction.getInstance().getAge(host));

        // Thirty years and three days ago, so the age is 30.
        submit(dialog, "张三", idCard(LocalDate.now().minusYears(30).minusDays(3)));
        await(() -> !dialog.isShowing());
        assertEquals(30, CgAntiAddiction.getInstance().getAge(host));
        assertEquals(1, continued.get());
    }
}
