package com.JalreTec.mohadaratislamia2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours and styles read from the current theme, and colours derived from them for the music
 * controls and the list.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, such as the style named by
     * toolbar_theme. 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * colorPrimary as set by the given theme or style. A style that leaves it out gets the
     * context theme's colorPrimary.
     */
    public static int getThemePrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, getAttrColor(context, R.attr.colorPrimary));
        a.recycle();
        return color;
    }

    /**
     * The colour an attribute of the context's theme gives, 0 when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Black on light colours and white on dark ones, by perceived luminance.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * A dimmer accent for controls that are off: the accent mixed half and half with the toolbar
     * colour behind it, fully opaque.
     */
    public static int getSecondaryColor(int toolbarColor, int accentColor) {
        return Color.rgb((Color.red(toolbarColor) + Color.red(accentColor)) / 2,
                (Color.green(toolbarColor) + Color.green(accentColor)) / 2,
                (Color.blue(toolbarColor) + Color.blue(accentColor)) / 2);
    }
}
