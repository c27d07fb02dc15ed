package com.velnelia.cgad.ad.listener;

public interface CgAdParamRequestCallback {
    /**
     * 1 when the player is logged in, 0 otherwise.
     */
    int getLoginStatus();
}
