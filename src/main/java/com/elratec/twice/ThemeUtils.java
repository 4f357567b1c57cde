package com.elratec.twice;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute points at, or 0. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource; an attribute absent
        // from the theme gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a colour attribute of the context's theme, black when it has none. */
    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, Color.BLACK);
        // The TypedArray is recycled once the colour is copied out, as obtainStyledAttributes
        // requires.
        array.recycle();
        return color;
    }

    /** The context themed with the toolbar's theme. */
    static Context getToolbarStyle(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The text colour that the toolbar style draws in. */
    static int getForegroundColor(Context style) {
        return getColor(style, android.R.attr.textColorPrimary);
    }

    /** The colour at half its opacity, for inactive controls. */
    static int getDimmedColor(Context style, int color) {
        // Only the alpha byte changes: opaque 0xFF333333 has alpha 255, half is 127.5, which
        // rounds to 128, giving 0x80333333; the mask keeps the RGB bytes.
        return (color & 0x00FFFFFF) | ((Math.round(((color >>> 24) & 0xFF) * 0.5f)) << 24);
    }
}
