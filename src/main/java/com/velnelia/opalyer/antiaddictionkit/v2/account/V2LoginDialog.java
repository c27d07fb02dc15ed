/*
 * Builds the login form from its layout and themes its text and backgrounds light or dark from the
 * kit's view style. It wires three actions: the age-tip icon, the clickable privacy title inside
 * the consent line, and the login button. On creation it asks NetRequestManager.getRandomUser for
 * an account, then fills the two fields from whatever SharePreferenceUtil holds. The login button
 * checks, in order, a 3-second repeat guard, the consent box, a non-empty name and StringUtil's
 * password rule, and stops with a toast at the first failure. Only when all four pass does it hand
 * the name and password to NetRequestManager.login.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.SecretTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.Func1;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.StringUtil;

/**
 * The v2 login screen as a dialog over the game, shown by CgAntiAddiction.start(). It fills in the
 * stored account or a new random one for this device; login goes through NetRequestManager.login,
 * which applies the real-name and play-time checks, and continuePlay closes this dialog.
 */
public class V2LoginDialog extends BaseActivityDialog {

    /**
     * The same activity is given to the base dialog, and this field keeps it for resources and for
     * the dialogs opened from this one.
     */
    private final Activity activity;
    /**
     * Holds the elapsed-realtime of the last login press that got past the guard, and 0 means none
     * yet, so the first press is never blocked.
     */
    private long lastClick = 0L;

    public V2LoginDialog(Activity activity) {
        super(activity, R.layout.v2_login_activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getView();
        final TextView editTextId = view.findViewById(R.id.edit_id);
        final TextView editPassword = view.findViewById(R.id.edit_password);
        final CheckBox checkBox = view.findViewById(R.id.checkbox);
        TextView tvSecret = view.findViewById(R.id.tv_secret);
        // View style 1 is the white theme, with black text on white backgrounds, and any other
        // value gives white text on black.
        boolean white = CgAntiAddiction.getInstance().getViewStyle() == 1;
        int color = activity.getResources().getColor(white ? R.color.black : R.color.white);
        for (int id : new int[]{R.id.tv_name_id, R.id.tv_name_pwd, R.id.tv_bottom_tip, R.id.edit_id, R.id.edit_password}) {
            ((TextView) view.findViewById(id)).setTextColor(color);
        }
        ((LinearLayout) view.findViewById(R.id.ll_account)).setBackgroundResource(white ? R.drawable.bg_main_view_white : R.drawable.bg_main_view_black);
        checkBox.setButtonDrawable(white ? R.drawable.bg_checkbox_white : R.drawable.bg_checkbox_black);

        view.findViewById(R.id.img_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AgeLimitTipDialog(activity).build().show();
            }
        });
        // Offsets 7 to 13 (end exclusive) cover indices 7 through 12, the six characters 《隐私政策》,
        // so only the bracketed title is clickable. With EXCLUSIVE_INCLUSIVE, text added at the
        // end would join the span.
        SpannableStringBuilder secret = new SpannableStringBuilder("我已阅读并同意《隐私政策》");
        secret.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new SecretTipDialog(activity).build().show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The span draws in blue without an underline, over the colour set on the whole
                // line.
                super.updateDrawState(ds);
                ds.setColor(activity.getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvSecret.setTextColor(color);
        // LinkMovementMethod is what sends taps on the TextView to the ClickableSpan, and the
        // transparent highlight hides the tap flash.
        tvSecret.setMovementMethod(LinkMovementMethod.getInstance());
        tvSecret.setText(secret);
        tvSecret.setHighlightColor(Color.TRANSPARENT);

        // The fields are filled only when the request reports success and a stored user exists,
        // and otherwise they keep what the layout gave them.
        NetRequestManager.getRandomUser(activity, "", new Func1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                LoginResult user = SharePreferenceUtil.INSTANCE.getUserInfo(activity);
                if (ok && user != null) {
                    editTextId.setText(user.getLoginName());
                    editPassword.setText(user.getLoginPassword());
                }
            }
        });

        view.findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The press time is stored before validation, so a press rejected with a toast
                // still blocks the next one. For example, with presses at 1000 ms and 3500 ms, the
                // second is ignored because 2500 < 3000.
                if (lastClick != 0L && SystemClock.elapsedRealtime() - lastClick < 3000) {
                    return;
                }
                lastClick = SystemClock.elapsedRealtime();
                if (!checkBox.isChecked()) {
                    Toast.makeText(activity, "请阅读并同意隐私政策", Toast.LENGTH_SHORT).show();
                    return;
                }
                String loginName = editTextId.getText().toString();
                String loginPassword = editPassword.getText().toString();
                if (loginName.isEmpty()) {
                    Toast.makeText(activity, "账号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The password rule lives in StringUtil, and the toast only describes it to the
                // user.
                if (!StringUtil.INSTANCE.checkPassword(loginPassword)) {
                    Toast.makeText(activity, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The callback does nothing with the result, so whatever follows a login happens
                // inside NetRequestManager.
                NetRequestManager.login(activity, loginName, loginPassword, new Func1<Boolean>() {
                    @Override
                    public void call(Boolean ok) {
                    }
                });
            }
        });
    }
}
