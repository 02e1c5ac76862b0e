/*
 * Turns a millisecond count into a clock string with integer division, so partial seconds are
 * dropped and 59999 shows as 0:59.
 */
package nl.Peldanix.apps;

import java.util.Locale;

/**
 * Formats play times for the player controls.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Returns "m:ss" below an hour and "h:mm:ss" from an hour on. Zero and negative values (the
     * player's -1 for an unknown time) give "0:00". For example, 185000 gives "3:05" and 3723000
     * gives "1:02:03".
     */
    public static String format(int milliseconds) {
        if (milliseconds <= 0) {
            return "0:00";
        }
        // Division truncates, so 999 gives 0 seconds and shows 0:00 as well.
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
