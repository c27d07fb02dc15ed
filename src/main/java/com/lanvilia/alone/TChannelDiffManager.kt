package com.lanvilia.alone

import android.app.Activity
import billing.Billing
import com.lanvilia.alone.bean.AntiAddictionConfigWrapper
import com.lanvilia.alone.pay.CgSkuDetail
import com.velnelia.cgad.CgAdSdk
import com.velnelia.cgad.ad.listener.CgAdWatchListener
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager
import org.json.JSONObject

/**
 * What this channel does for the game: rewarded ads, login through the anti-addiction kit, and the
 * shop's billing. A login answers the game through the kit's continuePlay ("1"); the callbacks
 * given here only carry a failure, "0".
 */
object TChannelDiffManager {

    private var payCallback: ((Boolean, String) -> Unit)? = null

    /** The watch result reaches cb as {"result": true} or {"result": false, "msg": ...}. */
    fun setWatchCallback(cb: (String, JSONObject) -> Unit) {
        CgAdSdk.getInstance().getConfig().setCgAdWatchListener(object : CgAdWatchListener {
            override fun watchAdSuccess(requestCode: String) {
                cb(requestCode, JSONObject().put("result", true))
            }

            override fun watchAdFail(requestCode: String, msg: String) {
                cb(requestCode, JSONObject().put("result", false).put("msg", msg))
            }
        })
    }

    /** Opens the ad page for the game index and returns its request code. */
    fun openAdPage(activity: Activity, wIndex: String): String {
        return CgAdSdk.getInstance().openAdPage(wIndex)
    }

    /** Takes the game index from the script's message and shows the kit's login. */
    fun loadAntiConfig(activity: Activity, data: String, cb: (String) -> Unit) {
        val config = CgGsonUtil.fromJson(data, AntiAddictionConfigWrapper::class.java)
        if (config?.getData() == null) {
            cb("0")
            return
        }
        CgAntiAddiction.getInstance().setSourceGindex(config.getData().getwIndex())
        CgAntiAddiction.getInstance().start()
    }

    /** Logs in without the dialog, with data's userName and password or else the stored user. */
    fun login(activity: Activity, data: String, cb: (String) -> Unit) {
        val user = JSONObject(data).optJSONObject("data")
        val name = user?.optString("userName").takeUnless { it.isNullOrEmpty() }
            ?: CgAntiAddiction.getInstance().getUserName(activity)
        val pwd = user?.optString("password").takeUnless { it.isNullOrEmpty() }
            ?: CgAntiAddiction.getInstance().getPwd(activity)
        NetRequestManager.login(activity, name, pwd) { ok -> if (!ok) cb("0") }
    }

    /** The age-appropriateness tips, shown once play may go on. */
    fun checkAgeAndShowTips(activity: Activity) {
        AgeLimitTipDialog(activity).build().show()
    }

    fun setPayCallback(cb: ((Boolean, String) -> Unit)?) {
        payCallback = cb
    }

    /** The products on sale, handed to cb on the UI thread. */
    fun querySkuDetails(activity: Activity, cb: (ArrayList<CgSkuDetail>) -> Unit) {
        val skus = Billing.queryProducts().mapTo(ArrayList()) { CgSkuDetail(it.id, it.title, it.price) }
        activity.runOnUiThread { cb(skus) }
    }

    /** Buys through billing; the shop's callback gets (paid, message). */
    fun buySku(activity: Activity, sku: CgSkuDetail) {
        Billing.purchase(sku.skuId) { paid, msg -> payCallback?.invoke(paid, msg) }
    }
}
