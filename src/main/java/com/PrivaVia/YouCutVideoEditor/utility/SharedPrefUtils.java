/*
 * A lazily created singleton that stores app settings in one private SharedPreferences file. Each
 * setter opens an editor, writes one key and calls apply. Each getter reads that key and falls
 * back to a fixed default when it is absent. The instance keeps no Context, so callers pass one on
 * every call and the object holds only key names. The defaults are false for purchased, true for
 * first launch, stay shooting and blur, black for color, and an ImageUtility directory for the
 * save path.
 */
package com.PrivaVia.YouCutVideoEditor.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class SharedPrefUtils {

    private static SharedPrefUtils sharedPrefUtils;
    /**
     * This is the preferences file name, and the key strings below are stored on disk. Renaming
     * any of them makes previously saved values unreadable, so getters return their defaults.
     */
    private final String SHARED_PREF = "SHARED_PREF";
    private final String IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
    private final String STAY_SHOOTING = "STAY_SHOOTING";
    private final String BLUR_BG = "BLUR_BG";
    private final String SAVE_DIRECTORY_PATH = "SAVE_DIRECTORY_PATH";
    private final String COLOR = "COLOR";
    private final String PURCHASED = "PURCHASED";

    /**
     * The constructor is private, so getInstance is the only way to get an instance.
     */
    private SharedPrefUtils() {
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static SharedPrefUtils getInstance() {
        if (sharedPrefUtils == null) {
            sharedPrefUtils = new SharedPrefUtils();
        }

        return sharedPrefUtils;
    }

    private SharedPreferences getSharedPref(Context context) {
        // MODE_PRIVATE limits the file to this app. Every method reopens it through the Context it
        // is given.
        return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    }

    public void setIsPurchased(Context context, boolean isPurchased) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PURCHASED, isPurchased);
        // apply updates the in-memory values at once and writes to disk in the background without
        // reporting failure, so isPurchased sees the new value immediately.
        editor.apply();
    }

    public boolean isPurchased(Context context) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        return sharedPreferences.getBoolean(PURCHASED, false);
    }

    public void setFirstLaunch(Context context, boolean isFirstLaunch) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_FIRST_LAUNCH, isFirstLaunch);
        editor.apply();
    }

    public boolean isFirstLaunch(Context context) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        // The default is true, so a fresh install counts as a first launch until
        // setFirstLaunch(context, false) is stored.
        return sharedPreferences.getBoolean(IS_FIRST_LAUNCH, true);
    }

    public void setStayShooting(Context context, boolean isStayShooting) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(STAY_SHOOTING, isStayShooting);
        editor.apply();
    }

    public boolean isStayShooting(Context context) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        return sharedPreferences.getBoolean(STAY_SHOOTING, true);
    }

    public void setBlurBg(Context context, boolean isBlurBg) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(BLUR_BG, isBlurBg);
        editor.apply();
    }

    public boolean isBlurBg(Context context) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        return sharedPreferences.getBoolean(BLUR_BG, true);
    }

    public void setSaveDirectoryPath(Context context, String path) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SAVE_DIRECTORY_PATH, path);
        editor.apply();
    }

    public String getSaveDirectoryPath(Context context) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        // When no path has been saved, the default is worked out from ImageUtility on each call
        // rather than stored.
        return sharedPreferences.getString(SAVE_DIRECTORY_PATH, ImageUtility.getInstance().getFileDirectoryPath());
    }

    public void setColor(Context context, int color) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(COLOR, color);
        editor.apply();
    }

    public int getColor(Context context) {
        SharedPreferences sharedPreferences = getSharedPref(context);
        // Color.BLACK is returned until setColor has stored a value.
        return sharedPreferences.getInt(COLOR, Color.BLACK);
    }
}
