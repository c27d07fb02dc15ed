package app.adreport;

import ad.helper.JsonHelper;
import ad.helper.PrefsHelper;
import ad.helper.SystemParamBuilder;
import ad.helper.TimeHelper;

import android.os.Build;
import android.util.Log;

import app.net.HttpUtil2;
import app.net.ResponseCallback;

import com.google.gson.reflect.TypeToken;
import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.ad.data.CgAdAppParam;
import com.velnelia.cgad.ad.data.CgAdBaseResult;
import com.velnelia.cgad.ad.data.CgAdDetail;
import com.velnelia.cgad.ad.data.CgAdSystemParam;
import com.velnelia.cgad.ad.data.CgAdUploadParam;
import com.velnelia.cgad.ad.data.CgAdUserParam;
import com.velnelia.cgad.config.CgAdSdkConfig;

import java.util.HashMap;

public class AdReporter {

    /**
     * Sends one report on a new background thread, so it can be called from any thread and returns
     * at once. A failed report is kept in PrefsHelper under its key, and a successful one
     * is removed from it.
     */
    public static void upload(final CgAdUploadParam uploadParam) {
        new Thread() {
            @Override
            public void run() {
                final CgAdSdkConfig config = CgAdSdk.getInstance().getConfig();
                HashMap<String, String> map = new HashMap<>();
                map.put("appId", config.getAppId());
                String encryptedAuth = HttpUtil2.encryptParams(uploadParam);
                if (encryptedAuth == null || encryptedAuth.isEmpty()) {
                    if (config.getCgAdInitListener() != null) {
                        config.getCgAdInitListener().initFail("init config error");
                    }
                }
                map.put("auth", encryptedAuth);
                ResponseCallback<CgAdBaseResult<String>> responseHandler = new ResponseCallback<CgAdBaseResult<String>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(Exception e) {
                        reportLog("v1/advertisementReport/reportInfo", e.getMessage());
                        Log.d(CgAdSdk.logTag, e.toString());
                        // Keep the failed report for a later retry while the store is small
                        if(PrefsHelper.count() <= 20) {
                            PrefsHelper.putObject(uploadParam.getKey() + "", uploadParam);
                        }
                    }

                    @Override
                    public void onSuccess(CgAdBaseResult<String> result) {
                        // A success flag alone is not enough. Null data counts as a failure and
                        // the report is kept for retry.
                        if (result.isSuccess() && result.getData() != null) {
                            Log.d(CgAdSdk.logTag, "上传成功");
                            PrefsHelper.remove(uploadParam.getKey() + "");
                        } else {
                            reportLog("v1/advertisementReport/reportInfo", result.getMessage());
                            Log.d(CgAdSdk.logTag, "上传失败" + result.getMessage());
                            if(PrefsHelper.count() <= 20) {
                                PrefsHelper.putObject(uploadParam.getKey() + "", uploadParam);
                            }
                        }
                    }
                };
                HttpUtil2.postForm("v1/advertisementReport/reportInfo", HttpUtil2.buildQuery(map), new TypeToken<CgAdBaseResult<String>>() {}.getType(), responseHandler);
            }
        }.start();
    }

    /**
     * A null ad sends nothing. Both millisecond values are cut down by integer division, so 1999
     * ms becomes 1 s and anything under 1000 ms becomes 0.
     */
    public static void reportAdEvent(String event, int gindex, CgAdDetail ad, int watchSecond, int duration){
        if(ad == null){
            return;
        }
        CgAdSystemParam systemParam = SystemParamBuilder.buildSystemParam();
        // Times arrive in milliseconds and are reported in seconds
        systemParam.set$watch_second(watchSecond / 1000);
        systemParam.set$ad_duration(duration / 1000);
        systemParam.set$ad_id(ad.getAdvertisingNo());
        systemParam.set$event(event);
        CgAdUserParam userParam = new CgAdUserParam();
        userParam.setGindex(gindex);
        userParam.setPlatform_name("Android");
        CgAdAppParam appParam = new CgAdAppParam();
        appParam.setApplicationNo(ad.getApplicationNo());
        appParam.setUid(3);
        CgAdSdkConfig config = CgAdSdk.getInstance().getConfig();
        CgAdUploadParam param = new CgAdUploadParam();
        param.setAppId(config.getAppId());
        param.setSystem_param(systemParam);
        param.setTimestamp(TimeHelper.currentTimeSeconds());
        param.setParam(appParam);
        param.setUser_param(userParam);
        // The key is a millisecond timestamp never handed out twice, which is also what upload uses
        // to save and remove the pending entry, so two events in one second keep their own entries.
        param.setKey(nextKey());
        AdReporter.upload(param);
    }

    public static long lastKey;

    public static synchronized long nextKey() {
        lastKey = Math.max(lastKey + 1, System.currentTimeMillis());
        return lastKey;
    }

    /**
     * Failures here are dropped and never stored for retry, so calling this from the upload error
     * paths cannot feed back into PrefsHelper.
     */
    public static void reportLog(String path, String msg){
        HashMap<String, String> map = new HashMap<>();
        map.put("model", Build.BRAND + Build.MODEL);
        map.put("path", path);
        map.put("msg", msg);
        String json = JsonHelper.toJson(map);
        // The inner fields are already encoded into json, so the map can be reused for the outer
        // request.
        map.clear();
        map.put("appId", CgAdSdk.getInstance().getConfig().getAppId());
        map.put("logAuth", json);
        HttpUtil2.post("advertisingInfo/addAdvertisingLogInfo",
                JsonHelper.toJson(map),
                new TypeToken<CgAdBaseResult<Boolean>>() {
                }.getType(),
                new ResponseCallback<CgAdBaseResult<Boolean>>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onSuccess(CgAdBaseResult<Boolean> result) {
                        if (result.isSuccess() && result.getData() != null) {
                            Log.d(CgAdSdk.logTag, "上传日志成功");
                        }
                    }
                });
    }
}
