package com.velnelia.opalyer.antiaddictionkit.util

import android.os.SystemClock
import android.view.View

/** A click listener that ignores a click coming within [interval] ms of the last one it took. */
fun View.setOnUnMultiClickListener(interval: Long = 500, block: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (last != 0L && now - last < interval) return@setOnClickListener
        last = now
        block(it)
    }
}
