/*
 * Process-wide singleton that configures and drives an anti-addiction flow. The host calls init
 * with an activity, which requests the service date and starts LongRunningService, sets options
 * through chained setters, and then calls start, which resets play time and shows V2LoginDialog on
 * the UI thread. getCallback hands out one lazily built wrapper around the host's
 * AntiAddictionCheckCallback; it clears the activity and dialog managers before forwarding. The
 * user getters read the LoginResult stored by SharePreferenceUtil. The activity is held weakly and
 * is read by start and continuePlay, so init or updateActivity must run before them.
 */
package com.velnelia.opalyer.antiaddictionkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionEntryCallback;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionPageCallback;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog;
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService;

import java.lang.ref.WeakReference;

public class CgAntiAddiction {

    private static CgAntiAddiction cgAntiAddiction;
    private WeakReference<Activity> activityWeakReference;
    /**
     * An empty string means the env is not known yet; getEnv then tries to load it from
     * preferences.
     */
    private String env = "";
    private AntiAddictionCheckCallback antiAddictionCheckCallback;
    private String gameName;
    /**
     * Each image id stays -1 until its setter supplies one.
     */
    private int hadLoginBgImgId = -1;
    private int loginBgImgId = -1;
    private int registerBgImgId = -1;
    private int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
    private int sourcePlatFrom = 1;
    private String sourceGindex;
    private int viewStyle = 1;
    private int gameWidth = 0;
    private int gameHeight = 0;
    private boolean debugMode = false;
    private volatile AntiAddictionEntryCallback entryCallback;
    private boolean needAntiAddiction = true;
    private volatile AntiAddictionCheckCallback defaultCallback;
    private volatile AntiAddictionPageCallback pageCallback;
    private String ageLimitPicPath;
    private String ageLimitTxt;
    private String loginPicPath;


    private CgAntiAddiction() {
    }


    /**
     * Builds the wrapper at most once per non-null check and then reuses it. The host callback is
     * read only when the wrapper is invoked, so a setCallback made later still takes effect.
     */
    public AntiAddictionCheckCallback getCallback() {
        if (defaultCallback == null)
            defaultCallback = new AntiAddictionCheckCallback() {

                @Override
                public void continuePlay() {
                    // continuePlay clears all three managers, while exit below clears only
                    // ActivityManager and BaseDialog.
                    ActivityManager.INSTANCE.clear();
                    BaseDialog.Companion.clear();
                    BaseActivityDialog.Companion.clear();

                    // Play time is reset only when anti-addiction is enabled and the activity is
                    // still alive.
                    if (needAntiAddiction && getActivityWeakReference() != null && getActivityWeakReference().get() != null){
                        SharePreferenceUtil.INSTANCE.resetPlayTime(getActivityWeakReference().get());
                    }

                    if (antiAddictionCheckCallback != null)
                        antiAddictionCheckCallback.continuePlay();
                    // Write the current user info back to preferences in the background
                    ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
                        @Override
                        public void call() {
                            LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(getActivityWeakReference().get());
                            String loginInfo = CgGsonUtil.toJson(loginResult);
                            SharePreferenceUtil.INSTANCE.updateUserInfo(getActivityWeakReference().get(), loginInfo);
                        }
                    });

                }

                @Override
                public void exit() {
                    ActivityManager.INSTANCE.clear();
                    BaseDialog.Companion.clear();

                    if (antiAddictionCheckCallback != null)
                        antiAddictionCheckCallback.exit();
                }
        };
        return defaultCallback;
    }

    /**
     * Returns the existing instance without locking; otherwise it re-checks under the class lock
     * so that only one instance is created there.
     */
    public static CgAntiAddiction getInstance() {
        if (null != cgAntiAddiction) {
            return cgAntiAddiction;
        }
        synchronized (CgAntiAddiction.class) {
            if (null == cgAntiAddiction) {
                cgAntiAddiction = new CgAntiAddiction();
            }
        }
        return cgAntiAddiction;
    }

    public WeakReference<Activity> getActivityWeakReference() {
        return activityWeakReference;
    }

    /**
     * Returns 0 for a null context, no stored user, or a uid of 0, so a result of 0 can also mean
     * that no user is logged in.
     */
    public int getAge(Context context) {

        if(context == null){
            return 0;
        }

        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
        if (loginResult == null || loginResult.getUid() == 0) {
            return 0;
        }

        return loginResult.getAge();
    }

    public String getAgeLimitPicPath() {
        return ageLimitPicPath;
    }

    public String getAgeLimitTxt() {
        return ageLimitTxt;
    }

    public AntiAddictionEntryCallback getEntryCallback() {
        return entryCallback;
    }

    /**
     * Loads the env from preferences only while the field is empty and init has run, then caches
     * it in the field. If the stored value is also empty, the next call tries again.
     */
    public String getEnv() {
        if (env.isEmpty() && activityWeakReference != null) {
            env = SharePreferenceUtil.INSTANCE.getEnv(activityWeakReference.get());
        }
        return env;
    }

    public int getGameHeight() {
        return gameHeight;
    }

    public String getGameName() {
        return gameName;
    }

    public int getGameWidth() {
        return gameWidth;
    }

    public int getHadLoginBgImgId() {
        return hadLoginBgImgId;
    }

    public int getLoginBgImgId() {
        return loginBgImgId;
    }

    public String getLoginPicPath() {
        return loginPicPath;
    }

    public AntiAddictionPageCallback getPageCallback() {
        return pageCallback;
    }

    /**
     * Unlike getUserId, there is no uid check here, so a stored result with uid 0 still yields its
     * password. Appending "" turns the value into text.
     */
    public String getPwd(Context context) {
        if (context == null) {
            return "";
        }
        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
        if (loginResult == null) {
            return "";
        }
        return loginResult.getLoginPassword() + "";
    }

    public int getRegisterBgImgId() {
        return registerBgImgId;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public String getSourceGindex() {
        return sourceGindex;
    }

    public int getSourcePlatFrom() {
        return sourcePlatFrom;
    }

    /**
     * A uid of 0 counts as no user and gives ""; otherwise the uid is returned as decimal text,
     * e.g. 12345 becomes "12345".
     */
    public String getUserId(Context context) {
        if (context == null) {
            return "";
        }

        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
        if (loginResult == null || loginResult.getUid() == 0) {
            return "";
        }

        return loginResult.getUid() + "";
    }

    public String getUserName(Context context) {
        if (context == null) {
            return "";
        }

        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
        if (loginResult == null) {
            return "";
        }
        return loginResult.getLoginName() + "";
    }

    public int getViewStyle() {
        return viewStyle;
    }

    /**
     * A null activity is ignored and any earlier reference is kept. The service is started with
     * the activity that was just stored.
     */
    public CgAntiAddiction init(Activity activity) {
        if (activity == null) {
            return this;
        }

        DateUtil.INSTANCE.getServiceDate();

        this.activityWeakReference = new WeakReference<>(activity);
        Intent intent = new Intent(getActivityWeakReference().get(), LongRunningService.class);
        getActivityWeakReference().get().startService(intent);

        return this;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isNeedAntiAddiction() {
        return needAntiAddiction;
    }

    public CgAntiAddiction setAgeLimitPicPath(String ageLimitPicPath) {
        this.ageLimitPicPath = ageLimitPicPath;
        return this;
    }

    public CgAntiAddiction setAgeLimitTxt(String ageLimitTxt) {
        this.ageLimitTxt = ageLimitTxt;
        return this;
    }

    public CgAntiAddiction setCallback(AntiAddictionCheckCallback callback) {
        this.antiAddictionCheckCallback = callback;
        return this;
    }

    public CgAntiAddiction setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public CgAntiAddiction setEntryCallback(AntiAddictionEntryCallback entryCallback) {
        this.entryCallback = entryCallback;
        return this;
    }

    /**
     * The env is saved to preferences only after init has set the activity. Before that it lives
     * only in the field, where getEnv still returns it because the field is no longer empty.
     */
    public CgAntiAddiction setEnv(String env) {
        this.env = env;
        if (activityWeakReference != null) {
            SharePreferenceUtil.INSTANCE.saveEnv(activityWeakReference.get(), env);
        }
        return this;
    }

    public CgAntiAddiction setGameHeight(int gameHeight) {
        this.gameHeight = gameHeight;
        return this;
    }

    public CgAntiAddiction setGameName(String gameName) {
        this.gameName = gameName;
        return this;
    }

    public CgAntiAddiction setGameWidth(int gameWidth) {
        this.gameWidth = gameWidth;
        return this;
    }

    public CgAntiAddiction setHadLoginBgImgId(int hadLoginBgImgId) {
        this.hadLoginBgImgId = hadLoginBgImgId;
        return this;
    }

    public CgAntiAddiction setLoginBgImgId(int loginBgImgId) {
        this.loginBgImgId = loginBgImgId;
        return this;
    }

    public CgAntiAddiction setLoginPicPath(String loginPicPath) {
        this.loginPicPath = loginPicPath;
        return this;
    }

    public CgAntiAddiction setNeedAntiAddiction(boolean needAntiAddiction) {
        this.needAntiAddiction = needAntiAddiction;
        return this;
    }

    public CgAntiAddiction setPageCallback(AntiAddictionPageCallback pageCallback) {
        this.pageCallback = pageCallback;
        return this;
    }

    public CgAntiAddiction setRegisterBgImgId(int registerBgImgId) {
        this.registerBgImgId = registerBgImgId;
        return this;
    }

    public CgAntiAddiction setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public CgAntiAddiction setSourceGindex(String sourceGindex) {
        this.sourceGindex = sourceGindex;
        return this;
    }

    public CgAntiAddiction setSourcePlatFrom(int sourcePlatFrom) {
        this.sourcePlatFrom = sourcePlatFrom;
        return this;
    }

    public CgAntiAddiction setViewStyle(int viewStyle) {
        this.viewStyle = viewStyle;
        return this;
    }

    /**
     * Needs init or updateActivity first; without it getActivityWeakReference() is null and this
     * line throws a NullPointerException.
     */
    public void start() {
        SharePreferenceUtil.INSTANCE.resetPlayTime(getActivityWeakReference().get());
        //展示登录框
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                Activity activity = activityWeakReference.get();
                if (activity == null) {
                    return;
                }
                new V2LoginDialog(activity).show();
            }
        });
    }

    /**
     * Unlike init, this only replaces the weak reference; it starts no service and requests no
     * date. A null argument is wrapped as is.
     */
    public void updateActivity(Activity activity) {
        this.activityWeakReference = new WeakReference<>(activity);
    }
}
