/*
 * Time helpers: a greeting word for the hour of a timestamp, a weekday name, and the milliseconds
 * elapsed since a time.
 */
package com.ixneren.common.android;

import android.content.Context;

import com.ixneren.library.common.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtils {

    public static String getTimeOfDayGreeting(Context context, long timeInMillis) {
        // Uses the default time zone and locale to get the hour of the day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        int hours = cal.get(Calendar.HOUR_OF_DAY);

        String portion;
        // Hours 0–4 and 21–23 give night, 5–11 morning, 12–14 noon, 15–18 afternoon and 19–20
        // evening.
        if (hours < 5) {
            portion = context.getString(R.string.night);
        } else if (hours < 12) {
            portion = context.getString(R.string.morning);
        } else if (hours < 15) {
            portion = context.getString(R.string.noon);
        } else if (hours < 19) {
            portion =  context.getString(R.string.afternoon);
        } else if (hours < 21) {
            portion =  context.getString(R.string.evening);
        } else {
            portion =  context.getString(R.string.night);
        }

        return portion;
    }
    /**
     * @return Day name in local language EEEE - example: Monday.
     */
    public static String getDayName(long captureTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        return sdf.format(captureTime);
    }

    public static long millisSince(long timeInMillis) {
        // Negative when timeInMillis is in the future.
        return System.currentTimeMillis() - timeInMillis;
    }
}
