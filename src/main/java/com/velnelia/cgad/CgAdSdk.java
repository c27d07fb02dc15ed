/*
 * Holds one shared SDK object with its config, fetches app details from the server and opens a
 * full-screen ad player. init encrypts an auth object holding a timestamp and the app secret, then
 * queries the server. On success it stores the returned application number, notifies the init
 * listener and re-uploads stored report records in the background; on failure it reports the
 * message and calls initFail. openAdPage picks a landscape or portrait player from the device
 * orientation and returns an id derived from uptime.
 */
package com.velnelia.cgad;

import ad.helper.ReadRecords;
import ad.helper.TaskDispatcher;
import ad.helper.TimeHelper;
import app.net.HttpUtil2;
import app.net.ResponseCallback;
import app.ad.play.CgAdPlayActivity;
import app.adreport.AdReporter;
import app.task.Task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.velnelia.cgad.ad.data.CgAdAuth;
import com.velnelia.cgad.ad.data.CgAdBaseResult;
import com.velnelia.cgad.ad.data.CgAdDetail;
import com.velnelia.cgad.ad.data.CgAdUploadParam;
import com.velnelia.cgad.config.CgAdSdkConfig;
import com.velnelia.cgad.player.CgAdLandScapePlayActivity;
import com.velnelia.cgad.player.CgAdPortraitScapePlayActivity;
import com.velnelia.cgad.util.CgInitContentProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class CgAdSdk {
    public static String logTag = "CgAdSdkLog";
    public CgAdSdkConfig config;
    @SuppressLint("StaticFieldLeak")
    public static volatile CgAdSdk instance = null;

    public CgAdSdk() {
        config = new CgAdSdkConfig();
    }

    public static CgAdSdk getInstance() {
        if (instance == null) {
            synchronized (CgAdSdk.class) {
                if (instance == null) {
                    instance = new CgAdSdk();
                }
            }
        }
        return instance;
    }

    public CgAdSdkConfig getConfig() {
        return config;
    }

    public void init() {
        TimeHelper.syncServerTime();
        Log.d(logTag, "init config start");
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", config.getAppId());
        params.put("platform_name", "android");
        CgAdAuth auth = new CgAdAuth();
        auth.setTimestamp((int) TimeHelper.currentTimeSeconds());
        auth.setAppSecret(config.getAppSecret());
        String encryptedAuth = HttpUtil2.encryptParams(auth);
        // If encryption yields null or empty, the listener gets initFail and no request is sent.
        if (encryptedAuth == null || encryptedAuth.isEmpty()) {
            if (config.getCgAdInitListener() != null) {
                config.getCgAdInitListener().initFail("init config error");
            }
            return;
        }
        params.put("auth", encryptedAuth);
        HttpUtil2.<CgAdBaseResult<CgAdDetail>>get("advertisingInfo/getAdvertisingInfoRandom", HttpUtil2.buildQuery(params), new TypeToken<CgAdBaseResult<CgAdDetail>>() {
        }.getType(), new ResponseCallback<CgAdBaseResult<CgAdDetail>>() {
            @Override
            public void onStart() {
                Log.d(logTag, "init query onStart");
            }

            @Override
            public void onNext(CgAdBaseResult<CgAdDetail> result) {
                Log.d(logTag, "init query onNext");
                // Only a success flag with non-null data counts; a success without data goes to
                // the failure branch below.
                if (result.isSuccess() && result.getData() != null) {
                    int applicationNo = result.getData().getApplicationNo();
                    getConfig().setAppNo(applicationNo);
                    if (getConfig().getCgAdInitListener() != null) {
                        getConfig().getCgAdInitListener().initSuccess();
                    }

                    // Re-upload the stored records with a fresh timestamp
                    new TaskDispatcher().runInBackground(new Task() {
                        @Override
                        public void run() {
                            ArrayList<CgAdUploadParam> pending = ReadRecords.getUploadParams();
                            if (pending == null || pending.isEmpty()) {
                                return;
                            }
                            for (CgAdUploadParam param : pending) {
                                // Each record gets the current time just before its own upload, so
                                // timestamps can differ between records.
                                param.setTimestamp(TimeHelper.currentTimeSeconds());
                                AdReporter.upload(param);
                            }
                        }
                    });
                } else {
                    // The server message goes both to the remote log and to the listener.
                    AdReporter.reportLog("advertisingInfo/getAdvertisingInfoRandom", result.getMessage());
                    if (getConfig().getCgAdInitListener() != null) {
                        getConfig().getCgAdInitListener().initFail(result.getMessage());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // Transport failure: logged locally and remotely, and initFail receives the
                // exception's full toString rather than only its message.
                Log.d(logTag, "init query onError" + e.toString());
                AdReporter.reportLog("advertisingInfo/getAdvertisingInfoRandom", e.getMessage());
                if (getConfig().getCgAdInitListener() != null) {
                    getConfig().getCgAdInitListener().initFail(e.toString());
                }
            }
        });
    }

    /**
     * 弹出广告页面
     */
    public String openAdPage(String rewardParamStr) {
        Context context = CgInitContentProvider.appContext;

        int orientation = context.getResources().getConfiguration().orientation;
        // Seconds since boot as a decimal string, for example an uptime of 125400 ms gives "125".
        // It is passed as the request-code extra and returned to the caller.
        String clid = "" + SystemClock.elapsedRealtime() / 1000L;
        // Any non-landscape configuration picks portrait.
        startPlayActivity(context, orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, true, clid, rewardParamStr);
        return clid;
    }

    /**
     * Only SCREEN_ORIENTATION_LANDSCAPE opens the landscape player; any other value opens the
     * portrait one. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
     * non-activity context.
     */
    public final void startPlayActivity(Context context, int orientation, boolean isFullScreen, String clid, String rewardParamStr) {
        Intent intent;
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            intent = new Intent(context, CgAdLandScapePlayActivity.class);
        } else {
            intent = new Intent(context, CgAdPortraitScapePlayActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A reward string that is not a plain integer, including null, throws here. The
            // exception is printed and the intent goes out without the game index extra.
            int gameIndex = Integer.parseInt(rewardParamStr);
            intent.putExtra(CgAdPlayActivity.gameIndexKey, gameIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra(CgAdPlayActivity.fullScreenKey, isFullScreen);
        intent.putExtra(CgAdPlayActivity.requestCodeKey, clid);
        context.startActivity(intent);
    }

    /**
     * Static accessor equivalent to calling getConfig on the given object; a null argument throws.
     */
    public static CgAdSdkConfig getConfigOf(CgAdSdk cgAdSdk) {
        return cgAdSdk.getConfig();
    }
}
