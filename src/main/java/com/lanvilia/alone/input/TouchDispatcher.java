package com.lanvilia.alone.input;

import android.view.MotionEvent;

/**
 * No call to this method returns normally; every caller receives an exception.
 */
public final class TouchDispatcher {

    public final void dispatchTouchEvent(MotionEvent ev) {
        // Throws a NullPointerException for every event.
        throw null;
    }
}
