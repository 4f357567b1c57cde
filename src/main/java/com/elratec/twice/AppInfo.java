/*
 * Two static lookups: the application's label as a string, and the theme's colorPrimary read
 * through ThemeUtils.
 */
package com.elratec.twice;

import android.content.Context;

/**
 * The application's name and default colour, used where nothing more specific is known.
 */
public final class AppInfo {
    private AppInfo() {
    }

    static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int getDefaultColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorPrimary);
    }
}
