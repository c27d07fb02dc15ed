/*
 * Binds each CgSkuDetail into an item_shop row: the title goes into tv_title, and the price
 * followed by a fixed purchase label goes into tv_buy. A price of "6.00" shows as "6.00 购买".
 */
package com.lanvilia.alone.pay;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lanvilia.alone.R;

import kotlin.jvm.internal.Intrinsics;

public final class SkuAdapter extends BaseQuickAdapter<CgSkuDetail, BaseViewHolder> {
    public SkuAdapter() {
        super(R.layout.item_shop);
    }

    @Override
    protected void convert(BaseViewHolder holder, CgSkuDetail item) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
        ((TextView) holder.getView(R.id.tv_title)).setText(item.getTitle());
        ((TextView) holder.getView(R.id.tv_buy)).setText(item.getPrice() + " 购买");
    }
}
