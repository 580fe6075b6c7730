package com.mivorio.dev452380.app468571;

/** Formats a playback time. */
public class TimeFormatter {
    /** Milliseconds as "m:ss", e.g. 0 gives "0:00" and 75000 gives "1:15". */
    public static String format(int millisecs) {
        int seconds = Math.max(millisecs, 0) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
