/*
 * Builds one JSON event holding the user id, device id, gindex and current time, and posts it
 * through HttpUtil. The callback ignores every outcome.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.upload

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lanvilia.alone.net.BaseResult
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback

/** Sends the kit's page and result events to the server; the answer is not used. */
object DataReportManager {
    fun reportData(context: Context?, event: String) {
        // A null context sends nothing, because both the user id and the device id are read
        // through it.
        context ?: return
        val body = JsonObject().apply {
            addProperty("event", event)
            addProperty("uid", CgAntiAddiction.getInstance().getUserId(context))
            addProperty("deviceId", HttpUtil.generatePhoneId(context))
            addProperty("gindex", CgAntiAddiction.getInstance().sourceGindex)
            addProperty("time", System.currentTimeMillis())
        }
        // The anonymous TypeToken subclass keeps the generic BaseResult<Any> type for Gson. All
        // three callbacks are empty, so answers and errors both end there.
        HttpUtil.post("apiuser/v1/independent/data/report", body.toString(),
            object : TypeToken<BaseResult<Any>>() {}.type,
            object : NetCallback<BaseResult<Any>> {
                override fun onStart() {}
                override fun onNext(t: BaseResult<Any>?) {}
                override fun onError(e: Exception?) {}
            })
    }
}
