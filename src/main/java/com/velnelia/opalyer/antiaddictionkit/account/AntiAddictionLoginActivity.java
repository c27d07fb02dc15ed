/*
 * Drives an account login screen. onCreate wires the agreement checkbox, the privacy-policy link,
 * field checks and register navigation. The login button posts the account name and password as
 * JSON to a login endpoint. A successful reply is saved through SharePreferenceUtil and then
 * routed by the returned age to a play-limit dialog, a real-name dialog, or the SDK callback's
 * continuePlay. Back presses and both buttons use time guards: lastBack for a two-press exit, and
 * a lastClick timestamp that debounces register and login together.
 */
package com.velnelia.opalyer.antiaddictionkit.account;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.lang.reflect.Type;

public class AntiAddictionLoginActivity extends BaseActivity {

  /**
   * Created once in onCreate and reused for every login attempt; both onError and onNext dismiss
   * it.
   */
  private ProgressBarDialog progressBarDialog;
  /**
   * Time of the previous back press in elapsedRealtime milliseconds. It starts at 0, so the first
   * press compares against device uptime and normally falls through to the toast.
   */
  private long lastBack = 0;

  @Override
  public void onBackPressed() {
    // Back needs confirming only when this is the sole tracked activity, because leaving it calls
    // the SDK callback's exit(). Otherwise the activity just finishes and is removed from
    // ActivityManager.
    if (ActivityManager.INSTANCE.isOnlyOneActivity()) {
      // Two presses less than 2000 ms apart exit. For example, a press at 10000 ms shows the toast
      // and records 10000; a second press at 11500 gives 1500 < 2000 and calls exit().
      if (SystemClock.elapsedRealtime() - lastBack < 2000) {
        super.onBackPressed();
        CgAntiAddiction.getInstance().getCallback().exit();
      } else {
        Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
      }
      // Recorded on both branches, so a slow second press (2000 ms or more later) shows the toast
      // again and restarts the window.
      lastBack = SystemClock.elapsedRealtime();
    } else {
      super.onBackPressed();
      ActivityManager.INSTANCE.remove(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_anti_addiction_login);
    // Registers with ActivityManager so isOnlyOneActivity in onBackPressed counts this screen;
    // onBackPressed removes it again on the non-final path.
    ActivityManager.INSTANCE.add(this);

    // Requested from DateUtil at creation, before any login request can be sent.
    DateUtil.INSTANCE.getServiceDate();

    progressBarDialog = new ProgressBarDialog(this);

    ImageView bgImg = findViewById(R.id.img_bg);
    bgImg.setImageResource(CgAntiAddiction.getInstance().getLoginBgImgId());

    EditText editId = findViewById(R.id.edit_id);
    EditText editPs = findViewById(R.id.edit_password);

    TextView tvSecret = findViewById(R.id.tv_secret);

    CheckBox checkBox = findViewById(R.id.checkbox);

    TextView tvLogin = findViewById(R.id.tv_login);

    // Login is tied to the agreement checkbox: unchecking disables tvLogin, and the click handler
    // still checks isChecked itself before sending anything.
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        tvLogin.setEnabled(isChecked);
      }
    });

    findViewById(R.id.img_tips).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new AgeLimitTipDialog(AntiAddictionLoginActivity.this).build().show();
      }
    });

    // The link span covers indices 7 to 13. The first seven characters are the agreement phrase
    // and the six from index 7 are the bracketed policy title, so only the title opens
    // SecretTipDialog.
    SpannableString spannableString = new SpannableString("我已阅读并同意《隐私政策》");
    spannableString.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        new SecretTipDialog(AntiAddictionLoginActivity.this).build().show();
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Colors the link blue without an underline; the transparent highlight set below keeps the
        // pressed link from showing a background.
        ds.setColor(getResources().getColor(R.color.blue));
        ds.setUnderlineText(false);
      }
    }, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    // LinkMovementMethod is what lets the ClickableSpan receive taps.
    tvSecret.setMovementMethod(LinkMovementMethod.getInstance());
    tvSecret.setText(spannableString);
    tvSecret.setHighlightColor(Color.TRANSPARENT);

    // Prefills the account field from the last saved login, skipping a null record or a null or
    // empty name.
    LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(this);
    if (loginResult != null) {
      String loginName = loginResult.getLoginName();
      if (loginName != null && !loginName.isEmpty()) {
        editId.setText(loginName);
      }
    }

    // The focus listeners only show a warning toast when a field loses focus. They never block
    // input, and the login click repeats the checks.
    editId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          String accountStr = editId.getText().toString();
          if (accountStr.isEmpty()) {
            Toast.makeText(AntiAddictionLoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    editPs.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          String psStr = editPs.getText().toString();
          if (psStr.isEmpty()) {
            Toast.makeText(AntiAddictionLoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
          } else {
            // Uses the same StringUtil.checkPassword rule as the login click, so a warning here
            // predicts the rejection there.
            boolean isValidPassword = StringUtil.INSTANCE.checkPassword(psStr);
            if (!isValidPassword) {
              Toast.makeText(AntiAddictionLoginActivity.this, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
            }
          }
        }
      }
    });

    findViewById(R.id.tv_go_register).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // lastClick is shared with the login button, so tapping register and then login within
        // 1000 ms drops the second tap.
        if (SystemClock.elapsedRealtime() - lastClick < 1000) {
          return;
        } else {
          lastClick = SystemClock.elapsedRealtime();
        }
        Intent intent = new Intent();
        // Picks the register screen by the SDK's configured orientation, not the device's current
        // one.
        if (CgAntiAddiction.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
          intent.setClass(AntiAddictionLoginActivity.this, PortraitRegisterActivity.class);
        } else {
          intent.setClass(AntiAddictionLoginActivity.this, LandRegisterActivity.class);
        }
        // The page callback is optional and is reported only when set; the same null check guards
        // the report after a successful login.
        if (CgAntiAddiction.getInstance().getPageCallback() != null) {
          CgAntiAddiction.getInstance().getPageCallback().currentPage("4", "1");
        }
        startActivity(intent);
      }
    });

    tvLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastClick < 1000) {
          return;
        } else {
          lastClick = SystemClock.elapsedRealtime();
        }
        // Checks run in order: agreement, then a non-empty account, then the password rule. The
        // request is sent only when all pass.
        if (checkBox.isChecked()) {
          String accountStr = editId.getText().toString();
          String psStr = editPs.getText().toString();
          if (accountStr.isEmpty()) {
            Toast.makeText(AntiAddictionLoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
          } else {
            boolean isValidPassword = StringUtil.INSTANCE.checkPassword(psStr);
            if (isValidPassword) {
              // Shown before posting so the request is visibly in progress; onError and onNext
              // each dismiss it.
              progressBarDialog.showProgress();
              JsonObject requestParams = new JsonObject();
              requestParams.addProperty("loginName", accountStr);
              requestParams.addProperty("loginPassword", psStr);
              String url = "apiuser/v1/independent/user/login";
              // The TypeToken keeps the generic BaseResult<LoginResult> type so the response can
              // be parsed into it.
              Type type = new TypeToken<BaseResult<LoginResult>>(){}.getType();
              HttpUtil.post(url, requestParams.toString(), type, new NetCallback<BaseResult<LoginResult>>() {

                @Override
                public void onError(Exception e) {
                  progressBarDialog.dismissProgress();
                  // With no network, the progress dialog is shown again and a chain of
                  // doOnUiThread calls runs with the delays passed to it. After 60 * 1000 ms a
                  // failure toast appears; 2000 ms later a WhiteScreenDialog is shown; 2000 ms
                  // after that it is dismissed and continuePlay is called, about 64 s in all. If
                  // the network is up, only the failure toast is shown.
                  if (!HttpUtil.checkNetStatus()) {
                    Toast.makeText(AntiAddictionLoginActivity.this, "网络异常, 60s后重试", Toast.LENGTH_SHORT).show();
                    progressBarDialog.showProgress();
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                      @Override
                      public void call() {
                        progressBarDialog.dismissProgress();
                        Toast.makeText(AntiAddictionLoginActivity.this, "网络异常,重试失败", Toast.LENGTH_SHORT).show();
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                          @Override
                          public void call() {
                            final WhiteScreenDialog whiteScreenDialog = new WhiteScreenDialog(AntiAddictionLoginActivity.this);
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
                    }, 60 * 1000);
                  } else {
                    Toast.makeText(AntiAddictionLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                  }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onNext(BaseResult<LoginResult> baseResult) {
                  // A null body, a non-ok result and a missing data object each end with a failure
                  // toast; the non-ok case adds the server's message.
                  if (baseResult == null) {
                    Toast.makeText(AntiAddictionLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                  } else {
                    if (baseResult.isOk()) {
                      LoginResult loginResult = baseResult.getData();
                      if (loginResult != null) {
                        if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                          CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                        }
                        try {
                          // Stamps the record with elapsedRealtime and the entered password before
                          // serializing it with CgGsonUtil, so the saved user info includes both.
                          // A serializing or saving failure is only printed, and login handling
                          // continues.
                          loginResult.setTime(SystemClock.elapsedRealtime());
                          loginResult.setLoginPassword(psStr);
                          String result = CgGsonUtil.toJson(loginResult);
                          SharePreferenceUtil.INSTANCE.updateUserInfo(AntiAddictionLoginActivity.this, result);
                        } catch (Exception e) {
                          e.printStackTrace();
                        }

                        // Routing by age: 16 shows PlayLimitTipDialog, 0 shows RealNameTipDialog
                        // with true, and 18 or more calls continuePlay. Any negative value also
                        // satisfies age < 18 && age != 0 and gets the play-limit dialog.
                        int age = loginResult.getAge();
                        if (age < 18 && age != 0) {
                          new PlayLimitTipDialog(AntiAddictionLoginActivity.this).build().show();
                        } else if (age == 0) {
                          new RealNameTipDialog(AntiAddictionLoginActivity.this, true).build().show();
                        } else {
                          CgAntiAddiction.getInstance().getCallback().continuePlay();
                        }
                      } else {
                        progressBarDialog.dismissProgress();
                        Toast.makeText(AntiAddictionLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                      }
                    } else {
                      Toast.makeText(AntiAddictionLoginActivity.this, "登录失败 " + baseResult.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                  }
                  // Runs after every branch above, so the progress dialog is closed whether the
                  // reply was null, rejected or accepted.
                  progressBarDialog.dismissProgress();
                }
              });
            } else {
              Toast.makeText(AntiAddictionLoginActivity.this, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
            }
          }
        } else {
          // Shown when the click arrives with the agreement box unchecked.
          Toast.makeText(AntiAddictionLoginActivity.this, "请阅读并同意隐私政策", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
}
