package com.velnelia.opalyer.antiaddictionkit.util;

/** Tells the host which kit page is current, e.g. ("7", "-1") after a login. */
public interface AntiAddictionPageCallback {
    void currentPage(String page, String extra);
}
