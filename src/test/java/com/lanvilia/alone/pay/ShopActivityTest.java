/*
 * Tests the shop screen the game opens through ShopActivity.companion.launch, checking the product
 * rows and what a buy click does under the BillingPaid flag. openShop starts the shop from the
 * intent the host activity recorded, lets the main looper run for 600 ms, then lays out the
 * RecyclerView by hand so that row can return real row views. Anything the shop hands back to the
 * launch callback lands in replies. Because BillingPaid is static, a paid test that forgot to
 * reset it would change the next test, so the @After hook always sets it back to unpaid.
 */
package com.lanvilia.alone.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvilia.alone.R;

import billing.BillingPaid;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    /**
     * Receives each JSONObject passed to the launch callback, which is replies::add; the unpaid
     * test expects it to stay empty.
     */
    private final List<JSONObject> replies = new ArrayList<>();

    /** Opens the shop as the game does and waits for its product list. */
    private ActivityController<ShopActivity> openShop() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ShopActivity.companion.launch(game, replies::add);
        // Under Robolectric, launch only records the start on the host activity; replaying that
        // intent builds the shop with the same extras the game sent.
        Intent started = shadowOf(game).getNextStartedActivity();
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class, started).setup();
        // Advances virtual time by 600 ms and runs the posted and delayed work due in that span,
        // so the product list is in the adapter before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RecyclerView list = shop.get().findViewById(R.id.recycler_view);
        // Nothing lays the list out here; without this measure and layout at 1080x1920 the layout
        // manager has no child views and row returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return shop;
    }

    private View row(ActivityController<ShopActivity> shop, int index) {
        RecyclerView list = shop.get().findViewById(R.id.recycler_view);
        // findViewByPosition finds only views already laid out, so index must fall inside the
        // 1920-pixel area laid out by openShop, or the result is null.
        return list.getLayoutManager().findViewByPosition(index);
    }

    @After
    public void unpaid() {
        BillingPaid.set(false);
    }

    @Test
    public void listsProductsAndAnUnpaidPurchaseKeepsTheShopOpen() {
        ActivityController<ShopActivity> shop = openShop();
        View first = row(shop, 0);
        assertEquals("60 钻石", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("¥6 购买", ((TextView) first.findViewById(R.id.tv_buy)).getText().toString());
        // Three products in the adapter, with the first row's title and price text checked above.
        assertEquals(3, ((RecyclerView) shop.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        first.findViewById(R.id.tv_buy).performClick();
        // Runs the work the click posted, so the toast and any finish call have happened before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付未完成：未付款", ShadowToast.getTextOfLatestToast());
        assertFalse(shop.get().isFinishing());
        // An unpaid purchase hands nothing back to the caller.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void aPaidPurchaseClosesTheShop() {
        // Set before the shop opens, so the shop sees paid for the whole test.
        BillingPaid.set(true);
        ActivityController<ShopActivity> shop = openShop();
        // Buys the second product, at index 1; with payment set, the shop shows the success toast
        // and finishes.
        row(shop, 1).findViewById(R.id.tv_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(shop.get().isFinishing());
    }
}
