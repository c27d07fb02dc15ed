/*
 * Real-name certification dialog that collects a name and an 18-character ID number and checks
 * them locally before sending them with the user id and source `gindex` to the certification
 * endpoint. A lazily created `ProgressBarDialog` is shown while the request runs. On success, the
 * returned age and birthday are written into the cached user info, the dialog closes, and play
 * continues if `needContinue` is set. Failures show a toast and allow resubmission. While one is
 * up, a further `show()` does nothing; a show that takes effect reports a page-view event.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.lanvilia.alone.net.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RealNameTipDialog extends BaseDialog {
    /**
     * When true, a successful certification also calls `continuePlay()`; the one-argument
     * constructor passes false.
     */
    private final boolean needContinue;
    /**
     * One spinner per dialog, created only when the first request starts.
     */
    private final Lazy<ProgressBarDialog> progressBarDialogLazy;

    private ProgressBarDialog getProgressBarDialog() {
        return progressBarDialogLazy.getValue();
    }

    public RealNameTipDialog(Context context, boolean needContinue) {
        super(context);
        this.needContinue = needContinue;
        progressBarDialogLazy = LazyKt.lazy(() -> new ProgressBarDialog(context));
    }

    public RealNameTipDialog(Context context) {
        this(context, false);
    }

    /**
     * Blocks duplicate submissions while a request is in flight; every callback branch clears it
     * first so the user can retry.
     */
    private boolean startRealName = false;

    private void realName(final String idCard, String userName, final String userId) {
        if (startRealName) {
            return;
        }
        startRealName = true;
        Map<String, String> map = new HashMap<>();
        // Only the name is URL-encoded as UTF-8. If encoding throws, the original name is sent
        // unchanged.
        try {
            userName = URLEncoder.encode(userName, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("idCard", idCard);
        map.put("userName", userName);
        map.put("uId", userId);
        // Appending "" turns the numeric `gindex` into the string the map requires.
        map.put("gindex", CgAntiAddiction.getInstance().getSourceGindex() + "");
        // Incrementing only when not already visible keeps the spinner's count at one for this
        // request.
        if (!getProgressBarDialog().isShowing()) {
            getProgressBarDialog().showProgress();
        }
        // `RealNameResultType` supplies the full generic type so the response is parsed as
        // `BaseResult<LoginResult>`.
        HttpUtil.get("apiuser/v1/independent/user/certificationUser", HttpUtil.formatQueryData(map), new RealNameResultType().getType(), new NetCallback<BaseResult<LoginResult>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(Exception e) {
                startRealName = false;
                getProgressBarDialog().dismissProgress();
                ToastUtil.toast(getContext(), "实名失败");
            }

            @Override
            public void onNext(BaseResult<LoginResult> result) {
                startRealName = false;
                // A null result is treated like a failed request.
                if (result == null) {
                    getProgressBarDialog().dismissProgress();
                    ToastUtil.toast(getContext(), "实名失败");
                    return;
                }
                if (!result.isOk()) {
                    getProgressBarDialog().dismissProgress();
                    String errorMsg = result.getErrorMsg();
                    ToastUtil.toast(getContext(), errorMsg != null ? errorMsg : "实名失败");
                    return;
                }
                // An OK result without data still counts as failure: a toast is shown and the
                // dialog stays open.
                LoginResult data = result.getData();
                if (data != null) {
                    DataReportManager.INSTANCE.reportData(getContext(), "realname_succes");
                    int age = data.getAge();
                    String birthday = data.getBirthday();
                    // The server's age and birthday are copied into the cached user info, which is
                    // re-serialized and stored back.
                    LoginResult userInfo = SharePreferenceUtil.INSTANCE.getUserInfo(getContext());
                    if (userInfo != null) {
                        userInfo.setAge(age);
                    }
                    if (userInfo != null) {
                        userInfo.setBirthday(birthday);
                    }
                    String userInfoJson = CgGsonUtil.toJson(userInfo);
                    SharePreferenceUtil.INSTANCE.updateUserInfo(getContext(), userInfoJson);

                    // Closed before `continuePlay()` so the game resumes without this dialog on
                    // top.
                    dismiss();
                    if (getNeedContinue()) {
                        CgAntiAddiction.getInstance().getCallback().continuePlay();
                    }
                } else {
                    String errorMsg = result.getErrorMsg();
                    ToastUtil.toast(getContext(), errorMsg != null ? errorMsg : "实名失败");
                }
                // Runs after both the success and null-data branches to release the spinner for
                // this request.
                getProgressBarDialog().dismissProgress();
            }
        });
    }

    public final boolean getNeedContinue() {
        return this.needContinue;
    }

    public final RealNameTipDialog build() {
        setTitle("实名认证");
        // The name hint starts with "例 ". The submit check rejects input with that prefix, which
        // stops the sample text from being submitted.
        setMessage("根据相关规定和要求，游戏用户需要使用有效身份信息进行实名认证，若不完成实名认证，将无法进行游戏，为了您的游戏体验，请完成实名认证").setInputName1("真实姓名").
                setInputHint1("例 张三")
                .setInputName2("身份证号")
                .setInputHint2("110101199001011691");
        setSingle(true);
        setPositive("提交");
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnClickBottomListener(new OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                // Fields are read at click time; a missing `EditText` yields null and fails the
                // blank checks below.
                EditText editText1 = RealNameTipDialog.this.getEditText1();
                Editable name = editText1 != null ? editText1.getText() : null;

                EditText editText2 = RealNameTipDialog.this.getEditText2();
                Editable idCard = editText2 != null ? editText2.getText() : null;

                // Checks run in order: name not blank, name not starting with the sample prefix,
                // ID not blank, ID exactly 18 characters. The first failure toasts and returns, so
                // a 15-digit ID is rejected before any request is sent.
                if (name == null || StringsKt.isBlank(name)) {
                    ToastUtil.toast(getContext(), "姓名不能为空");
                    return;
                }
                if (StringsKt.startsWith(name, "例 ", false)) {
                    ToastUtil.toast(getContext(), "出错，请填写真实有效信息");
                    return;
                }
                if (idCard == null || StringsKt.isBlank(idCard)) {
                    ToastUtil.toast(getContext(), "身份证不能为空");
                    return;
                }
                // Only the length is checked here; the digits and check character are left to the
                // server.
                if (idCard.length() != 18) {
                    ToastUtil.toast(getContext(), "请输入18位身份证号");
                    return;
                }

                String userId = CgAntiAddiction.getInstance().getUserId(getContext());
                realName(idCard.toString(), name.toString(), userId);
            }

            @Override
            public void onNegtiveClick() {
            }
        });
        setDismissListener(() -> {
            dialogShowFlag.set(false);
            return Unit.INSTANCE;
        });
        return this;
    }

    /**
     * Text starts in the hint color and turns black the first time each field gains focus; it
     * never switches back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText editText1 = RealNameTipDialog.this.getEditText1();
        if (editText1 != null) {
            editText1.setTextColor(getContext().getResources().getColor(R.color.hint));
        }

        EditText editText2 = RealNameTipDialog.this.getEditText2();
        if (editText2 != null) {
            editText2.setTextColor(getContext().getResources().getColor(R.color.hint));
        }


        if (editText1 != null) {
            editText1.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    EditText edit = RealNameTipDialog.this.getEditText1();
                    if (edit != null) {
                        edit.setTextColor(getContext().getResources().getColor(R.color.black));
                    }
                }
            });
        }

        if (editText2 != null) {
            editText2.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    EditText edit = RealNameTipDialog.this.getEditText2();
                    if (edit != null) {
                        edit.setTextColor(getContext().getResources().getColor(R.color.black));
                    }
                }
            });
        }

    }

    /**
     * Static, set by `show()` and cleared on dismiss, so only one instance is up at a time.
     */
    static final AtomicBoolean dialogShowFlag = new AtomicBoolean(false);

    @Override
    public void show() {
        if (!dialogShowFlag.get()) {
            super.show();
            dialogShowFlag.set(true);
            // The page-view event is sent only when the dialog actually appears.
            DataReportManager.INSTANCE.reportData(getContext(), "realname_page");
        }
    }

    /**
     * Empty holder with a private constructor, exposed through the static field below.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
}
