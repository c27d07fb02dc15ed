package com.velnelia.opalyer.antiaddictionkit.util;

import ad.helper.JsonHelper;

/** The kit's name for JsonHelper. */
public class CgGsonUtil {
    /** Any parse failure returns null instead of throwing. */
    public static <T> T fromJson(String json, Class<T> tClass) {
        return JsonHelper.fromJson(json, tClass);
    }

    public static String toJson(Object o) {
        return JsonHelper.toJson(o);
    }
}
