/*
 * Receives the SKU list queried for one ShopActivity and replaces that activity's adapter contents
 * with it.
 */
package com.lanvilia.alone.pay;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

final class SkuListCallback extends Lambda implements Function1 {
    /**
     * Keeps the activity reachable until the query delivers its result.
     */
    final ShopActivity activity;

    SkuListCallback(ShopActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object list) {
        this.invoke((ArrayList) list);
        return Unit.INSTANCE;
    }

    /**
     * setList replaces the whole list, so an empty list empties the shop.
     */
    public final void invoke(ArrayList<CgSkuDetail> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        ShopActivity.adapterOf(this.activity).setList(it);
    }
}
