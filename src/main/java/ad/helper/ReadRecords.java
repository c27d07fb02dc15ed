/*
 * Keeps a per-day read counter under KEY_OF_READ_RECORD and scans the shared preferences for
 * stored upload parameters. recordRead updates the counter that isFirstDayToday checks. Both
 * compare days as "yyyy-MM-dd" strings in the device's default time zone.
 */
package ad.helper;

import com.velnelia.cgad.ad.data.CgAdReadRecord;
import com.velnelia.cgad.ad.data.CgAdUploadParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

//阅读记录管理
public class ReadRecords {
    /**
     * Returns null when nothing is stored. Otherwise it returns a list, possibly empty, of every
     * string value that parses as CgAdUploadParam with a non-empty app id and a key above 0.
     * Non-string entries and strings failing these checks, such as the read record, are skipped.
     */
    public static ArrayList<CgAdUploadParam> getUploadParams() {
        Map<String, ?> stored = PrefsHelper.getAll();
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        Collection<?> values = stored.values();
        if (values == null || values.isEmpty()) {
            return null;
        }
        ArrayList<CgAdUploadParam> list = new ArrayList<>();
        for (Object object : values) {
            if (object instanceof String) {
                CgAdUploadParam bean = JsonHelper.fromJson((String) object, CgAdUploadParam.class);
                if (bean != null && bean.getAppId() != null && !bean.getAppId().isEmpty() && bean.getKey() > 0) {
                    list.add(bean);
                }
            }
        }
        return list;
    }

    public static boolean isFirstDayToday() {
        // Still true after the first read today: one recordRead gives count 1, which passes here;
        // a second read on the same day gives count 2 and a matching date, so the result is false.
        CgAdReadRecord record = PrefsHelper.getObject("KEY_OF_READ_RECORD", CgAdReadRecord.class);
        if (record == null) {
            return true;
        } else if (record.getCount() <= 1) {
            return true;
        } else {
            String today = (new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)).format(Calendar.getInstance().getTime());
            if (record.getDate() == null || !record.getDate().equals(today)) {
                return true;
            }
            return false;
        }
    }

    public static void recordRead() {
        CgAdReadRecord record = PrefsHelper.getObject("KEY_OF_READ_RECORD", CgAdReadRecord.class);
        if (record == null) {
            record = new CgAdReadRecord();
            String today = (new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)).format(Calendar.getInstance().getTime());
            record.setDate(today);
            record.setCount(1);
        } else {
            String today = (new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)).format(Calendar.getInstance().getTime());
            // A stored date from an earlier day restarts the count at 1 instead of adding to it.
            if (record.getDate() == null || !record.getDate().equals(today)) {
                record.setDate(today);
                record.setCount(1);
            } else {
                record.setCount(record.getCount() + 1);
            }
        }
        PrefsHelper.putObject("KEY_OF_READ_RECORD", record);
    }
}
