/*
 * Static helpers that get a random account or log in against the user service, store the returned
 * LoginResult as JSON through SharePreferenceUtil, and report the outcome through a Func1<Boolean>
 * callback. There are two pairs. getLaunchRandomUser and getRandomUser request a random login name
 * by GET, and both skip the request when a stored user already has a non-empty login name. login
 * and launchLogin post the credentials as a JSON body. The "launch" variants are silent.
 * getRandomUser and login show a delayed progress dialog, toasts and report events, and login also
 * routes the player by age. Every request is started from a task posted through
 * ThreadSwitchHelper.doOnUiThread.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.lanvilia.alone.net.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.WhiteScreenDialog;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.Func1;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager;

import java.util.HashMap;

/**
 * Holds no fields. Calls share state only through the user info stored by SharePreferenceUtil,
 * which a successful random-user call writes and later calls read back, and through the
 * CgAntiAddiction singleton.
 */
public class NetRequestManager {
    /**
     * Silent variant: no dialog, toast or data report. If activity is null it returns without
     * invoking successCallback, so the caller gets no answer in that case.
     */
    public static void getLaunchRandomUser(final Activity activity, final String deviceId, final Func1<Boolean> successCallback) {
        if (activity == null) return;
        // A stored user with a non-empty login name short-circuits to true with no network call.
        // The call is made when no user is stored, or when the login name is null or "".
        LoginResult userInfo = SharePreferenceUtil.INSTANCE.getUserInfo(activity);
        if (userInfo != null) {
            String loginName = userInfo.getLoginName();
            if (loginName != null && !loginName.isEmpty()) {
                successCallback.call(true);
                return;
            }
        }
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                HashMap<String, String> params = new HashMap<>();
                // TextUtils.isEmpty is true for both null and "". Either way a phone id generated
                // from the activity is sent in place of the caller's device id.
                params.put("deviceId", TextUtils.isEmpty(deviceId) ? HttpUtil.generatePhoneId(activity) : deviceId);
                // The "" + concatenation turns each source value into its string form, because the
                // query map holds only strings.
                params.put("sourcePlatFrom", "" + CgAntiAddiction.getInstance().getSourcePlatFrom());
                params.put("sourceGindex", "" + CgAntiAddiction.getInstance().getSourceGindex());
                // The anonymous TypeToken subclass keeps the generic type BaseResult<LoginResult>,
                // so the response can be deserialized with its nested data type.
                HttpUtil.get("apiuser/v1/independent/user/getLoginNameRandomNew",
                        HttpUtil.formatQueryData(params),
                        new TypeToken<BaseResult<LoginResult>>() {
                        }.getType(), new NetCallback<BaseResult<LoginResult>>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onError(Exception ex) {
                                successCallback.call(false);
                            }

                            @Override
                            public void onNext(BaseResult<LoginResult> result) {
                                // A null or non-ok result reports false and leaves the stored user
                                // info as it was.
                                if (result == null || !result.isOk()) {
                                    successCallback.call(false);
                                    return;
                                }
                                LoginResult data = result.getData();
                                if (data != null) {
                                    // The whole LoginResult is saved as JSON. Once it carries a
                                    // login name, the next call to either random-user method
                                    // returns true at the cache check.
                                    String loginResultString = CgGsonUtil.toJson(data);
                                    SharePreferenceUtil.INSTANCE.updateUserInfo(activity, loginResultString);
                                    successCallback.call(true);
                                } else {
                                    successCallback.call(false);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Interactive variant of getLaunchRandomUser. "login_page" is reported before the cache check,
     * so it is reported on every call with a non-null activity, even when the stored user is
     * reused.
     */
    public static void getRandomUser(final Activity activity, final String deviceId, final Func1<Boolean> successCallback) {
        if (activity == null) return;
        DataReportManager.INSTANCE.reportData(activity,"login_page");
        LoginResult userInfo = SharePreferenceUtil.INSTANCE.getUserInfo(activity);
        if (userInfo != null) {
            String loginName = userInfo.getLoginName();
            if (loginName != null && !loginName.isEmpty()) {
                successCallback.call(true);
                return;
            }
        }
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                // The dialog is created here but only shown by the delayed task below, and only if
                // the request is still pending.
                final ProgressBarDialog progressBarDialog = new ProgressBarDialog(activity);
                HashMap<String, String> params = new HashMap<>();
                params.put("deviceId", TextUtils.isEmpty(deviceId) ? HttpUtil.generatePhoneId(activity) : deviceId);
                params.put("sourcePlatFrom", "" + CgAntiAddiction.getInstance().getSourcePlatFrom());
                params.put("sourceGindex", "" + CgAntiAddiction.getInstance().getSourceGindex());
                String query = HttpUtil.formatQueryData(params);
                // set once the request has finished, so the delayed progress dialog is not shown
                final boolean[] requestDone = {false};
                // Runs 600 ms later. If the response arrived first, for example after 300 ms,
                // requestDone[0] is already true and the dialog is never shown. A one-element
                // array is used because the anonymous classes can only capture effectively final
                // locals, yet the callbacks must change the flag.
                ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override
                    public void call() {
                        if (!requestDone[0]) {
                            progressBarDialog.showProgress();
                        }
                    }
                }, 600L);

                HttpUtil.get("apiuser/v1/independent/user/getLoginNameRandomNew",
                        query,
                        new TypeToken<BaseResult<LoginResult>>() {
                        }.getType(), new NetCallback<BaseResult<LoginResult>>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onError(Exception ex) {
                                // The flag is set before dismissing, so a delayed show that has
                                // not run yet will not reopen the dialog after the error.
                                requestDone[0] = true;
                                progressBarDialog.dismissProgress();
                                DataReportManager.INSTANCE.reportData(activity,"getuser_error");
                                successCallback.call(false);
                            }

                            @Override
                            public void onNext(BaseResult<LoginResult> result) {
                                requestDone[0] = true;
                                // A null result and a non-ok result are handled the same way:
                                // report "getuser_error", toast, dismiss, and report false.
                                if (result == null) {
                                    DataReportManager.INSTANCE.reportData(activity,"getuser_error");
                                    ToastUtil.toast(activity, "注册失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                    return;
                                }
                                if (!result.isOk()) {
                                    DataReportManager.INSTANCE.reportData(activity,"getuser_error");
                                    ToastUtil.toast(activity, "注册失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                    return;
                                }

                                LoginResult data = result.getData();

                                // On success the callback fires before the dialog is dismissed
                                // below.
                                if (data != null) {
                                    String loginResultString = CgGsonUtil.toJson(data);
                                    SharePreferenceUtil.INSTANCE.updateUserInfo(activity, loginResultString);
                                    successCallback.call(true);
                                } else {
                                    DataReportManager.INSTANCE.reportData(activity,"getuser_error");
                                    ToastUtil.toast(activity, "注册失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                }
                                // Dismisses the dialog after success. On the null-data path,
                                // dismissProgress has already run in the else branch, so this is a
                                // second call.
                                progressBarDialog.dismissProgress();
                            }
                        });
            }
        });
    }

    /**
     * Unlike the random-user methods, a null activity is answered with false. On a successful
     * login successCallback is never called. The result reaches the game through the age dialogs
     * or continuePlay.
     */
    public static void login(final Activity activity, final String id, final String password, final Func1<Boolean> successCallback) {
        if (activity == null) {
            successCallback.call(false);
            return;
        }
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                final ProgressBarDialog progressBarDialog = new ProgressBarDialog(activity);
                // Same 600 ms delayed-dialog scheme as getRandomUser. The flag is set first in
                // each response path.
                final boolean[] requestDone = {false};
                ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override
                    public void call() {
                        if (!requestDone[0]) {
                            progressBarDialog.showProgress();
                        }
                    }
                }, 600L);
                // Credentials are sent as a JSON body built with Gson's JsonObject, which handles
                // escaping of the values.
                JsonObject requestParams = new JsonObject();
                requestParams.addProperty("loginName", id);
                requestParams.addProperty("loginPassword", password);
                HttpUtil.post("apiuser/v1/independent/user/login",
                        requestParams.toString(),
                        new TypeToken<BaseResult<LoginResult>>() {
                        }.getType(), new NetCallback<BaseResult<LoginResult>>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onError(Exception ex) {
                                requestDone[0] = true;
                                progressBarDialog.dismissProgress();
                                // The current network status chooses the path. When offline, the
                                // player is held and then let through. When online, this is a
                                // plain login failure.
                                boolean connected = HttpUtil.checkNetStatus();
                                if (!connected) {
                                    // Offline path. The progress dialog is shown again after being
                                    // dismissed just above. successCallback is not called anywhere
                                    // on this path.
                                    ToastUtil.toast(activity, "网络异常, 60s后重试");
                                    progressBarDialog.showProgress();

                                    // Delay is 2 * 30 * 1000 = 60000 ms, matching the 60 s in the
                                    // toast. The chain then waits 2000 ms before showing the white
                                    // screen and another 2000 ms before continuing, about 64 s in
                                    // total.
                                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                        @Override
                                        public void call() {
                                            progressBarDialog.dismissProgress();
                                            ToastUtil.toast(activity, "网络异常,重试失败");
                                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                                @Override
                                                public void call() {
                                                    WhiteScreenDialog whiteScreenDialog = new WhiteScreenDialog(activity);
                                                    whiteScreenDialog.showProgress();
                                                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                                        @Override
                                                        public void call() {
                                                            whiteScreenDialog.dismissProgress();
                                                            // Hands control back to the game through
                                                            // continuePlay even though the login never
                                                            // succeeded.
                                                            CgAntiAddiction.getInstance().getCallback().continuePlay();
                                                        }
                                                    }, 2000L);
                                                }
                                            }, 2000L);
                                        }
                                    }, 2 * 30 * 1000L);
                                } else {
                                    // Network is reachable but the request failed. The dialog was
                                    // already dismissed above.
                                    ToastUtil.toast(activity, "登录失败");
                                    successCallback.call(false);
                                }

                            }

                            @Override
                            public void onNext(BaseResult<LoginResult> result) {
                                requestDone[0] = true;
                                // A null result and a non-ok result both toast, dismiss and report
                                // false. The stored user info is not touched.
                                if (result == null) {
                                    ToastUtil.toast(activity, "登录失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                    return;
                                }
                                if (!result.isOk()) {
                                    ToastUtil.toast(activity, "登录失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                    return;
                                }

                                LoginResult data = result.getData();
                                if (data != null) {
                                    // The page callback is optional and is only notified when one
                                    // is set.
                                    if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                                        CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                                    }
                                    // The login time, as SystemClock.elapsedRealtime()
                                    // milliseconds since boot, and the entered password are stored
                                    // with the user info. Any exception is printed and swallowed,
                                    // so the age routing below still runs.
                                    try {
                                        data.setTime(SystemClock.elapsedRealtime());
                                        data.setLoginPassword(password);
                                        String loginResultString = CgGsonUtil.toJson(data);
                                        SharePreferenceUtil.INSTANCE.updateUserInfo(activity, loginResultString);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // With anti-addiction on, age 16 gets PlayLimitTipDialog, age
                                    // 0 gets RealNameTipDialog, and age 25 goes to continuePlay.
                                    // Because the first test is age < 18 && age != 0, any negative
                                    // age also gets the limit dialog.
                                    int age = data.getAge();
                                    if (CgAntiAddiction.getInstance().isNeedAntiAddiction()) {
                                        if (age < 18 && age != 0) {
                                            PlayLimitTipDialog playLimitTipDialog = new PlayLimitTipDialog(activity);
                                            playLimitTipDialog.build().show();
                                        } else {
                                            if (age == 0) {
                                                RealNameTipDialog realNameTipDialog = new RealNameTipDialog(activity, true);
                                                realNameTipDialog.build().show();
                                            } else {
                                                CgAntiAddiction.getInstance().getCallback().continuePlay();
                                            }
                                        }
                                    } else {
                                        // With anti-addiction off, the age is ignored and play
                                        // continues.
                                        CgAntiAddiction.getInstance().getCallback().continuePlay();
                                    }
                                    // Reported on every non-null data response, whichever of the
                                    // three age outcomes was chosen.
                                    DataReportManager.INSTANCE.reportData(activity,"login_success");
                                } else {
                                    // Same failure handling as the null and non-ok cases above.
                                    progressBarDialog.dismissProgress();
                                    ToastUtil.toast(activity, "登录失败");
                                    successCallback.call(false);
                                }
                                // Also runs after the failure branch, which already dismissed the
                                // dialog.
                                progressBarDialog.dismissProgress();
                            }
                        });
            }
        });
    }

    /**
     * Silent login used at launch, with the same request and storage as login. Unlike login, it
     * reports true to successCallback on success and shows no dialog, toast or age routing, and it
     * sends no report event.
     */
    public static void launchLogin(final Activity activity, final String id, final String password,
                                   final Func1<Boolean> successCallback) {
        if (activity == null) {
            successCallback.call(false);
            return;
        }
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                JsonObject requestParams = new JsonObject();
                requestParams.addProperty("loginName", id);
                requestParams.addProperty("loginPassword", password);
                HttpUtil.post("apiuser/v1/independent/user/login",
                        requestParams.toString(),
                        new TypeToken<BaseResult<LoginResult>>() {
                        }.getType(), new NetCallback<BaseResult<LoginResult>>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onError(Exception ex) {
                                // No network check here. Any error is just reported as false.
                                successCallback.call(false);
                            }

                            @Override
                            public void onNext(BaseResult<LoginResult> result) {
                                if (result == null) {
                                    successCallback.call(false);
                                    return;
                                }
                                if (!result.isOk()) {
                                    successCallback.call(false);
                                    return;
                                }

                                LoginResult data = result.getData();
                                if (data != null) {
                                    if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                                        CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                                    }
                                    // The login time and the password are stored as in login.
                                    // Storing failures are printed, and true is still reported,
                                    // because the server already accepted the credentials.
                                    try {
                                        data.setTime(SystemClock.elapsedRealtime());
                                        data.setLoginPassword(password);
                                        String loginResultString = CgGsonUtil.toJson(data);
                                        SharePreferenceUtil.INSTANCE.updateUserInfo(activity, loginResultString);
                                        successCallback.call(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        successCallback.call(true);
                                    }
                                } else {
                                    // An ok response without data counts as a failed login.
                                    successCallback.call(false);
                                }

                            }
                        });
            }
        });
    }

}
