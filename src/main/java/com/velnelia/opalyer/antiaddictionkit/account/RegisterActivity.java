/*
 * Gets a new user an account. On creation the page asks the server for a random login name and
 * password for this device ID, source platform and sourceGindex, and puts them in the two edit
 * fields. The register button debounces clicks, checks the fields in order, and passes them to
 * NetRequestManager.login. The page joins ActivityManager's list so the kit can finish it together
 * with its other screens.
 */
package com.velnelia.opalyer.antiaddictionkit.account;

import android.os.Bundle;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.hhcoco.wangliang.mylibrary.R;
import com.lanvilia.alone.net.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.BaseActivity;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.Func1;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.StringUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager;

import java.util.HashMap;

/**
 * Register page of the v1 login: the server hands out a new account for this device, shown for the
 * user to note, and the button logs in with it (real-name and play-time checks included).
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Registered so that ActivityManager.clear can finish this page along with the kit's other
        // screens. onBackPressed removes it again.
        ActivityManager.INSTANCE.add(this);
        ((ImageView) findViewById(R.id.img_bg)).setImageResource(CgAntiAddiction.getInstance().getRegisterBgImgId());
        final EditText editId = findViewById(R.id.edit_id);
        final EditText editPs = findViewById(R.id.edit_password);

        // The ints become strings through + "". formatQueryData joins the pairs without URL
        // encoding, so these values enter the query exactly as they are.
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceId", HttpUtil.generatePhoneId(this));
        map.put("sourcePlatFrom", CgAntiAddiction.getInstance().getSourcePlatFrom() + "");
        map.put("sourceGindex", CgAntiAddiction.getInstance().getSourceGindex() + "");
        // This runs in onCreate, so each new instance of the page requests a fresh account. Per
        // NetCallback, the answer arrives on the UI thread, which is why onNext may write to the
        // edit fields directly.
        HttpUtil.get("apiuser/v1/independent/user/getLoginNameRandomNew", HttpUtil.formatQueryData(map),
                new TypeToken<BaseResult<LoginResult>>() {
                }.getType(), new NetCallback<BaseResult<LoginResult>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onNext(BaseResult<LoginResult> result) {
                        // A null body, a result that is not ok, and an ok result with no data all
                        // end in the same failure toast. In each of these cases the fields keep
                        // whatever they already held.
                        if (result != null && result.isOk() && result.getData() != null) {
                            editId.setText(result.getData().getLoginName());
                            editPs.setText(result.getData().getLoginPassword());
                        } else {
                            Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                    }
                });

        findViewById(R.id.tv_register).setOnClickListener(v -> {
            // Only clicks that pass this check update lastClick. A zero value lets the first click
            // through. Example: a click accepted at 5000 ms makes one at 5600 ms return here,
            // while one at 6100 ms passes, since 6100 - 5000 = 1100 ≥ 1000.
            if (lastClick != 0L && SystemClock.elapsedRealtime() - lastClick < 1000) {
                return;
            }
            lastClick = SystemClock.elapsedRealtime();
            String accountStr = editId.getText().toString();
            String psStr = editPs.getText().toString();
            // An empty account is reported first, so the password is checked only once an account
            // is present. Under checkPassword, "ab1" fails with only 3 characters, "_abc" fails on
            // its first character, and "a_bc" passes.
            if (accountStr.isEmpty()) {
                Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
            } else if (!StringUtil.INSTANCE.checkPassword(psStr)) {
                Toast.makeText(this, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
            } else {
                // The boolean passed to this callback is ignored. Whatever follows a login is left
                // entirely to NetRequestManager.login.
                NetRequestManager.login(this, accountStr, psStr, (Func1<Boolean>) ok -> {
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving by Back drops this page from the kit's list. ActivityManager.clear also empties
        // that list when it finishes every kit page.
        super.onBackPressed();
        ActivityManager.INSTANCE.remove(this);
    }
}
