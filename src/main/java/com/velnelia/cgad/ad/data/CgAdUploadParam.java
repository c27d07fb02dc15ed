/*
 * Bundles one ad event report: the app id and time at the top level, with the device, app and user
 * fields nested as system_param, param and user_param.
 */
package com.velnelia.cgad.ad.data;

/**
 * One ad event report. key names its entry in the pending store until the upload succeeds.
 */
public class CgAdUploadParam {
    private String appId;
    private long timestamp;
    /**
     * Only appId and key have getters. Key must not change while the report waits, since it names
     * the report's pending entry.
     */
    private long key;
    private CgAdSystemParam system_param;
    private CgAdAppParam param;
    private CgAdUserParam user_param;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getKey() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public void setSystem_param(CgAdSystemParam system_param) {
        this.system_param = system_param;
    }

    public void setParam(CgAdAppParam param) {
        this.param = param;
    }

    public void setUser_param(CgAdUserParam user_param) {
        this.user_param = user_param;
    }
}
