/*
 * Hands an attribute map to the Umeng analytics tracker inside a GlobalScope coroutine and returns
 * the fixed string "success" without waiting for the event to be tracked.
 */
package com.lanvilia.alone.report

import android.content.Context
import com.lanvilia.alone.analytics.UmengAnalytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReportSender {
    companion object{
        fun send(context: Context,attMap : java.util.HashMap<*,*>) : String{
            GlobalScope.launch {
                UmengAnalytics.tracker.trackEvent(context, attMap)
            }.start()
            return "success"
        }
    }
}
