package com.velnelia.opalyer.antiaddictionkit.util

import com.google.gson.reflect.TypeToken
import com.lanvilia.alone.net.BaseResult
import java.util.Calendar
import java.util.TimeZone

/** Server time and the play window for minors. */
object DateUtil {
    /** Server time minus device time, in ms; 0 until the server answers, so the device clock counts then. */
    @JvmField
    @Volatile
    var serverTimeOffset = 0L

    /** Day (year * 1000 + day of year, China time) the server named a legal holiday, or -1. */
    @Volatile
    private var holidayDay = -1

    class ServerDate {
        var time = 0L
        var holiday = false
    }

    private fun chinaCalendar(millis: Long): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply { timeInMillis = millis }

    private fun dayKey(cal: Calendar) = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)

    fun getServiceDate() {
        HttpUtil.get("apiuser/v1/independent/user/getNowDate", "",
            object : TypeToken<BaseResult<ServerDate>>() {}.type,
            object : NetCallback<BaseResult<ServerDate>> {
                override fun onStart() {}

                override fun onNext(t: BaseResult<ServerDate>?) {
                    val data = t?.takeIf { it.isOk }?.data ?: return
                    serverTimeOffset = data.time - System.currentTimeMillis()
                    holidayDay = if (data.holiday) dayKey(chinaCalendar(data.time)) else -1
                }

                override fun onError(e: Exception?) {}
            })
    }

    /** Minors may play on Fridays, Saturdays, Sundays and legal holidays from 20:00 to 21:00 China time. */
    fun canPlay(): Boolean {
        val cal = chinaCalendar(System.currentTimeMillis() + serverTimeOffset)
        val day = cal.get(Calendar.DAY_OF_WEEK)
        val playDay = day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY
                || dayKey(cal) == holidayDay
        return playDay && cal.get(Calendar.HOUR_OF_DAY) == 20
    }
}
