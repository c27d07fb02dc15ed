package com.velnelia.cgad.ad.data;

/**
 * One ad as the server describes it. overTime is the countdown in whole seconds.
 */
public class CgAdDetail {
    private int applicationNo;
    private int advertisingNo;
    private String videoHorizontalUrl;
    private String videoVerticalUrl;
    private String imageHorizontalUrl;
    private String imageVerticalUrl;
    private String imageDownloadUrl;
    private String jumpAddress;
    private String overTime;
    private boolean mute;
    private boolean closeEveryTime;

    public int getApplicationNo() {
        return applicationNo;
    }

    public int getAdvertisingNo() {
        return advertisingNo;
    }

    public String getVideoHorizontalUrl() {
        return videoHorizontalUrl;
    }

    public String getVideoVerticalUrl() {
        return videoVerticalUrl;
    }

    public String getImageHorizontalUrl() {
        return imageHorizontalUrl;
    }

    public String getImageVerticalUrl() {
        return imageVerticalUrl;
    }

    public String getImageDownloadUrl() {
        return imageDownloadUrl;
    }

    public String getJumpAddress() {
        return jumpAddress;
    }

    public String getOverTime() {
        return overTime;
    }

    public boolean isMute() {
        return mute;
    }

    /**
     * True when the ad may be closed before its countdown ends.
     */
    public boolean closeEveryTime() {
        return closeEveryTime;
    }

    /**
     * Playable: it has a video or an image, and its countdown is a whole number of seconds.
     */
    public boolean isValid() {
        boolean media = notEmpty(videoHorizontalUrl) || notEmpty(videoVerticalUrl)
                || notEmpty(imageHorizontalUrl) || notEmpty(imageVerticalUrl);
        try {
            Integer.parseInt(overTime);
        } catch (NumberFormatException e) {
            return false;
        }
        return media;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
