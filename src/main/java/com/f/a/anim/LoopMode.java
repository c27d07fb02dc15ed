package com.f.a.anim;

/**
 * Frame-advance rules; setLoopMode maps 0, 1 and 2 to these.
 */
enum LoopMode {
    once,
    loop,
    round
}
