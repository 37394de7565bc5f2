package com.tornelor.fast.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's settings: the meta-data of the manifest's application element, read again on each
 * setup.
 */
public class StaticHelper {

    private static Context context;
    private static Bundle settings;

    /**
     * Keeps the application context, so the static field holds no activity. An unknown package
     * leaves settings null, and every lookup then returns null.
     */
    public static void setup(Context ctx) {
        context = ctx.getApplicationContext();
        try {
            settings = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            settings = null;
        }
    }

    /**
     * The value as text (meta-data comes back typed: true as a Boolean, 1.0 as a Float), or null
     * when unset.
     */
    public static String getStringElement(String name) {
        Object value = settings == null ? null : settings.get(name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * False when unset. Only text equal to "true", ignoring case, counts, so a Boolean true works
     * through its text.
     */
    public static boolean getBooleanElement(String name) {
        return Boolean.parseBoolean(getStringElement(name));
    }

    /**
     * Before setup, context is null; the throw is caught and null is returned.
     */
    public static String currentVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return null;
        }
    }
}
