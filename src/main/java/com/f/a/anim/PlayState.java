package com.f.a.anim;

/**
 * Playback states: run advances, stop rewinds to 0, pause holds.
 */
enum PlayState {
    run,
    stop,
    pause
}
