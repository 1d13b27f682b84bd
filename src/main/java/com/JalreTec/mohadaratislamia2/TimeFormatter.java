package com.JalreTec.mohadaratislamia2;

import java.util.Locale;

/**
 * Formats a player position or duration given in milliseconds: "m:ss" below an hour, "h:mm:ss"
 * from an hour on. For example 65000 gives "1:05" and 3725000 gives "1:02:05".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
