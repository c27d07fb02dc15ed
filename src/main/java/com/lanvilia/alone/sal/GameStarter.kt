/*
 * Boots the script-driven game inside an activity and answers the script's requests to the host.
 * setupAntiAddiction must be called first. It registers the anti-addiction callbacks, fixes the
 * orientation and points Engine at folders under the OBB dir. Then, on the IO scope, it creates
 * those folders and renames old save files before moving to the main scope to build the GameView.
 * When the view is ready, its callback reloads the file cache and calls launchGame, which installs
 * the Session bridge, runs js/main.js and then a start command. Script requests that finish later
 * leave their callback in a field, and sendAntiAddictionStatus, onActivityResult or a network
 * reply answers it.
 */
package com.lanvilia.alone.sal

import android.content.Intent
import android.content.pm.ActivityInfo
import android.opengl.GLSurfaceView
import android.text.TextUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.engine.script.ScriptBridge
import com.engine.script.Session
import com.engine.core.render.GameView
import com.f.a.storage.FileCache
import com.f.a.storage.XorCipher
import com.f.core.Engine
import com.f.core.JsonListener
import com.lanvilia.alone.GameFlags
import com.lanvilia.alone.MainActivity
import com.lanvilia.alone.TChannelDiffManager
import com.lanvilia.alone.analytics.UmengAnalytics
import com.lanvilia.alone.bean.AntiAddictionConfigWrapper
import com.lanvilia.alone.pay.ShopActivity
import com.lanvilia.alone.report.ReportSender
import com.lanvilia.alone.util.AppUtil
import com.lanvilia.alone.util.DeviceIdHelper
import com.lanvilia.alone.util.FileUtils
import com.lanvilia.alone.util.LogUtil
import com.lanvilia.alone.util.PathUtils
import com.lanvilia.alone.util.ScreenUtil
import com.lanvilia.alone.web.WebActivity
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * Drives one GameView for the given activity. viewWidth and viewHeight only choose the
 * orientation. If container is null, the view is still built but never attached.
 */
class GameStarter(
    context: AppCompatActivity,
    container: FrameLayout?,
    viewWidth: Int,
    viewHeight: Int
) {

    private val activity: AppCompatActivity = context
    private val container: FrameLayout? = container
    private val viewWidth: Int = viewWidth
    private val viewHeight: Int = viewHeight
    private var gameView: GameView? = null
    /**
     * Answered by the watch callback set in registerJsBridge. openAdPage stores it, so only the
     * latest ad request's callback gets the reply.
     */
    private var menuCallback: JsonListener? = null
    /**
     * Overwritten by every handleMessage call, so the shop opened for callPlatformMall receives
     * the callback of that same message.
     */
    private var shopCallback: JsonListener? = null
    /**
     * Set by callLogin and callLoginOnlyInterface and answered by sendAntiAddictionStatus. A newer
     * login request replaces an older one still waiting.
     */
    private var loginCallback: JsonListener? = null

    private var mallCallback: JsonListener? = null
    /**
     * Answered in onActivityResult when the agreement request code returns. Both the user
     * agreement and openWebView store into it.
     */
    private var resultCallback: JsonListener? = null
    /**
     * Answered in onActivityResult when the privacy request code returns.
     */
    private var privacyCallback: JsonListener? = null

    /**
     * The two codes must differ, because onActivityResult uses them alone to pick which stored
     * callback to answer.
     */
    private val privacyRequestCode = 323
    private val agreementRequestCode = 324

    /**
     * Both scopes share this one SupervisorJob. A failed child does not cancel its siblings, but
     * cancelling job stops work on both dispatchers.
     */
    private var job = SupervisorJob()
    private val mainScope = CoroutineScope(job + Dispatchers.Main)
    private val ioScope = CoroutineScope(job + Dispatchers.IO)


    /**
     * Must run before anything else here, since it is the only shown path that creates the
     * GameView and so reaches launchGame.
     */
    fun setupAntiAddiction() {

        CgAntiAddiction.getInstance().setCallback(object : AntiAddictionCheckCallback {
            // Reports status "1" to the script, which also makes sendAntiAddictionStatus show the
            // age tips.
            override fun continuePlay() {
                sendAntiAddictionStatus("1")
                // The kit's login screens ask for consent to the privacy policy; after the
                // login-only interface that is left to the game. The analytics start now.
                UmengAnalytics.tracker.init(activity)
                UmengAnalytics.tracker.onEvent(
                    activity,
                    "game_progress_event",
                    hashMapOf(
                        "type" to "2",
                        "progress_name" to "start_game_event",
                    )
                )
            }

            // Does nothing unless the activity is a MainActivity.
            override fun exit() {
                (activity as? MainActivity)?.exitApp()
            }
        })
        // A 960 by 540 view picks sensor landscape. Equal width and height fall to portrait.
        activity.requestedOrientation =
            if (viewWidth > viewHeight) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        // dataDir keeps its trailing slash, so later code such as logError can append a bare file
        // name. cacheDir is not set here and keeps Engine's own value.
        var baseDir = activity.obbDir.absolutePath
        Engine.dataDir = "$baseDir/"
        Engine.saveDir = "$baseDir/res/SaveLoad_1/"
        Engine.queueTouches = true
        Engine.queueSaves = true
        Engine.isPackageInAssets = true

        // Folder creation and save renaming finish on the IO thread before the view is built, so
        // the engine never starts before they are done.
        ioScope.launch {
            FileUtils.ensureDir(Engine.dataDir)
            FileUtils.ensureDir(Engine.cacheDir)
            FileUtils.ensureDir(Engine.saveDir)

            // A file named save_3 becomes save_3_en, while save_3_en and files with other prefixes
            // are left alone, so running this again adds no second suffix.
            val saveDirPath = PathUtils.getRootDir(activity) + "/SaveLoad_1/"
            val dir = File(saveDirPath)
            if (dir.exists()) {
                // 给尚未带 "_en" 后缀的存档文件追加该后缀
                for (fname in dir.list()) {
                    val path = saveDirPath + fname
                    if ((fname.startsWith("save_") || fname.startsWith("auto_save_")) && !fname.endsWith("_en")) {
                        FileUtils.renameFile(path, "${path}_en")
                    }
                }
            }

            // The view must be built on the main thread, so this launch runs from inside the IO
            // job once its file work is done.
            mainScope.launch {
                try {
                    // The lambda runs when the view is ready. It is the only call to launchGame
                    // here, and it reloads FileCache first.
                    gameView = GameView(activity) {
                        FileCache.getInstance().reload()
                        launchGame()
                    }
                    gameView!!.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                    gameView!!.isFocusable = true
                    gameView!!.requestFocus()
                    container?.addView(gameView)
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtil.shared.error("SALLanviliaGameStart", e.message!!)
                }
            }
        }
    }

    /**
     * The bridge is registered before any script runs, so calls made while main.js loads already
     * reach the Session.
     */
    private fun launchGame() {
        registerJsBridge()

        // 加载JS脚本
        val script = readAssetText("js/main.js")
        // If the asset cannot be read, readAssetText returns "" and an empty script is executed.
        gameView!!.executeScript(script)

        // 启动命令
        val startCmd: String
        // With the flag set, the engine starts from the object literal built by buildGameInfo.
        // Otherwise it gets the design size, so a 1280 by 720 design yields startRun(1280, 720).
        if (GameFlags.IS_CG_GAME) {
            ScreenUtil.getScreenWidth(activity)
            ScreenUtil.getScreenHeight(activity)
            val gameInfo = buildGameInfo()
            startCmd = "startEngine($gameInfo, null, '')"
        } else {
            startCmd = "startRun(${Engine.designWidth}, ${Engine.designHeight})"
        }
        gameView!!.executeScript(startCmd)
    }

    private fun registerJsBridge() {
        // Forwards each watched result to whichever ad callback openAdPage stored last. The string
        // argument is ignored.
        TChannelDiffManager.setWatchCallback { s, jsonObject -> menuCallback?.onJsonReady(jsonObject) }
        // Many Session methods only print or return empty values. The working paths are
        // openAdPage, getPlatformInfo, handleMessage, logError, openWebView, pay and exitGame.
        ScriptBridge.getInstance().setSession(object : Session {
            override fun openMenu(callback: JsonListener?) {
                println("CG Box, open menu!")
            }

            // info must be JSON holding wIndex and adType, or the JSON exception reaches the
            // caller. The ad's outcome comes back later through the watch callback.
            override fun openAdPage(info: String?, callback: JsonListener?): String {
                menuCallback = callback
                val adInfo = JSONObject(info)
                val wIndex = adInfo.getString("wIndex")
                adInfo.getString("adType")
                return TChannelDiffManager.openAdPage(activity, wIndex ?: "")
            }

            override fun recharge() {
                println("CG Box, recharge!")
            }

            override fun onEvent(param: JSONObject?, callback: JsonListener?) {}

            override fun getLocalData(param: String?): String {
                return ""
            }

            override fun login(callback: JsonListener?) {
                println("CG Box, login!")
            }

            override fun notifyJs(param: String, callback: JsonListener) {}
            override fun getDeviceInfo(): JSONObject {
                return JSONObject()
            }

            override fun share(content: String, title: String, callback: JsonListener?) {
                println("CG Box, share!")
            }

            override fun getPlatformInfo(): JSONObject {
                val platform = JSONObject()
                try {
                    platform.put("platform", "ANDROID")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return platform
            }

            // Dispatches on the "type" field. Empty data or unparsable JSON gets no answer at all.
            // Each branch either returns after arranging a later answer or builds result and falls
            // through to the single reply below.
            override fun handleMessage(data: String, callback: JsonListener?) {
                try {
                    shopCallback = callback
                    if (data.isNotEmpty()) {
                        val map: Map<String, Any> = AppUtil.jsonToMap(data) ?: return
                        val type = map["type"]
                        val result: JSONObject
                        if (type == "callPlatformMall") {
                            mallCallback = callback

                            ShopActivity.companion.launch(activity, shopCallback)
                            return
                        } else if (type == "getPlatformInformation") {
                            result = JSONObject()
                            // These branches answer at once with fixed values.
                            result.put("getPlatformInformation", 300)
                        } else if (type == "getTerminalInformation") {
                            result = JSONObject()
                            result.put("getTerminalInformation", 1)
                        } else if ("getDeviceAndUser" == type) {
                            result = JSONObject()
                            result.put("result", true)
                            val customerId: String
                            val androidId: String
                            // newEquipmentId comes from DeviceIdHelper, while deviceId comes from
                            // the analytics library and falls back to a fixed message if that call
                            // throws.
                            androidId = DeviceIdHelper.provider.getDeviceId(activity)
                            result.put("newEquipmentId", androidId)
                            val umidResult = kotlin.runCatching {
                                UmengAnalytics.tracker.getUmid(activity)
                            }

                            result.put(
                                "deviceId",
                                if (umidResult.isFailure) "友盟设备ID获取失败"
                                else umidResult.getOrNull()
                            )
                            result.put("appVer", "szhh.1.1.20220422")
                            // An empty id means no stored user, or a failed lookup.
                            customerId = kotlin.runCatching {
                                CgAntiAddiction.getInstance().getUserId(activity)
                            }.getOrElse { "" }
                            // With no user, a random account is fetched and logged in before the
                            // reply. If fetching fails, the callback is never called, and a login
                            // of either outcome still replies, with userId "" if none is
                            // available.
                            if (TextUtils.isEmpty(customerId)) {
                                val deviceId: String = DeviceIdHelper.provider.getDeviceId(activity)
                                NetRequestManager.getLaunchRandomUser(
                                    activity,
                                    deviceId
                                ) { status ->
                                    if (status) {
                                        //拿到用户随机数据后，走免登录
                                        val userName =
                                            CgAntiAddiction.getInstance().getUserName(activity)
                                        val pwd = CgAntiAddiction.getInstance().getPwd(activity)
                                        NetRequestManager.launchLogin(
                                            activity,
                                            userName,
                                            pwd
                                        ) { status1 ->
                                            val userId = kotlin.runCatching {
                                                CgAntiAddiction.getInstance().getUserId(activity)
                                            }.getOrElse { "" }
                                            result.put("userId", userId)
                                            callback?.onJsonReady(result)
                                        }
                                    }
                                }
                                return
                            } else {
                                result.put("userId", customerId)
                            }
                        } else if (type == "callLogin") {
                            loginCallback = callback
                            // The login result reaches the script through sendAntiAddictionStatus
                            // and loginCallback, not through this call.
                            TChannelDiffManager.loadAntiConfig(activity, data) {
                                sendAntiAddictionStatus(
                                    it
                                )
                            }
                            return
                        } else if (type == "callLoginOnlyInterface") {
                            loginCallback = callback
                            TChannelDiffManager.login(activity, data) { sendAntiAddictionStatus(it) }
                            return
                        } else if (type == "callOpenUserAgreement") {
                            // 打开用户协议
                            resultCallback = callback
                            // The page's return is answered in onActivityResult under
                            // agreementRequestCode.
                            WebActivity.launcher.launch(
                                activity as? MainActivity,
                                agreementRequestCode,
                                "https://terms.platform.example/#/Service",
                                "用户协议"
                            )
                            return
                        } else if (type == "callOpenPrivacyPolicy") {
                            // 打开隐私政策
                            privacyCallback = callback
                            // The page's return is answered in onActivityResult under
                            // privacyRequestCode.
                            WebActivity.launcher.launch(
                                activity as? MainActivity,
                                privacyRequestCode,
                                "https://terms.platform.example/#/Privacy",
                                "隐私政策"
                            )

                            return
                        } else if (type == "callRegisterOnlyInterface") {
                            // Registration takes wIndex from the request's data as the source
                            // index, then fetches a random user. It replies with the fetch status
                            // plus the stored user name and password, even when status is false.
                            val antiAddictionConfigWrapper: AntiAddictionConfigWrapper =
                                CgGsonUtil.fromJson(
                                    data,
                                    AntiAddictionConfigWrapper::class.java
                                )
                            CgAntiAddiction.getInstance()
                                .setSourceGindex(antiAddictionConfigWrapper.getData().getwIndex()
                                )
                            val deviceId = DeviceIdHelper.provider.getDeviceId(activity)
                            NetRequestManager.getRandomUser(activity, deviceId) { status ->
                                val userName =
                                    CgAntiAddiction.getInstance().getUserName(activity)
                                val pwd = CgAntiAddiction.getInstance().getPwd(activity)
                                val result = JSONObject()
                                result.put("status", status)
                                result.put("userName", userName)
                                result.put("password", pwd)
                                callback?.onJsonReady(result)
                            }
                            return
                        } else {
                            // Any other type goes to handleMxumRequest, and the script gets
                            // {"msg": "success"} or {"msg": "falid"}.
                            return run {
                                val info = handleMxumRequest(data)
                                val returnWrapper: MutableMap<String, String> = HashMap()
                                returnWrapper["msg"] = info
                                callback?.onJsonReady(JSONObject(returnWrapper))
                            }
                        }
                        callback?.onJsonReady(result)
                    }
                } catch (e: Exception) {
                    // Parse errors, bad casts and failures in any branch become a reply whose msg
                    // is the exception text.
                    callback?.onJsonReady(JSONObject().put("msg", e.toString()))
                }
            }

            // Each error goes to its own file under Engine.dataDir, named from the current second.
            // writeBytesToFile never overwrites, so a second error within the same second is not
            // saved to disk, though it is still logged.
            override fun logError(error: String?) {
                if (error != null) {
                    LogUtil.shared.error("SAL", error)
                    // Because the name holds spaces and colons taken from the clock, the file
                    // lands directly in dataDir, whose trailing slash was set in
                    // setupAntiAddiction.
                    val nowTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
                    val fname = "error${nowTime}.log"
                    val path = Engine.dataDir + fname
                    val bytes = error.toByteArray()
                    writeBytesToFile(path, bytes, false)
                }
            }

            override fun onMessage(messageCode: String?, callback: JsonListener?) {}

            // A page the script names opens as the user agreement does, and answers on return.
            override fun openWebView(url: String, callback: JsonListener?) {
                // It shares resultCallback and the agreement request code, so a pending agreement
                // page and a script page replace each other's callback.
                resultCallback = callback
                WebActivity.launcher.launch(activity as? MainActivity, agreementRequestCode, url, "")
            }

            override fun pay(itemId: Int, itemInfo: JSONObject?, callback: JsonListener?) {
                // itemId and itemInfo are ignored. The shop gets the callback and answers it
                // itself.
                ShopActivity.companion.launch(activity, callback)
            }

            override fun callInput(inputInfo: JSONObject, callback: JsonListener?) {
                println("CG Box, call input!")
            }
            override fun exitGame() {
                // The exit is posted to the main dispatcher instead of running on the thread that
                // called into the bridge.
                mainScope.launch {
                    (activity as MainActivity).exitApp()

                }
            }

            override fun onCallback(
                commandCode: Int,
                jsonObject: JSONObject,
                callback: JsonListener?
            ) {
            }
        })


    }


    /**
     * Called from continuePlay and the channel login flows. Every status is forwarded as
     * {"status": status} when a login callback is stored, but only "1" shows the age tips, and it
     * shows them even with no callback.
     */
    fun sendAntiAddictionStatus(status: String) {
        val result = JSONObject()
        result.put("status", status)
        loginCallback?.onJsonReady(result)
        if (status == "1") {
            TChannelDiffManager.checkAgeAndShowTips(activity)
        }
    }

    /**
     * resultCode and data are ignored, and the callback gets an empty object. Callbacks are not
     * cleared, so another return with the same code answers the same callback again.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == agreementRequestCode) {
            resultCallback?.let { resultCallback!!.onJsonReady(JSONObject()) } ?: return
        }

        if (requestCode == privacyRequestCode) {
            privacyCallback?.let { privacyCallback!!.onJsonReady(JSONObject()) } ?: return
        }
    }

    fun onPause() {
        // Rendering stops and starts with the host's lifecycle, and the calls are ignored while
        // the view does not yet exist.
        gameView?.pauseRendering()
        LogUtil.shared.debug("SALLanviliaGameStart", "onPause")
    }

    fun onResume() {
        gameView?.resumeRendering()
        LogUtil.shared.debug("SALLanviliaGameStart", "onResume")
    }

    /**
     * Builds a JavaScript object literal, not strict JSON, since keys are bare and strings use
     * single quotes. It is spliced directly into the startEngine call, and all of its values are
     * fixed.
     */
    private fun buildGameInfo(): String {
        return StringBuffer()
            .append("{")
            .append("index: '").append("1018759").append("',")
            .append("q: '").append(32).append("',")
            .append("aGuid: '").append("").append("',")
            .append("aVer: ").append(23).append(",")
            .append("canvasWidth: ").append(960).append(",")
            .append("canvasHeight: ").append(540).append(",")
            .append("clientVersion: '").append("szhh.1.1.20220422").append("',")
            .append("clientType: ").append(3).append(",")
            .append("testPath: false")
            .append("}")
            .toString()
    }

    /**
     * Reads the asset line by line and puts "\n" after each line, so a non-empty result always
     * ends with a newline. Any failure returns "".
     */
    private fun readAssetText(assetFileName: String): String {
        try {
            val open = activity.getResources().getAssets().open(assetFileName)
            val inputStreamReader = InputStreamReader(open)
            val bufferedReader = BufferedReader(inputStreamReader)
            val sb = StringBuffer()
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                sb.append(line)
                sb.append("\n")
            }
            bufferedReader.close()
            inputStreamReader.close()
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Writes only when the file does not exist yet, creating missing parent folders first. An
     * existing file is never touched, and logError passes false, so its bytes are written
     * unchanged.
     */
    private fun writeBytesToFile(path: String, bytes: ByteArray, encode: Boolean) {
        val fp = File(path)
        if (!fp.exists()) {
            if (!fp.parentFile!!.exists()) {
                fp.parentFile?.mkdirs()
            }
            try {
                fp.createNewFile()
                val out = FileOutputStream(fp)
                val dos = DataOutputStream(out)
                if (encode) {
                    XorCipher.getInstance().decodeBytes(bytes)
                }
                dos.write(bytes)
                out.close()
                dos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * A request of type "mxum" passes its data map to ReportSender. If data is not a HashMap, the
     * cast throws and handleMessage's catch replies with the exception text. Any other type, or
     * unparsable JSON, returns "falid".
     */
    private fun handleMxumRequest(message: String?): String {
        val map: Map<String, Any?> = AppUtil.jsonToMap(message!!) ?: return "falid"
        if (map["type"] == "mxum") {
            ReportSender.send(activity, map["data"] as HashMap<*, *>)
            return "success"
        }
        return "falid"
    }
}
