package com.velnelia.cgad.js;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView the SDK can register its JS bridge on and push watch results into.
 */
public class CgWebView extends WebView {
    public CgWebView(Context context) {
        super(context);
    }

    public void cgAddJavascriptInterface(Object object, String name) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(object, name);
    }

    public void cgEvaluateJavascript(String script) {
        evaluateJavascript(script, null);
    }
}
