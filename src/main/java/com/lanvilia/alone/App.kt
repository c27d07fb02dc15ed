package com.lanvilia.alone

import android.app.Application
import com.lanvilia.alone.analytics.UmengAnalytics
import com.lanvilia.alone.util.CrashHandler

/**
 * Starts what must run before any screen: the crash log and the analytics' pre-init (its init waits
 * for the user's consent at login).
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashHandler.getInstance().init(this)
        UmengAnalytics.tracker.preInit(this)
    }
}
