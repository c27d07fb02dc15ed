/*
 * Shows one web page in a WebView, taking its address and header title from the "url" and "title"
 * intent extras. Callers start it through the static launcher, which uses startActivityForResult
 * with their request code. onCreate inflates the layout, configures the WebView, sets the title
 * text and then loads the URL. Leaving through the back icon or finish reports RESULT_OK, and
 * onDestroy destroys the WebView.
 */
package com.lanvilia.alone.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvilia.alone.R;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public class WebActivity extends AppCompatActivity {
    /**
     * Shared launcher instance; the marker argument is ignored and only selects the public
     * constructor.
     */
    public static final WebLauncher launcher = new WebLauncher(null);

    /**
     * Both lazies read their extra from getIntent() on first access and then keep that value; a
     * missing extra becomes the empty string.
     */
    private final Lazy urlLazy;
    private final Lazy titleLazy;

    public Map<Integer, View> viewCache;

    {
        urlLazy = LazyKt.lazy(new Function0<String>() {
            @Override
            public String invoke() {
                String stringExtra = getIntent().getStringExtra("url");
                return stringExtra == null ? "" : stringExtra;
            }
        });

        titleLazy = LazyKt.lazy(new Function0<String>() {
            @Override
            public String invoke() {
                String stringExtra = getIntent().getStringExtra("title");
                return stringExtra == null ? "" : stringExtra;
            }
        });

        viewCache = new LinkedHashMap();
    }

    private final String getUrl() {
        return (String) urlLazy.getValue();
    }

    private final String getPageTitle() {
        return (String) titleLazy.getValue();
    }


    /**
     * Returns the cached view if present, otherwise looks it up with findViewById and caches it
     * only when found, so an absent id is searched again on each call and yields null.
     */
    public View findView(int resId){
        View result = viewCache.get(resId);
        if (result == null) {
            result = findViewById(resId);
            if (result == null) {
                result = null;
            } else {
                viewCache.put(resId, result);
            }
        }
        return result;
    }

    /**
     * Must run after setContentView because every lookup goes through findView. Geolocation and
     * app-cache data go under private app directories obtained with getDir, which creates them
     * when absent.
     */
    @SuppressLint("JavascriptInterface")
    protected final void initWebView() {
        ((ImageView) findView(R.id.iv_back_icon)).setOnClickListener(view -> {
            finish();
        });
        WebSettings settings = ((WebView) findView(R.id.web_view)).getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); // 自适应屏幕
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(getDir("database", MODE_PRIVATE).getPath());
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        // 开启 Application Caches 功能
        settings.setAppCacheEnabled(true);
        settings.setAppCacheMaxSize(1024 * 1024 * 1024);// 设置缓冲大小，我设的是1024M
        String cacheDirPath = getDir("cache", MODE_PRIVATE).getPath();
        settings.setAppCachePath(cacheDirPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0以上开启混合模式加载
            ((WebView) findView(R.id.web_view)).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        ((WebView) findView(R.id.web_view)).setWebChromeClient(new WebChromeClient());
        ((WebView) findView(R.id.web_view)).setWebViewClient(new WebPageClient());
    }

    @Override
    public void finish() {
        // Set before super.finish so the caller of startActivityForResult receives RESULT_OK on
        // every exit that goes through finish, including the back icon.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_layout);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Fullscreen is cleared only when the activity requests portrait; other orientations keep
        // their existing window flags.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { //竖屏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Settings and clients are installed before loadUrl below, so the first page already uses
        // them.
        initWebView();
        TextView tvTitle = (TextView) findView(R.id.tv_webview_title);
        tvTitle.setText(getPageTitle());

        ((WebView) findView(R.id.web_view)).loadUrl(getUrl());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // findView returns the cached WebView here; the null check covers a layout where it was
        // never found.
        if (findView(R.id.web_view) != null) {
            ((WebView) findView(R.id.web_view)).destroy();
        }
    }

    public static final class WebLauncher {
        private WebLauncher() {
        }

        public WebLauncher(DefaultConstructorMarker marker) {
            this();
        }

        public final void launch(Activity activity, int requestCode, String url, String title) {
            // A null activity makes launch do nothing; a null url or title still launches, and the
            // activity falls back to empty strings.
            if (activity == null) {
                return;
            }
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
