/*
 * Holds the ad SDK's settings in a fluent builder, where each setter returns this so calls can be
 * chained. The app credentials (public key, app id, app number and secret) are also written to
 * PrefsHelper when set to a non-empty or non-zero value. Their getters fall back to the stored
 * value when the field is unset, so a value saved in an earlier run is still returned. Listeners,
 * env, base URL and HTTPS settings live only in fields. The web view is held weakly, and setting
 * it also registers the JS bridge on it.
 */
package com.velnelia.cgad.config;

import ad.helper.PrefsHelper;

import com.velnelia.cgad.ad.listener.CgAdHomeListener;
import com.velnelia.cgad.ad.listener.CgAdInitListener;
import com.velnelia.cgad.ad.listener.CgAdParamRequestCallback;
import com.velnelia.cgad.ad.listener.CgAdWatchListener;
import com.velnelia.cgad.js.CgAdJsInterface;
import com.velnelia.cgad.js.CgWebView;

import java.lang.ref.WeakReference;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class CgAdSdkConfig {

    /**
     * Preference keys under which setPublicKey, setAppNo, setAppId and setAppSecret save their
     * values through PrefsHelper, and under which the matching getters read them back.
     */
    public static String KEY_OF_APP_NO = "KEY_OF_APP_NO";
    public static String KEY_OF_APP_KEY = "KEY_OF_APP_KEY";
    public static String KEY_OF_APP_ID = "KEY_OF_APP_ID";
    public static String KEY_OF_APP_SECRET = "KEY_OF_APP_SECERT";
    public CgAdHomeListener cgAdHomeListener;
    public CgAdInitListener cgAdInitListener;
    public CgAdWatchListener cgAdWatchListener;
    public CgAdParamRequestCallback cgAdParamRequestCallback;
    public String publicKey;
    public String appId;
    public int appNo;
    public String appSecret;
    public String libName;
    public String env;
    /**
     * The ad server's address ending in "/", e.g. http://127.0.0.1:8765/ad/; unset means the
     * env's host.
     */
    public String baseUrl;
    public HostnameVerifier hostnameVerifier;
    public SSLSocketFactory sslSocketFactory;
    /**
     * Held weakly so this config does not keep the view alive; once the view is collected,
     * getWebView returns null.
     */
    public WeakReference<CgWebView> webViewWeakReference;

    public CgAdSdkConfig setCgAdHomeListener(CgAdHomeListener cgAdHomeListener) {
        this.cgAdHomeListener = cgAdHomeListener;
        return this;
    }

    public CgAdHomeListener getCgAdHomeListener() {
        return cgAdHomeListener;
    }

    public CgAdInitListener getCgAdInitListener() {
        return cgAdInitListener;
    }

    public CgAdSdkConfig setCgAdInitListener(CgAdInitListener cgAdInitListener) {
        this.cgAdInitListener = cgAdInitListener;
        return this;
    }

    public CgAdWatchListener getCgAdWatchListener() {
        return cgAdWatchListener;
    }

    public CgAdSdkConfig setCgAdWatchListener(CgAdWatchListener cgAdWatchListener) {
        this.cgAdWatchListener = cgAdWatchListener;
        return this;
    }

    /**
     * A null or empty field falls back to the value stored under KEY_OF_APP_KEY, so a key saved by
     * an earlier setPublicKey is still returned in a fresh process.
     */
    public String getPublicKey() {
        if(publicKey == null || publicKey.isEmpty()) {
            return PrefsHelper.getString(KEY_OF_APP_KEY);
        }else{
            return publicKey;
        }
    }

    /**
     * Null or empty input is ignored: neither the field nor the stored value changes, so this
     * setter cannot clear a key.
     */
    public CgAdSdkConfig setPublicKey(String publicKey) {
        if(publicKey != null && !publicKey.isEmpty()) {
            this.publicKey = publicKey;
            PrefsHelper.putString(KEY_OF_APP_KEY, publicKey);
        }
        return this;
    }

    /**
     * 0 counts as unset here, so the getter then returns the int stored under KEY_OF_APP_NO.
     */
    public int getAppNo() {
        if(appNo == 0) {
            return PrefsHelper.getInt(KEY_OF_APP_NO);
        }else{
            return appNo;
        }
    }

    /**
     * 0 is ignored, so once a number is stored it cannot be reset to 0 through this setter.
     */
    public CgAdSdkConfig setAppNo(int appNo) {
        if(appNo ==0){
            return this;
        }
        this.appNo = appNo;
        PrefsHelper.putInt(KEY_OF_APP_NO, appNo);
        return this;
    }

    public String getAppId() {
        if(appId == null || appId.isEmpty()) {
            return PrefsHelper.getString(KEY_OF_APP_ID);
        }else{
            return appId;
        }
    }

    /**
     * Like setPublicKey, a null or empty id changes nothing, and a non-empty id is both kept in
     * the field and saved.
     */
    public CgAdSdkConfig setAppId(String appId) {
        if(appId != null && !appId.isEmpty()) {
            this.appId = appId;
            PrefsHelper.putString(KEY_OF_APP_ID, appId);
        }
        return this;
    }

    /**
     * A null or empty field falls back to the value stored under KEY_OF_APP_SECRET.
     */
    public String getAppSecret() {
        if(appSecret == null || appSecret.isEmpty()) {
            return PrefsHelper.getString(KEY_OF_APP_SECRET);
        }else{
            return appSecret;
        }
    }

    /**
     * A null or empty secret leaves both the field and the stored value as they were.
     */
    public CgAdSdkConfig setAppSecret(String appSecret) {
        if(appSecret != null && !appSecret.isEmpty()) {
            this.appSecret = appSecret;
            PrefsHelper.putString(KEY_OF_APP_SECRET, appSecret);
        }
        return this;
    }

    public String getLibName() {
        return libName;
    }

    public CgAdSdkConfig setLibName(String libName) {
        this.libName = libName;
        return this;
    }

    public CgAdParamRequestCallback getCgAdParamRequestCallback() {
        return cgAdParamRequestCallback;
    }

    public CgAdSdkConfig setCgAdParamRequestCallback(CgAdParamRequestCallback cgAdParamRequestCallback) {
        this.cgAdParamRequestCallback = cgAdParamRequestCallback;
        return this;
    }

    public CgAdSdkConfig setEnv(String env) {
        this.env = env;
        return this;
    }

    public String getEnv() {
        return env;
    }

    public CgAdSdkConfig setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Both values are stored exactly as passed, nulls included, and are later read back through
     * the two getters below.
     */
    public CgAdSdkConfig enableHttps(HostnameVerifier hostnameVerifier, SSLSocketFactory sslSocketFactory) {
        this.hostnameVerifier = hostnameVerifier;
        this.sslSocketFactory = sslSocketFactory;
        return this;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }


    /**
     * Passing null stores a reference to null, so getWebView returns null. The bridge is added
     * only for a non-null view, and each call registers a new CgAdJsInterface instance.
     */
    public CgAdSdkConfig setWebView(CgWebView webView) {
        this.webViewWeakReference = new WeakReference<>(webView);
        if(webView != null) {
            webView.cgAddJavascriptInterface(new CgAdJsInterface(), CgAdJsInterface.KEY_OF_CG_AD_JS_BRIDGE);
        }
        return this;
    }

    /**
     * Returns null in three cases: setWebView was never called, it was called with null, or the
     * view has since been collected.
     */
    public CgWebView getWebView(){
        if(null == webViewWeakReference){
            return null;
        }else{
            return webViewWeakReference.get();
        }
    }

}
