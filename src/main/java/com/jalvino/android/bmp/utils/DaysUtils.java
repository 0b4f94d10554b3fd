/*
 * Converts Joda-Time date-times into whole-day counts from a start point built on instant zero.
 */
package com.jalvino.android.bmp.utils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.MutableDateTime;

public class DaysUtils {
    public static int getDaysSinceEpoch(DateTime dateTime) {
        MutableDateTime epoch = new MutableDateTime(0l);
        epoch.setDate(0l);
        // daysBetween counts only complete days, so any part of a day is dropped.
        Days days = Days.daysBetween(epoch, dateTime);
        return days.getDays();
    }

    public static int getCurrentDaySinceEpoch() {
        return getDaysSinceEpoch(new DateTime());
    }
}
