package com.velnelia.cgad.js;

import com.velnelia.cgad.CgAdSdk;

import org.json.JSONObject;

/**
 * The JS bridge of the config's CgWebView: watch results are handed to the page's
 * cgAdWatchSuccess(requestCode) and cgAdWatchFail(requestCode, msg) functions.
 */
public class CgAdJsInterface {
    public static String KEY_OF_CG_AD_JS_BRIDGE = "CgAdJsBridge";

    public static void callJsAdWatchSuccess(String requestCode) {
        callJs("cgAdWatchSuccess(" + JSONObject.quote(requestCode) + ")");
    }

    public static void callJsAdWatchFail(String requestCode, String msg) {
        callJs("cgAdWatchFail(" + JSONObject.quote(requestCode) + "," + JSONObject.quote(msg) + ")");
    }

    /**
     * Does nothing when no web view is set. The play activity calls it on the main thread.
     */
    private static void callJs(String script) {
        CgWebView webView = CgAdSdk.getInstance().getConfig().getWebView();
        if (webView != null) {
            webView.cgEvaluateJavascript(script);
        }
    }
}
