/*
 * Reports an ad watch's outcome with its requestCode; a failure also carries a message.
 */
package com.velnelia.cgad.ad.listener;

public interface CgAdWatchListener {
    void watchAdSuccess(String requestCode);

    void watchAdFail(String requestCode, String msg);
}
