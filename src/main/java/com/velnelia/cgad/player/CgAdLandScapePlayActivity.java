package com.velnelia.cgad.player;

import app.ad.play.CgAdPlayActivity;

/**
 * Plays the ad in landscape; the horizontal video and image come first.
 */
public class CgAdLandScapePlayActivity extends CgAdPlayActivity {
}
