package com.velnelia.cgad.ad.listener;

/**
 * Told when Home or Recent apps is pressed while an ad plays, with the ad number and the
 * milliseconds watched so far.
 */
public interface CgAdHomeListener {
    void onAdHome(String advertisingNo, int watchTime);
}
