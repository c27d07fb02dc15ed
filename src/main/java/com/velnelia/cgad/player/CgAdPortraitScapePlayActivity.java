package com.velnelia.cgad.player;

import app.ad.play.CgAdPlayActivity;

/**
 * Plays the ad in portrait; the vertical video and image come first.
 */
public class CgAdPortraitScapePlayActivity extends CgAdPlayActivity {
    public CgAdPortraitScapePlayActivity() {
        horizontal = false;
    }
}
