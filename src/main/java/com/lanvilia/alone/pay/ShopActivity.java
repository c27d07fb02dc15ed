/*
 * Shows the store as a RecyclerView of SKUs backed by a lazily built SkuAdapter. On the first
 * resume it waits 500 ms, asks TChannelDiffManager for the SKU list, and lets SkuListCallback load
 * the list into the adapter. Tapping a row's buy view sends that row's SKU to
 * TChannelDiffManager.buySku. A pay callback registered in onCreate reports the purchase result
 * and closes the screen on success. onDestroy calls the static listener set through Launcher once,
 * then clears it together with the pay callback.
 */
package com.lanvilia.alone.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.f.core.JsonListener;
import com.lanvilia.alone.R;
import com.lanvilia.alone.TChannelDiffManager;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ShopActivity extends AppCompatActivity {

    /**
     * Callers should use launch, which stores the result listener before starting the activity.
     */
    public static final ShopActivity.Launcher companion = new ShopActivity.Launcher();

    /**
     * Static, so only one listener exists at a time: a second launch before onDestroy replaces the
     * first listener, which is then never called.
     */
    private static JsonListener resultCallback;

    /**
     * An instance field, not saved state, so a recreated activity queries the SKU list again.
     */
    private boolean loaded;
    /**
     * Built on the first getValue through AdapterFactory, which gives one adapter per activity
     * instance.
     */
    private final Lazy shopAdapterLazy = LazyKt.lazy(AdapterFactory.INSTANCE);

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * A static accessor that lets SkuListCallback reach the private adapter.
     */
    public static final SkuAdapter adapterOf(ShopActivity activity) {
        return activity.getShopAdapter();
    }

    public static final void setResultCallback(JsonListener callback) {
        ShopActivity.resultCallback = callback;
    }

    private final SkuAdapter getShopAdapter() {
        return (SkuAdapter) this.shopAdapterLazy.getValue();
    }

    private static final void onBackClicked(ShopActivity activity, View it) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }

    /**
     * Only tv_buy is registered for child clicks, so this runs on buy taps; position indexes the
     * adapter's current list.
     */
    private static final void onBuyClicked(ShopActivity activity, BaseQuickAdapter adapter, View view, int position) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        Intrinsics.checkNotNullParameter(view, "view");
        CgSkuDetail sku = activity.getShopAdapter().getItem(position);
        TChannelDiffManager.INSTANCE.buySku(activity, sku);
    }

    private static final void querySkus(ShopActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        TChannelDiffManager.INSTANCE
                .querySkuDetails(activity, new SkuListCallback(activity));
    }

    /**
     * Checks the cache first. On a miss it calls findViewById and caches only a non-null result,
     * so an id with no view is looked up again on each call and returns null.
     */
    public View findCachedViewById(int id) {
        Map viewCache = this.viewCache;
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view == null) {
                view = null;

            } else {
                viewCache.put(id, view);
            }
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_shop);
        ((RecyclerView) this.findCachedViewById(R.id.recycler_view)).setAdapter(this.getShopAdapter());
        // Without this registration, taps on tv_buy would not reach the item-child-click listener
        // set at the end of onCreate.
        this.getShopAdapter().addChildClickViewIds(R.id.tv_buy);
        ((ImageView) this.findCachedViewById(R.id.img_back)).setOnClickListener(view -> onBackClicked(this, view));

        // Shows the payment result and closes the shop after a successful purchase.
        final class PayResultCallback extends Lambda implements Function2 {
            PayResultCallback() {
                super(2);
            }

            /**
             * Runs on the UI thread. Shows a short toast and finishes the activity only when the
             * purchase succeeded, so a failure leaves the shop open.
             */
            private void showResult(ShopActivity activity, String msg, boolean isSuccess) {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(msg, "$msg");
                Toast.makeText(activity, msg, 0).show();
                if (isSuccess) {
                    activity.finish();
                }

            }

            /**
             * The generic entry point from the Kotlin side: it unboxes the flag, casts the message
             * and delegates.
             */
            @Override
            public Object invoke(Object isSuccess, Object msg) {
                this.invoke(((Boolean) isSuccess).booleanValue(), (String) msg);
                return Unit.INSTANCE;
            }

            /**
             * May be called off the UI thread, so the toast and finish are posted with
             * runOnUiThread; an exception while posting is only printed.
             */
            public void invoke(boolean isSuccess, String msg) {
                Intrinsics.checkNotNullParameter(msg, "msg");

                try {
                    Activity activity = ShopActivity.this;
                    ShopActivity shop = ShopActivity.this;
                    activity.runOnUiThread(() -> this.showResult(shop, msg, isSuccess));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // The manager is a singleton; onDestroy clears this callback so it does not keep this activity.
        TChannelDiffManager.INSTANCE.setPayCallback(new PayResultCallback());
        this.getShopAdapter().setOnItemChildClickListener((adapter, view, position) -> onBuyClicked(this, adapter, view, position));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called with an empty JSON object whenever the shop closes, whatever the purchase
        // outcome; then cleared so it cannot fire twice or keep the listener.
        JsonListener callback = ShopActivity.resultCallback;
        if (callback != null) {
            callback.onJsonReady(new JSONObject());
        }

        ShopActivity.resultCallback = null;
        // Drops the singleton's reference to this activity's pay callback.
        TChannelDiffManager.INSTANCE.setPayCallback(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the SKU list once, shortly after the first resume.
        if (!this.loaded) {
            // Set before posting, so further resumes during the 500 ms delay do not queue a second
            // query.
            this.loaded = true;
            ThreadSwitchHelper.getInstance().doOnUiThread(() -> querySkus(this), 500L);
        }
    }

    public static final class Launcher {
        private Launcher() {

        }

        /**
         * result may be null; onDestroy then skips the notification.
         */
        public final void launch(Context context, JsonListener result) {
            Intrinsics.checkNotNullParameter(context, "context");
            ShopActivity.setResultCallback(result);
            Intent intent = new Intent(context, ShopActivity.class);
            context.startActivity(intent);
        }
    }
}
