/*
 * Keeps a millisecond offset between the server and device clocks. syncServerTime fetches it
 * asynchronously and currentTimeSeconds applies it, returning uncorrected device time until a
 * successful response arrives.
 */
package ad.helper;

import android.util.Log;

import app.net.HttpUtil2;
import app.net.ResponseCallback;

import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.ad.data.CgAdBaseResult;

public class TimeHelper {
    public static long serverTimeOffset = 0;
    public static void syncServerTime(){
        HttpUtil2.get("advertisingInfo/getNowDate", "",
                 new com.google.gson.reflect.TypeToken<CgAdBaseResult<Long>>() {
                }.getType(),
                new ResponseCallback<CgAdBaseResult<Long>>() {
                    @Override
                    public void onStart() {
                        Log.d("TimeHelper", "init time onStart");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d("TimeHelper", "init time onError" + e.toString());
                    }

                    @Override
                    public void onNext(CgAdBaseResult<Long> adBaseResult) {
                        Log.d(CgAdSdk.logTag, "init time onNext");
                        if (adBaseResult.isSuccess() && adBaseResult.getData() != null) {
                            // The offset is server minus device time: a server value of 1,005,000
                            // against a device value of 1,000,000 gives 5000, so later calls add
                            // five seconds. A failed or empty response keeps the previous offset.
                            serverTimeOffset=adBaseResult.getData()-System.currentTimeMillis();
                            Log.d("TimeHelper", "init time onStart");
                        }
                    }
                });
    }

    public static long currentTimeSeconds(){
        long ts=System.currentTimeMillis()+serverTimeOffset;
        // Integer division truncates, so 1,999 ms becomes 1 second.
        return ts/1000;
    }
}
