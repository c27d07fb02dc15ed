package com.lanvilia.alone.pay;

import e.s;
import e.z.c.l;
import e.z.d.g_2;
import e.z.d.h_2;

import java.util.ArrayList;

/**
 * Receives the queried SKU list and hands it to the shop activity's adapter.
 */
final class SkuListCallback extends h_2 implements l {
    final ShopActivity activity;

    SkuListCallback(ShopActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object list) {
        // The argument must be an ArrayList; any other type fails this cast.
        this.invoke((ArrayList) list);
        return s.a;
    }

    public final void invoke(ArrayList<CgSkuDetail> it) {
        g_2.e(it, "it");
        ShopActivity.adapterOf(this.activity).g0(it);
    }
}
