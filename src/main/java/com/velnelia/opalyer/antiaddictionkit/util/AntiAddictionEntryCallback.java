package com.velnelia.opalyer.antiaddictionkit.util;

/** Entry hook kept by CgAntiAddiction for the host; the kit calls nothing on it. */
public interface AntiAddictionEntryCallback {
}
