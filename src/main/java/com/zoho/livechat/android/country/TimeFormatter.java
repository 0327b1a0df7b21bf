package com.zoho.livechat.android.country;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times and durations as the conversation list shows them.
 */
public class TimeFormatter {

    /**
     * A duration in seconds, as the chat screen shows its countdowns: hours and minutes, or
     * minutes and seconds under an hour, with the unit of the largest part. 3725 gives "01:02 h",
     * 125 gives "02:05 m", 120 gives "02 m" and 45 gives "45 s".
     */
    public static String formatDuration(long seconds) {
        NumberFormat format = new DecimalFormat("00");
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secondsLeft = seconds % 60;
        String time = "";
        if (hours != 0) {
            time = format.format(hours);
        }
        if (minutes != 0) {
            if (hours != 0) {
                time = time + ":";
            }
            time = time + format.format(minutes);
        }
        if (secondsLeft != 0 && hours == 0) {
            if (minutes != 0) {
                time = time + ":";
            }
            time = time + format.format(secondsLeft);
        }
        if (hours != 0) {
            return time + " h";
        } else if (minutes != 0) {
            return time + " m";
        }
        return time + " s";
    }

    /**
     * The time of day for a time (in ms) today, such as "09:45 AM"; the day for an earlier day of
     * this year, such as "12 Mar"; the day and the year for another year, such as "12 Mar 2023".
     */
    public static String formatTime(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        String pattern;
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = "dd MMM yyyy";
        } else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "dd MMM";
        } else {
            pattern = "hh:mm a";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

}
