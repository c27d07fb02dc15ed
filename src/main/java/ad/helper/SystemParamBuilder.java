/*
 * Fills a new CgAdSystemParam with a snapshot of device, app, network and session facts on each
 * call, reading everything through CgInitContentProvider.appContext. Times come from TimeHelper,
 * so they include the server offset once syncServerTime has succeeded. The first-read flag comes
 * from ReadRecords, so it depends on how many times recordRead has run today. Fields whose lookup
 * fails or finds no match are left unset rather than given a placeholder.
 */
package ad.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import app.net.NetworkInfoHelper;

import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.ad.data.CgAdSystemParam;
import com.velnelia.cgad.util.CgInitContentProvider;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SystemParamBuilder {
    public static CgAdSystemParam buildSystemParam() {
        CgAdSystemParam presetProperties = new CgAdSystemParam();
        //竖屏记为2，横屏记为1
        switch (CgInitContentProvider.appContext.getResources().getConfiguration().orientation) {
            // Only portrait and landscape are mapped; an undefined or square orientation sets no
            // direction.
            case Configuration.ORIENTATION_PORTRAIT:{
                presetProperties.set$ad_direction(2);
            }break;
            case Configuration.ORIENTATION_LANDSCAPE:{
                presetProperties.set$ad_direction(1);
            }break;
        }
        // getRealSize, available from API 17, reports the full display size including system bars;
        // older versions use the display's own width and height instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
            Point point = new Point();
            ((WindowManager) CgInitContentProvider.appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
            presetProperties.set$screen_width(point.x);
            presetProperties.set$screen_height(point.y);
        }else{
            WindowManager windowManager = (WindowManager)CgInitContentProvider.appContext.getSystemService(Context.WINDOW_SERVICE);
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            presetProperties.set$screen_width(width);
            presetProperties.set$screen_height(height);
        }

        //sdk系统信息
        //lib sdk类型
        presetProperties.set$lib(CgAdSdk.getInstance().getConfig().getLibName());
        presetProperties.set$lib_method("代码埋点");
        //sdk版本
        presetProperties.set$lib_version("1.0");

        // If the package lookup fails, app_version is skipped and the remaining fields are still
        // filled.
        try {
            //获取应用程序版本名称
            presetProperties.set$app_version(CgInitContentProvider.appContext.getPackageManager().getPackageInfo(CgInitContentProvider.appContext.getOpPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        presetProperties.set$timestamp(TimeHelper.currentTimeSeconds());
        //系统当前的时区偏移
        Calendar cal = Calendar.getInstance();
        TimeZone timezone = cal.getTimeZone();
        // getOffset takes and returns milliseconds, so the corrected seconds are scaled up and the
        // result scaled back down; for a zone eight hours ahead, 28800000 ms becomes 28800.
        int offset = timezone.getOffset(TimeHelper.currentTimeSeconds() * 1000);
        presetProperties.set$timezone_offset(offset / 1000);

        //操作系统名
        presetProperties.set$os("Android");
        //操作系统版本
        presetProperties.set$os_version(android.os.Build.VERSION.RELEASE);
        //网络类型
        int networkType = NetworkInfoHelper.getNetworkType(CgInitContentProvider.appContext);
        // wifi is 1 only when NetworkInfoHelper reports ConnectivityManager.TYPE_WIFI; every other
        // type gives 0.
        presetProperties.set$wifi(networkType==ConnectivityManager.TYPE_WIFI?1:0);
        presetProperties.set$network_type(NetworkInfoHelper.getNetworkTypeName(networkType));

        //是否今天首次阅读
        presetProperties.set$is_first_day(ReadRecords.isFirstDayToday() ? 1 : 0);

        //登录状态
        if (CgAdSdk.getInstance().getConfig().getCgAdParamRequestCallback() != null) {
            presetProperties.set$is_login_id(CgAdSdk.getInstance().getConfig().getCgAdParamRequestCallback().getLoginStatus());
        } else {
            presetProperties.set$is_login_id(0);
        }

        //设备id
        presetProperties.set$device_id(DeviceIds.getDeviceId());
        //硬件制造商
        presetProperties.set$manufacturer(Build.MANUFACTURER);
        //产品的最终用户可见名称
        presetProperties.set$model(Build.MODEL);
        //时间
        presetProperties.set$add_time(TimeHelper.currentTimeSeconds());

        PackageManager packageManager = CgInitContentProvider.appContext.getPackageManager();
        try {
            // The intent has the browsable and default categories but no URI. Only the first
            // activity the package manager returns supplies the browser name and version, and an
            // empty list leaves both unset.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.addCategory("android.intent.category.DEFAULT");
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
            if (resolveInfoList.size() > 0) {
                ResolveInfo resolveInfo = resolveInfoList.get(0);
                String packageName = resolveInfo.activityInfo.packageName;
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                CharSequence label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
                //浏览器名称
                presetProperties.set$browser(label.toString());
                //浏览器版本
                presetProperties.set$browser_version(packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //移动运营商
        TelephonyManager telephonyManager = (TelephonyManager) CgInitContentProvider.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM卡的MCC+MNC运营商代码
        String simOperator = telephonyManager.getSimOperator();
        // Only the listed MCC+MNC codes set a carrier; any other operator code, including an empty
        // one, leaves it unset.
        if (simOperator != null) {
            if (simOperator.equals("46000") || simOperator.equals("46002") || simOperator.equals("46007")) {
                presetProperties.set$carrier("中国移动");
            } else if (simOperator.equals("46001")) {
                presetProperties.set$carrier("中国联通");
            } else if (simOperator.equals("46003")) {
                presetProperties.set$carrier("中国电信");
            }
        }
        return presetProperties;

    }
}
