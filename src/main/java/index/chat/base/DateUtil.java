/*
 * Parses date strings as Asia/Taipei local time into absolute Date values, using either a fixed
 * yyyy/MM/dd HH:mm pattern or a caller-supplied one.
 */
package index.chat.base;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 轉換REMIT URL日期字串成台灣時區時間
     */
    public static Date convertRemitToUTCDate(String remitUrlDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // Taipei is UTC+8, so a string with time 08:00 parses to 00:00 UTC of the same day.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        Date date = null;
        try {
            date = dateFormat.parse(remitUrlDate);
            Log.d("test", "conver string = "+remitUrlDate+", to = " + date + ". current = " + new Date());
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally yields null when parsing fails. It also discards any
            // exception thrown by parse, such as on null input.
            return date;
        }
    }

    /**
     * 轉換REMIT URL日期字串成台灣時區時間
     */
    public static Date convertRemitToUTCDate(String remitUrlDate, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        Date date = null;
        try {
            date = dateFormat.parse(remitUrlDate);
            Log.d("test", "conver string = "+remitUrlDate+", to = " + date + ". current = " + new Date());
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            return date;
        }
    }
}
