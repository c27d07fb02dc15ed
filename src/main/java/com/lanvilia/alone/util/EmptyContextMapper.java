package com.lanvilia.alone.util;

import android.content.Context;

import e.z.c.l;
import e.z.d.g_2;
import e.z.d.h_2;

/**
 * Maps any context to an empty string; the context's contents are never read.
 */
final class EmptyContextMapper extends h_2<String> implements l<Context, String> {
    public static final EmptyContextMapper INSTANCE = new EmptyContextMapper();

    EmptyContextMapper() {
        super(1);
    }

    @Override
    public final String invoke(Context it) {
        g_2.e(it, "it");
        return "";
    }
}
