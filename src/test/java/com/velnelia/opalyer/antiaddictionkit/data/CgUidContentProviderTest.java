/*
 * Checks what a login leaves for other readers. A certified adult's row must be served by the
 * content provider and found by DataHelper with its uid and age. The device id must be derived
 * from the stored user name without its "mx" prefix and stay the same after the cache and the
 * kit's prefs are cleared.
 */
package com.velnelia.opalyer.antiaddictionkit.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.lanvilia.alone.util.DeviceIdHelper;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.KitTestBase;
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CgUidContentProviderTest extends KitTestBase {

    /** After a login the user is in the database, served to other games and found by DataHelper. */
    @Test
    public void loggedInUserIsSharedThroughTheProvider() throws Exception {
        JsonObject account = certifiedAccount(25);
        String name = account.get("loginName").getAsString();
        NetRequestManager.login(host, name, account.get("loginPassword").getAsString(), ok -> { });
        // For a 25-year-old the kit continues play once, which marks the end of the login.
        await(() -> continued.get() == 1);

        // A null projection, selection and sort order ask for all columns and rows.
        Cursor cursor = host.getContentResolver().query(Uri.parse("content://com.cg.CgAntiAddictionAuthority0/user"), null, null, null, null);
        // moveToFirst is true only when at least one row exists.
        assertTrue(cursor.moveToFirst());
        assertEquals(name, cursor.getString(cursor.getColumnIndex("loginName")));
        cursor.close();
        // The login result matches the server's uid and the age 25 used for certification.
        assertEquals(account.get("uid").getAsInt(), DataHelper.INSTANCE.getLoginResult(host).getUid());
        assertEquals(25, DataHelper.INSTANCE.getLoginResult(host).getAge());
    }

    /** The device id comes from the user name without "mx" and stays the same in a new run. */
    @Test
    public void deviceIdIsStableAcrossRuns() {
        NetRequestManager.getRandomUser(host, "device-4", ok -> { });
        await(() -> CgAntiAddiction.getInstance().getUserName(host).length() > 0);
        // Clearing the cached id makes the provider compute it again.
        DeviceIdHelper.setCachedDeviceId(null);
        String id = DeviceIdHelper.provider.getDeviceId(host);
        // Example: a user name "mx123" would give the id "123".
        assertEquals(CgAntiAddiction.getInstance().getUserName(host).replace("mx", ""), id);

        DeviceIdHelper.setCachedDeviceId(null);
        // With the kit's prefs wiped, the second read cannot come from those prefs or from the
        // cache, yet it must match.
        host.getSharedPreferences("cg_anti_addiction", 0).edit().clear().commit();
        assertEquals(id, DeviceIdHelper.provider.getDeviceId(host));
    }
}
