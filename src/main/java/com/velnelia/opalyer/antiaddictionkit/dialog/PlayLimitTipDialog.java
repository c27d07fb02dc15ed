/*
 * Shows a non-cancelable notice to minor accounts about the allowed weekend and holiday play hour.
 * `DateUtil.INSTANCE.canPlay()` picks the message text and the label of the only button. That same
 * value decides whether the button calls the `CgAntiAddiction` callback's `continuePlay()` or
 * `exit()`. A static flag keeps a second one from showing while one is up.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.content.Context;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public final class PlayLimitTipDialog extends BaseDialog {

    public PlayLimitTipDialog(Context context) {
        super(context);
    }

    public final PlayLimitTipDialog build() {
        // Read once at build time; the click handler uses this captured value, so a dialog built
        // just before the allowed hour ends still continues play.
        final boolean canPlay = DateUtil.INSTANCE.canPlay();
        setTitle("提示");
        setMessage(canPlay ? "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署发布《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，每周五、周六、周日和法定节假日每日20时至21时向未成年人提供1小时网络游戏服务。" :
                "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署发布《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，每周五、周六、周日和法定节假日每日20时至21时向未成年人提供1小时网络游戏服务，其他时间段本游戏将无法为未成年人用户提供游戏服务。");
        setSingle(true);
        setPositive(canPlay ? "确定" : "退出游戏");
        // With back and outside touches disabled, the positive button is the only way out, so one
        // of the two callbacks always runs when the dialog closes.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnClickBottomListener(new OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dismiss();
                if (canPlay) {
                    CgAntiAddiction.getInstance().getCallback().continuePlay();
                } else {
                    CgAntiAddiction.getInstance().getCallback().exit();
                }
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
     * Static, so it is shared by every instance; set by `show()` and cleared on dismiss, so while
     * one dialog is up, later calls on any instance do nothing.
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
     * Empty holder with a private constructor; its single instance is the static field below.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
}
