/*
 * Holds the user fields of an ad report, filled by setters and nested in CgAdUploadParam as
 * user_param.
 */
package com.velnelia.cgad.ad.data;

public class CgAdUserParam {
    private int gindex;
    private String platform_name;

    public void setGindex(int gindex) {
        this.gindex = gindex;
    }

    public void setPlatform_name(String platform_name) {
        this.platform_name = platform_name;
    }
}
