package com.midevo.wtghost.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting for lists, the notice bar and the day/night map.
 */
public class ToolDateTime {
    private static final String[] CN_MONTHS = {"一月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "十一月", "十二月"};

    public static String formatDateTime(Date date, String pattern) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. The default
        // locale applies.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Relative time for recent dates: "刚刚" under a minute, then minutes, hours, "昨天" and days
     * ago up to a week; older dates as "MM-dd".
     */
    public static String formatFriendly(Date date) {
        // In seconds. A date in the future gives a negative value and falls into "刚刚".
        long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
        if (diff < 60) {
            return "刚刚";
        } else if (diff < 3600) {
            // Whole units, truncated: 119 seconds gives 1 minute, and 7199 seconds in the next
            // branch gives 1 hour.
            return diff / 60 + "分钟前";
        } else if (diff < 86400) {
            return diff / 3600 + "小时前";
        } else if (diff < 2 * 86400) {
            // Counted as 24 to 48 hours ago, not by calendar day, so late last night can still
            // read as hours ago.
            return "昨天";
        } else if (diff < 7 * 86400) {
            return diff / 86400 + "天前";
        }
        return formatDateTime(date, "MM-dd");
    }

    /**
     * Day is from 6:00 until 18:00, local time.
     */
    public static boolean isDay() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 6 && hour < 18;
    }

    public static String getCNMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is 0-based, matching the array index: January is 0.
        return CN_MONTHS[calendar.get(Calendar.MONTH)];
    }

    public static int getDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
