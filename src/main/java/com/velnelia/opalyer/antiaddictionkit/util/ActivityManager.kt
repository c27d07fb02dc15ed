/*
 * Keeps a process-wide list of the kit's activities: pages add themselves and remove themselves,
 * and clear finishes them all and empties the list.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.app.Activity

/** The kit's own open activities. */
object ActivityManager {
    private val activities = ArrayList<Activity>()

    fun add(activity: Activity) {
        activities.add(activity)
    }

    fun remove(activity: Activity) {
        activities.remove(activity)
    }

    /**
     * True when exactly one kit page is in the list. Pages that never add themselves are not
     * counted.
     */
    fun isOnlyOneActivity(): Boolean = activities.size == 1

    /** Finishes every kit activity. */
    fun clear() {
        activities.forEach { it.finish() }
        activities.clear()
    }
}
