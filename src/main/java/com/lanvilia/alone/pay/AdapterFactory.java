package com.lanvilia.alone.pay;

import e.z.c.a_2;
import e.z.d.h_2;

/**
 * Stateless. Each invoke builds a new SkuAdapter, so callers must keep the result.
 */
final class AdapterFactory extends h_2<SkuAdapter> implements a_2<SkuAdapter> {
    public static final AdapterFactory INSTANCE = new AdapterFactory();

    AdapterFactory() {
        super(0);
    }

    @Override
    public final SkuAdapter invoke() {
        return new SkuAdapter();
    }
}
