/*
 * Shows a privacy notice whose "《隐私政策》" title is a clickable blue span. Clicking it opens the
 * policy page with an `ACTION_VIEW` intent. The single button just dismisses the dialog. A static
 * flag keeps a second `show()` from displaying it while it is up.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.hhcoco.wangliang.mylibrary.R;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public final class SecretTipDialog extends BaseDialog {

    public SecretTipDialog(Context context) {
        super(context);
    }

    public final SecretTipDialog build() {
        SpannableString ssb = new SpannableString("为了更好的保障您的权益，请您务必仔细阅读、充分理解《隐私政策》条款，包括但不限于：\n" +
                "1.我们申请的设备信息(电话)权限用于读取用户唯一标识符，保障账号使用安全，此权限您也可以拒绝，不影响正常功能的使用\n" +
                "2.我们会努力采取各种安全技术保护您的个人信息，未经您的同意，我们不会从第三方获取、共享或对外提供您的信息。");
        // Offsets 25 to 31 cover exactly "《隐私政策》" in the text above, so any edit before or inside
        // that phrase must update both numbers.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://app.example/#/Privacy");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ContextCompat.startActivity(getContext(), intent, null);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Gives the link its blue color and removes the default underline.
                ds.setColor(getContext().getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);//去掉下划线
            }
        }, 25, 31, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        setTitle("隐私政策");
        setMessage(ssb);
        setSingle(true);
        setPositive("确定");
        setCancelable(false);
        // Outside touches dismiss the dialog. On Android, enabling this also makes a dialog
        // cancelable again, overriding the line above.
        setCanceledOnTouchOutside(true);
        setOnClickBottomListener(new OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                // Only closes the dialog; no callback is triggered.
                dismiss();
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
     * Shared across instances, set by `show()` and cleared on dismiss, so while the tip is up later
     * `show()` calls are ignored.
     */
    static final AtomicBoolean dialogShowFlag = new AtomicBoolean(false);

    @Override
    public void show() {
        if (!dialogShowFlag.get()) {
            super.show();
            dialogShowFlag.set(true);
        }
    }

    /**
     * Empty holder with a private constructor; its only instance is the static field below.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
}
