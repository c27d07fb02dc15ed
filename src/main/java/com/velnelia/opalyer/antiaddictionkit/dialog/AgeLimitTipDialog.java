/*
 * Builds a single-button age-suitability notice and lets only one such notice show at a time
 * across all instances. build sets the text, taken from CgAntiAddiction or a built-in fallback,
 * disables cancelling, and installs a dismiss listener that clears a static flag. show checks and
 * sets that flag. build must run before show, or the flag is never reset on dismissal.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.content.Context;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 适龄提示弹窗
 *
 */
public final class AgeLimitTipDialog extends BaseDialog {

	public static final Companion Companion = new Companion();

	public static final class Companion {

		private Companion() {
		}

		public final AtomicBoolean getDialogShowFlag() {
			return dialogShowFlag;
		}
	}

	/**
	 * Shared by every instance; true from a successful show until a built dialog is dismissed.
	 */
	private static final AtomicBoolean dialogShowFlag = new AtomicBoolean(false);

	public AgeLimitTipDialog(Context context) {
		super(context);
	}

	public final AgeLimitTipDialog build() {
		setTitle("适龄提示");
		String ageTxt = CgAntiAddiction.getInstance().getAgeLimitTxt();
		// Only null falls back to the built-in text; an empty string from CgAntiAddiction is shown
		// as is.
		if (ageTxt == null) {
			ageTxt = "1.本游戏是一款推理类游戏，适用于年满12周岁及以上的用户，建议未成年人在家长的监护下使用游戏产品。\n2.本游戏基于架空的世界观，不涉及真实历史和现实事件。\n3.未成年用户可在每周五、周六、周日和法定节假日每日20时至21时进入游戏，其他时间无法登录。未满8周岁的用户不能充值。8周岁以上未满16周岁的用户，单次充值金额不得超过50元人民币，每月充值金额累计不得超过200元人民币。16周岁以上未满18周岁的用户，单次充值金额不得超过100元人民币，每月充值金额累计不得超过400元人民币。\n4.本游戏以推理推进剧情为主，玩家通过观察收集线索，组合线索进行推理找出真相。有助于提升玩家的观察和逻辑推理能力。";
		}
		setMessage(ageTxt);
		setSingle(true);
		setPositive("确定");
		// With cancel and outside touch disabled, the button is the only way to close the notice.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnClickBottomListener(new BaseDialog.OnClickBottomListener() {
			public void onNegtiveClick() {
			}

			public void onPositiveClick() {
				AgeLimitTipDialog.this.dismiss();
			}
		});

		setDismissListener(new Function0<Unit>() {

			@Override
			public Unit invoke() {
				Companion.getDialogShowFlag().set(false);
				return Unit.INSTANCE;
			}


		});
		return this;
	}

	@Override
	public void show() {
		// Does nothing while another notice is marked as showing.
		if (!dialogShowFlag.get()) {
			super.show();
			dialogShowFlag.set(true);
		}
	}
}
