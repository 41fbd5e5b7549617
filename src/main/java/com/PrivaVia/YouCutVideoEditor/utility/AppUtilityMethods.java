package com.PrivaVia.YouCutVideoEditor.utility;

import java.util.Locale;

/**
 * Text formatting shared by the editing screens.
 */
public class AppUtilityMethods {
    private static AppUtilityMethods instance;

    private AppUtilityMethods() {
    }

    public static synchronized AppUtilityMethods getInstance() {
        if (instance == null) {
            instance = new AppUtilityMethods();
        }
        return instance;
    }

    /**
     * mm:ss, or h:mm:ss from one hour on. For example 75000 gives "01:15".
     */
    public String convertMillisecondsToDuration(long ms) {
        long totalSeconds = Math.max(0, ms) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * #RRGGBB with the alpha dropped, the form ffmpeg takes after "color=".
     */
    public String convertColorToHex(int color) {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
