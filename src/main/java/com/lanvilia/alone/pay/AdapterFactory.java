/*
 * A Kotlin no-argument function that builds a new SkuAdapter on each call; ShopActivity uses its
 * shared instance as the initializer of its lazy adapter.
 */
package com.lanvilia.alone.pay;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AdapterFactory extends Lambda<SkuAdapter> implements Function0<SkuAdapter> {
    public static final AdapterFactory INSTANCE = new AdapterFactory();

    AdapterFactory() {
        super(0);
    }

    @Override
    public final SkuAdapter invoke() {
        return new SkuAdapter();
    }
}
