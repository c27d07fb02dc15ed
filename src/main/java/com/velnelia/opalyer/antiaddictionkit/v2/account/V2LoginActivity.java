/*
 * Login screen for the anti-addiction flow. It fills the account fields from a saved user record
 * or, when none is stored, from a server-generated random account, then posts the typed name and
 * password to the login endpoint. A successful login is saved to shared preferences and routed by
 * the returned age to a play-limit dialog, a real-name dialog or the host's continuePlay callback.
 * Two background tasks load the login-button and age-tip images from a URL or a local file and
 * hand the drawables to the UI thread. The view style picks light or dark colors, and a privacy
 * checkbox gates the login button.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.BaseActivity;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.lanvilia.alone.net.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.SecretTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.WhiteScreenDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.StringUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;

public class V2LoginActivity extends BaseActivity {

    /**
     * Shared by the random-account request and the login request; it is built in onCreate before
     * getRandomUser can run, because the request's onStart callback shows it.
     */
    private ProgressBarDialog progressBarDialog;
    /**
     * Time of the previous back press in elapsedRealtime milliseconds; starting at 0 puts the
     * first press outside the 2000 ms window in practice.
     */
    private long lastBack = 0L;

    /**
     * Asks the server for a generated account for this device and writes the name and password
     * into the two views. It also persists the result, so a later onCreate finds a stored user and
     * skips this request.
     */
    private void getRandomUser(final WeakReference<TextView> editTextId, final WeakReference<TextView> editTextPwd) {
        HashMap<String, String> map = new HashMap<>();
        String generatePhoneId = HttpUtil.generatePhoneId(this);
        map.put("deviceId", generatePhoneId);
        // Appending "" turns the platform and game index values into the strings the query map
        // needs.
        map.put("sourcePlatFrom", CgAntiAddiction.getInstance().getSourcePlatFrom() + "");
        map.put("sourceGindex", CgAntiAddiction.getInstance().getSourceGindex() + "");
        Type type = new TypeToken<BaseResult<LoginResult>>() {
        }.getType();
        HttpUtil.get("apiuser/v1/independent/user/getLoginNameRandomNew", HttpUtil.formatQueryData(map), type, new NetCallback<BaseResult<LoginResult>>() {
            @Override
            public void onStart() {
                progressBarDialog.showProgress();
            }

            @Override
            public void onNext(BaseResult<LoginResult> loginResultBaseResult) {
                // A null or not-ok result skips the field updates, and only the dismiss after this
                // block runs.
                if (loginResultBaseResult != null && loginResultBaseResult.isOk()) {
                    LoginResult data = loginResultBaseResult.getData();
                    if (data != null) {
                        // The views are held weakly, so a response that arrives after the views
                        // are gone skips setText but still saves the account.
                        if (editTextId.get() != null) {
                            editTextId.get().setText(data.getLoginName());
                        }
                        if (editTextPwd.get() != null) {
                            editTextPwd.get().setText(data.getLoginPassword());
                        }
                        String resultJson = CgGsonUtil.toJson(data);
                        SharePreferenceUtil.INSTANCE.updateUserInfo(V2LoginActivity.this, resultJson);
                    } else {
                        progressBarDialog.dismissProgress();
                    }
                }
                progressBarDialog.dismissProgress();
            }

            @Override
            public void onError(Exception e) {
                progressBarDialog.dismissProgress();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The double-press exit applies only when this is the last tracked activity. Example: a
        // press at 5000 ms shows the toast and stamps lastBack; a second press at 6500 ms is 1500
        // ms later, so the activity closes and the host's exit callback runs. A press at 7500 ms
        // would only show the toast again.
        if (ActivityManager.INSTANCE.isOnlyOneActivity()) {
            if (SystemClock.elapsedRealtime() - lastBack < 2000) {
                super.onBackPressed();
                CgAntiAddiction.getInstance().getCallback().exit();
            } else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            }
            // The timestamp is updated on every press, so each press restarts the 2000 ms window.
            lastBack = SystemClock.elapsedRealtime();
        } else {
            super.onBackPressed();
            // Keeps ActivityManager's count in step with the add in onCreate, which
            // isOnlyOneActivity depends on.
            ActivityManager.INSTANCE.remove(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_login_activity);
        ActivityManager.INSTANCE.add(this);
        DateUtil.INSTANCE.getServiceDate();
        // Must come before getRandomUser below, whose onStart calls showProgress.
        progressBarDialog = new ProgressBarDialog(this);

        final TextView tvNameId = findViewById(R.id.tv_name_id);
        final ImageView imgTips = findViewById(R.id.img_tips);
        final TextView tvNamePwd = findViewById(R.id.tv_name_pwd);
        final TextView editTextId = findViewById(R.id.edit_id);
        final TextView editPassword = findViewById(R.id.edit_password);
        final TextView tvSecret = findViewById(R.id.tv_secret);
        final TextView tvBottomTip = findViewById(R.id.tv_bottom_tip);
        final CheckBox checkBox = findViewById(R.id.checkbox);
        final ImageView tvLogin = findViewById(R.id.tv_login);
        LinearLayout llAccount = findViewById(R.id.ll_account);
        // Loads the login-button image off the UI thread because it may open a network stream.
        // Only IOException is caught, and the drawable is applied on the UI thread.
        ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
            @Override
            public void call() {
                try {
                    String loginPic = CgAntiAddiction.getInstance().getLoginPicPath();
                    if (loginPic != null && !loginPic.isEmpty()) {
                        if (loginPic.startsWith("http://")) {
                            loginPic = loginPic.replace("http://", "https://");
                        }
                        if (!loginPic.contains("https://")) {
                            final Drawable drawable = Drawable.createFromPath(
                                    V2LoginActivity.this.getExternalFilesDir(null).getAbsolutePath() + loginPic);
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    tvLogin.setImageDrawable(drawable);
                                }
                            });
                        } else {
                            // Blocking read; the stream is closed only after decoding succeeds.
                            InputStream in = new URL(loginPic).openStream();
                            final Drawable drawable = Drawable.createFromStream(in, "login.jpg");
                            in.close();
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    tvLogin.setImageDrawable(drawable);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Same loading logic as the login image, applied to the age-limit tip image.
        ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
            @Override
            public void call() {
                try {
                    String ageLimitPath = CgAntiAddiction.getInstance().getAgeLimitPicPath();
                    if (ageLimitPath != null && !ageLimitPath.isEmpty()) {
                        if (ageLimitPath.startsWith("http://")) {
                            ageLimitPath = ageLimitPath.replace("http://", "https://");
                        }
                        if (!ageLimitPath.contains("https://")) {
                            final Drawable drawable = Drawable.createFromPath(
                                    V2LoginActivity.this.getExternalFilesDir(null).getAbsolutePath() + ageLimitPath);
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    imgTips.setImageDrawable(drawable);
                                }
                            });
                        } else {
                            InputStream in = new URL(ageLimitPath).openStream();
                            final Drawable drawable = Drawable.createFromStream(in, "ageLimit.jpg");
                            in.close();
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    imgTips.setImageDrawable(drawable);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        int color;
        // A view style of 1 selects black text over the white background drawables below. Any
        // other value selects white text over the black ones.
        if (CgAntiAddiction.getInstance().getViewStyle() == 1) {
            color = getResources().getColor(R.color.black);
        } else {
            color = getResources().getColor(R.color.white);
        }
        tvNameId.setTextColor(color);
        tvNamePwd.setTextColor(color);
        tvBottomTip.setTextColor(color);
        editTextId.setTextColor(color);
        editPassword.setTextColor(color);


        llAccount.setBackgroundResource(CgAntiAddiction.getInstance().getViewStyle() == 1 ? R.drawable.bg_main_view_white : R.drawable.bg_main_view_black);
        // The checkbox drawable follows the same style switch as the account panel background.
        checkBox.setButtonDrawable(CgAntiAddiction.getInstance().getViewStyle() == 1 ? R.drawable.bg_checkbox_white : R.drawable.bg_checkbox_black);

        // The box controls whether the login button is enabled. The click handler also checks
        // isChecked, so login is refused even if the button is enabled while the box is unchecked.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvLogin.setEnabled(isChecked);
            }
        });

        imgTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AgeLimitTipDialog(V2LoginActivity.this).build().show();
            }
        });


        // The prefix before 《 is 7 characters and the bracketed policy title is 6 more. Range 7–13
        // therefore becomes the blue, un-underlined link that opens the policy dialog, and range
        // 0–7 takes the style text color.
        SpannableStringBuilder spannableString = new SpannableStringBuilder("我已阅读并同意《隐私政策》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new SecretTipDialog(V2LoginActivity.this).build().show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, 7, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
        tvSecret.setMovementMethod(LinkMovementMethod.getInstance());
        tvSecret.setText(spannableString);
        //去除tv被选中的背景
        tvSecret.setHighlightColor(Color.TRANSPARENT);
        // Three cases: a stored record with a non-empty name prefills both fields; a stored record
        // with an empty name leaves them as laid out; no record fetches a random account.
        LoginResult userInfo = SharePreferenceUtil.INSTANCE.getUserInfo(this);
        if (userInfo != null) {
            String loginName = userInfo.getLoginName();
            if (loginName != null && !loginName.isEmpty()) {
                editTextId.setText(loginName);
                editPassword.setText(userInfo.getLoginPassword());
            }
        } else {
            getRandomUser(new WeakReference<>(editTextId), new WeakReference<>(editPassword));
        }
        // The check runs only when focus leaves the field; it warns but does not block input.
        editTextId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (editTextId.getText().toString().isEmpty()) {
                        Toast.makeText(V2LoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String pwd = editPassword.getText().toString();
                    if (pwd.isEmpty()) {
                        Toast.makeText(V2LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        // A non-empty password that fails checkPassword gets the same message the
                        // login button shows.
                        boolean pwdValid = StringUtil.INSTANCE.checkPassword(pwd);
                        if (!pwdValid) {
                            Toast.makeText(V2LoginActivity.this, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3000 ms debounce, stamped before the other checks. A click rejected for an
                // unchecked box or bad input also starts the window. Example: a click at 10000 ms
                // sets lastClick, a click at 12000 ms is ignored and one at 13000 ms proceeds.
                long now = SystemClock.elapsedRealtime();
                if (now - lastClick < 3000) {
                    return;
                }
                lastClick = SystemClock.elapsedRealtime();
                if (!checkBox.isChecked()) {
                    Toast.makeText(V2LoginActivity.this, "请阅读并同意隐私政策", Toast.LENGTH_SHORT).show();
                    return;
                }
                String loginName = editTextId.getText().toString();
                final String loginPassword = editPassword.getText().toString();
                if (loginName.isEmpty()) {
                    Toast.makeText(V2LoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean pwdValid = StringUtil.INSTANCE.checkPassword(loginPassword);
                if (!pwdValid) {
                    Toast.makeText(V2LoginActivity.this, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Progress is shown here because this request's onStart is empty.
                progressBarDialog.showProgress();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("loginName", loginName);
                jsonObject.addProperty("loginPassword", loginPassword);
                Type type = new TypeToken<BaseResult<LoginResult>>() {
                }.getType();
                HttpUtil.post("apiuser/v1/independent/user/login", jsonObject.toString(), type, new NetCallback<BaseResult<LoginResult>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onNext(BaseResult<LoginResult> result) {
                        // A null result or a not-ok result only shows a failure toast, with the
                        // server message in the not-ok case. Both fall through to the dismiss at
                        // the end.
                        if (result == null) {
                            Toast.makeText(V2LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        } else if (!result.isOk()) {
                            Toast.makeText(V2LoginActivity.this, "登录失败 " + result.getMsg(), Toast.LENGTH_SHORT).show();
                        } else {
                            LoginResult data = result.getData();
                            if (data != null) {
                                if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                                    CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                                }
                                // A failure while saving is only printed, so the age routing below
                                // still runs.
                                try {
                                    // Stores the login moment as elapsedRealtime, which counts
                                    // from device boot, not wall-clock time.
                                    data.setTime(SystemClock.elapsedRealtime());
                                    // Storing the typed password lets the next onCreate prefill
                                    // both fields from this record.
                                    data.setLoginPassword(loginPassword);
                                    String resultJson = CgGsonUtil.toJson(data);
                                    SharePreferenceUtil.INSTANCE.updateUserInfo(V2LoginActivity.this, resultJson);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                int age = data.getAge();
                                // Routing by age: 15 (or any negative value) shows the play-limit
                                // dialog, 0 shows the real-name dialog, and 18 or more hands
                                // control back through continuePlay.
                                if (age < 18 && age != 0) {
                                    new PlayLimitTipDialog(V2LoginActivity.this).build().show();
                                } else if (age == 0) {
                                    new RealNameTipDialog(V2LoginActivity.this, true).build().show();
                                } else {
                                    CgAntiAddiction.getInstance().getCallback().continuePlay();
                                }
                            } else {
                                progressBarDialog.dismissProgress();
                                Toast.makeText(V2LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs on every onNext path, including the data-null branch that already
                        // dismissed.
                        progressBarDialog.dismissProgress();
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBarDialog.dismissProgress();
                        // With no network, the progress is shown again and a chain of delayed
                        // UI-thread steps follows. After 60000 ms, to match the toast, the
                        // progress is dismissed and a retry-failed toast appears. After 2000 ms
                        // more, a WhiteScreenDialog shows. After a final 2000 ms, that dialog is
                        // dismissed and continuePlay is called without a second login request.
                        if (!HttpUtil.checkNetStatus()) {
                            Toast.makeText(V2LoginActivity.this, "网络异常, 60s后重试", Toast.LENGTH_SHORT).show();
                            progressBarDialog.showProgress();
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    progressBarDialog.dismissProgress();
                                    Toast.makeText(V2LoginActivity.this, "网络异常,重试失败", Toast.LENGTH_SHORT).show();
                                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                        @Override
                                        public void call() {
                                            final WhiteScreenDialog whiteScreenDialog = new WhiteScreenDialog(V2LoginActivity.this);
                                            whiteScreenDialog.showProgress();
                                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                                @Override
                                                public void call() {
                                                    whiteScreenDialog.dismissProgress();
                                                    CgAntiAddiction.getInstance().getCallback().continuePlay();
                                                }
                                            }, 2000);
                                        }
                                    }, 2000);
                                }
                            }, 60000);
                        } else {
                            // With the network available, any request error only shows a generic
                            // failure toast.
                            Toast.makeText(V2LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
