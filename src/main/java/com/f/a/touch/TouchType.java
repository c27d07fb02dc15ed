package com.f.a.touch;

/**
 * Enumerator containing all supported touch events
 */
public enum TouchType {
    touchDown,
    touchUp,
    touchMove,
    click,
    /**
     * Hold has no listener list, and the dispatcher only repeats it while idle between moves.
     */
    touchHold,
    touchEnter,
    touchCancel,
    /**
     * Idle state, in which flush returns immediately.
     */
    touchNone
}
