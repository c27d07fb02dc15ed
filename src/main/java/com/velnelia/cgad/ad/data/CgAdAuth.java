/*
 * Holds a timestamp and the app secret, written only through setters and never read in this class.
 */
package com.velnelia.cgad.ad.data;

/**
 * Sent RSA-encrypted as the "auth" parameter.
 */
public class CgAdAuth {
    private int timestamp;
    private String appSecret;

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
