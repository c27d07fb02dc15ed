package com.velnelia.opalyer.antiaddictionkit.util;

/** The game's hooks: play may go on, or the game must quit. */
public interface AntiAddictionCheckCallback {
    void continuePlay();

    void exit();
}
