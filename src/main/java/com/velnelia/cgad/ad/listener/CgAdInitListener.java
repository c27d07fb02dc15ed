/*
 * Receives the SDK init outcome: initSuccess, or initFail with a message.
 */
package com.velnelia.cgad.ad.listener;

public interface CgAdInitListener {
    void initSuccess();

    void initFail(String msg);
}
