/*
 * A shared one-argument Kotlin function that rejects a null Context and returns an empty string
 * for every other context; DeviceIdHelper's static initializer reads its instance.
 */
package com.lanvilia.alone.util;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class EmptyContextMapper extends Lambda<String> implements Function1<Context, String> {
    public static final EmptyContextMapper INSTANCE = new EmptyContextMapper();

    EmptyContextMapper() {
        super(1);
    }

    @Override
    public final String invoke(Context it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return "";
    }
}
