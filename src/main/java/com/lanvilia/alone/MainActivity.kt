package com.lanvilia.alone

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.analytics.UmengAnalytics
import com.lanvilia.alone.sal.GameStarter
import com.velnelia.cgad.CgAdSdk
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction

/**
 * The launcher: holds the game view and starts the kit and the ad SDK before the game. The game
 * plays only after the kit's login lets it (continuePlay).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var gameStarter: GameStarter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        val container = FrameLayout(this)
        setContentView(container)

        // The kit needs this activity before its login can start.
        CgAntiAddiction.getInstance().init(this)
        CgAdSdk.getInstance().getConfig()
            .setAppId(getString(R.string.cg_ad_app_id))
            .setAppSecret(getString(R.string.cg_ad_app_secret))
            .setPublicKey(getString(R.string.cg_ad_public_key))
            .setBaseUrl(getString(R.string.cg_ad_base_url))
            .setLibName(getString(R.string.cg_ad_lib_name))
            .setCgAdParamRequestCallback { if (CgAntiAddiction.getInstance().getUserId(this).isNotEmpty()) 1 else 0 }
        CgAdSdk.getInstance().init()

        // The game's canvas size (960x540), so the game runs in landscape.
        gameStarter = GameStarter(this, container, 960, 540).also { it.setupAntiAddiction() }
    }

    override fun onResume() {
        super.onResume()
        gameStarter.onResume()
        UmengAnalytics.tracker.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        gameStarter.onPause()
        UmengAnalytics.tracker.onPause(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        gameStarter.onActivityResult(requestCode, resultCode, data)
    }

    fun exitApp() {
        UmengAnalytics.tracker.killProcess(this)
        finishAffinity()
        Process.killProcess(Process.myPid())
    }
}
